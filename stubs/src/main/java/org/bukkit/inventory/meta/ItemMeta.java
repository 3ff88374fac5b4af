// Stand-in for the Paper API, written for this project: name, lore, glint and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * A concrete class here; in Paper ItemMeta is an interface whose instances come from the server's
 * item factory.
 */
public final class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    public boolean hasLore() { return lore != null; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    public boolean hasEnchantmentGlintOverride() { return glint != null; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = lore;
        copy.glint = glint;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(glint, m.glint) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, glint, data); }
}
