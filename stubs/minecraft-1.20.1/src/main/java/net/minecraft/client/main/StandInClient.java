// Stand-in for Minecraft 1.20.1's client main loop (Main and Minecraft.run): a GLFW window (or none without a
// display) with blank placeholder textures, an integrated-server world whose data mods load (and /reload loads again)
// with the local player holding the first item mods hand out and an item frame showing it, frames (Minecraft.runTick)
// that draw the held item and the level's entities through their renderers and the HUD, client ticks at 20 per second
// that tick the level's entities, and chat commands read from a reader. Loaders reach it through Hooks; mods register
// what the game would have from them.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

public final class StandInClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Full sky and block light, packed as the light argument of renderers. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final Object END_OF_INPUT = new Object();
    /** The server's give command as the game's code sends it: give @s <item>[{GunId:"<gun>"}]. */
    private static final Pattern GIVE = Pattern.compile("give @s (\\S+?)(?:\\{GunId:\"([^\"]+)\"})?");

    /** Draws an item in first person: player, stack, pose, buffers, light, partial tick. */
    public interface HandRenderer {
        void render(LocalPlayer player, ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, float partialTick);
    }

    /** Draws one entity: entity, partial tick, pose, buffers, light. */
    public interface EntityDraw {
        void render(Entity entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light);
    }

    /** A HUD layer: graphics, partial tick, screen width and height. */
    public interface HudLayer {
        void render(GuiGraphics graphics, float partialTick, int width, int height);
    }

    /** Item renderers (renderByItem: the hotbar slot) and first-person renderers, registered by mods at start. */
    public static final Map<Item, BlockEntityWithoutLevelRenderer> ITEM_RENDERERS = new LinkedHashMap<>();
    public static final Map<Item, HandRenderer> HAND_RENDERERS = new LinkedHashMap<>();
    /** Entity renderers by entity class (the game's item frame renderer is there from the start). */
    public static final Map<Class<? extends Entity>, EntityDraw> ENTITY_RENDERERS = new LinkedHashMap<>();

    static {
        ItemFrameRenderer frames = new ItemFrameRenderer(new ItemRenderer());
        ENTITY_RENDERERS.put(ItemFrame.class, (entity, partialTick, pose, buffers, light) ->
                frames.m_7392_((ItemFrame) entity, entity.m_146908_(), partialTick, pose, buffers, light));
    }
    /** HUD layers drawn after the level each frame. */
    public static final List<HudLayer> HUD_LAYERS = new ArrayList<>();
    /** Stacks put in the player's hotbar on joining (slot 0 is held). */
    public static final List<Supplier<ItemStack>> STARTING_ITEMS = new ArrayList<>();
    /** Entities put in the client level on joining, made from the level and the player. */
    public static final List<Function<LocalPlayer, Entity>> STARTING_ENTITIES = new ArrayList<>();
    /** Readers of the server's data (what mods add through Forge's AddReloadListenerEvent): run on the level's load and /reload. */
    public static final List<Consumer<ResourceManager>> DATA_LISTENERS = new ArrayList<>();

    /** Stages of level rendering, in frame order. */
    public enum Stage { AFTER_SKY, AFTER_ENTITIES, AFTER_PARTICLES, AFTER_LEVEL }

    /** How a loader takes part in the loop. */
    public interface Hooks {
        /** Before (start true) and after each frame. */
        default void renderTick(boolean start, float partialTick) {
        }

        /** Once per stage of each frame's level rendering, with the camera's pose and projection. */
        default void levelStage(Stage stage, PoseStack pose, float partialTick) {
        }

        /** Before (start true) and after each client tick. */
        default void clientTick(boolean start) {
        }

        /** A typed "/..." line other than /quit (without the slash); false when no client command takes it. */
        default boolean command(String line) {
            return false;
        }
    }

    private final Window window;
    private final boolean headless;
    private float partialTick;

    private StandInClient(Window window, boolean headless) {
        this.window = window;
        this.headless = headless;
    }

    /**
     * Makes this thread the render thread and opens the window: without a display (or with
     * -Dtaczt.launcher.headless=true) there is no window and no GL, and the GPU gun renderer is switched off unless
     * -Dtaczt.render.gpu chose a mode. Called before mods load, since they read that property.
     */
    public static StandInClient start() {
        RenderSystem.initRenderThread();
        String display = System.getenv("DISPLAY");
        boolean headless = Boolean.getBoolean("taczt.launcher.headless") || display == null || display.isEmpty();
        Window window = Minecraft.m_91087_().m_91268_();
        if (headless) {
            if (System.getProperty("taczt.render.gpu") == null) {
                System.setProperty("taczt.render.gpu", "off");
            }
            LOGGER.info("No display: running without a window or OpenGL (taczt.render.gpu={})", System.getProperty("taczt.render.gpu"));
        } else {
            window.open("Minecraft 1.20.1 (stand-in)");
            placeholderTextures();
            LOGGER.info("Window {}x{}, OpenGL {} on {}", window.m_85441_(), window.m_85442_(),
                    GL11.glGetString(GL11.GL_VERSION), GL11.glGetString(GL11.GL_RENDERER));
        }
        return new StandInClient(window, headless);
    }

    /** Every texture the game would load (block, item and entity textures, overlay, lightmap) is one blank 16 x 16 texture. */
    private static void placeholderTextures() {
        int blank = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, blank);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        int[] white = new int[16 * 16];
        Arrays.fill(white, -1);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, white);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        RenderType.textureIds = id -> blank;
    }

    /**
     * Runs the client until /quit, the end of the commands, the game's own stop (Minecraft.stop), a closed window,
     * or the frame cap (-Dtaczt.launcher.frames, default 300; frames are capped at 60 per second).
     */
    public void run(BufferedReader commands, Hooks hooks) {
        int maxFrames = Integer.getInteger("taczt.launcher.frames", 300);
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91069_ = new File(System.getProperty("taczt.launcher.gameDir", "run"));
        mc.m_91391_();
        mc.runAllTasks();
        join(mc);

        LinkedBlockingQueue<Object> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = commands.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (IOException e) {
                LOGGER.warn("Command input failed", e);
            }
            input.add(END_OF_INPUT);
        }, "Command reader");
        reader.setDaemon(true);
        reader.start();

        mc.frame = () -> frame(mc, hooks, partialTick);
        long start = System.nanoTime();
        long ticks = 0;
        int frames = 0;
        while (mc.isRunning() && frames < maxFrames && (window.handle == 0 || !window.shouldClose())) {
            long now = System.nanoTime();
            for (; ticks <= (now - start) / 50_000_000L && mc.isRunning(); ticks++) {
                hooks.clientTick(true);
                tickLevel(mc);
                for (Object line; mc.isRunning() && (line = input.poll()) != null; ) {
                    if (line == END_OF_INPUT) {
                        LOGGER.info("End of input");
                        mc.m_91395_();
                    } else {
                        chat(mc, hooks, ((String) line).trim());
                    }
                }
                mc.singleplayerServer.runAllTasks();
                hooks.clientTick(false);
            }
            mc.runAllTasks();
            if (!mc.isRunning()) {
                break;
            }
            partialTick = ((now - start) % 50_000_000L) / 50_000_000.0F;
            mc.m_91383_(true);
            frames++;
            long sleep = start + frames * 16_666_667L - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        LOGGER.info("Stopping after {} frames and {} client ticks", frames, ticks);
        if (mc.singleplayerServer != null) {
            mc.singleplayerServer.m_7570_(false);
        }
        mc.m_91320_(null);
        mc.close();
        window.close();
    }

    /** Starts the integrated server, joins its level with a local player and hands out the starting items. */
    private static void join(Minecraft mc) {
        IntegratedServer server = new IntegratedServer();
        loadData(server);
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener();
        LocalPlayer player = new LocalPlayer(level, connection);
        ServerPlayer serverPlayer = new ServerPlayer(server.m_129783_());
        // The local player's twin on the server: the same id; its inventory (36 main, 4 armour and 1 offhand slots,
        // and the selected one) reaches the client when its menu broadcasts changes.
        serverPlayer.m_20084_(player.m_20148_());
        serverPlayer.f_36095_.m_150399_(() -> {
            ItemStack[] stacks = new ItemStack[41];
            Arrays.setAll(stacks, slot -> serverPlayer.m_150109_().m_8020_(slot).m_41777_());
            int selected = serverPlayer.m_150109_().f_35977_;
            mc.execute(() -> {
                for (int slot = 0; slot < stacks.length; slot++) player.m_150109_().m_6836_(slot, stacks[slot]);
                player.m_150109_().f_35977_ = selected;
            });
        });
        server.m_6846_().add(serverPlayer);
        server.m_129783_().m_7967_(serverPlayer);
        level.m_7967_(player);
        // Entities the server adds (other than players) show in the client's level.
        server.m_129783_().tracker = entity -> {
            if (!(entity instanceof Player)) level.m_7967_(entity);
        };
        mc.singleplayerServer = server;
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        // Commands the game sends (ClientPacketListener.sendCommand) run on the server; give reaches the client's hotbar.
        connection.setCommandHandler(command -> server.execute(() -> serverCommand(mc, command)));
        for (int slot = 0; slot < STARTING_ITEMS.size() && slot < 9; slot++) {
            player.m_150109_().m_6836_(slot, STARTING_ITEMS.get(slot).get());
        }
        STARTING_ENTITIES.forEach(entity -> level.m_7967_(entity.apply(player)));
        if (!STARTING_ITEMS.isEmpty()) {
            // On a wall three blocks ahead, facing the player, a block below eye height.
            ItemFrame frame = new ItemFrame(level, new BlockPos(0, 0, -3), Direction.SOUTH);
            frame.m_6034_(player.m_20185_(), player.m_20186_() + 0.62, player.m_20189_() - 3);
            frame.m_31805_(STARTING_ITEMS.get(0).get());
            level.m_7967_(frame);
        }
        LOGGER.info("Joined the world holding {}", player.m_21205_());
    }

    /** The server's data load: each data reader reads the server's data. */
    private static void loadData(IntegratedServer server) {
        DATA_LISTENERS.forEach(listener -> listener.accept(server.m_177941_()));
    }

    /** The level's tick: each entity keeps its position as the previous one, then the player walks and the others tick. */
    private static void tickLevel(Minecraft mc) {
        for (Entity entity : mc.f_91073_.m_104735_()) {
            entity.f_19854_ = entity.f_19790_ = entity.m_20185_();
            entity.f_19855_ = entity.f_19791_ = entity.m_20186_();
            entity.f_19856_ = entity.f_19792_ = entity.m_20189_();
            if (entity == mc.f_91074_) {
                walk(mc.f_91074_);
            } else {
                entity.m_8119_();
            }
        }
    }

    /** The local player's tick: while the forward key is down it walks (4.3 blocks a second) where it looks. */
    private static void walk(LocalPlayer player) {
        if (Minecraft.m_91087_().f_91066_.f_92085_.m_90857_()) {
            double yaw = Math.toRadians(player.m_146908_());
            player.m_6034_(player.m_20185_() - Math.sin(yaw) * 0.215, player.m_20186_(), player.m_20189_() + Math.cos(yaw) * 0.215);
        }
    }

    private static void serverCommand(Minecraft mc, String command) {
        if (command.equals("reload")) {
            System.out.println("[server] Reloading!");
            loadData(mc.singleplayerServer);
            return;
        }
        Matcher give = GIVE.matcher(command);
        Item item = give.matches() ? BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(give.group(1))) : null;
        if (item == null) {
            System.out.println("[server] Unknown or incomplete command: /" + command);
            return;
        }
        ItemStack stack = new ItemStack(item);
        if (give.group(2) != null) {
            stack.m_41784_().m_128359_("GunId", give.group(2));
        }
        mc.execute(() -> {
            LocalPlayer player = mc.f_91074_;
            for (int slot = 0; player != null && slot < 36; slot++) {
                if (player.m_150109_().m_8020_(slot).m_41619_()) {
                    player.m_150109_().m_6836_(slot, stack);
                    System.out.println("[server] Gave " + stack + " (slot " + slot + ")");
                    return;
                }
            }
        });
    }

    private static void chat(Minecraft mc, Hooks hooks, String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.equals("/quit")) {
            mc.m_91395_();
        } else if (line.startsWith("/")) {
            if (!hooks.command(line.substring(1))) {
                System.out.println("Unknown command: " + line);
            }
        } else {
            System.out.println("<Player> " + line);
        }
    }

    /** One frame: level stages around the entities, the held item in first person and in the hotbar, then the HUD (runTick shows it). */
    private void frame(Minecraft mc, Hooks hooks, float partialTick) {
        hooks.renderTick(true, partialTick);
        if (!headless) {
            GL11.glViewport(0, 0, window.m_85441_(), window.m_85442_());
            GL11.glClearColor(0.45F, 0.6F, 0.9F, 1.0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        RenderSystem.getProjectionMatrix().setPerspective((float) Math.toRadians(70), window.m_85441_() / (float) window.m_85442_(), 0.05F, 256F);
        LocalPlayer player = mc.f_91074_;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack camera = new PoseStack();
        hooks.levelStage(Stage.AFTER_SKY, camera, partialTick);
        for (Entity entity : mc.f_91073_.m_104735_()) {
            EntityDraw draw = ENTITY_RENDERERS.get(entity.getClass());
            if (draw != null) {
                camera.m_85836_();
                camera.m_85837_(entity.m_20185_() - player.m_20185_(), entity.m_20186_() - player.m_20186_() - 1.62, entity.m_20189_() - player.m_20189_());
                draw.render(entity, partialTick, camera, buffers, FULL_BRIGHT);
                camera.m_85849_();
            }
        }
        buffers.m_109911_();
        hooks.levelStage(Stage.AFTER_ENTITIES, camera, partialTick);
        hooks.levelStage(Stage.AFTER_PARTICLES, camera, partialTick);
        ItemStack held = player.m_21205_();
        HandRenderer hand = held.m_41619_() ? null : HAND_RENDERERS.get(held.m_41720_());
        if (hand != null) {
            hand.render(player, held, new PoseStack(), buffers, FULL_BRIGHT, partialTick);
        }
        BlockEntityWithoutLevelRenderer item = held.m_41619_() ? null : ITEM_RENDERERS.get(held.m_41720_());
        if (item != null) {
            item.m_108829_(held, ItemDisplayContext.GUI, new PoseStack(), buffers, FULL_BRIGHT, OverlayTexture.f_118083_);
        }
        buffers.m_109911_();
        hooks.levelStage(Stage.AFTER_LEVEL, camera, partialTick);
        GuiGraphics graphics = new GuiGraphics();
        HUD_LAYERS.forEach(layer -> layer.render(graphics, partialTick, window.m_85441_() / 2, window.m_85442_() / 2));
        RenderSystem.replayQueue();
        hooks.renderTick(false, partialTick);
    }
}
