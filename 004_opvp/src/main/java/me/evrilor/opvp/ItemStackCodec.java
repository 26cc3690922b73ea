/*
 * Converts ItemStacks to and from Base64 text for storage. New data is written as "v2:" followed
 * by the stack's byte serialization. decode also reads the older unprefixed object-stream form,
 * and encodeLegacy still produces that form. Runtime failures from serialization are rethrown as
 * IOException, so callers handle a single checked type.
 */
package me.evrilor.opvp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/** Encodes bounty ItemStacks into Base64 strings for storage. */
public final class ItemStackCodec {
    /**
     * The Base64 alphabet has no ':', so a legacy payload can never start with this prefix, and
     * the two formats can't be confused.
     */
    private static final String CURRENT_PREFIX = "v2:";

    private ItemStackCodec() {
    }

    /** Encodes the stack's byte serialization with the "v2:" prefix. */
    public static String encode(ItemStack stack) throws IOException {
        try {
            return CURRENT_PREFIX + Base64.getEncoder().encodeToString(stack.serializeAsBytes());
        } catch (RuntimeException exception) {
            // Wrapping a runtime failure lets callers treat an unserializable stack like any other
            // storage failure.
            throw new IOException("Unable to serialize bounty ItemStack", exception);
        }
    }

    public static ItemStack decode(String encoded) throws IOException, ClassNotFoundException {
        // Only the prefix chooses the format; text without it is treated as legacy.
        if (encoded != null && encoded.startsWith(CURRENT_PREFIX)) {
            try {
                return ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded.substring(CURRENT_PREFIX.length())));
            } catch (RuntimeException exception) {
                throw new IOException("Unable to deserialize bounty ItemStack", exception);
            }
        }
        // Legacy object-stream encoding without a prefix.
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException exception) {
            // Malformed Base64 is reported as an IOException, not as IllegalArgumentException.
            throw new IOException("Invalid legacy bounty ItemStack encoding", exception);
        }
        // ClassNotFoundException from readObject is passed on to the caller, which is why the
        // method declares it.
        try (BukkitObjectInputStream input = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ItemStack) input.readObject();
        }
    }

    /** Creates the legacy object-stream payload shape. */
    public static String encodeLegacy(ItemStack stack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the object stream before toByteArray is called, so every
        // buffered byte is in the array.
        try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            output.writeObject(stack);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
