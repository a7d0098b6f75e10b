// Host stand-in for the Bukkit API: chat colour codes.
package org.bukkit;

public enum ChatColor {
    DARK_GRAY('8'),
    GRAY('7'),
    AQUA('b'),
    RED('c'),
    YELLOW('e'),
    WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Removes every colour or format code from the text. */
    public static String stripColor(String text) {
        // Unlike Bukkit, upper-case codes stay here.
        return text == null ? null : text.replaceAll("\u00a7[0-9a-fk-or]", "");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
