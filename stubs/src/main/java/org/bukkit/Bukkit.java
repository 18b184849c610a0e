/* Stand-in for the Bukkit API's Bukkit class, not the real one: its state is set by the server stand-in. */
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static JavaPlugin plugin;
    static Set<String> comandos;
    static final Map<String, Player> jogadores = new HashMap<String, Player>();
    static BukkitScheduler agendador;
    private static final CommandSender console = m -> System.out.println("[console] " + m);

    public static BukkitScheduler getScheduler() { return agendador; }

    public static Player getPlayerExact(String nome) { return jogadores.get(nome); }

    public static CommandSender getConsoleSender() { return console; }

    // A command of the plug-in goes to its onCommand; any other is only shown as run.
    public static boolean dispatchCommand(CommandSender quem, String linha) {
        String[] p = linha.trim().split("\\s+");
        if (!comandos.contains(p[0])) {
            System.out.println("[console executou] " + linha);
            return true;
        }
        return plugin.onCommand(quem, new Command(), p[0], Arrays.copyOfRange(p, 1, p.length));
    }
}
