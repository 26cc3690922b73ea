// Stand-in for the Bukkit/Paper API type org.bukkit.inventory.ItemStack: only the members opvp calls
// (a stack is a material and an amount; no names or enchantments).
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private static final int FORMAT = 0x0F57AC01;
    private static final ItemMeta PLAIN = new ItemMeta() {
        @Override public boolean hasDisplayName() { return false; }
        @Override public String getDisplayName() { return ""; }
        @Override public boolean hasEnchants() { return false; }
    };

    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Only swords and pickaxes give 1 here and everything else 64; Bukkit uses each material's own
     * limit, such as 16 for ender pearls.
     */
    public int getMaxStackSize() { return type.name().endsWith("_SWORD") || type.name().endsWith("_PICKAXE") ? 1 : 64; }
    public ItemMeta getItemMeta() { return type.isAir() ? null : PLAIN; }

    /** Same item apart from the amount. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type; }

    /** Paper: the stack as bytes (here a small binary form of material and amount). */
    public byte[] serializeAsBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Paper writes compressed NBT with a data version instead, so neither form can be read
            // by the other.
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paper: reads what serializeAsBytes wrote. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Not an ItemStack byte form");
            return new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
        } catch (IOException e) {
            throw new IllegalArgumentException("Truncated ItemStack bytes", e);
        }
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.type == type && s.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
