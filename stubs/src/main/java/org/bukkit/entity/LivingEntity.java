// Stand-in for the Paper API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    /** Feet location plus 1.62 blocks. */
    Location getEyeLocation();
    boolean isGliding();
    void setGliding(boolean gliding);
    void setCollidable(boolean collidable);
    void setBodyYaw(float yaw);
    EntityEquipment getEquipment();
}
