/*
 * Saves the read and draw framebuffer bindings in one long, read in the high 32 bits and draw in
 * the low 32, and later rebinds them. Equal bindings are restored with a single GL_FRAMEBUFFER
 * bind.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class FramebufferBindings {
    private FramebufferBindings() {
    }

    static long capture() {
        // Unsigned widening stops the draw id from sign-extending over the read half.
        return ((long) GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) << 32)
                | Integer.toUnsignedLong(GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
    }

    static void restore(long bindings) {
        int read = (int) (bindings >>> 32);
        int draw = (int) bindings;
        if (read == draw) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, draw);
        } else {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        }
    }
}
