// Stand-in for Minecraft 1.21.1 (not the real game): a piece of text that can be rendered to a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
