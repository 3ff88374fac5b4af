// Stand-in for the Paper API, written for this project.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Players and the console; Adventure messages arrive through the Audience methods. */
public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String node);
    void sendMessage(String message);
}
