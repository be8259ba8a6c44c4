// Stand-in for Minecraft 1.21.1 (not the real game): a text component tree (contents, style, siblings).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** Plain text: this node's contents (translations resolved) followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) b.append(sibling.getString());
        return b.toString();
    }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.of(text)); }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, args));
    }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
}
