// Stand-in for Minecraft 1.21.1 (not the real game): GUI drawing into an image (2 image px per GUI px).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.joml.Matrix4f;

/**
 * Draws at once with Java2D into an ARGB image twice the GUI size, where Minecraft batches
 * vertices for the GPU; there is no depth test, so later draws always cover earlier ones.
 */
public class GuiGraphics {
    public static final int SCALE = 2;

    private final int guiWidth;
    private final int guiHeight;
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage(guiWidth * SCALE, guiHeight * SCALE, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public PoseStack pose() { return pose; }

    public BufferedImage getImage() { return image; }

    /** Drawing happens immediately, so there is nothing buffered to flush. */
    public void flush() { }

    // ---- rectangles ----

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), new Color(color, true));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        int top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        int rows = bottom - top;
        for (int i = 0; i < rows; i++) {
            float t = rows == 1 ? 0f : i / (float) (rows - 1);
            fillRect(Math.min(x1, x2), top + i, Math.max(x1, x2), top + i + 1, lerp(colorFrom, colorTo, t));
        }
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- scissor (GUI coordinates, not affected by the pose) ----

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        Rectangle outer = scissors.peekLast();
        if (outer != null) {
            r = r.intersection(outer);
            if (r.width < 0 || r.height < 0) r = new Rectangle(r.x, r.y, 0, 0);
        }
        scissors.addLast(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("disableScissor without enableScissor");
        scissors.removeLast();
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return x;
        // A § sequence in a plain string is drawn as literal characters here, whereas Minecraft's
        // font reads it as a formatting code.
        return drawText(font, text, x, y, color, Style.EMPTY, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return x;
        List<Segment> segments = new ArrayList<>();
        collect(text, Style.EMPTY, segments);
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        int cx = x;
        for (Segment seg : segments) {
            int c = seg.style.getColor() == null ? color : (color & 0xFF000000) | (seg.style.getColor().getValue() & 0xFFFFFF);
            drawText(font, seg.text, cx, y, c, seg.style, dropShadow);
            cx += font.width(seg.text);
        }
        return cx + (dropShadow ? 1 : 0);
    }

    // ---- tooltips ----

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (Component line : lines) w = Math.max(w, font.width(line));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w + 4 > guiWidth) x = Math.max(4, mouseX - 16 - w);
        if (y + h + 4 > guiHeight) y = guiHeight - h - 4;
        if (y < 4) y = 4;
        pose.pushPose();
        pose.translate(0f, 0f, 400f);
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fillGradient(x - 3, y - 3, x - 2, y + h + 3, 0x505000FF, 0x5028007F);
        fillGradient(x + w + 2, y - 3, x + w + 3, y + h + 3, 0x505000FF, 0x5028007F);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0x5028007F);
        int ly = y;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), x, ly, 0xFFFFFFFF, true);
            ly += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }

    // ---- internals ----

    private record Segment(String text, Style style) { }

    /** Flattens a component tree into text runs, each with its effective style (children inherit unset fields). */
    private static void collect(Component c, Style parent, List<Segment> out) {
        Style style = c.getStyle().applyTo(parent);
        String own = c.getContents().resolve();
        if (!own.isEmpty()) out.add(new Segment(own, style));
        for (Component sibling : c.getSiblings()) collect(sibling, style, out);
    }

    private int drawText(Font font, String text, int x, int y, int color, Style style, boolean dropShadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;   // alpha 0 means opaque for text
        if (dropShadow) {
            int shadow = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            drawGlyphs(font, text, x + 1, y + 1, shadow, style);
        }
        drawGlyphs(font, text, x, y, color, style);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    private void drawGlyphs(Font font, String text, int x, int y, int color, Style style) {
        if (!prepare()) return;
        g.setColor(new Color(color, true));
        // Glyphs come from Java2D's monospaced face, not Minecraft's bitmap font, so the drawn
        // pixels differ from the game's.
        g.setFont(font.awtFont(style.isBold(), style.isItalic()));
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            String glyph = new String(Character.toChars(cp));
            // Centred in the character's advance, since the Java2D face has other widths.
            float shift = (Font.advance(cp) - 1 - g.getFontMetrics().stringWidth(glyph)) / 2f;
            if (!Character.isWhitespace(cp)) g.drawString(glyph, cx + shift, y + 7f);
            cx += Font.advance(cp);
        }
        if (style.isUnderlined()) g.fill(new Rectangle2D.Float(x, y + 8f, cx - x, 0.5f));
        if (style.isStrikethrough()) g.fill(new Rectangle2D.Float(x, y + 3.5f, cx - x, 0.5f));
    }

    private void fillRect(float x1, float y1, float x2, float y2, Color color) {
        if (x2 <= x1 || y2 <= y1 || color.getAlpha() == 0 || !prepare()) return;
        g.setColor(color);
        g.fill(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1));
    }

    private void fillRect(int x1, int y1, int x2, int y2, int argb) { fillRect(x1, y1, x2, y2, new Color(argb, true)); }

    /** Sets clip and transform for the next draw; false when the scissor leaves nothing visible. */
    private boolean prepare() {
        g.setTransform(new AffineTransform());
        Rectangle r = scissors.peekLast();
        if (r != null) {
            if (r.width <= 0 || r.height <= 0) return false;
            g.setClip(r.x * SCALE, r.y * SCALE, r.width * SCALE, r.height * SCALE);
        } else {
            g.setClip(null);
        }
        // Only the 2D scale, shear and translation of the pose are used; a z translation, such as
        // the tooltip's 400, has no effect here.
        Matrix4f m = pose.last().pose();
        AffineTransform at = AffineTransform.getScaleInstance(SCALE, SCALE);
        at.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setTransform(at);
        return true;
    }

    private static int lerp(int from, int to, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF, b = (to >>> shift) & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }
}
