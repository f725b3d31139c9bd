/* Stand-in for the Bukkit server API: a player's state; what the player is sent is printed as [Name] ... and kept. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {

    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, invulnerable, allowFlight, flying;
    private double health = 20;
    private int foodLevel = 20, level;
    private float exp, fallDistance, walkSpeed = 0.2f, flySpeed = 0.1f;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
        // The same name always gets the same UUID, as on an offline-mode server.
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uniqueId; }

    public void setOp(boolean op) { this.op = op; }

    /**
     * Ignores the permission name and answers with the op flag, where Bukkit resolves each
     * permission through its defaults and attachments.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) {
        message = message.replaceAll("§.", "");
        received.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public List<String> getReceived() { return received; }

    /**
     * Records the title as a chat line and ignores the fade times, where Bukkit shows it on
     * screen.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " | " + subtitle);
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            Player.this.sendMessage(type + ": " + TextComponent.toPlainText(components));
        }
    }

    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public PlayerInventory getInventory() { return inventory; }

    public double getHealth() { return health; }

    public void setHealth(double health) { this.health = health; }

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }

    public float getExp() { return exp; }

    public void setExp(float exp) { this.exp = exp; }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    /**
     * Effects never run out here, since nothing counts their duration down; on a real server they
     * expire.
     */
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public void addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); }

    public void addPotionEffects(Collection<PotionEffect> effects) { effects.forEach(this::addPotionEffect); }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean allowFlight) { this.allowFlight = allowFlight; }

    public void setFlying(boolean flying) { this.flying = flying; }

    public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }

    public float getWalkSpeed() { return walkSpeed; }

    public void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }

    public void setFlySpeed(float flySpeed) { this.flySpeed = flySpeed; }
}
