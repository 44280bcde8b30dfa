/*
 * Drives the plug-in end to end. Each test builds a fresh server in a temporary folder, loads the
 * plug-in, and joins a player named Steve. It then acts only through events, commands, chat and
 * scheduler ticks before checking blocks, entities, menus, messages and the manager's stored
 * state. The helpers turn a core placement into the name of the stone it makes, simulate right
 * clicks, menu-slot clicks and scroll use, and strip colour codes so assertions compare plain
 * text. restart stops the server and starts again over the same folder, which is how the tests
 * check that waystones.yml and config.yml persist.
 */
package me.server.amazingwaystones;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the plug-in in the stand-in server, loaded from plugin.yml as the start does.
class AmazingWaystonesTest {

    /**
     * JUnit gives each test a new empty directory, so files saved by one test never reach another.
     */
    @TempDir
    File dir;
    Server server;
    AmazingWaystones plugin;
    World world;
    Player steve;

    /**
     * Also called by restart with the same dir, so whatever the last server saved is read back in.
     */
    @BeforeEach
    void start() throws Exception {
        server = new Server(dir);
        plugin = (AmazingWaystones) server.loadPlugin(getClass().getClassLoader());
        world = server.getWorld("world");
        steve = server.joinPlayer("Steve");
    }

    void restart() throws Exception {
        // Shutting down first lets the plug-in write waystones.yml before the new server loads it,
        // as the persistence test relies on.
        server.shutdown();
        start();
    }

    void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /**
     * Tests measure time in these steps: a menu teleport lands on the 100th tick after the click
     * and not on the 99th.
     */
    void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    String place(Player player, String type, int x, int z) {
        // The core goes in at y 64, and the returned name follows the plug-in's naming
        // (Камень_10_10 for x 10, z 10); the name is only built here, never looked up.
        call(new BlockPlaceEvent(world.getBlockAt(x, 64, z), plugin.createWaystoneItem(type, "core"), player));
        return "Камень_" + x + "_" + z;
    }

    void rightClick(Player player, int x, int y, int z) {
        // A click with no item, on the block at the given coordinates, made with the main hand.
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, world.getBlockAt(x, y, z), EquipmentSlot.HAND));
    }

    void openSettings(Player player, int x, int z) {
        rightClick(player, x, 64, z);
        // Slot 49 of the stone menu is the settings button, which opens settings only for those
        // allowed them.
        click(player, 49);
    }

    void useScroll(Player player, EquipmentSlot hand) {
        // Uses the item in slot 0, where addItem puts a scroll in an otherwise empty inventory;
        // the hand chooses which hand's event is fired.
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(0), null, hand));
    }

    InventoryClickEvent click(Player player, int rawSlot) {
        // Raw slots beyond the top inventory's size address the player's own inventory, as 27 + 27
        // does under a 27-slot chest.
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot);
        call(event);
        return event;
    }

    String title(Player player) {
        // Null when nothing is open, which lets tests assert that a menu closed.
        return player.getOpenInventory() == null ? null : ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    ItemStack menuItem(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    String name(ItemStack item) {
        return ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    List<String> lore(ItemStack item) {
        return item.getItemMeta().getLore().stream().map(ChatColor::stripColor).toList();
    }

    List<String> messages(Player player) {
        return player.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    String lastMessage(Player player) {
        List<String> messages = messages(player);
        return messages.get(messages.size() - 1);
    }

    String hologram() {
        // Reads the first text display in the world, so callers build only one stone before
        // reading it.
        return ChatColor.stripColor(((TextDisplay) world.getEntities().stream()
                .filter(TextDisplay.class::isInstance).findFirst().orElseThrow()).getText());
    }

    long centreDisplays(Material material) {
        return world.getEntities().stream()
                .filter(e -> e instanceof BlockDisplay display && display.getBlock().getMaterial() == material).count();
    }

    void assertAt(Player player, double x, double y, double z) {
        Location at = player.getLocation();
        // Comparing all three coordinates as one list reports the whole position when an assertion
        // fails.
        assertEquals(List.of(x, y, z), List.of(at.getX(), at.getY(), at.getZ()));
    }

    @Test
    void enablesAndBringsStonesBackAfterRestart() throws Exception {
        assertNotNull(plugin.getCommand("aws"));
        assertNotNull(plugin.getCommand("awsp"));
        // Steve discovers his own stone by placing it; Alex discovers it by right-clicking, and
        // both discoveries must survive the restart.
        String name = place(steve, "private", 10, 10);
        plugin.manager.setPassword(name, "secret");
        plugin.manager.setCustomIcon(name, DIAMOND);
        Player alex = server.joinPlayer("Alex");
        rightClick(alex, 10, 64, 10);
        World nether = server.createWorld("nether");
        call(new BlockPlaceEvent(nether.getBlockAt(5, 70, 5), plugin.createWaystoneItem("public", "core"), steve));

        restart();
        WaystoneManager manager = plugin.manager;
        // The nether stone stays listed, in second place, even though that world is not created
        // again after the restart.
        assertEquals(List.of(name, "Камень_5_5"), manager.getWaystonesList());
        assertSame(world, manager.getLocation(name).getWorld());
        assertEquals(64, manager.getLocation(name).getBlockY());
        assertEquals(steve.getUniqueId(), manager.getOwner(name));
        assertEquals("secret", manager.getPassword(name));
        assertEquals("private", manager.getType(name));
        assertEquals(DIAMOND, manager.getCustomIcon(name));
        assertTrue(manager.isActivatedBy(alex.getUniqueId(), name));
        assertTrue(manager.isActivatedBy(steve.getUniqueId(), name));
        // The nether is not loaded now: that stone keeps no world and gets no particles.
        assertNull(manager.getLocation("Камень_5_5").getWorld());
        ticks(6);
        // In particleRingsAroundStones, a single public stone makes 120 witch particles in 6
        // ticks; the same count here shows the worldless nether stone adds none.
        assertEquals(120, world.getParticles().stream().filter(p -> p.particle() == Particle.WITCH).count());
        server.shutdown();
        // The saved file still names the nether, because the stored world name is kept apart from
        // the location.
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "waystones.yml").toPath()).contains("world: nether"));
    }

    @Test
    void recipesGiveCoreAndScroll() {
        ShapedRecipe core = Bukkit.getRecipe(new NamespacedKey(plugin, "folia_waystone_public"));
        assertArrayEquals(new String[] {"IEI", "PBP", "KKK"}, core.getShape());
        // Letters map to materials exactly as the recipe stores them, so both 'E' and 'P' are
        // ender eyes.
        assertEquals(Map.of('I', EMERALD, 'E', ENDER_EYE, 'P', ENDER_EYE, 'B', NETHERITE_INGOT, 'K', STONE_BRICKS), ingredients(core));
        assertEquals("Ядро путевого камня", name(core.getResult()));
        assertEquals("Тип: public", lore(core.getResult()).get(0));
        ShapedRecipe scroll = Bukkit.getRecipe(new NamespacedKey(plugin, "waystone_scroll_recipe"));
        assertArrayEquals(new String[] {"PRP", "RMR", "PRP"}, scroll.getShape());
        assertEquals(Map.of('P', PAPER, 'R', ENDER_PEARL, 'M', EMERALD), ingredients(scroll));
        assertTrue(plugin.isWaystoneScroll(scroll.getResult()));
    }

    Map<Character, Material> ingredients(ShapedRecipe recipe) {
        return recipe.getIngredientMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getType()));
    }

    @Test
    void awsGiveGivesCoreOfType() {
        steve.grant("amazingwaystones.admin");
        // Type names are matched without case, so PRIVATE gives a private core, and an unknown
        // type gives a public core while the message repeats it as typed; the player name also
        // matches without case.
        for (String type : new String[] {"server", "PRIVATE", "other"}) server.dispatchCommand(steve, "aws give steve " + type);
        assertEquals("Тип: server", lore(steve.getInventory().getItem(0)).get(0));
        assertEquals("Тип: private", lore(steve.getInventory().getItem(1)).get(0));
        assertEquals("Тип: public", lore(steve.getInventory().getItem(2)).get(0));
        assertEquals("Выдано ядро типа other игроку Steve", lastMessage(steve));
    }

    @Test
    void awspGiveGivesScroll() {
        steve.grant("amazingwaystones.awsp");
        server.dispatchCommand(steve, "awsp give Steve");
        assertTrue(plugin.isWaystoneScroll(steve.getInventory().getItem(0)));
        assertEquals("Свиток путевых камней выдан игроку Steve", lastMessage(steve));
    }

    @Test
    void commandsRefuseWithoutPermissionPlayerOrArguments() {
        // Without permissions both commands refuse, each with its own message; with permissions,
        // an unknown player and missing arguments each give one message, six in all and in order,
        // and nothing is handed out.
        for (String line : new String[] {"aws give Steve server", "awsp give Steve"}) server.dispatchCommand(steve, line);
        steve.grant("amazingwaystones.admin");
        steve.grant("amazingwaystones.awsp");
        for (String line : new String[] {"aws give Nobody server", "awsp give Nobody", "aws give Steve", "awsp"}) server.dispatchCommand(steve, line);
        assertEquals(List.of("У вас нет прав администратора!", "У вас нет прав для этой команды!", "Игрок не найден!",
                "Игрок не найден!", "Использование: /aws give [Игрок] [server/private/public]", "Использование: /awsp give [Игрок]"), messages(steve));
        assertNull(steve.getInventory().getItem(0));
    }

    @Test
    void placingCoreBuildsStone() {
        String name = place(steve, "server", 10, 10);
        // The core becomes a three-barrier column from y 64 to 66, with seven block displays,
        // three of them diamond blocks for a server stone.
        for (int y = 64; y <= 66; y++) assertEquals(BARRIER, world.getBlockAt(10, y, 10).getType());
        assertEquals(7, world.getEntities().stream().filter(BlockDisplay.class::isInstance).count());
        assertEquals(3, centreDisplays(DIAMOND_BLOCK));
        assertEquals("Камень_10_10\nАктивен\n[server]", hologram());
        assertEquals(List.of(name), plugin.manager.getWaystonesList());
        assertEquals(steve.getUniqueId(), plugin.manager.getOwner(name));
        assertTrue(plugin.manager.isActivatedBy(steve.getUniqueId(), name));
        assertEquals("3D Путевой камень Modern успешно возведен!", lastMessage(steve));
        // A place that a protected region cancels, or spawn protection forbids, builds nothing.
        for (int x = 20; x <= 30; x += 10) {
            BlockPlaceEvent event = new BlockPlaceEvent(world.getBlockAt(x, 64, x), plugin.createWaystoneItem("public", "core"), steve);
            if (x == 20) event.setCancelled(true); else event.setBuild(false);
            call(event);
            assertNotEquals(BARRIER, world.getBlockAt(x, 65, x).getType());
        }
        assertEquals(List.of(name), plugin.manager.getWaystonesList());
    }

    @Test
    void stoneBlocksCannotBeBroken() {
        place(steve, "public", 10, 10);
        // Breaking y 64 to 66 is cancelled, while y 67, just above the column, is not.
        for (int y = 64; y <= 67; y++) {
            BlockBreakEvent event = new BlockBreakEvent(world.getBlockAt(10, y, 10), steve);
            call(event);
            assertEquals(y <= 66, event.isCancelled());
        }
        assertEquals("Используйте кнопку 'Удалить' внутри меню настроек путевого камня!", lastMessage(steve));
    }

    @Test
    void rightClickDiscoversAndOpensMenu() {
        place(steve, "public", 10, 10);
        place(steve, "server", 20, 20);
        Player alex = server.joinPlayer("Alex");
        rightClick(alex, 10, 64, 10);
        // Slot 3 is the server filter, yet the menu opened by the next right click lists both
        // stones again. A repeat discovery prints no second message, and the undiscovered stone in
        // slot 11 shows as gray concrete.
        click(alex, 3);
        rightClick(alex, 10, 64, 10);
        assertEquals(List.of("✨ Вы открыли путевой камень: Камень_10_10!"), messages(alex));
        assertEquals("Путевой камень: Камень_10_10", title(alex));
        assertEquals(LODESTONE, menuItem(alex, 10).getType());
        assertEquals(List.of("Владелец: Steve", "Активен", "Тип: [public]", "", "▶ Нажмите для перемещения"), lore(menuItem(alex, 10)));
        assertEquals(GRAY_CONCRETE, menuItem(alex, 11).getType());
        assertEquals("Камень_20_20", name(menuItem(alex, 11)));
    }

    @Test
    void filterButtonsShowOnlyThatType() {
        place(steve, "server", 10, 10);
        place(steve, "public", 20, 20);
        place(steve, "private", 30, 30);
        rightClick(steve, 10, 64, 10);
        // Slots 3, 5 and 7 filter server, public and private stones, leaving one stone in slot 10
        // each time; slot 1 shows all three, placing the third in slot 12.
        int[] buttons = {3, 5, 7};
        for (int i = 0; i < 3; i++) {
            click(steve, buttons[i]);
            assertEquals("Камень_" + (i + 1) * 10 + "_" + (i + 1) * 10, name(menuItem(steve, 10)));
            assertNull(menuItem(steve, 11));
        }
        click(steve, 1);
        assertEquals("Камень_30_30", name(menuItem(steve, 12)));
    }

    @Test
    void menuTeleportCountsDownThenMoves() {
        place(steve, "public", 10, 10);
        place(steve, "public", 100, 200);
        rightClick(steve, 10, 64, 10);
        // Slot 11 is the second stone; the menu closes at once, and five countdown titles with
        // five action-bar lines run before arrival.
        click(steve, 11);
        assertNull(steve.getOpenInventory());
        ticks(99);
        assertAt(steve, 0.5, 64, 0.5);
        ticks(1);
        // Arrival is the base (100, 64, 200) offset by (0.5, 1, -0.5): 100.5, 65, 199.5.
        assertAt(steve, 100.5, 65, 199.5);
        assertEquals(List.of("5", "4", "3", "2", "1", " "), steve.getTitles().stream().map(ChatColor::stripColor).toList());
        assertEquals("До перемещения осталось: 1 сек.", ChatColor.stripColor(steve.getActionBars().get(4)));
        assertEquals(6, steve.getSounds().size());
        assertTrue(world.getParticles().stream().anyMatch(p -> p.particle() == Particle.PORTAL && p.count() == 4));
        assertEquals("Вы успешно прибыли!", lastMessage(steve));
    }

    @Test
    void undiscoveredStoneDoesNothingAndBypassTeleportsAtOnce() {
        place(steve, "public", 10, 10);
        Player alex = server.joinPlayer("Alex");
        place(alex, "public", 100, 200);
        rightClick(steve, 10, 64, 10);
        // Alex's stone is not discovered by Steve, so clicking it moves him nowhere even after 101
        // ticks.
        click(steve, 11);
        ticks(101);
        assertAt(steve, 0.5, 64, 0.5);
        steve.grant("amazingwaystones.bypass");
        // Once Steve has discovered the stone, the bypass permission makes the click teleport him
        // in the same tick, with no countdown.
        rightClick(steve, 100, 64, 200);
        rightClick(steve, 10, 64, 10);
        click(steve, 11);
        assertAt(steve, 100.5, 65, 199.5);
    }

    @Test
    void passwordTypedInChatTeleports() {
        place(steve, "public", 10, 10);
        plugin.manager.setPassword(place(steve, "public", 100, 200), "secret");
        rightClick(steve, 10, 64, 10);
        click(steve, 11);
        assertEquals("🔐 Данный камень защищен. Введите пароль в чат:", lastMessage(steve));
        // The password typed in chat is not broadcast as a chat line, and the teleport runs after
        // the usual countdown.
        steve.chat("secret");
        ticks(101);
        assertAt(steve, 100.5, 65, 199.5);
        assertFalse(messages(steve).contains("<Steve> secret"));
    }

    @Test
    void passwordRefusedWhenWrongLateFarOrInAnotherWorld() {
        place(steve, "public", 10, 10);
        plugin.manager.setPassword(place(steve, "public", 100, 200), "secret");
        World nether = server.createWorld("nether");
        String far = "📍 Вы слишком далеко от камня! Подойдите ближе и попробуйте снова.";
        String[] refusals = {"❌ Неверный пароль! Телепортация отменена.", "⏱ Время на ввод пароля истекло. Попробуйте снова.", far, far};
        // Each round starts Steve at spawn and fails differently: "Secret" with the wrong case, a
        // deadline already past, standing at x 26 (16 blocks from the stone at x 10), and being in
        // another world. Spawn, about 13.4 blocks away, is accepted.
        for (int i = 0; i < 4; i++) {
            steve.teleport(new Location(world, 0.5, 64, 0.5));
            rightClick(steve, 10, 64, 10);
            click(steve, 11);
            if (i == 1) plugin.passwordPromptDeadline.put(steve, System.currentTimeMillis() - 1);
            if (i == 2) steve.teleport(new Location(world, 26, 64, 10));
            if (i == 3) steve.teleport(new Location(nether, 10, 64, 10));
            steve.chat(i == 0 ? "Secret" : "secret");
            ticks(101);
            assertEquals(refusals[i], lastMessage(steve));
        }
    }

    @Test
    void settingsOpenForOwner() {
        place(steve, "public", 10, 10);
        openSettings(steve, 10, 10);
        assertEquals("Настройки камня", title(steve));
    }

    @Test
    void settingsAndSkinRefusedToOthers() {
        place(steve, "public", 10, 10);
        Player alex = server.joinPlayer("Alex");
        // Alex, not the owner, gets a refusal and stays in the stone menu; as an operator he can
        // open settings, but the skin button on slot 15 still needs his name on the sponsor list.
        openSettings(alex, 10, 10);
        assertEquals("❌ Вы не являетесь владельцем этого путевого камня!", lastMessage(alex));
        assertEquals("Путевой камень: Камень_10_10", title(alex));
        alex.setOp(true);
        openSettings(alex, 10, 10);
        click(alex, 15);
        assertEquals("❌ Ошибка: Ваш ник отсутствует в списке спонсоров Boosty!", lastMessage(alex));
        assertEquals("public", plugin.manager.getType("Камень_10_10"));
        alex.setOp(false);
        // A stone added with no owner shows Администрация and lets Alex, no longer an operator,
        // open its settings.
        plugin.manager.addWaystone("Admin", new Location(world, 30, 64, 30), "", "server", null);
        rightClick(alex, 30, 64, 30);
        assertEquals("Владелец: Администрация", lore(menuItem(alex, 11)).get(0));
        click(alex, 49);
        assertEquals("Настройки камня", title(alex));
    }

    @Test
    void renameInChat() {
        place(steve, "public", 10, 10);
        Player alex = server.joinPlayer("Alex");
        rightClick(alex, 10, 64, 10);
        openSettings(steve, 10, 10);
        // Slot 9 asks for a new name in chat; the space becomes an underscore, and the change
        // shows only after one tick.
        click(steve, 9);
        steve.chat("My stone");
        ticks(1);
        assertEquals("Камень переименован в: My_stone", lastMessage(steve));
        assertEquals("My_stone\nАктивен\n[public]", hologram());
        // Alex's discovery follows the rename, and his reopened menu still lists the stone first
        // with the default icon.
        assertTrue(plugin.manager.isActivatedBy(alex.getUniqueId(), "My_stone"));
        rightClick(alex, 10, 64, 10);
        assertEquals("Путевой камень: My_stone", title(alex));
        assertEquals(LODESTONE, menuItem(alex, 10).getType());
        assertEquals("My_stone", name(menuItem(alex, 10)));
    }

    @Test
    void passwordSetAndClearedInChat() {
        String name = place(steve, "public", 10, 10);
        openSettings(steve, 10, 10);
        // Slot 11 takes the password from chat; "two words" is kept whole, and the hologram turns
        // to [private].
        click(steve, 11);
        steve.chat("two words");
        ticks(1);
        assertEquals("two words", plugin.manager.getPassword(name));
        assertEquals("Камень_10_10\nАктивен\n[private]", hologram());
        openSettings(steve, 10, 10);
        click(steve, 11);
        // "none" in any case clears the password to an empty string, which turns the hologram back
        // to [public].
        steve.chat("NoNe");
        ticks(1);
        assertEquals("", plugin.manager.getPassword(name));
        assertEquals("Камень_10_10\nАктивен\n[public]", hologram());
        assertEquals("Камень теперь открытый (public)!", lastMessage(steve));
    }

    @Test
    void iconPickedFromOwnInventory() {
        place(steve, "public", 10, 10);
        steve.getInventory().setItem(0, new ItemStack(DIAMOND));
        openSettings(steve, 10, 10);
        // Slot 13 opens the icon picker, and clicking the diamond in Steve's own inventory sets
        // the icon, closes the menu and leaves the diamond where it was.
        click(steve, 13);
        assertEquals("Выберите иконку", title(steve));
        click(steve, 9 + 27);
        assertNull(steve.getOpenInventory());
        assertEquals(DIAMOND, steve.getInventory().getItem(0).getType());
        rightClick(steve, 10, 64, 10);
        assertEquals(DIAMOND, menuItem(steve, 10).getType());
        click(steve, 49);
        click(steve, 13);
        assertTrue(plugin.iconChangingPlayers.contains(steve));
        // Closing the picker without a choice takes Steve out of the pending icon set.
        steve.closeInventory();
        assertTrue(plugin.iconChangingPlayers.isEmpty());
    }

    @Test
    void sponsorTogglesBoostySkin() throws Exception {
        // The sponsor list is written to config.yml before the restart, so the new plug-in reads
        // Steve as a sponsor.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "boosty-players: [Steve]\n");
        restart();
        String name = place(steve, "public", 10, 10);
        openSettings(steve, 10, 10);
        // Slot 15 switches the stone to the boosty skin, with 75 flame particles over 6 ticks, and
        // a second click switches it back to public.
        click(steve, 15);
        assertEquals("boosty", plugin.manager.getType(name));
        assertEquals("Камень_10_10\nАктивен\n[Boosty Скин]", hologram());
        ticks(6);
        assertEquals(75, world.getParticles().stream().filter(p -> p.particle() == Particle.FLAME).count());
        openSettings(steve, 10, 10);
        click(steve, 15);
        assertEquals("public", plugin.manager.getType(name));
        assertEquals("Камень_10_10\nАктивен\n[public]", hologram());
    }

    @Test
    void deleteRemovesStoneAndGivesCoreBack() {
        String name = place(steve, "server", 10, 10);
        openSettings(steve, 10, 10);
        // Slot 17 removes the column, every entity and the stone with its discoveries, then
        // returns a core of the stone's type: the admin core for a server stone.
        click(steve, 17);
        for (int y = 64; y <= 66; y++) assertEquals(AIR, world.getBlockAt(10, y, 10).getType());
        assertTrue(world.getEntities().isEmpty());
        assertTrue(plugin.manager.getWaystonesList().isEmpty());
        assertFalse(plugin.manager.isActivatedBy(steve.getUniqueId(), name));
        assertEquals("Админское ядро путевого камня", name(steve.getInventory().getItem(0)));
        assertEquals("Тип: server", lore(steve.getInventory().getItem(0)).get(0));
    }

    @Test
    void boostyStoneIsBuiltWithResinAndComesBackAsPublicCore() {
        place(steve, "boosty", 10, 10);
        // A boosty stone has resin in its middle and returns a plain public core when deleted.
        assertEquals(3, centreDisplays(RESIN_BLOCK));
        assertEquals("Камень_10_10\nАктивен\n[Boosty Скин]", hologram());
        openSettings(steve, 10, 10);
        click(steve, 17);
        assertEquals("Ядро путевого камня", name(steve.getInventory().getItem(0)));
        assertEquals("Тип: public", lore(steve.getInventory().getItem(0)).get(0));
    }

    @Test
    void scrollTeleportsToDiscoveredStoneAndIsUsedUp() {
        place(steve, "public", 10, 10);
        place(server.joinPlayer("Alex"), "public", 20, 20);
        steve.getInventory().addItem(plugin.createScrollItem());
        useScroll(steve, EquipmentSlot.HAND);
        // The scroll menu lists only stones the holder has discovered, so Alex's stone is absent.
        assertEquals("📜 Свиток путевых камней", title(steve));
        assertEquals("Камень_10_10", name(menuItem(steve, 10)));
        assertNull(menuItem(steve, 11));
        click(steve, 10);
        ticks(100);
        // The scroll lands Steve at the base (10, 64, 10) offset by (0.5, 1, -0.5) and uses up the
        // scroll.
        assertAt(steve, 10.5, 65, 9.5);
        assertNull(steve.getInventory().getItem(0));
    }

    @Test
    void scrollSpentOnlyOnItsOwnTeleport() {
        Player alex = server.joinPlayer("Alex");
        alex.getInventory().addItem(plugin.createScrollItem());
        // Using the scroll from the off hand opens nothing; from the main hand, Alex has found no
        // stone yet.
        useScroll(alex, EquipmentSlot.OFF_HAND);
        assertNull(alex.getOpenInventory());
        useScroll(alex, EquipmentSlot.HAND);
        assertEquals("Вы еще не нашли ни одного путевого камня!", lastMessage(alex));

        plugin.manager.setPassword(place(steve, "public", 10, 10), "secret");
        steve.getInventory().addItem(plugin.createScrollItem());
        useScroll(steve, EquipmentSlot.HAND);
        click(steve, 10);
        steve.chat("wrong");
        ticks(1);
        assertEquals("❌ Неверный пароль! Телепортация отменена.", lastMessage(steve));
        useScroll(steve, EquipmentSlot.HAND);
        click(steve, 10);
        steve.chat("secret");
        // Steve moves one block 21 ticks into the countdown, which cancels it; neither the wrong
        // password earlier nor this move spends the scroll.
        ticks(21);
        steve.teleport(new Location(world, 1.5, 64, 0.5));
        ticks(100);
        assertEquals("❌ Вы сдвинулись! Телепортация отменена.", lastMessage(steve));
        assertAt(steve, 1.5, 64, 0.5);
        assertTrue(plugin.isWaystoneScroll(steve.getInventory().getItem(0)));

        // An unanswered prompt from one menu does not outlast a choice in the other: the stone
        // menu's teleport spends no scroll and frees the chat, and the scroll's prompt has no range.
        place(steve, "public", 20, 20);
        useScroll(steve, EquipmentSlot.HAND);
        click(steve, 10);
        rightClick(steve, 10, 64, 10);
        click(steve, 11);
        ticks(100);
        steve.chat("hi");
        assertEquals("<Steve> hi", lastMessage(steve));
        assertTrue(plugin.isWaystoneScroll(steve.getInventory().getItem(0)));
        // Steve discovers the stone at 20, 20 and starts a password prompt from its menu, then
        // moves about 71 blocks away before using the scroll.
        rightClick(steve, 20, 64, 20);
        click(steve, 10);
        steve.teleport(new Location(world, 60.5, 64, 60.5));
        useScroll(steve, EquipmentSlot.HAND);
        click(steve, 10);
        steve.chat("secret");
        ticks(101);
        assertAt(steve, 10.5, 65, 9.5);
    }

    @Test
    void particleRingsAroundStones() {
        place(steve, "public", 10, 10);
        place(steve, "boosty", 30, 30);
        ticks(6);
        // In its first 6 ticks, a public stone makes 120 witch and 12 portal particles and a
        // boosty stone 75 flame and 14 lava; 16 more ticks double the witch and flame counts only.
        assertEquals(Map.of(Particle.WITCH, 120L, Particle.PORTAL, 12L, Particle.FLAME, 75L, Particle.LAVA, 14L), particles());
        ticks(16);
        assertEquals(Map.of(Particle.WITCH, 240L, Particle.PORTAL, 12L, Particle.FLAME, 150L, Particle.LAVA, 14L), particles());
        for (World.SpawnedParticle p : world.getParticles()) {
            if (p.particle() == Particle.WITCH) {
                // Witch particles ring the base centre (10.5, 10.5) at radius 5, so their squared
                // distance is 25.
                assertEquals(25, Math.pow(p.location().getX() - 10.5, 2) + Math.pow(p.location().getZ() - 10.5, 2), 1e-9);
            }
        }
    }

    Map<Particle, Long> particles() {
        return world.getParticles().stream().collect(Collectors.groupingBy(World.SpawnedParticle::particle, Collectors.counting()));
    }

    @Test
    void everyClickInItsMenusIsCancelled() {
        place(steve, "public", 10, 10);
        steve.getInventory().addItem(plugin.createScrollItem());
        rightClick(steve, 10, 64, 10);
        // Clicks are cancelled in the stone menu, in the player's own slots under it, in settings,
        // in the icon picker and in the scroll menu, which stays open; a plain chest is left
        // alone.
        assertTrue(click(steve, 0).isCancelled());
        assertTrue(click(steve, 54 + 27).isCancelled());
        click(steve, 49);
        assertTrue(click(steve, 0).isCancelled());
        click(steve, 13);
        assertTrue(click(steve, 0).isCancelled());
        useScroll(steve, EquipmentSlot.HAND);
        assertTrue(click(steve, 0).isCancelled());
        assertEquals("📜 Свиток путевых камней", title(steve));
        steve.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        assertFalse(click(steve, 27 + 27).isCancelled());
    }
}
