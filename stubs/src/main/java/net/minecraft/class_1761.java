// Stand-in for Minecraft 1.21.1 (not the real game): Fabric intermediary name of CreativeModeTab (only its builder class_7913 is used).
package net.minecraft;

import net.minecraft.world.item.CreativeModeTab;

public final class class_1761 {
    private class_1761() {
    }

    /** Intermediary name of CreativeModeTab.Builder. */
    public static class class_7913 extends CreativeModeTab.Builder {
        public class_7913() {
        }
    }
}
