// Stand-in for the Paper API, written for this project: block state, here only its material.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
