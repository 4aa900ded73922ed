/*
 * Saves the read and draw framebuffer bindings packed into one long and restores them later.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class FramebufferBindings {
    private FramebufferBindings() {}

    static long capture() {
        long read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        long draw = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // The draw id is zero-extended, so a negative int cannot overwrite the read id in the
        // upper 32 bits.
        return (read << 32) | Integer.toUnsignedLong((int) draw);
    }

    static void restore(long bindings) {
        int read = (int) (bindings >>> 32);
        int draw = (int) bindings;
        // When the two ids match, a single GL_FRAMEBUFFER bind sets both read and draw.
        if (read == draw) GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, draw);
        else {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }
    }
}
