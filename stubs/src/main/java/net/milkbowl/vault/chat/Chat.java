// Stand-in for the Vault API, written for this project.
package net.milkbowl.vault.chat;

import org.bukkit.entity.Player;

/** Chat prefixes and suffixes of players. */
public interface Chat {
    String getName();
    String getPlayerPrefix(Player player);
    String getPlayerSuffix(Player player);
}
