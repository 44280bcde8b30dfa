// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class World {
    // Stand-in: a particle that spawnParticle drew, kept so that rings can be seen.
    public record SpawnedParticle(Particle particle, Location location, int count) {
    }

    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<SpawnedParticle> particles = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material material) {
        blocks.put(List.of(x, y, z), material);
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        try {
            T entity = clazz.getDeclaredConstructor().newInstance();
            entity.teleport(location);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName(), e);
        }
    }

    // Stand-in: the live list, so that Entity.remove() takes an entity out of the world.
    public List<Entity> getEntities() {
        return entities;
    }

    /**
     * Tests only each entity's position, where Bukkit tests its bounding box against the box of
     * half-sizes x, y, z around the location.
     */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    /**
     * The offsets and extra are dropped, and nothing is shown to players.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(new SpawnedParticle(particle, location.clone(), count));
    }

    public List<SpawnedParticle> getParticles() {
        return particles;
    }
}
