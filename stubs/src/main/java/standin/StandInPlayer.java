// Stand-in for the Paper API, written for this project: an online player driven by tests or the
// console host. What it is shown is kept as plain text and handed to the server's output.
package standin;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.event.player.PlayerArmSwingEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public final class StandInPlayer extends StandInEntity implements Player {
    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final PlayerProfile profile;
    private final Inventory crafting = new Inventory(this, 5, Component.text("Crafting"));
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<ParticleShown> particles = new ArrayList<>();
    private final Set<Entity> shown = new HashSet<>();
    private Inventory open;
    private ItemStack cursor;
    private boolean sneaking;
    private boolean sprint;
    private String prefix;
    private String suffix;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op, Location location) {
        super(id, location);
        this.server = server;
        this.name = name;
        this.op = op;
        this.profile = new PlayerProfile(id, name);
    }

    /** A particle shown to this player. */
    public record ParticleShown(Particle particle, double x, double y, double z, int count) {
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.player(name) == this; }
    public boolean isOp() { return op; }

    /** Operators hold every node; other players the nodes plugin.yml gives everyone. */
    @Override public boolean hasPermission(String node) { return op || server.grantedByDefault(node); }

    @Override public void sendMessage(String message) { show(messages, "", LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) { show(messages, "", message); }

    @Override
    public void sendActionBar(Component message) {
        String text = plain(message);
        boolean repeat = !actionBars.isEmpty() && actionBars.getLast().equals(text);
        actionBars.add(text);
        if (!repeat) server.print("[" + name + " action bar] ", message);
    }

    @Override public void showTitle(Title title) { show(titles, " title", Component.textOfChildren(title.title(), Component.text(" | "), title.subtitle())); }

    public List<String> messages() { return messages; }
    public List<String> actionBars() { return actionBars; }
    public List<String> titles() { return titles; }
    public List<ParticleShown> particles() { return particles; }

    public void clearShown() {
        messages.clear();
        actionBars.clear();
        titles.clear();
        particles.clear();
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean value) { sneaking = value; }
    public void setSprinting(boolean value) { sprint = value; }
    @Override public Input getCurrentInput() { return () -> sprint; }
    @Override public PlayerProfile getPlayerProfile() { return profile; }
    @Override public void showEntity(Plugin plugin, Entity entity) { shown.add(entity); }
    @Override public boolean canSee(Entity entity) { return entity.isValid() && (entity.isVisibleByDefault() || shown.contains(entity)); }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(new ParticleShown(particle, x, y, z, count));
    }

    @Override public PlayerInventory getInventory() { return worn; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        open = inventory;
        return getOpenInventory();
    }

    @Override public InventoryView getOpenInventory() { return new InventoryView(open == null ? crafting : open, this); }
    @Override public void closeInventory() { open = null; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }

    /** Fires PlayerTeleportEvent and moves the player unless it was cancelled. */
    @Override
    public boolean teleport(Location target) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        if (!fire(event)) return false;
        World from = getWorld();
        location = event.getTo().clone();
        if (!from.equals(getWorld())) fire(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Moves to x y z keeping the rotation; false when a listener cancelled the move. */
    public boolean move(double x, double y, double z) {
        return moveTo(new Location(getWorld(), x, y, z, location.getYaw(), location.getPitch()));
    }

    public boolean look(float yaw, float pitch) {
        return moveTo(new Location(getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch));
    }

    private boolean moveTo(Location target) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), target);
        if (!fire(event)) return false;
        location = event.getTo().clone();
        return true;
    }

    /** Flies a straight line: each tick one move along it, with the step as velocity, then a server tick. */
    public void fly(double x, double y, double z, int ticks) {
        Location start = getLocation();
        Vector step = new Vector((x - start.getX()) / ticks, (y - start.getY()) / ticks, (z - start.getZ()) / ticks);
        for (int i = 1; i <= ticks; i++) {
            setVelocity(step);
            move(start.getX() + step.getX() * i, start.getY() + step.getY() * i, start.getZ() + step.getZ() * i);
            server.tick(1);
        }
    }

    public void leftClick() { fire(new PlayerInteractEvent(this, Action.LEFT_CLICK_AIR, getInventory().getItemInMainHand(), null, EquipmentSlot.HAND)); }
    public void rightClick() { fire(new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, getInventory().getItemInMainHand(), null, EquipmentSlot.HAND)); }
    public void swing() { fire(new PlayerArmSwingEvent(this, EquipmentSlot.HAND)); }

    /** One hotbar step: down to the next slot, up to the previous, wrapping around the nine. */
    public void scroll(boolean up) {
        int previous = getInventory().getHeldItemSlot();
        int next = (previous + (up ? 8 : 1)) % 9;
        if (fire(new PlayerItemHeldEvent(this, previous, next))) getInventory().setHeldItemSlot(next);
    }

    /** A firework boost while gliding; true when no listener cancelled it. */
    public boolean rocket() { return fire(new PlayerElytraBoostEvent(this, new ItemStack(Material.FIREWORK_ROCKET))); }

    /**
     * A left or right click on a raw slot of the open view. Unless cancelled, a click on the
     * player's own part swaps the slot with the cursor, so an item is picked up or put down.
     */
    public void click(int rawSlot, boolean right) {
        InventoryView view = getOpenInventory();
        int own = ownSlot(view, rawSlot);
        ItemStack current = itemAt(view, rawSlot, own);
        if (!fire(new InventoryClickEvent(view, rawSlot, right ? ClickType.RIGHT : ClickType.LEFT, current)) || own < 0) return;
        ItemStack held = cursor;
        cursor = current;
        worn.setItem(own, held);
    }

    /** Presses number key {@code hotbar + 1} over a raw slot: that slot and the hotbar slot swap items. */
    public void numberKey(int rawSlot, int hotbar) {
        InventoryView view = getOpenInventory();
        int own = ownSlot(view, rawSlot);
        ItemStack current = itemAt(view, rawSlot, own);
        if (!fire(new InventoryClickEvent(view, rawSlot, ClickType.NUMBER_KEY, current, hotbar))) return;
        ItemStack pressed = worn.getItem(hotbar);
        worn.setItem(hotbar, current);
        Inventory top = view.getTopInventory();
        if (own >= 0) worn.setItem(own, pressed); else if (rawSlot < top.getSize()) top.setItem(rawSlot, pressed);
    }

    /** The item in a raw slot of the view, given its player-inventory index {@code own} or -1. */
    private ItemStack itemAt(InventoryView view, int rawSlot, int own) {
        return own >= 0 ? worn.getItem(own) : rawSlot < view.getTopInventory().getSize() ? view.getTopInventory().getItem(rawSlot) : null;
    }

    /** The player-inventory index of a raw slot in the lower part of the view, or -1. */
    private int ownSlot(InventoryView view, int raw) {
        if (open == null) {
            if (raw >= 5 && raw <= 8) return 44 - raw;
            if (raw == 45) return PlayerInventory.OFF_HAND;
            raw -= 9;
        } else {
            raw -= view.getTopInventory().getSize();
        }
        if (raw < 0) return -1;
        return raw < 27 ? raw + 9 : raw < 36 ? raw - 27 : -1;
    }

    /** Drops the item of a player-inventory slot; false when there is none or the drop was cancelled. */
    public boolean drop(int slot) {
        ItemStack item = worn.getItem(slot);
        if (item == null) return false;
        worn.setItem(slot, null);
        Item drop = getWorld().dropItemNaturally(getEyeLocation(), item);
        if (fire(new PlayerDropItemEvent(this, drop))) return true;
        drop.remove();
        worn.setItem(slot, item);
        return false;
    }

    public boolean damage(EntityDamageEvent.DamageCause cause) { return fire(new EntityDamageEvent(this, cause, 1.0)); }

    /** Moves to the same coordinates in another world and fires PlayerChangedWorldEvent. */
    public void changeWorld(World world) {
        World from = getWorld();
        location.setWorld(world);
        fire(new PlayerChangedWorldEvent(this, from));
    }

    public String prefix() { return prefix; }
    public void setPrefix(String value) { prefix = value; }
    public String suffix() { return suffix; }
    public void setSuffix(String value) { suffix = value; }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }

    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof org.bukkit.event.Cancellable cancellable) || !cancellable.isCancelled();
    }

    private void show(List<String> list, String kind, Component text) {
        list.add(plain(text));
        server.print("[" + name + kind + "] ", text);
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
}
