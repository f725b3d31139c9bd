/*
 * Runs the swap game. A list of player UUIDs forms a rotation in which one player, the runner,
 * plays normally while the rest are slowed, blinded and invulnerable at a waiting area stored in
 * the plugin config, where a bedrock cage is built. start makes the first queued player the runner
 * and schedules two repeating sync tasks: a per-second countdown shown to everyone queued, and a
 * swap every configured interval. Each swap passes the runner role to the next UUID in the list,
 * wrapping to the start. A swap exchanges the two players' positions, inventories, armor, health,
 * hunger and experience. stop cancels both tasks and clears the runner.
 */
package sk.ralrobex.swaprun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SwapManager {

    private final SwapRun plugin;

    /**
     * Stores UUIDs rather than Player objects, so entries outlive logouts. An offline entry
     * resolves to null through Bukkit.getPlayer and is then skipped, or it blocks a swap. List
     * order is the rotation order.
     */
    private final List<UUID> playerQueue = new ArrayList<>();

    /**
     * Holds ids returned by the Bukkit scheduler, where -1 means no task is scheduled.
     */
    private int swapTaskId = -1;
    private int countdownTaskId = -1;
    /**
     * Seconds left before the next swap as shown in the countdown. The countdown task decrements
     * it, and each swap resets it to the interval.
     */
    private long remainingSeconds = 0;

    /**
     * UUID of the player holding the runner role, or null when no game is running or the runner
     * was removed from the queue.
     */
    private UUID currentRunner = null;

    /**
     * Cached waiting area, which stays null until one is loaded from config or set.
     */
    private Location waitingArea;

    public SwapManager(SwapRun plugin) {
        this.plugin = plugin;
        // Building the cage here means it exists as soon as the plugin is enabled, if a waiting
        // area is already saved.
        loadWaitingArea();
        createBedrockCage();
    }

    /* ========================================================= */
    /*                QUEUE MANAGEMENT                          */
    /* ========================================================= */

    public void addPlayer(Player player) {
        // A second add of the same player is ignored. A newly queued player is frozen at once,
        // even with no game running. The cage is rebuilt first so it exists before the teleport
        // into it.
        if (!playerQueue.contains(player.getUniqueId())) {
            playerQueue.add(player.getUniqueId());
            createBedrockCage();
            prepareAsQueued(player);
        }
    }

    public void removePlayer(Player player) {
        // Removing the runner clears currentRunner, so the next scheduled swap makes index 0 the
        // runner instead of rotating.
        playerQueue.remove(player.getUniqueId());
        if (Objects.equals(currentRunner, player.getUniqueId())) {
            currentRunner = null;
        }
        // These values undo prepareAsQueued, and 0.2 is Bukkit's default walk speed. The player is
        // not teleported away from the waiting area.
        clearEffects(player);
        player.setGameMode(GameMode.SURVIVAL);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        player.setWalkSpeed(0.2f);
    }

    public void randomizeQueue() {
        // During a game the runner keeps the role, but the next swap goes to whoever now follows
        // the runner's new position.
        Collections.shuffle(playerQueue);
    }

    public boolean isInQueue(Player player) {
        return playerQueue.contains(player.getUniqueId());
    }

    public UUID getCurrentRunner() {
        return currentRunner;
    }

    public List<UUID> getQueue() {
        // Returns an unmodifiable snapshot, so callers cannot change the rotation.
        return List.copyOf(playerQueue);
    }

    /* ========================================================= */
    /*                  GAME START / STOP                        */
    /* ========================================================= */

    public void start() {
        // This check runs before stop, so a queue that is too small leaves a running game
        // untouched.
        if (playerQueue.size() < 2) {
            plugin.getLogger().warning("[SwapRun] Need at least 2 players to start!");
            return;
        }

        // Cancels tasks from an earlier game so two swap timers do not run together. If the first
        // player turns out to be offline below, the game stays stopped.
        stop();
        createBedrockCage();

        // Only the first queued player must be online. Offline players elsewhere in the list are
        // simply skipped.
        Player first = Bukkit.getPlayer(playerQueue.get(0));
        if (first == null) {
            plugin.getLogger().warning("[SwapRun] First runner not online!");
            return;
        }

        // Prepare all others as queued
        for (int i = 1; i < playerQueue.size(); i++) {
            Player p = Bukkit.getPlayer(playerQueue.get(i));
            if (p != null) prepareAsQueued(p);
        }

        currentRunner = first.getUniqueId();
        makeRunner(first);

        plugin.getLogger().info("[SwapRun] Game started, runner = " + first.getName());

        // The interval is in seconds, while the scheduler counts ticks at 20 per second. The
        // default of 60 gives the first swap after 1200 ticks and one every 1200 ticks after that.
        long interval = plugin.getConfig().getLong("switch-interval-seconds", 60);
        remainingSeconds = interval;

        startCountdown(interval);

        swapTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(
                plugin,
                this::performSwap,
                interval * 20L,
                interval * 20L
        );
    }

    public void stop() {
        // Ids of -1 are skipped, so stop also works when no game is running.
        if (swapTaskId != -1) Bukkit.getScheduler().cancelTask(swapTaskId);
        if (countdownTaskId != -1) Bukkit.getScheduler().cancelTask(countdownTaskId);

        swapTaskId = -1;
        countdownTaskId = -1;
        currentRunner = null;
        remainingSeconds = 0;
    }

    private void startCountdown(long interval) {
        // Runs every 20 ticks, about once per second. With an interval of 60, the display goes 59,
        // 58 and so on. If no swap resets the value, 0 becomes -1 and is set back to 60 before the
        // broadcast.
        countdownTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            remainingSeconds--;
            if (remainingSeconds < 0) remainingSeconds = plugin.getConfig().getLong("switch-interval-seconds", 60);
            broadcastCountdown();
        }, 20L, 20L);
    }

    /* ========================================================= */
    /*                      SWAPPING                             */
    /* ========================================================= */

    private void performSwap() {
        // With fewer than two queued players, no swap happens and both the runner and the timer
        // stay as they are.
        if (playerQueue.size() < 2) return;

        int idx = playerQueue.indexOf(currentRunner);
        // With no runner in the queue, index 0 becomes the runner and nothing is exchanged.
        if (idx == -1) {
            Player first = Bukkit.getPlayer(playerQueue.get(0));
            if (first == null) return;
            currentRunner = first.getUniqueId();
            makeRunner(first);
            remainingSeconds = plugin.getConfig().getLong("switch-interval-seconds", 60);
            return;
        }

        // Wraps to the start of the list. For example, with three queued players and the runner at
        // index 2, next is 0.
        int next = idx + 1;
        if (next >= playerQueue.size()) next = 0;

        Player oldR = Bukkit.getPlayer(playerQueue.get(idx));
        Player newR = Bukkit.getPlayer(playerQueue.get(next));

        // If either player is offline, the swap is skipped for this interval and remainingSeconds
        // is not reset.
        if (oldR == null || newR == null) return;

        // Both locations are captured before the role changes below, because prepareAsQueued and
        // makeRunner teleport the players themselves.
        Location oldLoc = oldR.getLocation().clone();
        Location newLoc = newR.getLocation().clone();

        // Store old runner state
        ItemStack[] oldInv = oldR.getInventory().getContents();
        ItemStack[] oldArmor = oldR.getInventory().getArmorContents();
        double oldHealth = oldR.getHealth();
        int oldFood = oldR.getFoodLevel();
        float oldExp = oldR.getExp();
        int oldLevel = oldR.getLevel();
        // Effects are copied into a new list before clearEffects removes them, so they can still
        // be handed to the new runner.
        Collection<PotionEffect> oldEffects = new ArrayList<>(oldR.getActivePotionEffects());

        // The role changes run before the exchange teleports. The final positions are therefore
        // newLoc and oldLoc, not the waiting area or the ground found by makeRunner.
        clearEffects(oldR);
        prepareAsQueued(oldR);

        clearEffects(newR);
        makeRunner(newR);

        // teleports complete exchange
        oldR.teleport(newLoc);
        newR.teleport(oldLoc);

        // Move state
        oldR.getInventory().setContents(newR.getInventory().getContents());
        oldR.getInventory().setArmorContents(newR.getInventory().getArmorContents());
        oldR.setHealth(newR.getHealth());
        oldR.setFoodLevel(newR.getFoodLevel());
        oldR.setExp(newR.getExp());
        oldR.setLevel(newR.getLevel());

        newR.getInventory().setContents(oldInv);
        newR.getInventory().setArmorContents(oldArmor);
        newR.setHealth(oldHealth);
        newR.setFoodLevel(oldFood);
        newR.setExp(oldExp);
        newR.setLevel(oldLevel);
        // makeRunner cleared newR's effects, so newR ends with only the old runner's effects,
        // while oldR keeps the waiting effects from prepareAsQueued.
        newR.addPotionEffects(oldEffects);

        currentRunner = newR.getUniqueId();
        // Restarts the visible countdown from the full interval, in step with the repeating swap
        // task.
        remainingSeconds = plugin.getConfig().getLong("switch-interval-seconds", 60);

        plugin.getLogger().info("[SwapRun] Swapped from " + oldR.getName() + " to " + newR.getName());
    }

    /* ========================================================= */
    /*                      BROADCASTS                           */
    /* ========================================================= */

    private void broadcastCountdown() {
        for (UUID id : playerQueue) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) continue;
            // Each queued player except the runner gets a title that lasts 20 ticks with no fades.
            // Because it is resent every second, it appears steady.
            if (!id.equals(currentRunner)) {
                p.sendTitle(ChatColor.YELLOW + "Next swap in " + ChatColor.GOLD + remainingSeconds + "s",
                        ChatColor.GRAY + "Please wait...", 0, 20, 0);
            } else {
                // Runner - use ActionBar
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        new TextComponent(ChatColor.GREEN + "Swapping in " + ChatColor.YELLOW + remainingSeconds + "s"));
            }
        }
    }

    /* ========================================================= */
    /*                      STATE FIXING                         */
    /* ========================================================= */

    private void prepareAsQueued(Player p) {
        // The waiting area is reloaded from config on every call. If none has ever been loaded,
        // the player is not moved but is still frozen.
        loadWaitingArea();

        if (waitingArea != null) {
            p.teleport(waitingArea);
        }

        clearEffects(p);

        p.setGameMode(GameMode.SURVIVAL);
        // The player is made invulnerable and slowed while waiting; a walk speed of 0.1 is half
        // the default.
        p.setInvulnerable(true);
        p.setAllowFlight(false);
        p.setFlying(false);
        p.setFallDistance(0);
        p.setFlySpeed(0.1f);
        p.setWalkSpeed(0.1f);

        // A duration of Integer.MAX_VALUE ticks keeps each effect until clearEffects removes it.
        // The two false flags turn off ambient mode and particles.
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 2, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 10, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 1, false, false));
        p.sendTitle(ChatColor.DARK_GRAY + "You are waiting...", ChatColor.GRAY + "Next swap soon", 10, 40, 10);
    }

    private void makeRunner(Player p) {
        // Clears the waiting effects and restores the values that prepareAsQueued changed.
        clearEffects(p);

        p.setGameMode(GameMode.SURVIVAL);
        p.setInvulnerable(false);
        p.setFallDistance(0);
        p.setWalkSpeed(0.2f);
        p.setFlySpeed(0.1f);

        // Disable flight on the next tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            p.setAllowFlight(false);
            p.setFlying(false);
        });

        // Teleport to suitable location outside bedrock cage
        Location loc = p.getLocation().clone();

        // The check counts the cage shell itself as inside. A runner still in the cage goes to the
        // world spawn; otherwise the runner drops to the nearest ground below.
        if (isInBedrockCage(loc)) {
            plugin.getLogger().info("[SwapRun] Player is in bedrock cage, teleporting to spawn");
            p.teleport(loc.getWorld().getSpawnLocation());
        } else {
            // Teleport to a safe ground location
            Location safeGround = findSafeGroundLocation(loc);
            if (safeGround != null) {
                p.teleport(safeGround);
            }
        }

        // An empty one-tick title replaces the waiting title still on screen.
        p.sendTitle("", "", 0, 1, 0);
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                new TextComponent(ChatColor.GREEN + "You are now the Runner!"));
    }

    private void clearEffects(Player p) {
        // Each active effect is removed by its type, leaving the player with none.
        for (PotionEffect e : p.getActivePotionEffects()) {
            p.removePotionEffect(e.getType());
        }
    }

    /* ========================================================= */
    /*                      WAITING AREA                         */
    /* ========================================================= */

    public void setWaitingArea(Location loc) {
        // Only the world name, coordinates, yaw and pitch are stored, and saveConfig writes them
        // to disk immediately. The cage is not built here but on the next addPlayer or start call.
        plugin.getConfig().set("waiting-area.world", loc.getWorld().getName());
        plugin.getConfig().set("waiting-area.x", loc.getX());
        plugin.getConfig().set("waiting-area.y", loc.getY());
        plugin.getConfig().set("waiting-area.z", loc.getZ());
        plugin.getConfig().set("waiting-area.yaw", loc.getYaw());
        plugin.getConfig().set("waiting-area.pitch", loc.getPitch());
        plugin.saveConfig();
        waitingArea = loc.clone();
    }

    private void loadWaitingArea() {
        FileConfiguration conf = plugin.getConfig();
        String w = conf.getString("waiting-area.world");
        // A missing world key or an unloaded world leaves any previously cached waitingArea
        // unchanged.
        if (w == null) return;

        World world = Bukkit.getWorld(w);
        if (world == null) return;

        // Missing coordinate keys read as 0.0.
        waitingArea = new Location(
                world,
                conf.getDouble("waiting-area.x"),
                conf.getDouble("waiting-area.y"),
                conf.getDouble("waiting-area.z"),
                (float) conf.getDouble("waiting-area.yaw"),
                (float) conf.getDouble("waiting-area.pitch")
        );
    }

    private Location findSafeGroundLocation(Location baseLoc) {
        World world = baseLoc.getWorld();
        if (world == null) return null;

        // Try to find ground from player's current Y position
        for (double y = baseLoc.getY(); y >= world.getMinHeight(); y -= 1) {
            Location checkLoc = new Location(world, baseLoc.getX(), y, baseLoc.getZ());
            if (checkLoc.getBlock().getType().isSolid()) {
                return checkLoc.clone().add(0, 1, 0); // Stand on top of the block
            }
        }

        // If no ground found from player pos, try any nearby location within 5 blocks
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                for (double y = world.getMaxHeight(); y >= world.getMinHeight(); y -= 1) {
                    Location testLoc = new Location(world, baseLoc.getX() + x, y, baseLoc.getZ() + z);
                    if (testLoc.getBlock().getType().isSolid()) {
                        return testLoc.clone().add(0, 1, 0);
                    }
                }
            }
        }

        // Fallback to world spawn
        plugin.getLogger().info("[SwapRun] Location: " + world.getSpawnLocation());
        // Reached only when both scans found no solid block.
        return world.getSpawnLocation();
    }

    private void createBedrockCage() {
        loadWaitingArea();
        if (waitingArea == null) {
            plugin.getLogger().warning("[SwapRun] Cannot create bedrock cage - waiting area not configured!");
            return;
        }

        World world = waitingArea.getWorld();
        if (world == null) {
            plugin.getLogger().warning("[SwapRun] Cannot create bedrock cage - world not found!");
            return;
        }

        // The waiting area's block coordinates mark the cage's center block.
        int centerX = waitingArea.getBlockX();
        int centerY = waitingArea.getBlockY();
        int centerZ = waitingArea.getBlockZ();

        plugin.getLogger().info("[SwapRun] Creating bedrock cage at " + centerX + ", " + centerY + ", " + centerZ);

        // Hollow 5x5x5 shell: only blocks on the outer layer become bedrock
        int bedrockPlaced = 0;
        // Of the 125 positions from -2 to 2 on each axis, the 98 with any coordinate at ±2 form
        // the shell. The 27 inner blocks are left as they are.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    if (Math.abs(x) == 2 || Math.abs(y) == 2 || Math.abs(z) == 2) {
                        Location blockLoc = new Location(world, centerX + x, centerY + y, centerZ + z);
                        // Existing bedrock is skipped, so bedrockPlaced counts only changed
                        // blocks, and a repeat call on an intact cage places 0.
                        if (blockLoc.getBlock().getType() != Material.BEDROCK) {
                            blockLoc.getBlock().setType(Material.BEDROCK);
                            bedrockPlaced++;
                        }
                    }
                }
            }
        }

        plugin.getLogger().info("[SwapRun] Bedrock cage created successfully! Placed " + bedrockPlaced + " bedrock blocks.");
    }

    private boolean isInBedrockCage(Location loc) {
        // Uses the cached field without reloading config, so the result reflects the last load or
        // setWaitingArea call.
        if (waitingArea == null) return false;

        World world = waitingArea.getWorld();
        if (world == null || !world.equals(loc.getWorld())) return false;

        // Bedrock cage is 5x5x5 centered on waiting area
        int centerX = waitingArea.getBlockX();
        int centerY = waitingArea.getBlockY();
        int centerZ = waitingArea.getBlockZ();

        // For example, center block (10, 64, 10) and player block (12, 65, 9) give offsets 2, 1
        // and 1. All are within 2, so the result is true.
        int playerX = loc.getBlockX();
        int playerY = loc.getBlockY();
        int playerZ = loc.getBlockZ();

        // Cage spans from centerX-2 to centerX+2, same for Y and Z
        return Math.abs(playerX - centerX) <= 2 &&
               Math.abs(playerY - centerY) <= 2 &&
               Math.abs(playerZ - centerZ) <= 2;
    }
}
