// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
// It keeps what the player was sent (chat, titles, action bar, sounds) and the open menu.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class Player extends Entity implements CommandSender, OfflinePlayer, InventoryHolder {
    private final String name;
    private final Inventory inventory = new Inventory(36, "Inventory");
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private boolean op;
    private InventoryView openView;

    // The UUID of an offline-mode server, so the same name gets the same UUID after a restart.
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        teleport(location);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Does nothing, where Bukkit resends the inventory to the client.
     */
    public void updateInventory() {
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // Stand-in for a permissions plug-in granting a node.
    public void grant(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op has every node here, while on Bukkit an op lacks nodes whose default is false.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Only the title is kept; the subtitle and timings are dropped.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add(title);
    }

    public List<String> getTitles() {
        return titles;
    }

    public void sendActionBar(String message) {
        actionBars.add(message);
    }

    public List<String> getActionBars() {
        return actionBars;
    }

    /**
     * Only the sound is kept; location, volume and pitch are dropped.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    public List<Sound> getSounds() {
        return sounds;
    }

    // Typing in chat; a message no handler cancelled reaches every player.
    public void chat(String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // The line is built from the argument, while Bukkit uses the event's format, message
            // and recipients.
            for (Player player : Bukkit.getOnlinePlayers()) player.sendMessage("<" + name + "> " + message);
        }
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this);
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
