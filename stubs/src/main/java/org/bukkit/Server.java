// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
// It plays the server's part: worlds, players, recipes, commands, events and the scheduler, and
// main() loads a plug-in jar, ticks 20 times a second and runs console lines as commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    // The console has every permission, and its replies go to standard output.
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder) {
        this.folder = folder;
        createWorld("world");
        Bukkit.setServer(this);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    // Stand-in for a login: the player joins at the spawn of the first world.
    public Player joinPlayer(String name) {
        Player player = new Player(name, new Location(worlds.values().iterator().next(), 0.5, 64, 0.5));
        players.put(player.getUniqueId(), player);
        return player;
    }

    /**
     * Matches only a whole name, ignoring case, where Bukkit's getPlayer also falls back to a
     * prefix of an online player's name.
     */
    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = players.get(id);
        return player != null ? player : () -> null;
    }

    /**
     * Nobody leaves this server, so every player who joined stays in this collection; a real
     * server drops players who quit.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped, unlike Bukkit, where the inventory keeps that owner as its holder.
        return new Inventory(size, title);
    }

    public boolean addRecipe(ShapedRecipe recipe) {
        return recipes.putIfAbsent(recipe.getKey(), recipe) == null;
    }

    public ShapedRecipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    // Loads a plug-in as a server does: plugin.yml names the main class and the commands.
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        plugin.init(this, name, new File(folder, "plugins/" + name), commands.keySet());
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /**
     * Only a plug-in's own command with an executor set is found, so there are no built-in
     * commands or aliases, and a false result sends no usage text as on Bukkit; a blank line looks
     * up the empty name.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command != null && command.getExecutor() != null) {
                return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public void shutdown() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public static void main(String[] args) throws Exception {
        File jar = args.length > 0 ? new File(args[0]) : null;
        if (jar == null) {
            File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars == null || jars.length == 0) {
                System.err.println("Usage: java -jar server-stand-in.jar <plugin.jar> (or put the jar in plugins/)");
                System.exit(1);
            }
            jar = jars[0];
        }
        Server server = new Server(new File("."));
        server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        AtomicBoolean endOfInput = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException e) {
                System.err.println("Console: " + e.getMessage());
            }
            endOfInput.set(true);
        });
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; console lines run on this thread between ticks.
        for (long next = System.currentTimeMillis(); ; next += 50) {
            boolean ended = endOfInput.get();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.isBlank()) continue;
                // "join <name>" logs a player in, as a client would on a real server.
                if (line.startsWith("join ")) System.out.println(server.joinPlayer(line.substring(5).trim()).getName() + " joined the game");
                else server.dispatchCommand(server.console, line);
            }
            if (ended) break;
            server.scheduler.tick();
            Thread.sleep(Math.max(0, next + 50 - System.currentTimeMillis()));
        }
        server.shutdown();
    }
}
