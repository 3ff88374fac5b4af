// Stand-in for the Paper API, written for this project.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Paper's Entity extends CommandSender, but this stub does not, so here only a Player is a command
 * sender.
 */
public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
    boolean isValid();
    void remove();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isVisibleByDefault();
    void setVisibleByDefault(boolean visible);
    void setPersistent(boolean persistent);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean invulnerable);
    void setSilent(boolean silent);
    void setNoPhysics(boolean noPhysics);
    boolean isGlowing();
    void setGlowing(boolean glowing);
    void setCustomNameVisible(boolean visible);
    Component customName();
    void customName(Component name);
    void setRotation(float yaw, float pitch);
    Pose getPose();
    void setPose(Pose pose, boolean fixed);
}
