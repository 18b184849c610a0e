/*
 * Stand-in for the LanroDor store's server, not the real one: serves the plug-in's API on 127.0.0.1.
 * Usage: Loja <port> <token> <store name> <server name> <file of pending deliveries, lines id TAB player TAB command>
 */
package loja;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class Loja {

    public static void main(String[] args) throws IOException {
        iniciar(args);
    }

    public static HttpServer iniciar(String... args) throws IOException {
        List<String> pendentes = new ArrayList<String>(Files.readAllLines(Paths.get(args[4])));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/api/plugin/", t -> {
            String resposta = "";
            int codigo = 200;
            String caminho = t.getRequestURI().getPath();
            synchronized (pendentes) {
                if (!("Bearer " + args[1]).equals(t.getRequestHeaders().getFirst("Authorization"))) {
                    codigo = 401;
                } else if (caminho.equals("/api/plugin/ping")) {
                    resposta = "ok\t" + args[2] + "\t" + args[3];
                } else if (caminho.equals("/api/plugin/pendentes")) {
                    resposta = String.join("\n", pendentes);
                } else if (caminho.equals("/api/plugin/confirmar")) {
                    for (String id : new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (pendentes.removeIf(l -> l.split("\t")[0].equals(id))) System.out.println("[loja] confirmado " + id);
                    }
                } else {
                    codigo = 404;
                }
            }
            byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(codigo, b.length == 0 ? -1 : b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        s.start();
        System.out.println("[loja] ouvindo em http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }
}
