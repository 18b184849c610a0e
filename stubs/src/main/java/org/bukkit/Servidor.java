/*
 * Stand-in for a Minecraft server, not a real one. Usage: Servidor <plug-in jar> [online player ...]
 * Enables the jar's plug-in, then runs each line of standard input as the console on the main thread
 * until "stop".
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Queued tasks run at once, with no tick loop, unlike a real server, which runs them on a later
 * tick.
 */
public class Servidor {

    private static final Runnable PARAR = () -> { };

    public static void main(String[] args) throws Exception {
        URLClassLoader jar = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Servidor.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = jar.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        Bukkit.comandos = ((Map<String, Object>) yml.get("commands")).keySet();
        Bukkit.jogadores.clear();
        for (String nome : Arrays.asList(args).subList(1, args.length)) {
            Bukkit.jogadores.put(nome, m -> System.out.println("[" + nome + "] " + m));
        }
        BukkitScheduler agendador = Bukkit.agendador = new BukkitScheduler();
        Bukkit.plugin = (JavaPlugin) jar.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        Bukkit.plugin.onEnable();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                for (String l; (l = console.readLine()) != null && !l.trim().equals("stop"); ) {
                    String linha = l;
                    if (!linha.isBlank()) agendador.principal.add(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), linha));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            agendador.principal.add(PARAR);
        }).start();
        for (Runnable r; (r = agendador.principal.take()) != PARAR; ) r.run();
        // Unlike a real server, the plug-in's tasks are not cancelled here.
        Bukkit.plugin.onDisable();
    }
}
