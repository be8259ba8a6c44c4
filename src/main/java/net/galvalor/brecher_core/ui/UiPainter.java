package net.galvalor.brecher_core.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a custom node (see {@link Ui#custom}) into its laid-out box, in screen coordinates.
 */
@FunctionalInterface
public interface UiPainter {
    void paint(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY, float partialTick);
}
