/*
 * Shows a container menu whose content is rebuilt from the spec into a laid-out surface, drawn in
 * a centred window that may scroll. A dirty flag, set by init, by the controller's invalidate and
 * by opening a modal, makes ensureBuilt rebuild the root window and every modal before the next
 * frame, click, scroll, key or bounds query. Open modals form a stack; the last one is the top
 * window, it alone gets input, focus and hover, and each is drawn over a darkening overlay. The
 * spec's onOpen runs on the first init and onDispose on removal, after every open modal's onClose.
 */
package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.List;

import net.galvalor.brecher_core.ui.UiDraw;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiScrollbarPolicy;
import net.galvalor.brecher_core.ui.UiSurface;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.screen.ModalDismissPolicy;
import net.galvalor.brecher_core.ui.screen.UiController;
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiModalContext;
import net.galvalor.brecher_core.ui.screen.UiModalSpec;
import net.galvalor.brecher_core.ui.screen.UiOverflow;
import net.galvalor.brecher_core.ui.screen.UiWindowChrome;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * A container screen whose content is a node tree built by the spec's content function. The tree
 * is rebuilt after {@link UiController#invalidate()}, lazily before the next frame or input. Modals
 * are stacked above the content and take all input while open.
 */
public final class DeclarativeMenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /**
     * These match the GLFW key and modifier codes that keyPressed receives.
     */
    private static final int KEY_SPACE = 32;
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_TAB = 258;
    private static final int KEY_KP_ENTER = 335;
    private static final int MOD_SHIFT = 1;
    /**
     * Minimum gap kept between a window and each side of the screen when the width is capped.
     */
    private static final int SCREEN_MARGIN = 4;
    /**
     * Pixels per wheel notch: a scrollY of 1.0 moves the view 12 pixels up.
     */
    private static final int SCROLL_STEP = 12;

    private final UiMenuScreenSpec<M> spec;
    /**
     * Handed to the content function; invalidate only marks the tree stale, and the rebuild
     * happens in ensureBuilt.
     */
    private final UiController controller = new UiController() {
        @Override
        public void invalidate() {
            dirty = true;
        }

        @Override
        public void openModal(UiModalSpec modal) {
            // Once onDispose has run, further modals are ignored.
            if (disposed) return;
            modals.add(new Window(modal.window(), modal.title(), modal));
            // Focus is cleared because the focused key belongs to the window beneath the new
            // modal.
            focused = null;
            // The new Window has no surface yet; marking dirty makes ensureBuilt build it before
            // it is drawn or receives input.
            dirty = true;
        }
    };
    private final Window main;
    private final List<Window> modals = new ArrayList<>();
    /**
     * Starts true so the first frame builds the content.
     */
    private boolean dirty = true;
    /**
     * Together with disposed, this makes onOpen and onDispose each run at most once, and onDispose
     * only after onOpen.
     */
    private boolean opened;
    private boolean disposed;
    /**
     * Key of the focused node in the top window; opening or dismissing a modal clears it.
     */
    private UiKey focused;

    DeclarativeMenuScreen(UiMenuScreenSpec<M> spec) {
        super(spec.menu(), spec.inventory(), spec.title());
        this.spec = spec;
        // A null modal spec marks the root window; build and close test for it.
        this.main = new Window(spec.window(), spec.title(), null);
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once for this screen, so the flag keeps onOpen to the first call,
        // while dirty forces a layout for the current width and height every time.
        if (!opened) {
            opened = true;
            spec.onOpen().run();
        }
        dirty = true;
    }

    @Override
    public void removed() {
        // The list is copied because dismiss removes from modals; each modal's onClose runs before
        // onDispose.
        for (Window modal : new ArrayList<>(modals)) dismiss(modal);
        if (opened && !disposed) {
            disposed = true;
            spec.onDispose().run();
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Pauses if the root window asks for it or any open modal does.
        return spec.window().pauseScreen() || modals.stream().anyMatch(m -> m.spec.pauseScreen());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ensureBuilt();
        renderBackground(graphics, mouseX, mouseY, partialTick);
        Window top = top();
        main.render(graphics, mouseX, mouseY, top == main, partialTick);
        for (Window modal : modals) {
            // Each modal lays its own overlay over everything drawn before it, so with two modals
            // the root window is darkened twice.
            graphics.fill(0, 0, width, height, theme().palette().overlay());
            modal.render(graphics, mouseX, mouseY, modal == top, partialTick);
        }
        // Screen coordinates become surface coordinates by subtracting the viewport origin and
        // adding the scroll: with viewportY 40 and scroll 30, a pointer at y 50 is at surface y
        // 40.
        if (top.inViewport(mouseX, mouseY)) {
            Component tooltip = top.surface.tooltipAt(mouseX - top.viewportX, mouseY - top.viewportY + top.scroll);
            if (tooltip != null) graphics.renderTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Everything, including the window surface, is drawn by render.
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        ensureBuilt();
        Window top = top();
        // Math.floor rounds negative fractions down: -0.5 becomes -1, where a cast would give 0.
        int x = (int) Math.floor(mouseX);
        int y = (int) Math.floor(mouseY);
        // Only the left button closes or activates.
        if (button == 0 && top.onCloseButton(x, y)) {
            close(top);
            return true;
        }
        // A left click anywhere in the viewport is consumed even when it misses every button; a
        // hit also moves focus to that button.
        if (button == 0 && top.inViewport(x, y)) {
            UiKey key = top.surface.buttonAt(x - top.viewportX, y - top.viewportY + top.scroll);
            if (key != null) {
                focused = key;
                top.surface.activate(key);
            }
            return true;
        }
        // While a modal is open, clicks elsewhere are swallowed.
        return top != main || top.contains(x, y);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ensureBuilt();
        Window top = top();
        // Returns false when the top window cannot scroll or the pointer is outside its frame.
        if (top.maxScroll() == 0 || !top.contains((int) Math.floor(mouseX), (int) Math.floor(mouseY))) return false;
        // Wheel up gives a positive scrollY and so lowers scroll; scrollTo clamps the result to
        // 0..maxScroll.
        top.scrollTo(top.scroll - (int) Math.round(scrollY * SCROLL_STEP));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        ensureBuilt();
        Window top = top();
        switch (keyCode) {
            // Escape is handled here rather than by the superclass, and it is consumed even when
            // the top modal's policy keeps it open.
            case KEY_ESCAPE -> {
                close(top);
                return true;
            }
            case KEY_TAB -> {
                moveFocus(top, (modifiers & MOD_SHIFT) != 0 ? -1 : 1);
                return true;
            }
            case KEY_ENTER, KEY_KP_ENTER, KEY_SPACE -> {
                // With nothing focused, or when activate returns false, the key goes on to the
                // superclass.
                if (focused != null && top.surface.activate(focused)) return true;
            }
            default -> {
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** On-screen {x, y, width, height} of the node with {@code key} in the top window (the open modal, if any), or null. */
    public int[] nodeBounds(UiKey key) {
        ensureBuilt();
        Window top = top();
        int[] b = top.surface.bounds(key);
        // Surface bounds become screen bounds by adding the viewport origin and subtracting the
        // scroll; a node at surface y 100 with viewportY 40 and scroll 30 is at screen y 110.
        return b == null ? null : new int[] {top.viewportX + b[0], top.viewportY - top.scroll + b[1], b[2], b[3]};
    }

    private UiTheme theme() {
        return spec.theme();
    }

    private Window top() {
        // The modal opened last is on top.
        return modals.isEmpty() ? main : modals.get(modals.size() - 1);
    }

    /** Escape or the close button: closes the screen, or the top modal if its policy allows. */
    private void close(Window window) {
        // The root window closes the whole screen; a modal whose policy is not ESCAPE ignores both
        // Escape and its close button.
        if (window == main) {
            onClose();
        } else if (window.modal.dismissPolicy() == ModalDismissPolicy.ESCAPE) {
            dismiss(window);
        }
    }

    private void dismiss(Window modal) {
        // Returns when the modal is already gone, so onClose runs once even if dismissModal is
        // called again.
        if (!modals.remove(modal)) return;
        focused = null;
        modal.modal.onClose().run();
    }

    private void ensureBuilt() {
        // Layout needs the font, which is null before init; the flag stays set until a build can
        // run.
        if (!dirty || font == null) return;
        dirty = false;
        main.build();
        // Iterates a copy because building content can call openModal; a modal added during the
        // build is built on the next call, since openModal sets dirty again.
        for (Window modal : new ArrayList<>(modals)) modal.build();
    }

    private void moveFocus(Window window, int direction) {
        List<UiKey> order = window.surface.focusOrder();
        if (order.isEmpty()) {
            focused = null;
            return;
        }
        int index = order.indexOf(focused);
        // With no focus, forward starts at the first node and backward at the last; otherwise the
        // index wraps, so with three keys index 2 plus 1 gives floorMod(3, 3) = 0.
        int next = index < 0 ? (direction > 0 ? 0 : order.size() - 1) : Math.floorMod(index + direction, order.size());
        focused = order.get(next);
        int[] bounds = window.surface.bounds(focused);
        // Scrolls just enough to show the whole node: with bounds y 100 and height 20, scroll 0
        // and viewportH 80, the bottom check calls scrollTo(40).
        if (bounds[1] < window.scroll) window.scrollTo(bounds[1]);
        if (bounds[1] + bounds[3] > window.scroll + window.viewportH) window.scrollTo(bounds[1] + bounds[3] - window.viewportH);
    }

    /** The screen's root window or one modal: a laid-out surface in a centred, possibly scrolling frame. */
    private final class Window {
        final UiWindowSpec spec;
        final Component title;
        final UiModalSpec modal;
        /**
         * Lets a modal's content dismiss its own window.
         */
        final UiModalContext context = new UiModalContext() {
            @Override
            public void dismissModal() {
                dismiss(Window.this);
            }
        };
        /**
         * Null until the first build.
         */
        UiSurface surface;
        /** The title fitted to the title bar at build. */
        String titleText;
        /**
         * x, y, w and h bound the whole frame, border and title bar included; the viewport fields
         * bound the visible part of the surface, and scroll is the surface row shown at its top.
         */
        int x;
        int y;
        int w;
        int h;
        int viewportX;
        int viewportY;
        int viewportW;
        int viewportH;
        int scroll;

        Window(UiWindowSpec spec, Component title, UiModalSpec modal) {
            this.spec = spec;
            this.title = title;
            this.modal = modal;
        }

        void build() {
            // The root content receives a supplier of the controller, and modal content receives
            // this window's context.
            UiNode root = modal == null
                    ? DeclarativeMenuScreen.this.spec.content().apply(() -> controller)
                    : modal.content().apply(context);
            surface = new UiSurface(theme(), font);
            // A one-pixel border is reserved only when the window draws its own panel.
            int border = spec.rootSurface() ? 1 : 0;
            int chrome = spec.chrome() == UiWindowChrome.NONE ? 0 : theme().metrics().titleBarHeight();
            // Width is the spec maximum capped by the screen less both margins, then less the
            // borders: on a 200-wide screen with maximum 300, min(300, 192) - 2 = 190.
            surface.layout(root, Math.min(spec.size().maximumWidth(), width - 2 * SCREEN_MARGIN) - 2 * border);
            int maximumHeight = (int) Math.floor(height * spec.maximumHeightFraction());
            viewportW = surface.width();
            // Height is capped by the spec's fraction of the screen: with height 240 and fraction
            // 0.8 the cap is 192, so with a 12-pixel title bar and a 1-pixel border the viewport
            // is at most 178; the result never goes below 0.
            viewportH = Math.max(0, Math.min(surface.height(), maximumHeight - chrome - 2 * border));
            w = viewportW + 2 * border;
            h = viewportH + chrome + 2 * border;
            // Centred in the screen; integer division drops an odd leftover pixel.
            x = (width - w) / 2;
            y = (height - h) / 2;
            viewportX = x + border;
            viewportY = y + border + chrome;
            int closeWidth = spec.chrome() == UiWindowChrome.TITLE_CLOSE ? chrome : 0;
            // Leaves 6 pixels of padding, plus the close button's square when there is one.
            titleText = UiDraw.fit(font, title.getString(), viewportW - 6 - closeWidth, 1.0);
            // Re-clamps the old scroll so the view keeps its place across rebuilds but stays in
            // range for the new size.
            scrollTo(scroll);
        }

        int maxScroll() {
            // Only AUTO_SCROLL windows scroll; otherwise content taller than the viewport is
            // clipped by the scissor in render.
            return spec.overflow() == UiOverflow.AUTO_SCROLL ? Math.max(0, surface.height() - viewportH) : 0;
        }

        void scrollTo(int value) {
            scroll = Math.max(0, Math.min(maxScroll(), value));
        }

        boolean contains(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        boolean inViewport(int px, int py) {
            return px >= viewportX && px < viewportX + viewportW && py >= viewportY && py < viewportY + viewportH;
        }

        boolean onCloseButton(int px, int py) {
            if (spec.chrome() != UiWindowChrome.TITLE_CLOSE) return false;
            int size = theme().metrics().titleBarHeight();
            // The button is a square of title-bar height at the right end of the title bar,
            // directly above the viewport.
            return px >= viewportX + viewportW - size && px < viewportX + viewportW && py >= viewportY - size && py < viewportY;
        }

        void render(GuiGraphics g, int mouseX, int mouseY, boolean active, float partialTick) {
            UiTheme.Palette p = theme().palette();
            if (spec.rootSurface()) UiDraw.panel(g, theme(), x, y, w, h, p.window(), p.border());
            if (spec.chrome() != UiWindowChrome.NONE) {
                int bar = theme().metrics().titleBarHeight();
                int barY = viewportY - bar;
                g.fill(viewportX, barY, viewportX + viewportW, viewportY, p.titleBar());
                UiDraw.text(g, font, titleText, viewportX + 3, barY + (bar - font.lineHeight) / 2 + 1, 1.0, p.text());
                if (spec.chrome() == UiWindowChrome.TITLE_CLOSE) {
                    // The close button highlights only in the top window.
                    boolean hover = active && onCloseButton(mouseX, mouseY);
                    UiDraw.centered(g, font, "x", viewportX + viewportW - bar, barY, bar, bar, 1.0,
                            hover ? theme().tone(UiTone.DANGER) : p.mutedText());
                }
            }
            g.enableScissor(viewportX, viewportY, viewportX + viewportW, viewportY + viewportH);
            // Drawn scroll pixels higher so the visible rows land in the scissored viewport; hover
            // and focus are passed only to the top window.
            surface.render(g, viewportX, viewportY - scroll, mouseX, mouseY, active && inViewport(mouseX, mouseY),
                    active ? focused : null, partialTick);
            g.disableScissor();
            int max = maxScroll();
            if (max > 0 && spec.scrollbarPolicy() == UiScrollbarPolicy.OVERLAY) {
                int total = surface.height();
                // The thumb's share of the viewport matches the viewport's share of the surface,
                // never below 8: viewportH 100 and height 400 give 25, and with max 300 and scroll
                // 150 it sits 75 * 150 / 300 = 37 pixels down.
                int thumb = Math.max(8, viewportH * viewportH / total);
                int thumbY = viewportY + (viewportH - thumb) * scroll / max;
                int barX = viewportX + viewportW - theme().metrics().scrollbarWidth();
                g.fill(barX, thumbY, viewportX + viewportW, thumbY + thumb, p.scrollbar());
            }
        }
    }
}
