/* Stand-in for the Bukkit server API: the potion effects that SwapRun uses. */
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS, SLOWNESS, INVISIBILITY }
