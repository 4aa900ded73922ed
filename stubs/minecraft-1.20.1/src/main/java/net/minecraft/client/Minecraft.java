// Stand-in for Minecraft 1.20.1's Minecraft client (SRG member names), written from the mod's callers:
// the singleton with the fields a launcher fills (player, level, options, server...), a task queue run by
// the launcher's loop (runAllTasks), the frame run by runTick, and a running flag cleared by stop.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    public LocalPlayer f_91074_;
    /** level */
    public ClientLevel f_91073_;
    /** options */
    public final Options f_91066_ = new Options();
    /** screen */
    public Screen f_91080_;
    /** gameDirectory */
    public File f_91069_ = new File(".");
    /** font */
    public final Font f_91062_ = new Font();
    public IntegratedServer singleplayerServer;
    public Overlay overlay;
    public Window window = new Window(854, 480);
    public RenderTarget mainRenderTarget;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager("assets");
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    /** The client loop's frame (level, hand, HUD), drawn by runTick. */
    public Runnable frame = () -> { };

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getSingleplayerServer (nullable) */
    public IntegratedServer m_91092_() { return singleplayerServer; }

    /** getResourceManager */
    public ReloadableResourceManager m_91098_() { return resourceManager; }

    /** setScreen (null closes it) */
    public void m_91152_(Screen screen) { f_91080_ = screen; }

    /** getOverlay (nullable) */
    public Overlay m_91265_() { return overlay; }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** clearLevel(nextScreen): leaves the world. */
    public void m_91320_(Screen next) {
        f_91074_ = null;
        f_91073_ = null;
        singleplayerServer = null;
        f_91080_ = next;
    }

    /** getMainRenderTarget: created on first use at the window size. */
    public RenderTarget m_91385_() {
        if (mainRenderTarget == null) mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, false);
        return mainRenderTarget;
    }

    /** reloadResourcePacks: runs the reload listeners on the client thread; the future completes after them. */
    public CompletableFuture<Void> m_91391_() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                resourceManager.reloadListeners().forEach(Runnable::run);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** runTick(renderLevel): the frame (none once the level is left), then the window shows it (updateDisplay). */
    public void m_91383_(boolean renderLevel) {
        if (renderLevel && f_91073_ != null) frame.run();
        window.m_85435_();
    }

    /** close: the game's shutdown, while the window and its GL context still exist. */
    public void close() { }

    /** stop */
    public void m_91395_() { running = false; }

    public boolean isRunning() { return running; }

    /** Runs the task now on the render thread, otherwise queues it for runAllTasks. */
    @Override public void execute(Runnable task) {
        if (RenderSystem.isOnRenderThread()) task.run();
        else tasks.add(task);
    }

    /** Runs every queued task (the client loop calls it once per frame). */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
