// Stand-in for Minecraft 1.21.1's client main loop (Main and Minecraft.run): a window (or none without a display), a
// singleplayer world with the player holding the first item mods hand out and an item frame holding another in front,
// frames that draw the level's entities (item frames through the item-frame renderer, FIXED context), the held item
// through its mod renderer (in first person), client ticks at 20 per second, and chat commands read
// from a reader. Loaders reach it through Hooks; mods register what the game would have from them (items and
// renderers, HUD layers, resource reloads, entities in the world).
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

public final class StandInClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Full sky and block light, packed as the light argument of renderers. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final Object END_OF_INPUT = new Object();
    /** The player's eyes above its feet. */
    private static final double EYE_HEIGHT = 1.62;

    /** Items with their renderer (the gun mod's item renderer), registered by mods at start. */
    public static final Map<Item, BlockEntityWithoutLevelRenderer> ITEM_RENDERERS = new LinkedHashMap<>();
    /** HUD layers drawn after the level each frame, with the partial tick. */
    public static final List<BiConsumer<GuiGraphics, Float>> HUD_LAYERS = new ArrayList<>();
    /** Client resource reload listeners, run once the resources are loaded. */
    public static final List<Consumer<ResourceManager>> RELOAD_LISTENERS = new ArrayList<>();
    /** Server data reload listeners, run when the integrated server loads the level's data (data/ of every pack). */
    public static final List<Consumer<ResourceManager>> DATA_RELOAD_LISTENERS = new ArrayList<>();
    /** Stacks put in the player's hotbar on joining (slot 0 is held), built against the world's registries. */
    public static final List<Function<HolderLookup.Provider, ItemStack>> STARTING_ITEMS = new ArrayList<>();
    /** First-person renderers of held items (the gun mod draws its guns in first person itself), by item. */
    public static final Map<Item, HandRenderer> HAND_RENDERERS = new LinkedHashMap<>();
    /** Renderers by entity class: the game's item-frame renderer, and those mods register. */
    public static final Map<Class<?>, EntityRenderer<?>> ENTITY_RENDERERS = new LinkedHashMap<>(
            Map.of(ItemFrame.class, new ItemFrameRenderer<>(new EntityRendererProvider.Context())));
    /** Entities mods put in the client's world on joining, made for the joining player. */
    public static final List<Function<Player, Entity>> STARTING_ENTITIES = new ArrayList<>();

    /** Stages of level rendering, in frame order. */
    public enum Stage { AFTER_SKY, AFTER_ENTITIES, AFTER_WEATHER }

    /** Draws the held item in first person. */
    public interface HandRenderer {
        void render(LocalPlayer player, ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light, float partialTick);
    }

    /** How a loader takes part in the loop. */
    public interface Hooks {
        /** Called once per stage of each frame's level rendering. */
        default void levelStage(Stage stage) {
        }

        /** A typed "/..." line other than /quit; false when no client command takes it. */
        default boolean command(String line) {
            return false;
        }
    }

    private StandInClient() {
    }

    /**
     * Runs the client until /quit, the end of the commands, the game's own stop, a closed window, or the frame cap
     * (-Dtaczt.launcher.frames, default 300; frames are capped at 60 per second).
     */
    public static void run(BufferedReader commands, Hooks hooks) {
        RenderSystem.initRenderThread();
        int maxFrames = Integer.getInteger("taczt.launcher.frames", 300);
        String display = System.getenv("DISPLAY");
        boolean headless = Boolean.getBoolean("taczt.launcher.headless") || display == null || display.isEmpty();
        Window window = null;
        if (headless) {
            // Without GL the GPU gun renderer cannot start; it is switched off unless the user chose a mode.
            if (System.getProperty("taczt.render.gpu") == null) {
                System.setProperty("taczt.render.gpu", "off");
            }
            LOGGER.info("No display: running without a window or OpenGL (taczt.render.gpu={})", System.getProperty("taczt.render.gpu"));
        } else {
            window = new Window(854, 480, "Minecraft 1.21.1 (stand-in)");
        }
        File gameDir = new File(System.getProperty("taczt.launcher.gameDir", "run"));
        Frame frame = new Frame(hooks);
        Minecraft mc = new Minecraft(gameDir, window, frame, new ClassPathResources());
        RELOAD_LISTENERS.forEach(listener -> listener.accept(mc.getResourceManager()));

        IntegratedServer server = new IntegratedServer("New World");
        DATA_RELOAD_LISTENERS.forEach(listener -> listener.accept(mc.getResourceManager()));
        mc.doWorldLoad(server);
        for (int slot = 0; slot < STARTING_ITEMS.size() && slot < 9; slot++) {
            mc.player.getInventory().setItem(slot, STARTING_ITEMS.get(slot).apply(server.registryAccess()));
        }
        for (Function<Player, Entity> entity : STARTING_ENTITIES) {
            mc.level.addFreshEntity(entity.apply(mc.player));
        }
        // An item frame on the wall in front of the player, holding what the player starts with.
        if (!STARTING_ITEMS.isEmpty()) {
            ItemFrame itemFrame = new ItemFrame(mc.level, new BlockPos(0, 1, 3), Direction.NORTH);
            itemFrame.setItem(STARTING_ITEMS.get(0).apply(server.registryAccess()), false);
            mc.level.addFreshEntity(itemFrame);
        }
        LOGGER.info("Joined the world holding {}", mc.player.getMainHandItem());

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

        long start = System.nanoTime();
        long ticks = 0;
        int frames = 0;
        while (mc.isRunning() && frames < maxFrames && (window == null || !window.shouldClose())) {
            long now = System.nanoTime();
            frame.partialTick = ((now - start) % 50_000_000L) / 50_000_000.0F;
            mc.runTick(true);
            frames++;
            // Client ticks catch up to 20 per second; each ticks the world's entities and handles the typed lines that arrived.
            for (; ticks <= (System.nanoTime() - start) / 50_000_000L && mc.isRunning(); ticks++) {
                if (mc.level != null) {
                    mc.level.entitiesForRendering().forEach(entity -> {
                        if (!(entity instanceof Player)) {
                            entity.tick();
                        }
                    });
                }
                for (Object line; mc.isRunning() && (line = input.poll()) != null; ) {
                    if (line == END_OF_INPUT) {
                        LOGGER.info("End of input");
                        mc.stop();
                    } else {
                        chat(mc, hooks, ((String) line).trim());
                    }
                }
            }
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
        mc.disconnect(null);
        mc.close();
        if (window != null) {
            GLFW.glfwTerminate();
        }
    }

    private static void chat(Minecraft mc, Hooks hooks, String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.equals("/quit")) {
            mc.stop();
        } else if (line.startsWith("/")) {
            if (!hooks.command(line.substring(1))) {
                System.out.println("Unknown command: " + line);
            }
        } else {
            System.out.println("<Player> " + line);
        }
    }

    /**
     * A frame's rendering: the level (its stages around the entities and the held item, drawn as the entities), then
     * the HUD. The level, the held item and the HUD are each drawn by a method of their own, which mods' mixins hook.
     */
    private static final class Frame extends GameRenderer {
        private final Hooks hooks;
        private float partialTick;

        Frame(Hooks hooks) {
            this.hooks = hooks;
        }

        @Override
        public void render(boolean renderLevel) {
            Minecraft mc = Minecraft.getInstance();
            if (renderLevel && mc.player != null) {
                if (mc.getWindow() != null) {
                    RenderSystem.getProjectionMatrix().setPerspective((float) Math.toRadians(70.0),
                            mc.getWindow().getWidth() / (float) mc.getWindow().getHeight(), 0.05F, 256.0F);
                }
                renderLevel(mc);
            }
            renderGui(new GuiGraphics());
        }

        private void renderLevel(Minecraft mc) {
            hooks.levelStage(Stage.AFTER_SKY);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // The level's entities (item frames among them), seen from the player's eyes.
            renderEntities(mc, buffers);
            renderItemInHand(mc, buffers);
            buffers.endBatch();
            hooks.levelStage(Stage.AFTER_ENTITIES);
            hooks.levelStage(Stage.AFTER_WEATHER);
        }

        /** The held item: through its first-person renderer, else low and to the right in front of the camera. */
        private void renderItemInHand(Minecraft mc, MultiBufferSource buffers) {
            ItemStack held = mc.player.getMainHandItem();
            BlockEntityWithoutLevelRenderer renderer = ITEM_RENDERERS.get(held.getItem());
            HandRenderer hand = HAND_RENDERERS.get(held.getItem());
            if (hand != null) {
                hand.render(mc.player, held, new PoseStack(), buffers, FULL_BRIGHT, partialTick);
            } else if (renderer != null) {
                PoseStack pose = new PoseStack();
                pose.translate(-0.25F, -0.75F, -2.0F);
                renderer.renderByItem(held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, pose, buffers,
                        FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }

        private void renderGui(GuiGraphics graphics) {
            HUD_LAYERS.forEach(layer -> layer.accept(graphics, partialTick));
        }

        /** The level's entities that have a renderer, each at its position seen from the player's eyes. */
        @SuppressWarnings("unchecked")
        private void renderEntities(Minecraft mc, MultiBufferSource buffers) {
            PoseStack camera = new PoseStack();
            camera.mulPose(Axis.XP.rotationDegrees(mc.player.getXRot()));
            camera.mulPose(Axis.YP.rotationDegrees(mc.player.getYRot() + 180.0F));
            for (Entity entity : mc.level.entitiesForRendering()) {
                EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) ENTITY_RENDERERS.get(entity.getClass());
                if (renderer == null) {
                    continue;
                }
                camera.pushPose();
                camera.translate(entity.getX() - mc.player.getX(), entity.getY() - mc.player.getY() - EYE_HEIGHT,
                        entity.getZ() - mc.player.getZ());
                renderer.render(entity, entity.getYRot(), partialTick, camera, buffers, FULL_BRIGHT);
                camera.popPose();
            }
        }
    }

    /** Resources of every class-path entry: assets/<namespace>/<path> and data/<namespace>/<path>. */
    private static final class ClassPathResources implements ResourceManager {
        private final ClassLoader loader = StandInClient.class.getClassLoader();

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            for (String kind : new String[] {"assets", "data"}) {
                String name = kind + "/" + location.getNamespace() + "/" + location.getPath();
                if (loader.getResource(name) != null) {
                    return Optional.of(resource(name));
                }
            }
            return Optional.empty();
        }

        private Resource resource(String name) {
            return new Resource("classpath", () -> {
                InputStream in = loader.getResourceAsStream(name);
                if (in == null) {
                    throw new IOException("Resource vanished: " + name);
                }
                return in;
            });
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path file = Path.of(entry);
                if (!Files.exists(file)) {
                    continue;
                }
                try (FileSystem jar = Files.isDirectory(file) ? null : FileSystems.newFileSystem(URI.create("jar:" + file.toUri()), Map.of())) {
                    Path root = jar == null ? file : jar.getPath("/");
                    for (String kind : new String[] {"assets", "data"}) {
                        Path base = root.resolve(kind);
                        if (!Files.isDirectory(base)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(base)) {
                            files.filter(Files::isRegularFile).map(f -> base.relativize(f).toString().replace('\\', '/'))
                                .filter(rel -> rel.indexOf('/') > 0 && rel.substring(rel.indexOf('/') + 1).startsWith(path + "/"))
                                .forEach(rel -> {
                                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                                            rel.substring(0, rel.indexOf('/')), rel.substring(rel.indexOf('/') + 1));
                                    if (filter.test(id)) {
                                        found.putIfAbsent(id, resource(kind + "/" + rel));
                                    }
                                });
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return found;
        }
    }
}
