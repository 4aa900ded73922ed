// Stand-in for Iris (1.21.1)'s DepthBufferFormat, written from the mod's reflective caller IrisDepthSync (fromGlEnumOrDefault
// with a depth texture's GL internal format).
package net.irisshaders.iris.gl.texture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public enum DepthBufferFormat {
    DEPTH(GL11.GL_DEPTH_COMPONENT),
    DEPTH16(GL14.GL_DEPTH_COMPONENT16),
    DEPTH24(GL14.GL_DEPTH_COMPONENT24),
    DEPTH32(GL14.GL_DEPTH_COMPONENT32),
    DEPTH32F(GL30.GL_DEPTH_COMPONENT32F),
    DEPTH_STENCIL(GL30.GL_DEPTH24_STENCIL8),
    DEPTH32F_STENCIL(GL30.GL_DEPTH32F_STENCIL8);

    private final int glInternalFormat;

    DepthBufferFormat(int glInternalFormat) {
        this.glInternalFormat = glInternalFormat;
    }

    public int getGlInternalFormat() {
        return glInternalFormat;
    }

    /** The format with this GL internal format, or DEPTH for any other value. */
    public static DepthBufferFormat fromGlEnumOrDefault(int glInternalFormat) {
        for (DepthBufferFormat format : values()) {
            if (format.glInternalFormat == glInternalFormat) {
                return format;
            }
        }
        return DEPTH;
    }
}
