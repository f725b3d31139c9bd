/* Stand-in for the Bukkit server API: a world that keeps its blocks; an unset block is stone below y 64 and air from there up. */
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {

    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Block getBlockAt(int x, int y, int z) { return new Block(blocks, List.of(x, y, z)); }
}
