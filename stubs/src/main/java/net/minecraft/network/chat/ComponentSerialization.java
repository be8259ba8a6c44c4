// Stand-in for Minecraft 1.21.1 (not the real game): binary codec for the whole component tree
// (contents, argument values, style, siblings).
package net.minecraft.network.chat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private static final int MAX_DEPTH = 64;
    private static final byte LITERAL = 0, TRANSLATABLE = 1;
    private static final byte ARG_COMPONENT = 0, ARG_STRING = 1, ARG_INT = 2, ARG_LONG = 3, ARG_DOUBLE = 4, ARG_BOOLEAN = 5;

    /**
     * This stub's byte layout is its own: a kind byte, key or text, typed arguments, colour, five
     * flag bytes and siblings. The game builds this codec from its component Codec and sends the
     * NBT form, so the bytes written here will not match the game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, buf -> read(buf, 0));

    private ComponentSerialization() {}

    private static void write(FriendlyByteBuf buf, Component c) {
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            buf.writeByte(TRANSLATABLE);
            buf.writeUtf(t.getKey());
            buf.writeVarInt(t.getArgs().length);
            for (Object arg : t.getArgs()) writeArg(buf, arg);
        } else {
            buf.writeByte(LITERAL);
            buf.writeUtf(contents.resolve());
        }
        Style style = c.getStyle();
        TextColor color = style.getColor();
        buf.writeBoolean(color != null);
        if (color != null) {
            buf.writeInt(color.getValue());
            buf.writeUtf(color.name() == null ? "" : color.name());
        }
        for (Boolean flag : style.flags()) buf.writeByte(flag == null ? 0 : flag ? 2 : 1);
        buf.writeVarInt(c.getSiblings().size());
        for (Component sibling : c.getSiblings()) write(buf, sibling);
    }

    private static void writeArg(FriendlyByteBuf buf, Object arg) {
        if (arg instanceof Component c) { buf.writeByte(ARG_COMPONENT); write(buf, c); }
        else if (arg instanceof Integer i) { buf.writeByte(ARG_INT); buf.writeInt(i); }
        else if (arg instanceof Long l) { buf.writeByte(ARG_LONG); buf.writeLong(l); }
        else if (arg instanceof Double || arg instanceof Float) { buf.writeByte(ARG_DOUBLE); buf.writeDouble(((Number) arg).doubleValue()); }
        else if (arg instanceof Boolean b) { buf.writeByte(ARG_BOOLEAN); buf.writeBoolean(b); }
        else { buf.writeByte(ARG_STRING); buf.writeUtf(String.valueOf(arg)); }
    }

    private static Component read(FriendlyByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalStateException("Component tree too deep");
        byte kind = buf.readByte();
        MutableComponent c;
        if (kind == TRANSLATABLE) {
            String key = buf.readUtf();
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf, depth);
            c = MutableComponent.create(new TranslatableContents(key, args));
        } else if (kind == LITERAL) {
            c = MutableComponent.create(PlainTextContents.of(buf.readUtf()));
        } else {
            throw new IllegalStateException("Unknown component kind " + kind);
        }
        TextColor color = null;
        if (buf.readBoolean()) {
            int rgb = buf.readInt();
            String name = buf.readUtf();
            color = TextColor.of(rgb, name.isEmpty() ? null : name);
        }
        Boolean[] flags = new Boolean[5];
        for (int i = 0; i < 5; i++) {
            byte f = buf.readByte();
            flags[i] = f == 0 ? null : f == 2;
        }
        c.setStyle(Style.of(color, flags));
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) c.append(read(buf, depth + 1));
        return c;
    }

    private static Object readArg(FriendlyByteBuf buf, int depth) {
        return switch (buf.readByte()) {
            case ARG_COMPONENT -> read(buf, depth + 1);
            case ARG_INT -> buf.readInt();
            case ARG_LONG -> buf.readLong();
            case ARG_DOUBLE -> buf.readDouble();
            case ARG_BOOLEAN -> buf.readBoolean();
            case ARG_STRING -> buf.readUtf();
            default -> throw new IllegalStateException("Unknown component argument type");
        };
    }
}
