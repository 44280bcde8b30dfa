// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private final Map<String, Command> commands = new HashMap<>();
    private YamlConfiguration config;

    // Called by the server's loader before onEnable.
    public final void init(Server server, String name, File dataFolder, Collection<?> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        for (Object command : commandNames) commands.put(command.toString().toLowerCase(Locale.ROOT), new Command(command.toString()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        // Bukkit gives a logger that prefixes records with the plug-in's name; this is the plain
        // named java.util.logging logger.
        return Logger.getLogger(name);
    }

    // Only commands declared in plugin.yml exist.
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    // Copies config.yml from the plug-in's jar into its data folder, unless one is there.
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("config.yml not found in " + name);
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public YamlConfiguration getConfig() {
        // Unlike Bukkit, the jar's config.yml is not set as defaults here, so keys missing from
        // the file read as absent.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }
}
