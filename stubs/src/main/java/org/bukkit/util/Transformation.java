// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
}
