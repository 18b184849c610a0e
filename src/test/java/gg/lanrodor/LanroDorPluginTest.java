package gg.lanrodor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Servidor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import loja.Loja;

/* Runs the plug-in as the server stand-in loads it, typing into its console, against the store stand-in. */
class LanroDorPluginTest {

    private static final Path CONFIG = Paths.get("plugins/LanroDor/config.yml");
    /**
     * Given both to the store and to the config; the store answers 401 to any other bearer token.
     */
    private static final String TOKEN = "token-de-teste-123";
    private final ByteArrayOutputStream saida = new ByteArrayOutputStream();
    private final PrintStream original = System.out;
    private PipedOutputStream console;
    private Thread servidor;
    private HttpServer loja;

    /**
     * System.in is swapped before the server thread starts, because Servidor.main wraps System.in
     * for its console reader after enabling the plug-in.
     */
    private void iniciar(String... jogadores) throws IOException {
        PipedInputStream in = new PipedInputStream();
        console = new PipedOutputStream(in);
        System.setIn(in);
        System.setOut(new PrintStream(saida, true, StandardCharsets.UTF_8));
        // "classes" is passed as the jar path, so plugin.yml and the main class are loaded from
        // that folder; any other arguments become online player names.
        String[] args = Stream.concat(Stream.of("classes"), Stream.of(jogadores)).toArray(String[]::new);
        servidor = new Thread(() -> {
            try {
                // main blocks until "stop", hence its own thread; an exception ends only this
                // thread, and the test then fails by timeout in esperar.
                Servidor.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        servidor.start();
    }

    private void digitar(String linha) throws IOException {
        // The newline is needed because the server reads its console with readLine.
        console.write((linha + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    private List<String> linhas(String inicio) {
        // Rereads the whole captured output on each call, so lines printed since the last call are
        // included.
        return saida.toString(StandardCharsets.UTF_8).lines().filter(l -> l.startsWith(inicio)).toList();
    }

    // The first delivery round starts 100 ticks (5 s) after enable.
    private void esperar(String linha) throws InterruptedException {
        // Up to 150 sleeps of 100 ms, about 15 s in total, leaving room after the first round for
        // a slow machine.
        for (int i = 0; i < 150 && linhas(linha).isEmpty(); i++) Thread.sleep(100);
        assertFalse(linhas(linha).isEmpty(), linha + " nao apareceu em:\n" + saida);
    }

    private void abrirLoja(String pendentes) throws IOException {
        Path arquivo = Files.createTempFile("pendentes", ".txt");
        Files.writeString(arquivo, pendentes);
        // Port "0" lets the system choose a free port, which configurar reads back from the
        // returned server.
        loja = Loja.iniciar("0", TOKEN, "Loja Teste", "Survival", arquivo.toString());
    }

    // The url carries a path and a trailing slash: only its origin may be used.
    private void configurar(String token, boolean exigirOnline) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "url: http://127.0.0.1:" + loja.getAddress().getPort() + "/painel/\ntoken: " + token
                + "\nintervalo: 1\nexigir-online: " + exigirOnline + "\nmensagem: '&aObrigado!'\n");
    }

    /**
     * JUnit makes a new instance for each test, so loja stays null in the test that never opens a
     * store.
     */
    @AfterEach
    void parar() throws Exception {
        // "stop" ends the console loop, which lets the main loop finish and call onDisable; join
        // waits at most 10 s for that.
        digitar("stop");
        servidor.join(10000);
        if (loja != null) loja.stop(0);
        System.setOut(original);
    }

    @Test
    void semConfiguracaoCriaConfigEResponde() throws Exception {
        Files.deleteIfExists(CONFIG);
        iniciar();
        digitar("itra");
        digitar("itra xyz");
        digitar("itra status");
        // Console commands run in order on one main thread, so once the status reply appears, the
        // replies to the two earlier lines have been printed too.
        esperar("[console] [LanroDor] Configure url e token em plugins/LanroDor/config.yml");
        assertEquals(1, linhas("[INFO] [LanroDor] LanroDor ativado. Verificando compras a cada 10s.").size());
        assertTrue(Files.exists(CONFIG));
        // Both the bare "itra" and the unknown "itra xyz" get the usage line, hence two.
        assertEquals(2, linhas("[console] [LanroDor] Use /itra reload ou /itra status").size());
    }

    @Test
    void entregaAoJogadorOnlineEConfirma() throws Exception {
        // Entry 3 is for Alex, who is not online, and entry 4 has no command; neither may be run
        // or confirmed.
        abrirLoja("1\tSteve\tgive Steve diamond 1\n4\tSteve\n2\tSteve\tsay oi Steve\n3\tAlex\tgive Alex diamond 1\n");
        configurar(TOKEN, true);
        iniciar("Steve");
        esperar("[loja] confirmado 2");
        assertEquals(List.of("[console executou] give Steve diamond 1", "[console executou] say oi Steve"),
                linhas("[console executou]"));
        // The config's '&a' comes out as the section sign followed by 'a'.
        assertEquals(List.of("[Steve] \u00a7aObrigado!"), linhas("[Steve]"));
        assertEquals(List.of("[loja] confirmado 1", "[loja] confirmado 2"), linhas("[loja] confirmado"));
    }

    @Test
    void semExigirOnlineEntregaAoJogadorOffline() throws Exception {
        abrirLoja("3\tAlex\tgive Alex diamond 1\n");
        configurar(TOKEN, false);
        // No players are passed, yet Alex's delivery must still be run.
        iniciar();
        esperar("[loja] confirmado 3");
        assertEquals(List.of("[console executou] give Alex diamond 1"), linhas("[console executou]"));
    }

    @Test
    void statusEReloadMostramALoja() throws Exception {
        abrirLoja("");
        configurar(TOKEN, true);
        iniciar();
        digitar("itra status");
        esperar("[console] [LanroDor] Conectado a loja \"Loja Teste\" como servidor \"Survival\"");
        assertEquals(1, linhas("[INFO] [LanroDor] LanroDor ativado. Verificando compras a cada 5s.").size());
        // The config is rewritten while the server runs; only the reload makes the plug-in read
        // the wrong token, which the store then refuses.
        configurar("token-errado-000", true);
        digitar("itra reload");
        esperar("[console] [LanroDor] Nao foi possivel conectar: token invalido (confira no painel)");
        assertEquals(1, linhas("[console] [LanroDor] Configuracao recarregada.").size());
    }
}
