// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Holds fourteen codes, where Bukkit's ChatColor also has others, such as BLACK and ITALIC.
 */
public enum ChatColor {
    DARK_GREEN('2'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), DARK_RED('4'), BOLD('l'), UNDERLINE('n');

    private static final Pattern CODES = Pattern.compile("(?i)§[0-9A-FK-ORX]");
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String stripColor(String input) {
        return input == null ? null : CODES.matcher(input).replaceAll("");
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
