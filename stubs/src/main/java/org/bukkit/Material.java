/* Stand-in for the Bukkit server API: the blocks of the world and the items that the console's give hands out. */
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), BEDROCK(true), DIAMOND(false), BREAD(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
}
