/*
 * Static helpers, with no instances: immutable list builders that reject nulls, a whole-file
 * string reader, an in-memory map from a dropped item entity's UUID to its owner's UUID, and
 * ItemStack conversion both ways. sendActionBar tries the BungeeCord chat API first, then a
 * server-internal chat packet built by reflection, and finally a plain chat message limited to one
 * per player every five seconds. The two concurrent maps are static and shared by all callers for
 * the lifetime of the class.
 */
package me.evrilor.opvp.classic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Compatibility helpers for the old-server edition, covering JDK and Bukkit
 * APIs that older servers lack.
 */
public final class ClassicCompat {
    /**
     * Owner tags exist only in memory, keyed by the item entity's UUID; setItemOwner with a null
     * owner is the only place an entry is removed.
     */
    private static final ConcurrentHashMap<UUID, UUID> ITEM_OWNERS = new ConcurrentHashMap<UUID, UUID>();
    /**
     * Holds, per player, the epoch-millisecond time of the last fallback chat message, for the
     * five-second limit in sendActionBar.
     */
    private static final ConcurrentHashMap<UUID, Long> ACTIONBAR_FALLBACK = new ConcurrentHashMap<UUID, Long>();

    private ClassicCompat() {
    }

    public static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, so "  " returns true.
        return value == null || value.trim().isEmpty();
    }

    public static String readString(Path path, Charset charset) throws IOException {
        return new String(Files.readAllBytes(path), charset);
    }

    public static <T> List<T> listCopyOf(Collection<? extends T> values) {
        // requireNonNull throws on the first null element, so the returned unmodifiable list never
        // holds null; later changes to values do not show in it.
        ArrayList<T> out = new ArrayList<T>(values.size());
        for (T value : values) {
            out.add(Objects.requireNonNull(value));
        }
        return Collections.unmodifiableList(out);
    }

    public static <T> List<T> listOf0() {
        return Collections.emptyList();
    }

    public static <T> List<T> listOf5(T a, T b, T c, T d, T e) {
        return Collections.unmodifiableList(Arrays.asList(
                Objects.requireNonNull(a),
                Objects.requireNonNull(b),
                Objects.requireNonNull(c),
                Objects.requireNonNull(d),
                Objects.requireNonNull(e)
        ));
    }

    public static <T> List<T> listOf6(T a, T b, T c, T d, T e, T f) {
        return Collections.unmodifiableList(Arrays.asList(
                Objects.requireNonNull(a),
                Objects.requireNonNull(b),
                Objects.requireNonNull(c),
                Objects.requireNonNull(d),
                Objects.requireNonNull(e),
                Objects.requireNonNull(f)
        ));
    }

    public static List streamToList(Stream stream) {
        // Raw types let any stream be passed; unlike listCopyOf, null elements are kept in the
        // unmodifiable result.
        return Collections.unmodifiableList((List) stream.collect(Collectors.toList()));
    }

    public static boolean isAir(Material material) {
        // A null material counts as air, so a missing type needs no separate check.
        return material == null || material == Material.AIR;
    }

    public static void setItemOwner(Item item, UUID owner) {
        if (item == null) {
            return;
        }
        UUID id = item.getUniqueId();
        if (id == null) {
            return;
        }
        // A null owner removes the tag instead of storing null, which ConcurrentHashMap would
        // reject.
        if (owner == null) {
            ITEM_OWNERS.remove(id);
        } else {
            ITEM_OWNERS.put(id, owner);
        }
    }

    public static UUID getItemOwner(Item item) {
        if (item == null || item.getUniqueId() == null) {
            return null;
        }
        return ITEM_OWNERS.get(item.getUniqueId());
    }

    public static byte[] serializeItemStackLegacy(ItemStack item) {
        // Closing in finally flushes the object stream's buffer before toByteArray reads the
        // bytes; an I/O failure surfaces as IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes);
            try {
                out.writeObject(item);
            } finally {
                out.close();
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to serialize ItemStack on opvp old", exception);
        }
    }

    public static ItemStack deserializeModernItemStack(byte[] data) {
        try {
            // deserializeBytes is found at run time, so this class still loads where ItemStack
            // lacks it; a missing method lands in the general catch as IllegalArgumentException.
            Method method = ItemStack.class.getMethod("deserializeBytes", byte[].class);
            return (ItemStack) method.invoke(null, new Object[]{data});
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Unable to deserialize modern ItemStack data", cause);
        } catch (Exception exception) {
            throw new IllegalArgumentException("Modern bounty ItemStack encoding is not supported by this server version", exception);
        }
    }

    public static void sendActionBar(Player player, String message) {
        if (player == null || message == null) {
            return;
        }
        // Each strategy has its own catch of Throwable, so any failure, including a linkage error
        // from a missing class, moves on to the next strategy.
        try {
            if (trySpigotActionBar(player, message)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            if (tryNmsActionBar(player, message)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            UUID id = player.getUniqueId();
            long now = System.currentTimeMillis();
            Long last = ACTIONBAR_FALLBACK.get(id);
            // Example: a message at t=0 ms is sent, one at t=3000 ms is dropped, and one at t=5000
            // ms is sent and starts a new window.
            if (last == null || now - last >= 5000L) {
                ACTIONBAR_FALLBACK.put(id, now);
                OpvpMessages.send(player, message);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean trySpigotActionBar(Player player, String message) throws Exception {
        Class chatMessageType;
        try {
            // When the BungeeCord chat enum is absent, returning false hands control to the packet
            // path.
            chatMessageType = Class.forName("net.md_5.bungee.api.ChatMessageType");
        } catch (ClassNotFoundException ignored) {
            return false;
        }
        Class baseComponent = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
        Class textComponent = Class.forName("net.md_5.bungee.api.chat.TextComponent");
        Object component = textComponent.getConstructor(String.class).newInstance(message);
        // The message is wrapped in a one-element BaseComponent array, and the array's class is
        // also used to look up sendMessage.
        Object array = Array.newInstance(baseComponent, 1);
        Array.set(array, 0, component);
        Object spigot = player.getClass().getMethod("spigot").invoke(player);
        Object actionBar = null;
        // ACTION_BAR is matched by constant name; if the enum has no such constant the method
        // reports false.
        for (Object value : chatMessageType.getEnumConstants()) {
            if (((Enum) value).name().equals("ACTION_BAR")) {
                actionBar = value;
                break;
            }
        }
        if (actionBar == null) {
            return false;
        }
        spigot.getClass().getMethod("sendMessage", chatMessageType, array.getClass()).invoke(spigot, actionBar, array);
        return true;
    }

    private static boolean tryNmsActionBar(Player player, String message) throws Exception {
        Package craftPackage = player.getClass().getPackage();
        if (craftPackage == null) {
            return false;
        }
        String craftPackageName = craftPackage.getName();
        // The fourth package segment names the server-internal package, for example
        // org.bukkit.craftbukkit.<ver> yields the prefix net.minecraft.server.<ver>.; fewer than
        // four segments returns false.
        String[] parts = craftPackageName.split("\\.");
        if (parts.length < 4) {
            return false;
        }
        String version = parts[3];
        String nms = "net.minecraft.server." + version + ".";
        Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
        Class iChatBaseComponent = Class.forName(nms + "IChatBaseComponent");
        Class serializer = Class.forName(nms + "IChatBaseComponent$ChatSerializer");
        // The message becomes a JSON text component, and jsonEscape keeps quotes, backslashes and
        // control characters from breaking that JSON.
        Object component = serializer.getMethod("a", String.class).invoke(null, "{\"text\":\"" + jsonEscape(message) + "\"}");

        Class packetClass = Class.forName(nms + "PacketPlayOutChat");
        Object packet = null;
        // Only two-argument constructors whose first parameter relates to the chat component type,
        // in either direction, are tried; the second argument is either the byte 2 or the first
        // GAME_INFO or ACTION_BAR constant of an enum parameter.
        for (Constructor constructor : packetClass.getConstructors()) {
            Class[] types = constructor.getParameterTypes();
            if (types.length != 2 || !(types[0].isAssignableFrom(iChatBaseComponent) || iChatBaseComponent.isAssignableFrom(types[0]))) {
                continue;
            }
            try {
                if (types[1] == Byte.TYPE || types[1] == Byte.class) {
                    packet = constructor.newInstance(component, Byte.valueOf((byte) 2));
                    break;
                }
                if (types[1].isEnum()) {
                    Object selected = null;
                    for (Object value : types[1].getEnumConstants()) {
                        String name = ((Enum) value).name();
                        if (name.equals("GAME_INFO") || name.equals("ACTION_BAR")) {
                            selected = value;
                            break;
                        }
                    }
                    if (selected != null) {
                        packet = constructor.newInstance(component, selected);
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (packet == null) {
            return false;
        }

        // playerConnection is looked up among public fields first, then as a declared field made
        // accessible; if neither exists, NoSuchFieldException reaches sendActionBar, which falls
        // back to chat.
        Field connectionField = null;
        for (Field field : entityPlayer.getClass().getFields()) {
            if (field.getName().equals("playerConnection")) {
                connectionField = field;
                break;
            }
        }
        if (connectionField == null) {
            connectionField = entityPlayer.getClass().getDeclaredField("playerConnection");
            connectionField.setAccessible(true);
        }
        Object connection = connectionField.get(entityPlayer);
        // The first one-argument sendPacket whose parameter accepts the packet class sends it; if
        // none does, false sends control to the chat fallback.
        for (Method method : connection.getClass().getMethods()) {
            if (method.getName().equals("sendPacket") && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isAssignableFrom(packetClass)) {
                method.invoke(connection, packet);
                return true;
            }
        }
        return false;
    }

    private static String jsonEscape(String value) {
        // Produces the body of a JSON string literal; every character from 0x20 up, apart from a
        // quote or backslash, is copied unchanged.
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (ch < 0x20) {
                        String hex = Integer.toHexString(ch);
                        out.append("\\u");
                        for (int j = hex.length(); j < 4; j++) {
                            out.append('0');
                        }
                        out.append(hex);
                    } else {
                        out.append(ch);
                    }
            }
        }
        return out.toString();
    }
}
