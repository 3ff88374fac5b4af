// Stand-in for the Paper API, written for this project.
package com.destroystokyo.paper.profile;

import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

/** A player's id, name and skin. */
public final class PlayerProfile {
    private final UUID id;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    /** A copy; changes apply through setTextures. */
    public PlayerTextures getTextures() { return textures.copy(); }

    public void setTextures(PlayerTextures value) { textures = value == null ? new PlayerTextures() : value.copy(); }
}
