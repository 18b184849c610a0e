/* Stand-in for the Bukkit API's ChatColor, not the real one: only the colour-code translation. */
package org.bukkit;

public final class ChatColor {

    // alt followed by a colour or format code becomes the section sign and that code.
    public static String translateAlternateColorCodes(char alt, String texto) {
        StringBuilder sb = new StringBuilder(texto);
        for (int i = 0; i + 1 < sb.length(); i++) {
            if (sb.charAt(i) == alt && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(sb.charAt(i + 1))) >= 0) {
                sb.setCharAt(i, '\u00a7');
            }
        }
        return sb.toString();
    }
}
