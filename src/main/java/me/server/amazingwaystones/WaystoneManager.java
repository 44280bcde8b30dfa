/*
 * Keeps the server's waystones in memory, keyed by name, along with which players have discovered
 * each stone and each player's open-menu state. It also writes stones and discoveries to
 * waystones.yml. Callers add, rename or remove stones and read or change their fields by name;
 * getters on an unknown name return null (the icon getter returns the default icon) and setters do
 * nothing. getBaseLocation and getNameByLocation map a clicked block back to its stone by block
 * coordinates, and updateHologram rewrites the text above the stone. loadWaystones adds to the
 * maps rather than replacing them, while saveWaystones writes the whole set anew each time.
 */
package me.server.amazingwaystones;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

public class WaystoneManager {

    // Значок камня, пока владелец не выбрал свой.
    private static final Material DEFAULT_ICON = Material.LODESTONE;

    /**
     * One stone's stored fields; the location is a private clone that getLocation only ever hands
     * out as another clone.
     */
    private static class Waystone {
        Location location;
        // Kept apart from the location, whose world is null while that world is not loaded.
        String world;
        String password;
        String type;
        UUID owner;
        Material icon;
    }

    private final AmazingWaystones plugin;
    private final File file;
    // Insertion order, so menus list stones in the order they were made.
    private final Map<String, Waystone> waystones = new LinkedHashMap<>();
    /**
     * For each player UUID, the names of the stones that player has discovered; removeWaystone and
     * renameWaystone update every one of these sets as well as the stone map.
     */
    private final Map<UUID, Set<String>> activated = new HashMap<>();
    // Состояние открытого меню, только в памяти.
    private final Map<UUID, String> playerFilters = new HashMap<>();
    private final Map<UUID, Location> playerCurrentViewing = new HashMap<>();

    public WaystoneManager(AmazingWaystones plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "waystones.yml");
        // The sponsor list lives in config.yml, copied out of the jar so the admin can fill it.
        plugin.saveDefaultConfig();
    }

    public void addWaystone(String name, Location loc, String password, String type, UUID owner) {
        Waystone waystone = new Waystone();
        // Cloning means later changes to the caller's Location cannot move the stone; reusing an
        // existing name replaces that stone in its old menu position and leaves its discoveries in
        // place.
        waystone.location = loc.clone();
        waystone.world = loc.getWorld() == null ? null : loc.getWorld().getName();
        waystone.password = password;
        waystone.type = type;
        waystone.owner = owner;
        waystones.put(name, waystone);
    }

    public void removeWaystone(String name) {
        waystones.remove(name);
        // Clearing the name from every player's set keeps a later stone of the same name from
        // showing as already discovered.
        for (Set<String> names : activated.values()) names.remove(name);
    }

    public void renameWaystone(String oldName, String newName) {
        // The map is rebuilt so the stone keeps its place in the menus.
        Map<String, Waystone> renamed = new LinkedHashMap<>();
        // If newName already names another stone, whichever of the two comes later in iteration
        // order ends up stored under it.
        waystones.forEach((name, waystone) -> renamed.put(name.equals(oldName) ? newName : name, waystone));
        waystones.clear();
        waystones.putAll(renamed);
        for (Set<String> names : activated.values()) {
            // Only sets that held the old name gain the new one, so players who had not discovered
            // the stone still have not.
            if (names.remove(oldName)) names.add(newName);
        }
    }

    public List<String> getWaystonesList() {
        return new ArrayList<>(waystones.keySet());
    }

    public Location getLocation(String name) {
        Waystone waystone = waystones.get(name);
        // A clone, so callers such as updateHologram can offset it without moving the stone
        // itself.
        return waystone == null ? null : waystone.location.clone();
    }

    public String getType(String name) {
        Waystone waystone = waystones.get(name);
        return waystone == null ? null : waystone.type;
    }

    public void setType(String name, String type) {
        Waystone waystone = waystones.get(name);
        if (waystone != null) waystone.type = type;
    }

    public String getPassword(String name) {
        Waystone waystone = waystones.get(name);
        return waystone == null ? null : waystone.password;
    }

    public void setPassword(String name, String password) {
        Waystone waystone = waystones.get(name);
        if (waystone != null) waystone.password = password;
    }

    public UUID getOwner(String name) {
        Waystone waystone = waystones.get(name);
        return waystone == null ? null : waystone.owner;
    }

    public Material getCustomIcon(String name) {
        Waystone waystone = waystones.get(name);
        // Unknown names and stones with no chosen icon both fall back to LODESTONE.
        return waystone == null || waystone.icon == null ? DEFAULT_ICON : waystone.icon;
    }

    public void setCustomIcon(String name, Material icon) {
        Waystone waystone = waystones.get(name);
        if (waystone != null) waystone.icon = icon;
    }

    /** The stone whose base is this block, or null. */
    public String getNameByLocation(Location loc) {
        for (Map.Entry<String, Waystone> entry : waystones.entrySet()) {
            Location base = entry.getValue().location;
            // Block coordinates rather than exact doubles are compared, so any point inside the
            // base block matches; Objects.equals lets a null world (an unloaded one) be compared
            // without throwing.
            if (Objects.equals(base.getWorld(), loc.getWorld()) && base.getBlockX() == loc.getBlockX()
                    && base.getBlockY() == loc.getBlockY() && base.getBlockZ() == loc.getBlockZ()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The base of the stone whose three-block column holds this block, else the block itself. */
    public Location getBaseLocation(Location loc) {
        // Tries the block itself, then one and two below; clicking the top of a stone based at y
        // 64 (the block at y 66) finds it at dy = 2. A block outside every column comes back as
        // the same object, not a clone.
        for (int dy = 0; dy <= 2; dy++) {
            Location base = loc.clone().subtract(0, dy, 0);
            if (getNameByLocation(base) != null) return base;
        }
        return loc;
    }

    public void activateForPlayer(UUID player, String name) {
        activated.computeIfAbsent(player, id -> new HashSet<>()).add(name);
    }

    public boolean isActivatedBy(UUID player, String name) {
        // A player with no discoveries reads an empty set, so the answer is false and no entry is
        // created.
        return activated.getOrDefault(player, Collections.emptySet()).contains(name);
    }

    public void setPlayerFilter(UUID player, String filter) {
        playerFilters.put(player, filter);
    }

    public String getPlayerFilter(UUID player) {
        // A player who never picked a filter sees every stone.
        return playerFilters.getOrDefault(player, "all");
    }

    public void setPlayerCurrentViewing(UUID player, Location loc) {
        playerCurrentViewing.put(player, loc);
    }

    public Location getPlayerCurrentViewing(UUID player) {
        return playerCurrentViewing.get(player);
    }

    /** Rewrites the hologram that onBlockPlace spawned at base + (0.5, 2.9, 0.5), in the same format. */
    public void updateHologram(Location loc, String name, String password) {
        Location holoLoc = loc.clone().add(0.5, 2.9, 0.5);
        // A stone whose world is not loaded has no world to search, so the text is left alone.
        if (holoLoc.getWorld() == null) return;
        String type = getType(name);
        String statusText;
        // A boosty type wins over a password, which wins over the plain type: a public stone with
        // password "x" shows [private], and with "" shows [public].
        if ("boosty".equals(type)) statusText = ChatColor.GOLD + "" + ChatColor.BOLD + "[Boosty Скин]";
        else if (password != null && !password.isEmpty()) statusText = "[private]";
        else statusText = "[" + type + "]";
        // Every text display within half a block of that point gets the new text.
        for (Entity entity : holoLoc.getWorld().getNearbyEntities(holoLoc, 0.5, 0.5, 0.5)) {
            if (entity instanceof TextDisplay display) {
                display.setText(ChatColor.WHITE + name + "\n" + ChatColor.GREEN + "" + ChatColor.BOLD + "Активен" + ChatColor.GRAY + "\n" + statusText);
            }
        }
    }

    public boolean isBoostyPlayer(String playerName) {
        // An exact, case-sensitive match of the player name against the boosty-players list in
        // config.yml.
        return plugin.getConfig().getStringList("boosty-players").contains(playerName);
    }

    public void loadWaystones() {
        // Without a file there is nothing to load and the list starts empty.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Each entry is one map with the keys saveWaystones writes.
        for (Map<?, ?> map : config.getMapList("waystones")) {
            String name = String.valueOf(map.get("name"));
            String world = String.valueOf(map.get("world"));
            // Bukkit.getWorld returns null for a world that is not loaded, so such a stone gets a
            // location with no world.
            Location loc = new Location(Bukkit.getWorld(world), ((Number) map.get("x")).intValue(),
                    ((Number) map.get("y")).intValue(), ((Number) map.get("z")).intValue());
            Object owner = map.get("owner");
            addWaystone(name, loc, String.valueOf(map.get("password")), String.valueOf(map.get("type")),
                    owner == null ? null : UUID.fromString(owner.toString()));
            // Restores the saved world name, which addWaystone would have left null because it
            // took the name from the possibly worldless location.
            waystones.get(name).world = world;
            Object icon = map.get("icon");
            if (icon != null) setCustomIcon(name, Material.valueOf(icon.toString()));
            // Each saved UUID string becomes a discovery of this stone.
            if (map.get("discovered") instanceof List<?> players) {
                for (Object player : players) activateForPlayer(UUID.fromString(player.toString()), name);
            }
        }
    }

    public void saveWaystones() {
        List<Map<String, Object>> list = new ArrayList<>();
        waystones.forEach((name, waystone) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("world", waystone.world);
            // Coordinates are stored as whole block numbers, so the base is reloaded as the
            // block's corner.
            map.put("x", waystone.location.getBlockX());
            map.put("y", waystone.location.getBlockY());
            map.put("z", waystone.location.getBlockZ());
            map.put("password", waystone.password);
            map.put("type", waystone.type);
            if (waystone.owner != null) map.put("owner", waystone.owner.toString());
            if (waystone.icon != null) map.put("icon", waystone.icon.name());
            List<String> discovered = new ArrayList<>();
            // The discovered list is rebuilt by scanning every player's set for this name.
            activated.forEach((player, names) -> {
                if (names.contains(name)) discovered.add(player.toString());
            });
            map.put("discovered", discovered);
            list.add(map);
        });
        // A fresh configuration is used, so stones removed since loading are not carried over; if
        // saving fails, the error is logged and the in-memory state is kept.
        YamlConfiguration config = new YamlConfiguration();
        config.set("waystones", list);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Не удалось сохранить waystones.yml: " + e.getMessage());
        }
    }
}
