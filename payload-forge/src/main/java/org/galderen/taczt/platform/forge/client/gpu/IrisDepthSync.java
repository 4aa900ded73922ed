/*
 * Compares the main render target's depth buffer version and depth texture with the values cached
 * in Iris' RenderTargets, and calls resizeIfNeeded only when either one differs. All Iris classes
 * and members are reached by reflection, through handles that Access resolves once when the class
 * initializes. Must run on the render thread, because it reads and changes GL texture and
 * framebuffer bindings.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Brings Iris' render targets in line with the main framebuffer's depth texture before a depth copy.
 */
public final class IrisDepthSync {
    /**
     * If any Iris class or member cannot be found, Access throws ExceptionInInitializerError, so
     * the first use of this class fails.
     */
    private static final Access ACCESS = new Access();
    /**
     * Counts resizes actually performed, not calls.
     */
    public static long synchronizations;

    private IrisDepthSync() {}

    public static void beforeCopy(Object targets, RenderTarget main) {
        try {
            // targets must be a RenderTargets instance, because the cached fields are read from it
            // reflectively.
            int version = (Integer) ACCESS.version.invoke(main);
            // Returns early when both the version and the texture match, so the GL queries and the
            // resize run only after a change.
            if (version == ACCESS.cachedVersion.getInt(targets)
                    && main.m_83980_() == ACCESS.depthTexture.getInt(targets))
                return;

            // Save and restore the GL bindings touched while resizing.
            int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                RenderSystem.bindTexture(main.m_83980_());
                // Reads the internal format of level 0 from the texture bound on the previous
                // line, which is why the bindings are saved before binding.
                int internalFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
                // fromGlEnumOrDefault is static, so the receiver is null.
                Object format = ACCESS.format.invoke(null, internalFormat);
                // The arguments follow the parameter list found in Access: version, texture,
                // f_83915_, f_83916_, depth format and the targets' pack directives.
                ACCESS.resize.invoke(targets, version, main.m_83980_(),
                        main.f_83915_, main.f_83916_, format, ACCESS.directives.get(targets));
                ++synchronizations;
            } finally {
                // This runs even when resizeIfNeeded throws, so the texture and both framebuffer
                // bindings are always put back.
                RenderSystem.bindTexture(previousTexture);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            }
        } catch (ReflectiveOperationException failure) {
            // Exceptions thrown inside the resize arrive as InvocationTargetException, a
            // ReflectiveOperationException, so they are wrapped here too.
            throw new IllegalStateException("Could not synchronize Iris scope depth targets", failure);
        }
    }

    private static final class Access {
        final Method version;
        final Method format;
        final Method resize;
        final Field cachedVersion;
        final Field depthTexture;
        final Field directives;

        Access() {
            try {
                ClassLoader loader = IrisDepthSync.class.getClassLoader();
                // Passing false loads the classes without running their static initializers.
                Class<?> targets = Class.forName("net.irisshaders.iris.targets.RenderTargets", false, loader);
                Class<?> depthFormat = Class.forName("net.irisshaders.iris.gl.texture.DepthBufferFormat", false, loader);
                Class<?> pack = Class.forName("net.irisshaders.iris.shaderpack.properties.PackDirectives", false, loader);
                // getMethod finds public methods only, while the fields use getDeclaredField plus
                // setAccessible, so they need not be public.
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
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }
}
