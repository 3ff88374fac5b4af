// Stand-in for the Paper API, written for this project.
package org.bukkit;

/** The movement keys a player holds; only sprint is kept. */
public interface Input {
    boolean isSprint();
}
