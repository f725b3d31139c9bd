/*
 * Serves as the plugin entry point. onEnable writes the default config if it is absent and builds
 * one SwapManager. That same instance goes to the event listener and to the swaprun command
 * executor and tab completer, so all of them share one queue and one game state. onDisable stops
 * the game's scheduled tasks.
 */
package sk.ralrobex.swaprun;

import org.bukkit.plugin.java.JavaPlugin;

public class SwapRun extends JavaPlugin {

    private static SwapRun instance;
    private SwapManager swapManager;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        swapManager = new SwapManager(this);

        // Register events
        getServer().getPluginManager().registerEvents(new PlayerListener(this, swapManager), this);

        // Register command
        CommandSwapRun commandExecutor = new CommandSwapRun(this, swapManager);
        getCommand("swaprun").setExecutor(commandExecutor);
        getCommand("swaprun").setTabCompleter(commandExecutor);

        getLogger().info("SwapRun enabled successfully!");
    }


    @Override
    public void onDisable() {
        if (swapManager != null) {
            swapManager.stop();
        }
        getLogger().info("SwapRun disabled.");
    }

    public static SwapRun getInstance() {
        return instance;
    }

    public SwapManager getSwapManager() {
        return swapManager;
    }
}
