/*
 * Stand-in for the Bukkit API's JavaPlugin, not the real one: its folder is plugins/<name in plugin.yml>/
 * under the current folder, its config is that folder's config.yml read with SnakeYAML, and its log goes
 * to standard output.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final String nome = String.valueOf(yaml(getClass().getResourceAsStream("/plugin.yml")).get("name"));
    private final File arquivo = new File("plugins/" + nome, "config.yml");
    private final Logger logger = Logger.getAnonymousLogger();
    private FileConfiguration config;

    public JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { System.out.println("[" + r.getLevel() + "] [" + nome + "] " + r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
    }

    public void onEnable() { }

    public void onDisable() { }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { return false; }

    public Logger getLogger() { return logger; }

    // Copies the jar's config.yml into the plug-in's folder when the file is missing.
    public void saveDefaultConfig() {
        if (arquivo.exists()) return;
        arquivo.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, arquivo.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // A missing or unreadable file gives an empty config, so every getter returns its default.
    public void reloadConfig() {
        Map<String, Object> valores = null;
        try {
            valores = yaml(new FileInputStream(arquivo));
        } catch (Exception e) {
            logger.severe("Nao foi possivel ler " + arquivo + ": " + e.getMessage());
        }
        config = new FileConfiguration(valores);
    }

    public FileConfiguration getConfig() { return config; }

    private static Map<String, Object> yaml(InputStream in) {
        try (in) {
            return new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
