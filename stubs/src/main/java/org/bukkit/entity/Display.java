// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
// Nothing is rendered here, so the look of a display is not kept.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard {
        CENTER
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setTransformation(Transformation transformation) {
    }
}
