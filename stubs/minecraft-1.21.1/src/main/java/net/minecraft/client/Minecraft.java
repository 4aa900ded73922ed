// Stand-in for Minecraft 1.21.1's Minecraft client class (Mojang names), written from the mod's callers and
// GpuMinecraftLifecycleMixin: the singleton set up by a launcher, its world/player/screen state, and runTick, which
// calls Window.updateDisplay() (the mixin injects before that call) and close() (injected at HEAD).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final File gameDirectory;
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    private Overlay overlay;
    private volatile boolean running = true;

    /**
     * Makes this the instance. With a window (its GL context current) the main render target is created at the
     * window's size; without one (headless) there is none and runTick skips the swap.
     */
    public Minecraft(File gameDirectory, Window window, GameRenderer gameRenderer, ResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.gameRenderer = gameRenderer;
        this.resourceManager = resourceManager;
        this.mainRenderTarget = window == null ? null : new MainTarget(window.getWidth(), window.getHeight());
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    /** Joins the integrated server's overworld: a client level and a local player mirroring a new server player. */
    public void doWorldLoad(IntegratedServer server) {
        singleplayerServer = server;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:Player").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        server.getPlayerList().placeNewPlayer(new ServerPlayer(server.overworld(), id));
        level = new ClientLevel(server.registryAccess());
        server.overworld().sendEntitiesTo(level);
        player = new LocalPlayer(level, id);
        level.addFreshEntity(player);
        screen = null;
    }

    /** Leaves the world (stopping the integrated server) and shows the next screen. */
    public void disconnect(Screen nextScreen) {
        if (singleplayerServer != null) singleplayerServer.halt(false);
        singleplayerServer = null;
        level = null;
        player = null;
        setScreen(nextScreen);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * One frame: recorded render calls, the integrated server's queued tasks (the stand-in server runs on this
     * thread), the frame's rendering into the cleared main render target, copied to the window, then the buffer swap.
     */
    public void runTick(boolean renderLevel) {
        RenderSystem.replayQueue();
        if (singleplayerServer != null) singleplayerServer.runAllTasks();
        if (mainRenderTarget != null) {
            mainRenderTarget.bindWrite(true);
            GL11.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT);
        }
        gameRenderer.render(renderLevel && level != null);
        if (mainRenderTarget != null) {
            mainRenderTarget.unbindWrite();
            mainRenderTarget.blitToScreen(window.getWidth(), window.getHeight());
        }
        if (window != null) window.updateDisplay();
    }

    /** Shuts the client down. */
    public void close() {
        running = false;
        gameRenderer.close();
        if (mainRenderTarget != null) mainRenderTarget.destroyBuffers();
        if (window != null) window.close();
    }
}
