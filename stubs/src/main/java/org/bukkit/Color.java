// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit;

public class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha << 24 | red << 16 | green << 8 | blue);
    }
}
