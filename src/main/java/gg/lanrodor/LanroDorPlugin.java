/*
 * Polls a remote store on an async timer, turns its tab-separated reply into delivery entries,
 * runs each entry's command as the console on the main thread, then posts the ids it handled back
 * from a separate async task. The ocupado flag ties these stages together: verificar sets it, and
 * whichever stage ends the round clears it, so rounds never overlap. carregar must run before any
 * request because http builds every address from url and token. The reload and status subcommands
 * report a ping result to whoever ran them.
 */
package gg.lanrodor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/*
 * LanroDor - plugin do Minecraft (Spigot/Paper).
 *
 * Liga o seu servidor a loja LanroDor: a cada X segundos consulta a loja,
 * pega as compras pendentes, executa os comandos
 * e avisa a loja que foi entregue. Os comandos vem prontos do site, nada e
 * configurado aqui.
 */
public class LanroDorPlugin extends JavaPlugin {

    private volatile String url;
    private volatile String token;
    private int intervalo;
    private boolean exigirOnline;
    private String mensagem;
    /**
     * True from the start of the GET until the confirm POST finishes; a timer tick that finds it
     * set skips its round.
     */
    private final AtomicBoolean ocupado = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        saveDefaultConfig();
        carregar();
        // The server runs 20 ticks per second, so the minimum interval of 5 seconds becomes a
        // 100-tick period; the first run waits 100 ticks.
        long ticks = intervalo * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() {
            public void run() { verificar(); }
        }, 100L, ticks);
        getLogger().info("LanroDor ativado. Verificando compras a cada " + intervalo + "s.");
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            public void run() { testarConexao(null); }
        });
    }

    @Override
    public void onDisable() {
        Bukkit.getScheduler().cancelTasks(this);
    }

    private void carregar() {
        reloadConfig();
        // A local copy, so the async tasks never see the raw address mid-update.
        String url = getConfig().getString("url", "").trim();
        // Aceita tanto o endereco "puro" quanto uma url colada com caminho.
        // Usa SOMENTE a origem (protocolo://host:porta).
        try {
            // If parsing fails, as it does for an empty value, the catch only strips trailing
            // slashes and configurado later rejects the result.
            URL u = new URL(url);
            url = u.getProtocol() + "://" + u.getHost()
                  + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        }
        this.url = url;
        token = getConfig().getString("token", "").trim();
        // Values below 5 are raised to 5, and a missing key gives 10.
        intervalo = Math.max(5, getConfig().getInt("intervalo", 10));
        exigirOnline = getConfig().getBoolean("exigir-online", true);
        mensagem = getConfig().getString("mensagem", "");
    }

    private boolean configurado() {
        // Every request path checks this first: the url must start with http, the token needs at
        // least 10 characters, and neither may contain the literal markers tested here.
        return url.startsWith("http") && !url.contains("SEU-ID")
                && token.length() >= 10 && !token.contains("COLE");
    }

    private void verificar() {
        if (!configurado()) return;
        if (!ocupado.compareAndSet(false, true)) return; // ainda processando a rodada anterior
        try {
            String corpo = http("GET", "/api/plugin/pendentes", null);
            // An empty reply means nothing is pending; executar will not run, so the flag must be
            // released here.
            if (corpo == null || corpo.trim().isEmpty()) { ocupado.set(false); return; }
            final List<String[]> entregas = new ArrayList<String[]>();
            for (String linha : corpo.split("\n")) {
                // The limit of 3 splits only on the first two tabs, so the command may itself
                // contain tabs; "42\tSteve\tsay hi" gives id 42, name Steve, command "say hi".
                // Lines with fewer fields are dropped.
                String[] p = linha.split("\t", 3);
                if (p.length == 3) entregas.add(p);
            }
            // Player lookup and dispatchCommand run on the main thread, so the list is handed
            // over; the flag stays set until executar or its confirm task clears it.
            Bukkit.getScheduler().runTask(this, new Runnable() {
                public void run() { executar(entregas); }
            });
        } catch (Exception e) {
            getLogger().warning("Falha ao consultar a loja: " + e.getMessage());
            ocupado.set(false);
        }
    }

    // Roda na thread principal: executa os comandos e depois confirma
    // na loja. Se nenhum comando rodou, nao confirma (ganha outra chance no loop).
    private void executar(final List<String[]> entregas) {
        final List<String> feitos = new ArrayList<String>();
        final Set<String> jaAvisados = new HashSet<String>();
        try {
            for (String[] e : entregas) {
                String id = e[0], nome = e[1], cmd = e[2];
                Player jogador = Bukkit.getPlayerExact(nome);
                // Skipped entries never reach feitos, so they are not confirmed and the store
                // sends them again next round.
                if (exigirOnline && jogador == null) continue; // fica para a proxima rodada
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    getLogger().info("Entregue para " + nome + ": /" + cmd);
                } catch (Exception ex) {
                    getLogger().warning("Erro no comando /" + cmd + ": " + ex.getMessage());
                }
                // The id is recorded even when the command threw, so a failed command is still
                // confirmed and not retried.
                feitos.add(id);
                // jaAvisados.add returns false for a name already seen, so a player with several
                // entries in one round gets the message only once.
                if (jogador != null && mensagem != null && !mensagem.isEmpty() && jaAvisados.add(nome)) {
                    jogador.sendMessage(ChatColor.translateAlternateColorCodes('&', mensagem));
                }
            }
        } finally {
            // Inside finally, so the flag is released even if the loop throws; with nothing done,
            // no POST is sent.
            if (feitos.isEmpty()) { ocupado.set(false); return; }
            // Confirma fora da thread principal para nao travar o jogo.
            Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
                public void run() {
                    try {
                        StringBuilder sb = new StringBuilder();
                        // The confirm body is one id per line, matching the order in which entries
                        // ran.
                        for (String id : feitos) sb.append(id).append('\n');
                        http("POST", "/api/plugin/confirmar", sb.toString());
                    } catch (Exception ex) {
                        getLogger().warning("Falha ao confirmar entregas: " + ex.getMessage());
                    } finally {
                        ocupado.set(false);
                    }
                }
            });
        }
    }

    private void testarConexao(CommandSender quem) {
        String msg;
        if (!configurado()) {
            msg = "Configure url e token em plugins/LanroDor/config.yml";
        } else {
            try {
                String r = http("GET", "/api/plugin/ping", null);
                // The ping reply is read as tab-separated fields; the second and third are shown
                // as store and server names, with ? when missing.
                String[] p = r.split("\t");
                msg = "Conectado a loja \"" + (p.length > 1 ? p[1] : "?") + "\" como servidor \""
                        + (p.length > 2 ? p[2] : "?") + "\"";
            } catch (Exception e) {
                msg = "Nao foi possivel conectar: " + e.getMessage();
            }
        }
        getLogger().info(msg);
        if (quem != null) quem.sendMessage("[LanroDor] " + msg);
    }

    private String http(String metodo, String caminho, String corpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + caminho).openConnection();
        try {
            c.setRequestMethod(metodo);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("User-Agent", "LanroDorPlugin/1.0");
            if (corpo != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(corpo.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int codigo = c.getResponseCode();
            // Error responses come from the error stream, which can be null; ler then returns an empty
            // string.
            String resp = ler(codigo >= 400 ? c.getErrorStream() : c.getInputStream());
            // A 401 gets its own message so the log points at the token rather than a bare status
            // code.
            if (codigo == 401) throw new Exception("token invalido (confira no painel)");
            if (codigo >= 400) throw new Exception("HTTP " + codigo);
            return resp;
        } finally {
            c.disconnect();
        }
    }

    private static String ler(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
        // Reload updates url, token and message, but the timer keeps the period computed in
        // onEnable.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            carregar();
            sender.sendMessage("[LanroDor] Configuracao recarregada.");
            Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
                public void run() { testarConexao(sender); }
            });
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
                public void run() { testarConexao(sender); }
            });
            return true;
        }
        // Any other argument, or none, prints usage; returning true keeps Bukkit from printing its
        // own usage text.
        sender.sendMessage("[LanroDor] Use /itra reload ou /itra status");
        return true;
    }
}
