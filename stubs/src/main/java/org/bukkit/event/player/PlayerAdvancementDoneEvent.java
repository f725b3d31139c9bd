/* Stand-in for the Bukkit server API: a player completes an advancement; the stand-in has none to fire. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAdvancementDoneEvent extends PlayerEvent {

    public PlayerAdvancementDoneEvent(Player player) { super(player); }
}
