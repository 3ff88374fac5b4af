// Stand-in for the Paper API, written for this project.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Input;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    Input getCurrentInput();
    PlayerProfile getPlayerProfile();
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
