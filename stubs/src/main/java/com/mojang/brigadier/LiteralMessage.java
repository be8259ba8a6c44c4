// Stand-in for Brigadier (not the real library): a plain string message.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
