// Stand-in for Minecraft 1.21.1 (not the real game): what a component node holds (literal text or a translation).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text of this node alone (translations resolved, siblings not included). */
    String resolve();
}
