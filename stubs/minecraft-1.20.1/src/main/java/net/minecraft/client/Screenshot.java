// Stand-in for Minecraft 1.20.1's Screenshot (SRG member names), written from the mod's callers: reads
// the target's colour attachment with glReadPixels and writes <gameDir>/screenshots/<name> as PNG.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.network.chat.Component;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Saves the target's colour pixels as an opaque PNG, flipping the rows because GL reads them
 * bottom-up. Unlike vanilla, it writes synchronously and sends plain untranslated messages. A null
 * name ends in the error message, where vanilla would use a timestamped file name.
 */
public class Screenshot {
    private Screenshot() {}

    /** grab(gameDirectory, fileName, target, messageConsumer) */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        int w = target.f_83915_, h = target.f_83916_;
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, Math.max(target.frameBufferId, 0));
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = ((h - 1 - y) * w + x) * 4;
                    int rgba = (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255;
                    image.setRGB(x, y, 0xFF000000 | rgba);
                }
            }
            File file = new File(new File(gameDirectory, "screenshots"), name);
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
            messages.accept(Component.m_237113_("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            messages.accept(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }
}
