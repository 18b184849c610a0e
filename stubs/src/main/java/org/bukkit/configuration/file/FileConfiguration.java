/* Stand-in for the Bukkit API's FileConfiguration, not the real one: flat keys, values as SnakeYAML read them. */
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {

    private final Map<String, Object> valores;

    public FileConfiguration(Map<String, Object> valores) { this.valores = valores == null ? Map.of() : valores; }

    public String getString(String chave, String padrao) {
        Object v = valores.get(chave);
        return v != null ? v.toString() : padrao;
    }

    public int getInt(String chave, int padrao) {
        Object v = valores.get(chave);
        return v instanceof Number ? ((Number) v).intValue() : padrao;
    }

    public boolean getBoolean(String chave, boolean padrao) {
        Object v = valores.get(chave);
        return v instanceof Boolean ? (Boolean) v : padrao;
    }
}
