/*
 * Runs the SwapRun plugin on the test server and checks it from the players' side. Each test gets
 * a fresh temporary folder and server and stops the server afterwards, so no queue, timer or
 * config carries over from one test to the next. Tests act only through console lines, where
 * "Name: /swaprun ..." runs a command as that player and "Name: text" chats, and through ticks, at
 * 20 per second. Results are read back from the last line a player was sent, the config file,
 * world blocks and player state such as effects, invulnerability and walk speed.
 */
package sk.ralrobex.swaprun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SwapRun in the stand-in server, loaded from target/classes, with Alex (an operator) and Sam online. */
class SwapRunTest {

    /**
     * JUnit gives each test a new empty directory, which becomes the server root, so the plugin
     * writes its default config.yml afresh every time.
     */
    @TempDir
    File folder;
    private Server server;
    private Player alex;
    private Player sam;

    @BeforeEach
    void load() throws Exception {
        server = new Server(folder);
        server.load(new File("target/classes"));
        alex = join("Alex");
        sam = join("Sam");
        // The op flag sits on the Player object kept for that name, so Alex's admin subcommands
        // pass the permission check while Sam's do not.
        run("op Alex");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private Player join(String name) {
        run("join " + name);
        // Returns the live Player object the server keeps for the name, so later assertions see
        // every change the plugin makes to it.
        return server.getPlayer(name);
    }

    private void run(String... lines) {
        for (String line : lines) server.console(line);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    /**
     * Only the newest message counts; it throws if the player was sent nothing, so call it only
     * where a reply is expected.
     */
    private static String last(Player player) {
        return player.getReceived().get(player.getReceived().size() - 1);
    }

    private static Set<PotionEffectType> effects(Player player) {
        return player.getActivePotionEffects().stream().map(PotionEffect::getType).collect(Collectors.toSet());
    }

    /**
     * A queued player as the plugin leaves one: invulnerable, walk speed 0.1 rather than the
     * default 0.2, and exactly these three effects, so one extra or missing effect fails it.
     */
    private static boolean queued(Player player) {
        return player.isInvulnerable() && player.getWalkSpeed() == 0.1f && effects(player).equals(
                Set.of(PotionEffectType.BLINDNESS, PotionEffectType.SLOWNESS, PotionEffectType.INVISIBILITY));
    }

    private File config() {
        return new File(folder, "plugins/SwapRun/config.yml");
    }

    /**
     * Join order sets queue order, so Alex is first and becomes the runner when start finds two
     * players queued.
     */
    private static final String[] START = {"Alex: /swaprun join", "Sam: /swaprun join", "Alex: /swaprun start"};

    @Test
    void loadsDefaultConfigAndAnswersHelpAndUnknown() throws Exception {
        // Whole comment lines are dropped first, so only the two default keys, their values and
        // their order must match.
        assertEquals("switch-interval-seconds: 60\ndisable-chat-for-queued: true\n",
                Files.readString(config().toPath()).replaceAll("#.*\n", ""));
        run("Sam: /swaprun");
        assertEquals("SwapRun Commands: start, stop, join, leave, add, randomize, reload, setwaitingarea", last(sam));
        run("Sam: /swaprun nonsense");
        assertEquals("Unknown subcommand.", last(sam));
    }

    @Test
    void joinQueuesOnceAndLeaveClearsEffects() {
        // The second join must not add Sam twice, as the queue listing below shows.
        run("Sam: /swaprun join", "Sam: /swaprun join");
        assertEquals("You joined the SwapRun queue.", last(sam));
        assertTrue(queued(sam));
        run("Sam: /swaprun queue");
        assertEquals("Current queue: Sam", last(sam));
        run("Sam: /swaprun leave");
        assertTrue(sam.getActivePotionEffects().isEmpty());
        assertFalse(sam.isInvulnerable());
        assertEquals(0.2f, sam.getWalkSpeed());
        run("Sam: /swaprun queue");
        assertEquals("Queue is empty.", last(sam));
    }

    @Test
    void addQueuesOnlyAnOnlinePlayer() {
        run("Alex: /swaprun add Sam");
        assertEquals("Added Sam to queue.", last(alex));
        assertTrue(queued(sam));
        run("Alex: /swaprun add Bob", "Alex: /swaprun add", "Alex: /swaprun queue");
        assertEquals("Current queue: Sam", last(alex));
    }

    @Test
    void startNeedsTwoQueuedAndMakesTheFirstTheRunner() {
        // With only Alex queued, start refuses and Alex stays queued.
        run("Alex: /swaprun join", "Alex: /swaprun start");
        assertEquals("SwapRun not started.", last(alex));
        assertTrue(queued(alex));
        // Alex's second join changes nothing and Sam's makes two; Alex, first in line, loses the
        // queued effects and runs while Sam waits.
        run(START);
        assertTrue(alex.getActivePotionEffects().isEmpty());
        assertFalse(alex.isInvulnerable());
        assertEquals(0.2f, alex.getWalkSpeed());
        assertTrue(queued(sam));
    }

    @Test
    void countdownEachSecond() {
        run(START);
        // 20 ticks are one second, so the first update shows 59 of the default 60 seconds: a title
        // for the waiting player, the action bar for the runner.
        ticks(20);
        assertEquals("title: Next swap in 59s | Please wait...", last(sam));
        assertEquals("ACTION_BAR: Swapping in 59s", last(alex));
        ticks(20);
        assertEquals("title: Next swap in 58s | Please wait...", last(sam));
        assertEquals("ACTION_BAR: Swapping in 58s", last(alex));
    }

    /**
     * Compares players by what a swap must move: position, health, food, experience, level and the
     * filled inventory slots.
     */
    private static List<Object> state(Player p) {
        return List.of(p.getLocation().toString(), p.getHealth(), p.getFoodLevel(), p.getExp(), p.getLevel(),
                Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).map(Object::toString).toList());
    }

    @Test
    void swapHandsPlaceAndStateToTheNextAndWraps() {
        run("tp Alex 100.5 64 100.5", "give Alex diamond 3", "give Sam bread 1");
        run(START);
        // Runner values are set away from the defaults so that a swap moving nothing, or only part
        // of the state, fails the comparison.
        alex.setHealth(7);
        alex.setFoodLevel(5);
        alex.setExp(0.5f);
        alex.setLevel(4);
        alex.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0, false, false));
        List<Object> runner = state(alex);
        List<Object> waiting = state(sam);
        // 1200 ticks are 60 seconds at 20 per second; one tick short, no swap has happened yet.
        ticks(1199);
        assertTrue(queued(sam));
        ticks(1);
        // At tick 1200 Sam takes Alex's place and state, keeping the blindness Alex had while the
        // queued effects go; Alex takes Sam's old waiting state and is queued.
        assertEquals(runner, state(sam));
        assertEquals(Set.of(PotionEffectType.BLINDNESS), effects(sam));
        assertFalse(sam.isInvulnerable());
        assertEquals(waiting, state(alex));
        assertTrue(queued(alex));
        // With two players the next interval wraps back, making Alex the runner again.
        ticks(1200);
        assertTrue(queued(sam));
        assertFalse(alex.isInvulnerable());
    }

    @Test
    void swapWithAnOfflinePlayerIsSkipped() {
        run(START);
        // Quitting keeps Sam's Player object and queue entry, so at swap time Alex keeps running
        // and offline Sam stays queued.
        run("quit Sam");
        ticks(1200);
        assertFalse(alex.isInvulnerable());
        assertTrue(queued(sam));
    }

    @Test
    void afterTheRunnerLeavesTheFirstQueuedRuns() {
        Player bob = join("Bob");
        // Bob joins the queue before START does, so the order is Bob, Alex, Sam and Bob is the
        // runner.
        run("Bob: /swaprun join");
        run(START);
        run("Bob: /swaprun leave");
        // By swap time Alex, now first in the queue, runs while Sam waits.
        ticks(1200);
        assertTrue(alex.getActivePotionEffects().isEmpty());
        assertFalse(alex.isInvulnerable());
        assertTrue(queued(sam));
    }

    @Test
    void noSwapAfterStopOrServerShutdown() {
        run(START);
        run("Alex: /swaprun stop");
        assertEquals("SwapRun stopped.", last(alex));
        ticks(1200);
        assertTrue(queued(sam));
        // The test server keeps ticking its scheduler after stop, so this passes only if the
        // plugin's onDisable ends its own timer.
        run("Alex: /swaprun start");
        server.stop();
        ticks(1200);
        assertTrue(queued(sam));
    }

    @Test
    void randomizeKeepsTheQueuedPlayers() {
        run("Alex: /swaprun join", "Sam: /swaprun join", "Alex: /swaprun randomize");
        assertEquals("Queue randomized.", last(alex));
        run("Alex: /swaprun queue");
        // A shuffle may keep the order, so either order passes.
        assertTrue(Set.of("Current queue: Alex -> Sam", "Current queue: Sam -> Alex").contains(last(alex)));
    }

    @Test
    void queueListsNamesInOrderAndOffline() {
        run("Sam: /swaprun join", "Alex: /swaprun join", "Alex: /swaprun queue");
        assertEquals("Current queue: Sam -> Alex", last(alex));
        run("quit Sam", "Alex: /swaprun queue");
        // A player who quits stays in the queue and is listed as Offline.
        assertEquals("Current queue: Offline -> Alex", last(alex));
    }

    @Test
    void queuedChatIsCancelledUntilAReloadedConfigAllowsIt() throws Exception {
        // Alex is queued, so his line is cancelled while Sam's reaches everyone.
        run("Alex: /swaprun join", "Alex: hidden", "Sam: seen");
        assertEquals("<Sam> seen", last(alex));
        assertFalse(sam.getReceived().contains("<Alex> hidden"));
        // Rewriting the file with only the chat key and reloading must let queued players chat.
        Files.writeString(config().toPath(), "disable-chat-for-queued: false\n");
        run("Alex: /swaprun reload", "Alex: allowed");
        assertEquals("<Alex> allowed", last(sam));
    }

    @Test
    void waitingAreaIsSavedCagedAndLeftByTheRunner() {
        run("tp Alex 10.5 100 10.5", "Alex: /swaprun setwaitingarea");
        FileConfiguration saved = FileConfiguration.loadConfiguration(config());
        assertEquals(List.of("world", 10.5, 100.0), List.of(saved.getString("waiting-area.world"),
                saved.getDouble("waiting-area.x"), saved.getDouble("waiting-area.y")));
        // Alex moves off the area first, so his later spawn position can come neither from the
        // cage nor from where he stood.
        run("tp Alex 30 64 30");
        run(START);
        int bedrock = 0;
        // Walks the 5 by 5 by 5 box around block 10, 100, 10: a block must be bedrock exactly when
        // one of its coordinates is 2 from the centre, which forms a hollow shell.
        for (int x = 8; x <= 12; x++) {
            for (int y = 98; y <= 102; y++) {
                for (int z = 8; z <= 12; z++) {
                    boolean isBedrock = server.getWorld("world").getBlockAt(x, y, z).getType() == Material.BEDROCK;
                    assertEquals(Math.abs(x - 10) == 2 || Math.abs(y - 100) == 2 || Math.abs(z - 10) == 2, isBedrock);
                    if (isBedrock) bedrock++;
                }
            }
        }
        // 125 blocks in the box minus the 27 of the hollow 3 by 3 by 3 inside leaves 98.
        assertEquals(98, bedrock);
        assertEquals("world 10.5 100.0 10.5", sam.getLocation().toString());
        assertEquals("world 0.5 64.0 0.5", alex.getLocation().toString(), "the runner leaves the cage for the spawn");
    }

    @Test
    void tabCompletesOnlyTheSubcommand() {
        assertEquals(List.of("start", "stop", "join", "leave", "add", "randomize", "reload", "setwaitingarea"),
                server.tabComplete(sam, "swaprun "));
        // After add only the subcommand is completed, so no player names are offered.
        assertEquals(List.of(), server.tabComplete(sam, "swaprun add "));
    }

    @Test
    void joinAndQuitMessagesAreNotPrinted() {
        run("quit Sam", "join Bob");
        // The server broadcasts join and quit messages unless they are null, so an empty list
        // means the plugin cleared both.
        assertTrue(alex.getReceived().isEmpty());
    }

    @Test
    void adminSubcommandsDoNothingForOtherPlayers() throws Exception {
        run(START);
        ticks(600);
        // Drops the countdown messages, so the emptiness check below covers only the replies to
        // Sam's commands.
        sam.getReceived().clear();
        for (String sub : List.of("start", "stop", "add Bob", "randomize", "reload", "setwaitingarea")) {
            run("Sam: /swaprun " + sub);
        }
        // Sam is no operator, so each admin subcommand must neither reply nor act.
        assertTrue(sam.getReceived().isEmpty());
        assertFalse(Files.readString(config().toPath()).contains("waiting-area"));
        ticks(600);
        // 600 plus 600 ticks make one interval, so the swap has made Sam the runner.
        assertFalse(sam.isInvulnerable(), "the game runs on as started");
        Player bob = join("Bob");
        run("Bob: /swaprun join", "Bob: /swaprun leave");
        assertEquals("You left the SwapRun queue.", last(bob));
        // The bare line runs as the console, which is not a player, and must add no one; Bob's
        // listing shows the queue unchanged.
        run("swaprun join", "Bob: /swaprun queue");
        assertEquals("Current queue: Alex -> Sam", last(bob));
    }
}
