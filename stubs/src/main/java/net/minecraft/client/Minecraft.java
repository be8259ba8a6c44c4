// Stand-in for Minecraft 1.21.1 (not the real game): the client singleton (player, screen, ticks, rendering to an image).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;

public class Minecraft {
    public static final int DEFAULT_GUI_WIDTH = 427;
    public static final int DEFAULT_GUI_HEIGHT = 240;
    /** Run at the end of every client tick (loaders hook their client tick events here). */
    public static final List<Runnable> ON_END_TICK = new CopyOnWriteArrayList<>();

    private static Minecraft instance;

    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private ClientPacketListener connection;
    private int mouseX;
    private int mouseY;

    public Minecraft(int guiWidth, int guiHeight) {
        this.window = new Window(guiWidth, guiHeight, GuiGraphics.SCALE);
        instance = this;
    }

    /** The running client; made (without a connection) on first use if the game has not started one yet. */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(DEFAULT_GUI_WIDTH, DEFAULT_GUI_HEIGHT);
        return instance;
    }

    /** Starts the client on the client end of a connection: creates the local player and the packet listener. */
    public static Minecraft start(Connection clientEnd, UUID id, String name) {
        Minecraft mc = instance != null && instance.connection == null ? instance : new Minecraft(DEFAULT_GUI_WIDTH, DEFAULT_GUI_HEIGHT);
        if (mc.screen != null) mc.setScreen(null);
        mc.level = new ClientLevel(RegistryAccess.create());
        mc.player = new LocalPlayer(mc, mc.level, clientEnd, id, name);
        mc.level.addFreshEntity(mc.player);
        mc.connection = new ClientPacketListener(mc, clientEnd);
        clientEnd.setListener(mc.connection);
        clientEnd.setPlayer(mc.player);
        return mc;
    }

    public ClientPacketListener getConnection() { return connection; }

    public Window getWindow() { return window; }

    /** Everything runs on one thread, so client work runs now. */
    public void execute(Runnable task) { task.run(); }

    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: handle received packets, tick the open screen, then the end-of-tick hooks. */
    public void tick() {
        if (connection != null) connection.getConnection().flushReceived();
        timer.setPaused(screen != null && screen.isPauseScreen());
        if (screen != null) screen.tick();
        for (Runnable hook : ON_END_TICK) hook.run();
        timer.tickDone();
    }

    // ---- stand-in conveniences for driving the client without a window ----

    /** Renders the current screen (if any) into a new image-backed GuiGraphics. */
    public GuiGraphics render(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        timer.advanceFrame();
        GuiGraphics graphics = new GuiGraphics(this);
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, timer.getGameTimeDeltaPartialTick(false));
        }
        graphics.flush();
        return graphics;
    }

    public GuiGraphics render() { return render(mouseX, mouseY); }

    /** Renders the current screen and writes it to a PNG file. */
    public Path screenshot(Path file) throws IOException {
        GuiGraphics graphics = render();
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(graphics.getImage(), "png", file.toFile());
        return file;
    }

    /** A left click (press and release) at GUI coordinates on the current screen. */
    public boolean click(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        if (screen == null) return false;
        Screen target = screen;
        target.mouseMoved(x, y);
        boolean handled = target.mouseClicked(x, y, 0);
        target.mouseReleased(x, y, 0);
        return handled;
    }

    public boolean pressKey(int keyCode) {
        if (screen == null) return false;
        Screen target = screen;
        boolean handled = target.keyPressed(keyCode, 0, 0);
        target.keyReleased(keyCode, 0, 0);
        return handled;
    }
}
