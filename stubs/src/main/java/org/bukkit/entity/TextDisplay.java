// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.entity;

import org.bukkit.Color;

public class TextDisplay extends Display {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(Color color) {
    }
}
