/* Stand-in for the Minecraft server, not the real one: loads plugins, holds the world and the players, ticks, and reads console lines. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
    }

    private final File root;
    private final World world = new World("world");
    private final Map<String, Player> players = new HashMap<>();
    private final Set<Player> online = new LinkedHashSet<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { System.out.println(message.replaceAll("§.", "")); }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };

    public Server(File root) {
        this.root = root;
        Bukkit.server = this;
    }

    /** Loads the plugin in a jar or folder from its plugin.yml, with the data folder plugins/NAME, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        // Only each command's usage is kept from plugin.yml; a declared permission is ignored,
        // whereas Bukkit checks it before the executor runs.
        String name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((label, properties) -> commands.put(label, new Command(String.valueOf(properties.get("usage")))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        plugin.onEnable();
        plugins.add(plugin);
    }

    /**
     * Only calls onDisable; Bukkit also cancels the plugin's scheduled tasks, so here a task keeps
     * running unless the plugin cancels it.
     */
    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    public void tick() { scheduler.tick(); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public Command getPluginCommand(String name) { return commands.get(name); }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    /**
     * Matches the whole name only, ignoring case; Bukkit's getPlayer(String) falls back to an
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return online.contains(player) ? player : null;
    }

    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** A player who has been here before keeps their state; a new one starts at the spawn. */
    private Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name, world.getSpawnLocation()));
    }

    private void broadcast(String message) {
        if (message == null) return;
        console.sendMessage(message);
        online.forEach(p -> p.sendMessage(message));
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Applies one console line (see the README); false for stop. */
    public boolean console(String line) {
        Matcher said = Pattern.compile("(\\w+): (.*)").matcher(line);
        if (said.matches()) {
            Player player = getPlayer(said.group(1));
            String text = said.group(2);
            if (player == null) {
                console.sendMessage(said.group(1) + " is not online.");
            } else if (text.startsWith("/")) {
                dispatchCommand(player, text.substring(1));
            } else {
                // The chat event is called on the calling thread here, whereas Bukkit fires player
                // chat on an asynchronous thread.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) broadcast("<" + player.getName() + "> " + text);
            }
            return true;
        }
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "stop" -> {
                return false;
            }
            case "join" -> {
                Player player = player(words[1]);
                online.add(player);
                PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
                pluginManager.callEvent(event);
                broadcast(event.getJoinMessage());
            }
            case "quit" -> {
                Player player = player(words[1]);
                online.remove(player);
                PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
                pluginManager.callEvent(event);
                broadcast(event.getQuitMessage());
            }
            case "op" -> player(words[1]).setOp(true);
            case "tp" -> player(words[1]).teleport(new Location(world, Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "give" -> {
                ItemStack[] items = player(words[1]).getInventory().getContents();
                items[Arrays.asList(items).indexOf(null)] =
                        new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), Integer.parseInt(words[3]));
                player(words[1]).getInventory().setContents(items);
            }
            case "show" -> {
                Player p = player(words[1]);
                console.sendMessage(p.getName() + " at " + p.getLocation() + ", " + p.getGameMode()
                        + ", health " + p.getHealth() + ", food " + p.getFoodLevel() + ", level " + p.getLevel()
                        + ", exp " + p.getExp() + ", invulnerable " + p.isInvulnerable() + ", flight " + p.getAllowFlight()
                        + ", walk speed " + p.getWalkSpeed() + ", effects " + p.getActivePotionEffects() + ", inventory "
                        + Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).toList());
            }
            case "tab" -> console.sendMessage(tabComplete(getPlayer(words[1]), line.split(" ", 3)[2]).toString());
            default -> dispatchCommand(console, line);
        }
        return true;
    }

    /** Loads the plugin jars named on the command line, then ticks 20 times a second, applying console lines between ticks. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : args) server.load(new File(jar));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    if (!server.console(line)) {
                        server.stop();
                        return;
                    }
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }
}
