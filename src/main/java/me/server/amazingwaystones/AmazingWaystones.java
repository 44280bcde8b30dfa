/*
 * Runs a waystone teleport plugin on the Bukkit API. Placing a brewing-stand core builds a
 * three-block barrier column dressed with block and text displays and registers it with
 * WaystoneManager. Right-clicking the stone opens a 54-slot menu listing stones by type filter,
 * with undiscovered ones greyed. Clicks in the stone, settings, icon-picker and scroll menus go
 * through onInventoryClick, which tells the menus apart only by title. Password, rename and
 * password-setting prompts are answered in chat: click handlers put the player into a prompt map,
 * and onPlayerChat removes the entry and hands the work to the main thread. A teleport passes
 * through startSpigotTeleportTimer's stand-still countdown before executeSpigotTeleport moves the
 * player and, for scroll choices, spends one scroll.
 */
package me.server.amazingwaystones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AmazingWaystones extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Thirty seconds, added to System.currentTimeMillis() when a password prompt opens;
     * onPlayerChat refuses an answer whose main-thread task runs after that deadline.
     */
    private static final long PASSWORD_PROMPT_TIMEOUT_MS = 30_000L;
    // Максимально допустимое расстояние² между игроком и камнем во время ввода пароля.
    private static final double PASSWORD_PROMPT_MAX_DISTANCE_SQ = 15.0 * 15.0;

    /**
     * Holds all stone data: locations, types, passwords, owners, icons, activations, per-player
     * filters and the stone each player is viewing. It is created in onEnable before listeners are
     * registered, so handlers can rely on it being set.
     */
    public WaystoneManager manager;
    
    /**
     * These titles double as menu identifiers: onInventoryClick, onInventoryClickIcon and
     * onInventoryClose compare the open view's title against them, so changing the text or colour
     * changes which clicks are handled.
     */
    public final String settingsGuiTitle = ChatColor.DARK_RED + "Настройки камня";
    public final String iconGuiTitle = ChatColor.DARK_GREEN + "Выберите иконку"; 
    public final String scrollGuiTitle = ChatColor.LIGHT_PURPLE + "📜 Свиток путевых камней";

    /**
     * A player waiting for a password is checked before rename and password-setting prompts, so
     * one chat message answers only one prompt. The prompt maps are concurrent, because the chat
     * thread reads and clears them while the main thread fills them.
     */
    public final Map<Player, String> passwordExpectancy = new ConcurrentHashMap<>();
    /** Дедлайн на ввод пароля (epoch ms). */
    public final Map<Player, Long> passwordPromptDeadline = new ConcurrentHashMap<>();
    /** Камень, из меню которого запрошен пароль — для проверки расстояния. */
    public final Map<Player, Location> passwordPromptOrigin = new ConcurrentHashMap<>();
    /**
     * Maps a player to the base location of the stone being renamed; filled by the name-tag button
     * in the settings menu and emptied by that player's next chat message.
     */
    public final Map<Player, Location> renamingExpectancy = new ConcurrentHashMap<>();
    /**
     * Same flow as renamingExpectancy, but the chat answer becomes the stone's password, or 'none'
     * clears it.
     */
    public final Map<Player, Location> passwordSettingExpectancy = new ConcurrentHashMap<>();
    /**
     * A plain HashSet, touched only from inventory events on the main thread: a player is added
     * when the icon picker opens and removed on a pick or when that picker closes.
     */
    public final Set<Player> iconChangingPlayers = new HashSet<>();
    
    /**
     * Maps a player to the location captured when their countdown began. Scheduled steps compare
     * the stored value by reference, so a newer countdown storing a fresh clone silences the older
     * one's steps. Only the main thread reads or writes it.
     */
    public final Map<Player, Location> teleportQueue = new HashMap<>();

    /**
     * Holds a player from the scroll click until arrival. Timeout, leaving the range, a wrong
     * password, moving during the countdown or a choice in a stone menu take the player out, so
     * no scroll is spent.
     */
    public final Set<Player> scrollTeleportPending = new HashSet<>();
    /**
     * Marks scroll items in their persistent data container; assigned in onEnable, so
     * createScrollItem and isWaystoneScroll depend on onEnable having run.
     */
    public NamespacedKey scrollKey;

    @Override
    public void onEnable() {
        manager = new WaystoneManager(this);
        // Stored stones are loaded before listeners and commands go live, so the first event
        // already sees them.
        manager.loadWaystones();

        // Must be set before registerScrollRecipe runs below, because createScrollItem writes this
        // key into the recipe's result item.
        scrollKey = new NamespacedKey(this, "waystone_scroll");

        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull throws a NullPointerException during enabling if either command is
        // missing from the plugin descriptor.
        Objects.requireNonNull(getCommand("aws")).setExecutor(this);
        Objects.requireNonNull(getCommand("awsp")).setExecutor(this);
        
        registerDefaultRecipe();
        registerScrollRecipe();
        startGlobalWaystoneParticles();
        getLogger().info("FoliaWaystones (Spigot-Edition Deluxe) успешно включен!");
    }

    @Override
    public void onDisable() {
        // Writes stone data on shutdown; loadWaystones in onEnable reads it back on the next
        // start.
        manager.saveWaystones();
    }

    private void registerDefaultRecipe() {
        // The crafted core carries 'public' in its lore, which onBlockPlace reads back to choose
        // the stone type.
        ItemStack item = createWaystoneItem("public", ChatColor.GOLD + "Ядро путевого камня");
        NamespacedKey key = new NamespacedKey(this, "folia_waystone_public");
        ShapedRecipe recipe = new ShapedRecipe(key, item);
        // Rows top to bottom: emerald, ender eye, emerald; ender eye, netherite ingot, ender eye;
        // three stone bricks. 'E' and 'P' map to the same material.
        recipe.shape("IEI", "PBP", "KKK");
        recipe.setIngredient('I', Material.EMERALD);
        recipe.setIngredient('E', Material.ENDER_EYE);
        recipe.setIngredient('P', Material.ENDER_EYE);
        recipe.setIngredient('B', Material.NETHERITE_INGOT);
        recipe.setIngredient('K', Material.STONE_BRICKS);
        Bukkit.addRecipe(recipe);
    }

    private void registerScrollRecipe() {
        // Рецепт свитка путевых камней
        ItemStack scroll = createScrollItem();
        NamespacedKey key = new NamespacedKey(this, "waystone_scroll_recipe");
        // Paper in the corners, ender pearls on the edges and an emerald in the centre; the result
        // carries scrollKey, so a crafted scroll is recognised exactly like one given by /awsp.
        ShapedRecipe recipe = new ShapedRecipe(key, scroll);
        recipe.shape("PRP", "RMR", "PRP");
        recipe.setIngredient('P', Material.PAPER);
        recipe.setIngredient('R', Material.ENDER_PEARL);
        recipe.setIngredient('M', Material.EMERALD);
        Bukkit.addRecipe(recipe);
    }

    /** Создаёт свиток путевых камней с одноразовым телепортом. */
    public ItemStack createScrollItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "Свиток путевых камней");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "ПКМ — открыть список");
            lore.add(ChatColor.GRAY + "уже найденных путевых камней.");
            lore.add("");
            lore.add(ChatColor.YELLOW + "⚠ Одноразовый: исчезает");
            lore.add(ChatColor.YELLOW + "после успешной телепортации.");
            meta.setLore(lore);
            // The stored byte value is never read back; isWaystoneScroll only checks that the key
            // is present with BYTE type.
            meta.getPersistentDataContainer().set(scrollKey, PersistentDataType.BYTE, (byte) 1);
            // Only the item model changes; the material stays PAPER, so the scrollKey mark, not
            // the material, is what identifies a scroll.
            meta.setItemModel(new NamespacedKey("awsp", "waystone_scroll"));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Проверяет, является ли item свитком путевых камней. */
    public boolean isWaystoneScroll(ItemStack item) {
        // Empty inventory slots and event.getItem() can both give null, so null, air and meta-less
        // stacks are rejected before the meta is touched.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        return meta.getPersistentDataContainer().has(scrollKey, PersistentDataType.BYTE);
    }

    /** Удаляет один свиток из инвентаря после использования. */
    private void consumeOneScroll(Player player) {
        // Walks the slots in inventory order and changes only the first scroll stack found: a
        // stack of 3 drops to 2, a stack of 1 is set to 0, which empties the slot. With no scroll
        // left in the inventory nothing changes.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (isWaystoneScroll(stack)) {
                if (stack.getAmount() <= 1) {
                    stack.setAmount(0);
                } else {
                    stack.setAmount(stack.getAmount() - 1);
                }
                player.updateInventory();
                return;
            }
        }
    }

    /**
     * LOWEST priority lets this handler cancel prompt answers before other chat listeners see
     * them. The event runs on an asynchronous chat thread, so the prompt entry is removed here,
     * making one message answer one prompt, and all manager and world work is pushed to the main
     * thread with runTask using values captured as locals.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        if (passwordExpectancy.containsKey(player)) {
            event.setCancelled(true);
            // All three password entries are removed together, so a second message finds no entry
            // and goes to chat as normal.
            String targetName = passwordExpectancy.remove(player);
            Long deadline = passwordPromptDeadline.remove(player);
            Location origin = passwordPromptOrigin.remove(player);
            Bukkit.getScheduler().runTask(this, () -> {
                // Истёк дедлайн ввода — телепорт запрещён.
                if (deadline == null || System.currentTimeMillis() > deadline) {
                    player.sendMessage(ChatColor.RED + "⏱ Время на ввод пароля истекло. Попробуйте снова.");
                    scrollTeleportPending.remove(player);
                    return;
                }
                // Игрок отошёл от камня дальше допустимого — отменяем телепорт.
                if (origin != null) {
                    // The world is compared first because distanceSquared between different worlds
                    // throws IllegalArgumentException. Example: 10 blocks away gives 100, which is
                    // within 225. Prompts opened from the scroll menu store no origin, so this
                    // block is skipped for them.
                    boolean outOfRange = !origin.getWorld().equals(player.getWorld())
                            || origin.distanceSquared(player.getLocation()) > PASSWORD_PROMPT_MAX_DISTANCE_SQ;
                    if (outOfRange) {
                        player.sendMessage(ChatColor.RED + "📍 Вы слишком далеко от камня! Подойдите ближе и попробуйте снова.");
                        scrollTeleportPending.remove(player);
                        return;
                    }
                }
                // Exact, case-sensitive match; if getPassword returns null, equals gives false and
                // the teleport is refused.
                if (message.equals(manager.getPassword(targetName))) {
                    // Пароль верен — запускаем телепортацию (свиток будет списан после TP)
                    startSpigotTeleportTimer(player, targetName);
                } else {
                    player.sendMessage(ChatColor.RED + "❌ Неверный пароль! Телепортация отменена.");
                    scrollTeleportPending.remove(player);
                }
            });
            return;
        }

        if (renamingExpectancy.containsKey(player)) {
            event.setCancelled(true);
            Location loc = renamingExpectancy.remove(player);
            // Spaces become underscores, so 'Old Mill' becomes 'Old_Mill'; the rest of the message
            // is kept as typed.
            String newName = message.replace(" ", "_");
            Bukkit.getScheduler().runTask(this, () -> {
                // The stone is looked up again on the main thread, so one removed since the prompt
                // opened gives null and nothing happens.
                String oldName = manager.getNameByLocation(loc);
                if (oldName != null) {
                    manager.renameWaystone(oldName, newName);
                    // The password is fetched under the new name, so this lookup has to come after
                    // renameWaystone.
                    manager.updateHologram(loc, newName, manager.getPassword(newName));
                    player.sendMessage(ChatColor.GREEN + "Камень переименован в: " + ChatColor.GOLD + newName);
                }
            });
            return;
        }

        if (passwordSettingExpectancy.containsKey(player)) {
            event.setCancelled(true);
            Location loc = passwordSettingExpectancy.remove(player);
            Bukkit.getScheduler().runTask(this, () -> {
                String name = manager.getNameByLocation(loc);
                if (name != null) {
                    // 'none' in any letter case stores an empty password, which the click handlers
                    // treat as an open stone; any other text, spaces included, becomes the
                    // password.
                    if (message.equalsIgnoreCase("none")) {
                        manager.setPassword(name, "");
                        manager.updateHologram(loc, name, "");
                        player.sendMessage(ChatColor.GREEN + "Камень теперь открытый (public)!");
                    } else {
                        manager.setPassword(name, message);
                        manager.updateHologram(loc, name, message);
                        player.sendMessage(ChatColor.RED + "Установлен пароль [" + message + "]. " +
                                "Статус изменен на private.");
                    }
                }
            });
        }
    }

    /**
     * The type is written only into a lore line; onBlockPlace later scans the lore for 'server',
     * 'private' or 'boosty' to recover it, so that word must stay in the lore.
     */
    public ItemStack createWaystoneItem(String type, String displayName) {
        ItemStack item = new ItemStack(Material.BREWING_STAND);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Тип: " + ChatColor.YELLOW + type);
            lore.add(ChatColor.GRAY + "Поставьте этот прибор, чтобы");
            lore.add(ChatColor.GRAY + "создать точку перемещения.");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /awsp goes to onScrollCommand with its own permission; every other command sent here,
        // which is /aws as registered in onEnable, needs amazingwaystones.admin.
        if (command.getName().equalsIgnoreCase("awsp")) {
            return onScrollCommand(sender, args);
        }
        if (!sender.hasPermission("amazingwaystones.admin")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав администратора!");
            return true;
        }
        // Needs at least three arguments, and Bukkit.getPlayer finds online players only. Any type
        // besides server or private, e.g. 'boosty' or a typo, yields a public core, while the
        // reply still repeats the typed word.
        if (args.length >= 3 && args[0].equalsIgnoreCase("give")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Игрок не найден!");
                return true;
            }
            String type = args[2].toLowerCase();
            ItemStack item;
            if (type.equals("server")) {
                item = createWaystoneItem("server", ChatColor.AQUA + "Админское ядро путевого камня");
            } else if (type.equals("private")) {
                item = createWaystoneItem("private", ChatColor.DARK_PURPLE + "Приватное ядро путевого камня");
            } else {
                item = createWaystoneItem("public", ChatColor.GOLD + "Ядро путевого камня");
            }
            target.getInventory().addItem(item);
            sender.sendMessage(ChatColor.GREEN + "Выдано ядро типа " + type + " игроку " + target.getName());
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Использование: /aws give [Игрок] [server/private/public]");
        return true;
    }

    /** Выдаёт свиток путевых камней. Требует право amazingwaystones.awsp. */
    private boolean onScrollCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("amazingwaystones.awsp")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав для этой команды!");
            return true;
        }
        // Needs 'give' and a player name; further arguments are ignored and exactly one scroll is
        // added.
        if (args.length >= 2 && args[0].equalsIgnoreCase("give")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Игрок не найден!");
                return true;
            }
            ItemStack scroll = createScrollItem();
            target.getInventory().addItem(scroll);
            sender.sendMessage(ChatColor.GREEN + "Свиток путевых камней выдан игроку " + target.getName());
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Использование: /awsp give [Игрок]");
        return true;
    }

    /**
     * Runs on the main thread every 16 ticks after a 6-tick delay. currentTick alternates 0, 1, 0,
     * 1, so the small inner ring is drawn on every second run, i.e. every 32 ticks, while the wide
     * ground ring is drawn every run.
     */
    private void startGlobalWaystoneParticles() {
        AtomicInteger tickCounter = new AtomicInteger(0);
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            int currentTick = tickCounter.getAndIncrement() % 2;
            for (String name : manager.getWaystonesList()) {
                Location loc = manager.getLocation(name);
                if (loc == null || loc.getWorld() == null) continue;
                String type = manager.getType(name);
                // boosty stones get a 5-block flame ring of 75 points plus a lava ring 0.5 up;
                // every other type gets a witch ring of 120 points plus a portal ring 1.2 up.
                // getType is expected to be non-null here, since equals is called on it.
                if (type.equals("boosty")) {
                    spawnDynamicCircle(loc.clone().add(0.5, 0.1, 0.5), 5.0, 75, Particle.FLAME);
                    if (currentTick == 0) {
                        spawnDynamicCircle(loc.clone().add(0.5, 0.5, 0.5), 0.8, 14, Particle.LAVA);
                    }
                } else {
                    spawnDynamicCircle(loc.clone().add(0.5, 0.1, 0.5), 5.0, 120, Particle.WITCH);
                    if (currentTick == 0) {
                        spawnDynamicCircle(loc.clone().add(0.5, 1.2, 0.5), 0.8, 12, Particle.PORTAL);
                    }
                }
            }
        }, 6L, 16L);
    }

    /**
     * Places count points evenly on a horizontal circle with an angle step of 2π/count. Example:
     * count 4, radius 5 gives offsets (5,0), (0,5), (−5,0), (0,−5). The center is shifted and
     * shifted back in place rather than cloned per point, so callers pass a fresh clone.
     */
    private void spawnDynamicCircle(Location center, double radius, int count, Particle particle) {
        if (center.getWorld() == null) return;
        for (int i = 0; i < count; i++) {
            double angle = i * 2 * Math.PI / count;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            center.add(x, 0, z);
            // One particle with zero spread and near-zero speed, so it stays at its point.
            center.getWorld().spawnParticle(particle, center, 1, 0, 0, 0, 0.00001);
            center.subtract(x, 0, z);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Already cancelled placements and placements the player may not build are ignored, so no
        // stone is registered where the block never appears.
        if (event.isCancelled() || !event.canBuild()) return;
        ItemStack item = event.getItemInHand();
        if (item.getType() != Material.BREWING_STAND || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return;
        List<String> lore = meta.getLore();
        
        String type = "public";
        // Later checks win within a line and later lines win overall: a line containing both
        // 'server' and 'private' yields private. Lore without any of the three words keeps the
        // default public.
        for (String line : lore) {
            if (line.contains("server")) type = "server";
            if (line.contains("private")) type = "private";
            if (line.contains("boosty")) type = "boosty";
        }

        Player player = event.getPlayer();
        Block block = event.getBlock();
        Location baseLoc = block.getLocation();
        // Built from block X and Z, so a core at (100, 64, −20) is named Камень_100_-20.
        String autoName = "Камень_" + baseLoc.getBlockX() + "_" + baseLoc.getBlockZ();

        // Replaces the placed brewing stand and the two blocks above with barriers, whatever they
        // held, giving a solid three-block column for the displays to cover; onBlockBreak refuses
        // to break blocks that map back to this base.
        baseLoc.getBlock().setType(Material.BARRIER); 
        baseLoc.clone().add(0, 1, 0).getBlock().setType(Material.BARRIER); 
        baseLoc.clone().add(0, 2, 0).getBlock().setType(Material.BARRIER); 

        // Registered with an empty password (open) and the placer as owner, and activated for the
        // placer at once so it appears in their menus.
        manager.addWaystone(autoName, baseLoc, "", type, player.getUniqueId());
        manager.activateForPlayer(player.getUniqueId(), autoName);

        Material centerMat = Material.GOLD_BLOCK;
        if (type.equals("server")) centerMat = Material.DIAMOND_BLOCK;
        else if (type.equals("private")) centerMat = Material.NETHERITE_BLOCK;
        else if (type.equals("boosty")) centerMat = Material.RESIN_BLOCK;

        // Each display spawns at a block corner and is shaped by translation and scale in block
        // units. Example: translation (−0.1, 0.15, 0.15) with scale (1.2, 0.7, 0.7) spans X from
        // −0.1 to 1.1, sticking out 0.1 on both sides; the two crossed bars and the column above
        // show the type's material.
        spawnBlockDisplay(baseLoc, Material.CHISELED_STONE_BRICKS, 0f, 0f, 0f, 1f, 1f, 1f);
        spawnBlockDisplay(baseLoc, centerMat, -0.1f, 0.15f, 0.15f, 1.2f, 0.7f, 0.7f);
        spawnBlockDisplay(baseLoc, centerMat, 0.15f, 0.15f, -0.1f, 0.7f, 0.7f, 1.2f);
        spawnBlockDisplay(baseLoc.clone().add(0, 1, 0), centerMat, 0.15f, 0f, 0.15f, 0.7f, 1f, 0.7f);
        spawnBlockDisplay(baseLoc.clone().add(0, 2, 0), Material.SMOOTH_STONE_SLAB, 0f, 0f, 0f, 1f, 1f, 1f);
        spawnBlockDisplay(baseLoc.clone().add(0, 2, 0), Material.POLISHED_ANDESITE, 0.2f, 0.05f, 0.2f, 0.6f, 0.6f, 0.6f);
        spawnBlockDisplay(baseLoc.clone().add(0, 2, 0), Material.POLISHED_ANDESITE, 0.3f, 0.4f, 0.3f, 0.4f, 0.4f, 0.4f);

        // The hologram sits 2.9 above the base corner, centred with +0.5 on X and Z; the delete
        // button searches for displays around this same point.
        Location holoLoc = baseLoc.clone().add(0.5, 2.9, 0.5);
        TextDisplay display = holoLoc.getWorld().spawn(holoLoc, TextDisplay.class);
        
        String statusText = type.equals("boosty") ? ChatColor.GOLD + "" + ChatColor.BOLD + "[Boosty Скин]" : "[" + type + "]";
        
        display.setText(ChatColor.WHITE + autoName + "\n" + ChatColor.GREEN + "" + ChatColor.BOLD + "Активен" + ChatColor.GRAY + "\n" + statusText);
        display.setBillboard(Display.Billboard.CENTER);
        // Zero alpha hides the text display's default background.
        display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));

        player.sendMessage(ChatColor.GREEN + "3D Путевой камень Modern успешно возведен!");
    }

    /**
     * Identity rotations on both sides leave only translation and scale, both relative to loc, the
     * entity's spawn point.
     */
    private void spawnBlockDisplay(Location loc, Material mat, float tx, float ty, float tz, float sx, float sy, float sz) {
        BlockDisplay display = loc.getWorld().spawn(loc, BlockDisplay.class);
        display.setBlock(mat.createBlockData());
        Transformation transformation = new Transformation(
            new Vector3f(tx, ty, tz),
            new Quaternionf(),
            new Vector3f(sx, sy, sz),
            new Quaternionf()
        );
        display.setTransformation(transformation);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Any block that getBaseLocation maps to a registered stone is protected; stones are
        // removed only through the settings menu's delete button, which clears the blocks,
        // displays and record together.
        Location loc = event.getBlock().getLocation();
        Location baseLoc = manager.getBaseLocation(loc);
        String name = manager.getNameByLocation(baseLoc);
        if (name != null) {
            event.setCancelled(true); 
            event.getPlayer().sendMessage(ChatColor.RED + "Используйте кнопку 'Удалить' внутри меню настроек путевого камня!");
        }
    }

    /** Обработка ПКМ свитком путевых камней — открывает GUI выбора точки. */
    @EventHandler
    public void onScrollUse(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand; only the main hand is handled, so a scroll
        // in the off hand does nothing.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        ItemStack item = event.getItem();
        if (!isWaystoneScroll(item)) return;

        // Cancelling keeps the right-click from also acting on a clicked block.
        event.setCancelled(true);
        Player player = event.getPlayer();

        // Открываем GUI с уже найденными (активированными) камнями
        openScrollGUI(player);
    }

    /**
     * Both interact handlers receive the same event; this one steps aside for scrolls, so clicking
     * a stone while holding a scroll opens the scroll menu, not the stone menu.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Не обрабатываем ПКМ свитком (у него своя логика выше)
        if (isWaystoneScroll(event.getItem())) return;

        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block block = event.getClickedBlock();
            if (block == null) return;
            Location clickedLoc = block.getLocation();
            // The clicked block's own location is the lookup key for the stone.
            String name = manager.getNameByLocation(clickedLoc);

            if (name != null) {
                Player player = event.getPlayer();
                // The first click on a stone activates it for that player; the filter is reset to
                // 'all' on every opening.
                if (!manager.isActivatedBy(player.getUniqueId(), name)) {
                    manager.activateForPlayer(player.getUniqueId(), name);
                    player.sendMessage(ChatColor.GREEN + "✨ Вы открыли путевой камень: " + ChatColor.GOLD + name + ChatColor.GREEN + "!");
                }
                manager.setPlayerFilter(player.getUniqueId(), "all");
                openWaystoneGUI(player, clickedLoc);
                event.setCancelled(true);
            }
        }
    }

    /**
     * Rebuilds the whole menu on each call; filter clicks call it again, which replaces the open
     * inventory with a fresh one.
     */
    public void openWaystoneGUI(Player player, Location currentBlockLoc) {
        String currentBlockName = manager.getNameByLocation(currentBlockLoc);
        // onInventoryClick recognises this menu by the blue 'Путевой камень:' prefix only, so
        // whatever name follows does not matter.
        String formattedTitle = ChatColor.BLUE + "Путевой камень: " + ChatColor.LIGHT_PURPLE + (currentBlockName != null ? currentBlockName : "");
        Inventory gui = Bukkit.createInventory(null, 54, formattedTitle);
        
        String currentFilter = manager.getPlayerFilter(player.getUniqueId());

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) { fillerMeta.setDisplayName(" "); filler.setItemMeta(fillerMeta); }
        // Frames the 6×9 grid: top row (0–8), bottom row (45–53), and the first and last column.
        // Example: slot 18 gives 18 % 9 = 0 and is framed, slot 19 is inside.
        for (int i = 0; i < 54; i++) {
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                gui.setItem(i, filler);
            }
        }

        // Filter buttons overwrite frame slots 1, 3, 5 and 7; onInventoryClick matches these raw
        // slot numbers, so moving a button needs the same change there.
        gui.setItem(1, createFilterButton(Material.NETHER_STAR, "all", "Все путевые камни", currentFilter));
        gui.setItem(3, createFilterButton(Material.DIAMOND, "server", "Серверные камни", currentFilter));
        gui.setItem(5, createFilterButton(Material.GOLD_INGOT, "public", "Публичные камни", currentFilter));
        gui.setItem(7, createFilterButton(Material.NETHERITE_INGOT, "private", "Приватные камни", currentFilter));

        ItemStack settingsBtn = new ItemStack(Material.REPEATER);
        ItemMeta setMeta = settingsBtn.getItemMeta();
        if (setMeta != null) {
            setMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "⚙ Настройки этого камня");
            settingsBtn.setItemMeta(setMeta);
        }
        gui.setItem(49, settingsBtn);

        // The 28 inner slots, rows 1–4 and columns 1–7; stones beyond the 28th that pass the
        // filter are not shown.
        int[] validSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int slotIndex = 0;

        for (String name : manager.getWaystonesList()) {
            if (slotIndex >= validSlots.length) break;
            String type = manager.getType(name);
            // 'all' lets every type through; boosty stones are listed only under 'all', since no
            // button filters for that type.
            if (!currentFilter.equals("all") && !currentFilter.equals(type)) continue;
            
            boolean playerDiscovered = manager.isActivatedBy(player.getUniqueId(), name);
            // Undiscovered stones show as grey concrete; the click handler also refuses them
            // through isActivatedBy.
            Material iconMat = playerDiscovered ? manager.getCustomIcon(name) : Material.GRAY_CONCRETE;
            ItemStack icon = new ItemStack(iconMat);
            ItemMeta meta = icon.getItemMeta();
            
            if (meta != null) {
                // The display name is the only link from an icon back to its stone: click handlers
                // strip colour codes from it and use the rest as the stone name.
                meta.setDisplayName(ChatColor.LIGHT_PURPLE + name);
                List<String> lore = new ArrayList<>();
                
                UUID ownerUUID = manager.getOwner(name);
                // A null owner shows the admin label, as does an owner whose name the server does
                // not know.
                String ownerName = "Администрация";
                if (ownerUUID != null) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(ownerUUID);
                    if (op.getName() != null) ownerName = op.getName();
                }
                
                lore.add(ChatColor.GRAY + "Владелец: " + ChatColor.YELLOW + ownerName);
                
                if (playerDiscovered) {
                    lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "Активен");
                    lore.add(ChatColor.GRAY + "Тип: [" + (type.equals("boosty") ? "Boosty" : type) + "]");
                    lore.add("");
                    lore.add(ChatColor.AQUA + "▶ Нажмите для перемещения");
                } else {
                    lore.add(ChatColor.GRAY + "Неактивен");
                    lore.add(ChatColor.GRAY + "Тип: [" + type + "]");
                    lore.add("");
                    lore.add(ChatColor.RED + "❌ Вы еще не нашли этот камень в мире!");
                }
                
                meta.setLore(lore);
                icon.setItemMeta(meta);
            }
            gui.setItem(validSlots[slotIndex], icon);
            slotIndex++;
        }

        // Stored before opening, so clicks in this menu and the settings menu know which stone
        // they belong to.
        manager.setPlayerCurrentViewing(player.getUniqueId(), currentBlockLoc);
        player.openInventory(gui);
    }

    private ItemStack createFilterButton(Material mat, String filterId, String name, String currentFilter) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The selected filter gets a green underlined name and an extra lore line; the others
            // stay yellow.
            boolean isSelected = currentFilter.equals(filterId);
            meta.setDisplayName((isSelected ? ChatColor.GREEN + "" + ChatColor.UNDERLINE : ChatColor.YELLOW) + name);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Нажмите, чтобы отфильтровать список");
            if (isSelected) lore.add(ChatColor.GREEN + "● Сейчас выбрано");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Открывает инвентарь выбора точки телепорта для свитка путевых камней. */
    public void openScrollGUI(Player player) {
        // Same frame and 28 inner slots as the stone menu, but only activated stones, no filters
        // and no settings button. With nothing found the empty menu still opens, after a chat
        // notice.
        Inventory gui = Bukkit.createInventory(null, 54, scrollGuiTitle);

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) { fillerMeta.setDisplayName(" "); filler.setItemMeta(fillerMeta); }
        for (int i = 0; i < 54; i++) {
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                gui.setItem(i, filler);
            }
        }

        int[] validSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int slotIndex = 0;

        for (String name : manager.getWaystonesList()) {
            if (slotIndex >= validSlots.length) break;
            // В свитке показываем только найденные камни
            if (!manager.isActivatedBy(player.getUniqueId(), name)) continue;

            Material iconMat = manager.getCustomIcon(name);
            ItemStack icon = new ItemStack(iconMat);
            ItemMeta meta = icon.getItemMeta();

            if (meta != null) {
                meta.setDisplayName(ChatColor.LIGHT_PURPLE + name);
                List<String> lore = new ArrayList<>();
                String type = manager.getType(name);
                lore.add(ChatColor.GRAY + "Тип: [" + (type.equals("boosty") ? "Boosty" : type) + "]");
                lore.add("");
                lore.add(ChatColor.AQUA + "▶ Нажмите для перемещения");
                lore.add(ChatColor.YELLOW + "⚠ Свиток израсходуется, если долетите");
                meta.setLore(lore);
                icon.setItemMeta(meta);
            }
            gui.setItem(validSlots[slotIndex], icon);
            slotIndex++;
        }

        if (slotIndex == 0) {
            player.sendMessage(ChatColor.YELLOW + "Вы еще не нашли ни одного путевого камня!");
        }

        player.openInventory(gui);
    }

    public void openSettingsGUI(Player player) {
        // Ownership is not checked here; the repeater click in onInventoryClick checks it before
        // calling. The buttons in slots 9, 11, 13, 15 and 17 are told apart by material alone.
        Inventory gui = Bukkit.createInventory(null, 27, settingsGuiTitle);

        ItemStack nameBtn = new ItemStack(Material.NAME_TAG);
        ItemMeta nm = nameBtn.getItemMeta();
        if (nm != null) nm.setDisplayName(ChatColor.YELLOW + "✏ Изменить название");
        nameBtn.setItemMeta(nm);
        
        ItemStack passBtn = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta pm = passBtn.getItemMeta();
        if (pm != null) pm.setDisplayName(ChatColor.GOLD + "🔐 Установить/Снять пароль");
        passBtn.setItemMeta(pm);

        ItemStack iconBtn = new ItemStack(Material.PAINTING);
        ItemMeta im = iconBtn.getItemMeta();
        if (im != null) im.setDisplayName(ChatColor.GREEN + "🖼 Изменить значок (иконку)");
        iconBtn.setItemMeta(im);

        ItemStack boostyBtn = new ItemStack(Material.ORANGE_DYE);
        ItemMeta bm = boostyBtn.getItemMeta();
        if (bm != null) {
            bm.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "✴ Переключить Boosty Скин");
            List<String> bl = new ArrayList<>();
            bl.add(ChatColor.GRAY + "Доступно только спонсорам!");
            bm.setLore(bl);
            boostyBtn.setItemMeta(bm);
        }
        gui.setItem(15, boostyBtn);

        ItemStack delBtn = new ItemStack(Material.BARRIER);
        ItemMeta dm = delBtn.getItemMeta();
        if (dm != null) dm.setDisplayName(ChatColor.RED + "❌ Удалить путевой камень (Вернуть ядро)");
        delBtn.setItemMeta(dm);

        gui.setItem(9, nameBtn);
        gui.setItem(11, passBtn);
        gui.setItem(13, iconBtn);
        gui.setItem(17, delBtn);

        player.openInventory(gui);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Handles all four custom menus, recognised only by title. Every click in them is
        // cancelled, including clicks in the player's own inventory below, so no item can be
        // moved; the icon pick itself is done by onInventoryClickIcon.
        String title = event.getView().getTitle();
        boolean isMainGui = title.startsWith(ChatColor.BLUE + "Путевой камень:");
        boolean isScrollGui = title.equals(scrollGuiTitle);
        if (!isMainGui && !isScrollGui && !title.equals(settingsGuiTitle) && !title.equals(iconGuiTitle)) return;
        event.setCancelled(true);
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();

        if (isScrollGui) {
            // GUI свитка путевых камней — запрашиваем пароль или телепортируем
            if (!clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            String targetName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            // Frame panes are named ' ', which is no activated stone, so this check also ignores
            // frame clicks.
            if (!manager.isActivatedBy(player.getUniqueId(), targetName)) return;

            // Clears any earlier prompt, countdown or scroll mark before the new scroll choice is
            // marked.
            dropPendingChoice(player);
            // Помечаем, что списание произойдёт после телепорта
            scrollTeleportPending.add(player);

            String pass = manager.getPassword(targetName);
            // No origin is stored for scroll prompts, so the chat handler skips its range check
            // for them.
            if (pass != null && !pass.isEmpty()) {
                player.closeInventory();
                passwordExpectancy.put(player, targetName);
                passwordPromptDeadline.put(player, System.currentTimeMillis() + PASSWORD_PROMPT_TIMEOUT_MS);
                player.sendMessage(ChatColor.YELLOW + "🔐 Данный камень защищен. Введите пароль в чат:");
                return;
            }
            player.closeInventory();
            startSpigotTeleportTimer(player, targetName);
            return;
        }

        // The remaining menus act on the stone stored by openWaystoneGUI; with none stored the
        // click is ignored.
        Location currentBlock = manager.getPlayerCurrentViewing(player.getUniqueId());
        if (currentBlock == null) return;
        String currentName = manager.getNameByLocation(currentBlock);

        // The viewed stone may have been removed while the menu stayed open, e.g. by another
        // player's delete button.
        if (currentName == null) {
            player.closeInventory();
            player.sendMessage(ChatColor.RED + "❌ Этот путевой камень уже не существует.");
            return;
        }

        if (isMainGui) {
            // Each filter button stores the filter and reopens the menu for the same stone.
            if (event.getRawSlot() == 1) { manager.setPlayerFilter(player.getUniqueId(), "all"); openWaystoneGUI(player, currentBlock); return; }
            else if (event.getRawSlot() == 3) { manager.setPlayerFilter(player.getUniqueId(), "server"); openWaystoneGUI(player, currentBlock); return; }
            else if (event.getRawSlot() == 5) { manager.setPlayerFilter(player.getUniqueId(), "public"); openWaystoneGUI(player, currentBlock); return; }
            else if (event.getRawSlot() == 7) { manager.setPlayerFilter(player.getUniqueId(), "private"); openWaystoneGUI(player, currentBlock); return; }
            
            // Кнопку повторителя могут видеть все, но на клик проверяем владельца
            if (clicked.getType() == Material.REPEATER) {
                UUID ownerUUID = manager.getOwner(currentName);
                // A stone with no owner opens its settings to anyone; ops can always open them.
                if (ownerUUID == null || ownerUUID.equals(player.getUniqueId()) || player.isOp()) {
                    openSettingsGUI(player);
                } else {
                    player.sendMessage(ChatColor.RED + "❌ Вы не являетесь владельцем этого путевого камня!");
                }
                return;
            }

            if (!clicked.hasItemMeta() || !clicked.getItemMeta().hasDisplayName()) return;
            String targetName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
            
            // Undiscovered, grey icons fail this check, so clicking them does nothing.
            if (manager.isActivatedBy(player.getUniqueId(), targetName)) {
                // Drops a pending scroll choice too, so no scroll is spent on this teleport.
                dropPendingChoice(player);
                String pass = manager.getPassword(targetName);
                if (pass != null && !pass.isEmpty()) {
                    player.closeInventory();
                    passwordExpectancy.put(player, targetName);
                    passwordPromptDeadline.put(player, System.currentTimeMillis() + PASSWORD_PROMPT_TIMEOUT_MS);
                    // The current stone becomes the origin, so the answer is only accepted within
                    // 15 blocks of it.
                    passwordPromptOrigin.put(player, currentBlock);
                    player.sendMessage(ChatColor.YELLOW + "🔐 Данный камень защищен. Введите пароль в чат:");
                    return;
                }
                // An open stone starts the countdown directly; startSpigotTeleportTimer closes the
                // menu when it starts a countdown.
                startSpigotTeleportTimer(player, targetName);
            }
        } else if (title.equals(settingsGuiTitle)) {
            if (clicked.getType() == Material.NAME_TAG) {
                player.closeInventory();
                renamingExpectancy.put(player, currentBlock);
                player.sendMessage(ChatColor.YELLOW + "⌨ Введите новое название камня в чат:");
            } else if (clicked.getType() == Material.TRIPWIRE_HOOK) {
                player.closeInventory();
                passwordSettingExpectancy.put(player, currentBlock);
                player.sendMessage(ChatColor.RED + "🔐 Введите пароль в чат (или 'none' чтобы убрать):");
            } else if (clicked.getType() == Material.PAINTING) {
                // A 9-slot empty picker; the choice is made by clicking an item in the player's
                // own inventory, handled in onInventoryClickIcon. The viewed stone stored in the
                // manager still applies.
                Inventory iconGui = Bukkit.createInventory(null, 9, iconGuiTitle);
                iconChangingPlayers.add(player);
                player.openInventory(iconGui);
                player.sendMessage(ChatColor.GREEN + "🖼 Кликните по предмету в вашем инвентаре снизу, чтобы выбрать значок!");
            } else if (clicked.getType() == Material.ORANGE_DYE) {
                player.closeInventory();
                // Sponsorship is checked by player name, not by UUID.
                if (!manager.isBoostyPlayer(player.getName())) {
                    player.sendMessage(ChatColor.RED + "❌ Ошибка: Ваш ник отсутствует в списке спонсоров Boosty!");
                    return;
                }
                String currentType = manager.getType(currentName);
                // Toggles between boosty and public: a server or private stone switched on and
                // back off ends up public.
                if (currentType.equals("boosty")) {
                    manager.setType(currentName, "public");
                    player.sendMessage(ChatColor.GREEN + "✴ Скин Boosty успешно отключен. Возвращен обычный вид.");
                } else {
                    manager.setType(currentName, "boosty");
                    player.sendMessage(ChatColor.GOLD + "✴ Скин Boosty успешно активирован! Тотем покрылся смолой.");
                }
                manager.updateHologram(currentBlock, currentName, manager.getPassword(currentName));
            } else if (clicked.getType() == Material.BARRIER) {
                player.closeInventory();
                // Clears the three barrier blocks, then removes block and text displays in two
                // boxes: 1.5 in each direction around the hologram point, and 3×4×3 around (0.5,
                // 1.5, 0.5), reaching Y from −0.5 to 3.5 above the base.
                currentBlock.getBlock().setType(Material.AIR);
                currentBlock.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
                currentBlock.clone().add(0, 2, 0).getBlock().setType(Material.AIR);

                Location exactHoloLoc = currentBlock.clone().add(0.5, 2.9, 0.5);
                Collection<Entity> entities = exactHoloLoc.getWorld().getNearbyEntities(exactHoloLoc, 1.5, 1.5, 1.5);
                entities.addAll(currentBlock.getWorld().getNearbyEntities(currentBlock.clone().add(0.5, 1.5, 0.5), 1.5, 2.0, 1.5));
                for (Entity entity : entities) {
                    if (entity instanceof BlockDisplay || entity instanceof TextDisplay) entity.remove();
                }

                // The type is read before removeWaystone, since the record is gone afterwards; a
                // boosty stone returns a public core.
                String type = manager.getType(currentName);
                manager.removeWaystone(currentName);
                String itemDisplayName = ChatColor.GOLD + "Ядро путевого камня";
                if (type.equals("server")) itemDisplayName = ChatColor.AQUA + "Админское ядро путевого камня";
                else if (type.equals("private")) itemDisplayName = ChatColor.DARK_PURPLE + "Приватное ядро путевого камня";

                ItemStack dropItem = createWaystoneItem((type.equals("boosty") ? "public" : type), itemDisplayName);
                player.getInventory().addItem(dropItem);
                player.sendMessage(ChatColor.RED + "Путевой камень демонтирован. Ядро возвращено.");
            }
        }
    }

    @EventHandler
    public void onInventoryClickIcon(InventoryClickEvent event) {
        // This title is also in onInventoryClick's list, which cancels the click, so the clicked
        // stack stays where it is and only its material is stored as the icon.
        if (!event.getView().getTitle().equals(iconGuiTitle)) return;
        Player player = (Player) event.getWhoClicked();
        // Clicks in the empty picker itself are ignored; only the player's own inventory offers
        // choices.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(player.getInventory())) return;
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        Location currentBlock = manager.getPlayerCurrentViewing(player.getUniqueId());
        if (currentBlock != null) {
            String name = manager.getNameByLocation(currentBlock);
            if (name != null) {
                manager.setCustomIcon(name, clickedItem.getType());
                player.sendMessage(ChatColor.GREEN + "🖼 Значок путевого камня изменен на: " + ChatColor.GOLD + clickedItem.getType().name());
            }
        }
        iconChangingPlayers.remove(player);
        player.closeInventory();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Keeps iconChangingPlayers in step when the picker is closed without a pick.
        if (event.getView().getTitle().equals(iconGuiTitle)) {
            iconChangingPlayers.remove(event.getPlayer());
        }
    }

    /** Новый выбор отменяет прежний: неотвеченный запрос пароля, идущий отсчёт и выбор свитком. */
    private void dropPendingChoice(Player player) {
        // Removing the teleportQueue entry makes every scheduled step of a running countdown skip.
        // The deadline entry is left, because each new prompt writes a fresh one and chat answers
        // are only handled while passwordExpectancy holds the player.
        passwordExpectancy.remove(player);
        passwordPromptOrigin.remove(player);
        teleportQueue.remove(player);
        scrollTeleportPending.remove(player);
    }

    /**
     * Schedules six checks at 0, 20, …, 100 ticks. Steps 0 to 4 show 5 down to 1, and step 5
     * teleports. Each check stops once the player has left teleportQueue or a newer countdown
     * has replaced this one.
     */
    private void startSpigotTeleportTimer(Player player, String targetName) {
        // With the bypass permission the teleport runs at once, with no countdown and no movement
        // check.
        if (player.hasPermission("amazingwaystones.bypass")) {
            executeSpigotTeleport(player, targetName);
            return;
        }

        player.closeInventory();
        // The clone is this countdown's identity: steps compare the queue entry with == against
        // it, and the next countdown stores a different object.
        Location startLoc = player.getLocation().clone();
        teleportQueue.put(player, startLoc);

        String type = manager.getType(targetName);
        Particle tpParticle = type.equals("boosty") ? Particle.LAVA : Particle.PORTAL;

        // Six tasks at 0, 20, 40, 60, 80 and 100 ticks, one second apart. Example: i = 2 shows 3
        // and plays the sound at pitch 1.2 + 0.2 = 1.4.
        for (int i = 0; i <= 5; i++) {
            int timeLeft = 5 - i;
            int currentStep = i;
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (teleportQueue.get(player) == startLoc) {
                    Location currentLoc = player.getLocation();
                    // 0.09 is 0.3 blocks squared: drifting 0.3 blocks or less in any direction,
                    // falling included, is tolerated; more cancels the countdown and drops the
                    // scroll mark.
                    if (startLoc.distanceSquared(currentLoc) > 0.09) {
                        teleportQueue.remove(player);
                        scrollTeleportPending.remove(player); // телепорт отменён — свиток цел
                        player.sendTitle(" ", " ", 0, 5, 0);
                        player.sendMessage(ChatColor.RED + "❌ Вы сдвинулись! Телепортация отменена.");
                    } else {
                        if (timeLeft > 0) {
                            player.sendTitle(ChatColor.GOLD + "" + ChatColor.BOLD + timeLeft, ChatColor.AQUA + "Не двигайтесь!", 0, 22, 0);
                            player.sendActionBar(ChatColor.YELLOW + "До перемещения осталось: " + timeLeft + " сек.");
                            // A column of particles about 2 blocks tall, stepped every 0.4.
                            for (double y = 0; y <= 2.0; y += 0.4) {
                                player.getWorld().spawnParticle(tpParticle, currentLoc.clone().add(0, y, 0), 4, 0.2, 0, 0.2, 0);
                            }
                            player.playSound(currentLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 1.2f + (currentStep * 0.1f));
                        }
                        // At step 5 timeLeft is 0, so no countdown title is shown and the teleport
                        // runs instead.
                        if (currentStep == 5) {
                            teleportQueue.remove(player);
                            player.sendTitle(" ", " ", 0, 5, 0);
                            executeSpigotTeleport(player, targetName);
                        }
                    }
                }
            }, i * 20L);
        }
    }

    private void executeSpigotTeleport(Player player, String targetName) {
        Location targetLoc = manager.getLocation(targetName);
        if (targetLoc != null) {
            // Arrival is the base corner plus (0.5, 1.0, −0.5): centred on X, one block up, and
            // half a block toward negative Z, which is outside the column's Z span from z to z+1.
            // If the stone no longer exists nothing happens.
            Location tpLoc = targetLoc.clone().add(0.5, 1.0, -0.5);
            player.teleport(tpLoc);
            player.sendMessage(ChatColor.GREEN + "Вы успешно прибыли!");
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);

            // Если это был телепорт со свитка — списываем свиток
            if (scrollTeleportPending.remove(player)) {
                consumeOneScroll(player);
            }
        }
    }
}
