// Stand-in for the Paper API, written for this project: the entities the plugin spawns (block
// and text displays, mannequins) and dropped items. They keep what is set on them and do
// nothing else: no physics, no rendering.
package standin;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class StandInEntity implements Entity {
    private final UUID id;
    protected Location location;
    protected final PlayerInventory worn;
    private boolean valid = true;
    private Vector velocity = new Vector(0, 0, 0);
    private float fallDistance;
    private boolean visibleByDefault = true;
    private boolean persistent = true;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean silent;
    private boolean noPhysics;
    private boolean glowing;
    private boolean customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private boolean gliding;
    private boolean collidable = true;
    private float bodyYaw;
    private Display.Brightness brightness;
    private Display.Billboard billboard = Display.Billboard.FIXED;
    private BlockData block;
    private Component text = Component.empty();
    private ResolvableProfile profile;
    private boolean immovable;
    private Component description;
    private ItemStack itemStack;

    protected StandInEntity(UUID id, Location location) {
        this.id = id;
        this.location = location;
        this.worn = new PlayerInventory(this instanceof HumanEntity human ? human : null);
    }

    /** Builds an entity of one of the spawnable types. */
    public static <T extends Entity> T create(Class<T> type, Location location) {
        // Only block displays, text displays, mannequins and items can be made here, while Paper's
        // worlds spawn many more entity types.
        UUID id = UUID.randomUUID();
        StandInEntity entity;
        if (type == BlockDisplay.class) entity = new BlockDisplayEntity(id, location);
        else if (type == TextDisplay.class) entity = new TextDisplayEntity(id, location);
        else if (type == Mannequin.class) entity = new MannequinEntity(id, location);
        else if (type == Item.class) entity = new ItemEntity(id, location);
        else throw new IllegalArgumentException("The stand-in cannot spawn " + type.getName());
        return type.cast(entity);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }

    /**
     * This stub always moves the entity and returns true, even after remove(), while Paper's
     * teleport returns false for a removed entity or one carrying passengers.
     */
    @Override
    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }

    @Override public boolean isValid() { return valid; }
    @Override public void remove() { valid = false; }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector value) { velocity = value.clone(); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean value) { persistent = value; }
    public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean value) { gravity = value; }
    public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean value) { invulnerable = value; }
    public boolean isSilent() { return silent; }
    @Override public void setSilent(boolean value) { silent = value; }
    public boolean hasNoPhysics() { return noPhysics; }
    @Override public void setNoPhysics(boolean value) { noPhysics = value; }
    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean value) { glowing = value; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setCustomNameVisible(boolean value) { customNameVisible = value; }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }

    @Override
    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    @Override public Pose getPose() { return pose; }
    /**
     * The fixed argument is ignored here, while Paper keeps a fixed pose from being changed by the
     * game.
     */
    @Override public void setPose(Pose value, boolean fixed) { pose = value; }

    // LivingEntity
    public Location getEyeLocation() { return getLocation().add(0.0, 1.62, 0.0); }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean value) { gliding = value; }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean value) { collidable = value; }
    public float getBodyYaw() { return bodyYaw; }
    public void setBodyYaw(float yaw) { bodyYaw = yaw; }
    public EntityEquipment getEquipment() { return new EntityEquipment(worn); }

    // Display, BlockDisplay, TextDisplay
    public Display.Brightness getBrightness() { return brightness; }
    public void setBrightness(Display.Brightness value) { brightness = value; }
    public Display.Billboard getBillboard() { return billboard; }
    public void setBillboard(Display.Billboard value) { billboard = value; }
    public BlockData getBlock() { return block; }
    public void setBlock(BlockData value) { block = value; }
    public Component text() { return text; }
    public void text(Component value) { text = value; }

    // Mannequin
    public ResolvableProfile getProfile() { return profile; }
    public void setProfile(ResolvableProfile value) { profile = value; }
    public boolean isImmovable() { return immovable; }
    public void setImmovable(boolean value) { immovable = value; }
    public Component getDescription() { return description; }
    public void setDescription(Component value) { description = value; }

    // Item
    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack value) { itemStack = value; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + location + "}"; }

    static final class BlockDisplayEntity extends StandInEntity implements BlockDisplay {
        BlockDisplayEntity(UUID id, Location location) { super(id, location); }
    }

    static final class TextDisplayEntity extends StandInEntity implements TextDisplay {
        TextDisplayEntity(UUID id, Location location) { super(id, location); }
    }

    static final class MannequinEntity extends StandInEntity implements Mannequin {
        MannequinEntity(UUID id, Location location) { super(id, location); }
    }

    static final class ItemEntity extends StandInEntity implements Item {
        ItemEntity(UUID id, Location location) { super(id, location); }
    }
}
