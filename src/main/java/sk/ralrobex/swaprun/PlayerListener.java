/*
 * Applies player event rules tied to the swap game. Chat from queued players is cancelled while
 * the disable-chat-for-queued setting is on, and join and quit broadcasts are suppressed for
 * everyone.
 */
package sk.ralrobex.swaprun;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final SwapRun plugin;
    private final SwapManager manager;

    public PlayerListener(SwapRun plugin, SwapManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // A missing key counts as true, so chat is blocked for queued players by default.
        if (!plugin.getConfig().getBoolean("disable-chat-for-queued", true)) {
            return; // chat zostáva aktívny
        }
        Player p = event.getPlayer();
        // Membership covers the current runner too, since the runner's UUID stays in the queue
        // during a game.
        if (manager.isInQueue(p)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Disable join message
        event.setJoinMessage(null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Disable quit message
        event.setQuitMessage(null);
    }
}
