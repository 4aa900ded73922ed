/*
 * Keeps Iris's render targets matched to the main target's current depth texture, reaching Iris
 * entirely through reflection. beforeCopy compares the main target's depth version and texture id
 * with the values the targets cached. On a mismatch it reads the texture's internal format and
 * passes it to the targets' resizeIfNeeded, then restores the GL bindings it touched. The
 * reflected members are looked up once when the class initializes, so a missing Iris member fails
 * that initialization rather than a later call.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class IrisDepthSync {
    private static final Access ACCESS = new Access();
    /**
     * Incremented after each resizeIfNeeded call that returns normally.
     */
    public static long synchronizations;

    private IrisDepthSync() {}

    public static void beforeCopy(Object targets, RenderTarget main) {
        try {
            int version = (int) ACCESS.version.invoke(main);
            // Returns before touching any GL state when both the version and the texture id still
            // match.
            if (version == ACCESS.cachedVersion.getInt(targets)
                    && main.getDepthTextureId() == ACCESS.depthTexture.getInt(targets)) return;
            // The 2D texture binding and both framebuffer bindings are saved here and restored in
            // finally, so the caller's bindings survive the format query and the resize even if it
            // throws.
            int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                RenderSystem.bindTexture(main.getDepthTextureId());
                int raw = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
                // The raw GL format is converted to Iris's depth format type through a static
                // method, hence the null receiver.
                Object format = ACCESS.format.invoke(null, raw);
                ACCESS.resize.invoke(targets, version, main.getDepthTextureId(), main.width, main.height,
                        format, ACCESS.directives.get(targets));
                synchronizations++;
            } finally {
                RenderSystem.bindTexture(texture);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Could not synchronize Iris scope depth targets", failure);
        }
    }

    private static final class Access {
        final Method version, format, resize;
        final Field cachedVersion, depthTexture, directives;

        Access() {
            try {
                ClassLoader loader = IrisDepthSync.class.getClassLoader();
                // Classes are loaded through this class's loader without being initialized, so
                // Iris must be visible to that loader.
                Class<?> targets = Class.forName("net.irisshaders.iris.targets.RenderTargets", false, loader);
                Class<?> depthFormat = Class.forName("net.irisshaders.iris.gl.texture.DepthBufferFormat", false, loader);
                Class<?> pack = Class.forName("net.irisshaders.iris.shaderpack.properties.PackDirectives", false, loader);
                // The version method belongs to an interface that the main render target must
                // implement at runtime, since it is invoked on main.
                version = Class.forName("net.irisshaders.iris.targets.Blaze3dRenderTargetExt", false, loader)
                        .getMethod("iris$getDepthBufferVersion");
                format = depthFormat.getMethod("fromGlEnumOrDefault", int.class);
                resize = targets.getMethod("resizeIfNeeded", int.class, int.class, int.class, int.class,
                        depthFormat, pack);
                cachedVersion = field(targets, "cachedDepthBufferVersion");
                depthTexture = field(targets, "currentDepthTexture");
                directives = field(targets, "packDirectives");
            } catch (ReflectiveOperationException failure) {
                throw new ExceptionInInitializerError(failure);
            }
        }

        private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
            Field found = type.getDeclaredField(name);
            // setAccessible lets the cached Field read declared, possibly non-public fields on
            // every later call.
            found.setAccessible(true);
            return found;
        }
    }
}
