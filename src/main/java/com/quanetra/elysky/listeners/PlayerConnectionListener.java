/*
 * Keeps races, the course editor and stored player data in step with players joining, quitting,
 * teleporting and changing world. On join, loaned equipment is recovered before player data is
 * loaded. On quit, an active race ends as a disconnect and any editing session is closed, and only
 * then is the data unloaded. During a race, teleports are checked against the destinations the
 * race service expects.
 */
package com.quanetra.elysky.listeners;

import com.quanetra.elysky.model.RaceEndReason;
import com.quanetra.elysky.service.CourseEditorService;
import com.quanetra.elysky.service.EquipmentService;
import com.quanetra.elysky.service.RaceService;
import com.quanetra.elysky.storage.PlayerStorage;
import com.quanetra.elysky.util.MessageService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerConnectionListener implements Listener {
    private final PlayerStorage players;
    private final RaceService races;
    private final CourseEditorService editor;
    private final MessageService messages;
    private final EquipmentService equipment;

    public PlayerConnectionListener(PlayerStorage players, RaceService races, CourseEditorService editor, MessageService messages, EquipmentService equipment) {
        this.players = players;
        this.races = races;
        this.editor = editor;
        this.messages = messages;
        this.equipment = equipment;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Recovery runs before the load and does not depend on whether the load succeeds.
        equipment.recover(event.getPlayer());
        // A false result leaves the player online without loaded data, and the player is only told
        // by message.
        if (!players.ensureLoaded(event.getPlayer())) {
            messages.send(event.getPlayer(), "general.data-unavailable");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Both the race and the editing session are ended while the player's data is still loaded,
        // because unload comes last.
        if (races.isActive(event.getPlayer())) races.leave(event.getPlayer(), RaceEndReason.DISCONNECTED);
        if (editor.isEditing(event.getPlayer())) editor.handleQuit(event.getPlayer());
        players.unload(event.getPlayer());
    }

    /**
     * HIGHEST priority runs this after other listeners have changed the destination.
     * ignoreCancelled skips teleports that another listener has already blocked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!races.isActive(event.getPlayer())) return;
        // Teleports whose destination the race service expects, such as its own moves, pass
        // without any change.
        if (races.isExpectedTeleport(event.getPlayer(), event.getTo())) return;
        // While the race is still preparing, an unexpected teleport is blocked outright. Once the
        // race is running, the race service decides how to respond.
        if (races.isPreparing(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }
        races.handleUnexpectedTeleport(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // This call is not gated by isActive, so it also runs for players who are not racing.
        races.handleWorldChange(event.getPlayer());
        // A world change ends an editing session the same way a quit does.
        if (editor.isEditing(event.getPlayer())) editor.handleQuit(event.getPlayer());
    }
}
