/*
 * Saves the read framebuffer binding in the high 32 bits and the draw binding in the low 32 bits
 * of one long, then rebinds both from that value.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Captures and restores the read and draw framebuffer bindings as one packed value. */
final class FramebufferBindings {
    private FramebufferBindings() {}

    static long capture() {
        return ((long)GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)) << 32
                | Integer.toUnsignedLong(GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
    }

    static void restore(long bindings) {
        int read = (int)(bindings >>> 32);
        int draw = (int)bindings;
        // When the two bindings match, a single bind to GL_FRAMEBUFFER sets read and draw
        // together.
        if (read == draw) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, draw);
        } else {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }
    }
}
