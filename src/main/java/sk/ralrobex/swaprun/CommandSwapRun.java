/*
 * Dispatches the /swaprun subcommands to SwapManager and reports each result to the sender. The
 * first argument is lowercased and matched in a switch. Admin subcommands check the swaprun.admin
 * permission and return with no message when it is missing. The join, leave and setwaitingarea
 * subcommands act only when the sender is a Player. onCommand returns true on every path, so
 * Bukkit never shows the command's usage text, and tab completion offers subcommand names for the
 * first argument only.
 */
package sk.ralrobex.swaprun;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandSwapRun implements CommandExecutor, TabCompleter {

    private final SwapRun plugin;
    private final SwapManager manager;

    public CommandSwapRun(SwapRun plugin, SwapManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments only the help line is shown, and nothing reaches the manager.
        if (args.length == 0) {
            sender.sendMessage("§eSwapRun Commands: start, stop, join, leave, add, randomize, reload, setwaitingarea");
            return true;
        }

        // Lowercasing with Locale.ROOT makes matching case-insensitive without depending on the
        // server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "start" -> {
                if (!sender.hasPermission("swaprun.admin")) return true;
                manager.start();
                // start returns nothing, so success is read back from the runner. It stays null
                // when fewer than two players are queued or the first queued player is offline.
                sender.sendMessage(manager.getCurrentRunner() != null ? "§aSwapRun started." : "§cSwapRun not started.");
            }
            case "stop" -> {
                if (!sender.hasPermission("swaprun.admin")) return true;
                manager.stop();
                sender.sendMessage("§cSwapRun stopped.");
            }
            case "join" -> {
                // Non-player senders such as the console fall through with no reply.
                if (sender instanceof Player p) {
                    manager.addPlayer(p);
                    p.sendMessage("§aYou joined the SwapRun queue.");
                }
            }
            case "leave" -> {
                if (sender instanceof Player p) {
                    manager.removePlayer(p);
                    p.sendMessage("§cYou left the SwapRun queue.");
                }
            }
            case "add" -> {
                if (!sender.hasPermission("swaprun.admin") || args.length < 2) return true;
                // getPlayer looks up online players by name. When none matches, nothing is queued
                // and no reply is sent.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    manager.addPlayer(target);
                    sender.sendMessage("§aAdded " + target.getName() + " to queue.");
                }
            }
            case "randomize" -> {
                if (!sender.hasPermission("swaprun.admin")) return true;
                manager.randomizeQueue();
                sender.sendMessage("§eQueue randomized.");
            }
            case "reload" -> {
                if (!sender.hasPermission("swaprun.admin")) return true;
                plugin.reloadConfig();
                sender.sendMessage("§aConfig reloaded.");
            }
            case "setwaitingarea" -> {
                // The player check comes first so the pattern variable p is bound before its
                // location is read.
                if (!(sender instanceof Player p)) return true;
                if (!sender.hasPermission("swaprun.admin")) return true;

                manager.setWaitingArea(p.getLocation());
                p.sendMessage("§aWaiting area saved at your location.");
            }
            case "queue" -> {
                if (manager.getQueue().isEmpty()) {
                    sender.sendMessage("§7Queue is empty.");
                    return true;
                }
                // Queued UUIDs are joined in queue order, with offline ones shown as Offline. For
                // example, A, an offline B and C give "A -> Offline -> C". The empty case already
                // returned above.
                String list = manager.getQueue().stream()
                        .map(u -> {
                            Player p = Bukkit.getPlayer(u);
                            return p != null ? p.getName() : "Offline";
                        })
                        .reduce((a, b) -> a + " -> " + b)
                        .orElse("");
                sender.sendMessage("§eCurrent queue: §f" + list);
            }
            default -> sender.sendMessage("§cUnknown subcommand.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Names are returned whole, not filtered by what the sender has typed, and later arguments
        // get no suggestions.
        if (args.length == 1) {
            return Arrays.asList(
                    "start", "stop", "join", "leave", "add",
                    "randomize", "reload", "setwaitingarea"
            );
        }
        return Collections.emptyList();
    }
}
