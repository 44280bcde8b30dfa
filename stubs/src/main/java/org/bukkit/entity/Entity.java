// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    private Location location;

    public Entity() {
        this(UUID.randomUUID());
    }

    protected Entity(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always returns true, where Bukkit's teleport can return false and not move the entity.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public void remove() {
        getWorld().getEntities().remove(this);
    }
}
