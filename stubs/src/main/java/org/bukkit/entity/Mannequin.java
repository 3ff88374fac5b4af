// Stand-in for the Paper API, written for this project.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    ResolvableProfile getProfile();
    void setProfile(ResolvableProfile profile);
    void setImmovable(boolean immovable);
    Component getDescription();
    void setDescription(Component description);

    static Set<Pose> validPoses() {
        return Set.of(Pose.STANDING, Pose.SNEAKING, Pose.SWIMMING, Pose.FALL_FLYING, Pose.SLEEPING);
    }
}
