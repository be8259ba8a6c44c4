// Stand-in for Brigadier (not the real library): a displayable message (Minecraft's Component is one).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
