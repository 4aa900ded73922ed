/*
 * Before a depth copy, brings an Iris render-target object's depth state in line with a
 * framebuffer by calling its resizeIfNeeded through reflection. Access resolves the Iris classes,
 * methods and private fields once, when this class is initialised, and turns any lookup failure
 * into an ExceptionInInitializerError. beforeCopy returns early when the target's cached depth
 * version and texture already match the framebuffer. Otherwise it reads the depth texture's GL
 * internal format, converts it to an Iris depth format, and resizes. Afterwards it restores the
 * texture and framebuffer bindings it saved.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class IrisDepthSync {
    private static final Access ACCESS = new Access();
    /**
     * Counts how many times resizeIfNeeded has actually been invoked.
     */
    public static long synchronizations;

    private IrisDepthSync() {
    }

    public static void beforeCopy(final Object target, final class_276 main) {
        try {
            final int version = (Integer) ACCESS.version.invoke(main);
            // Nothing to do when both the depth buffer version and the depth texture id equal the
            // values the target has cached.
            if (version == ACCESS.cachedVersion.getInt(target)
                    && main.method_30278() == ACCESS.depthTexture.getInt(target)) return;
            // These bindings are saved so the finally block can put back the texture and
            // framebuffers that were bound before this call.
            final int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                // The depth texture must be bound so the level-0 internal format query below reads
                // that texture.
                RenderSystem.bindTexture(main.method_30278());
                final int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                        GL11.GL_TEXTURE_INTERNAL_FORMAT);
                // fromGlEnumOrDefault is static, hence the null receiver.
                final Object depth = ACCESS.format.invoke(null, format);
                // Arguments follow the resizeIfNeeded signature resolved in Access: four ints,
                // then the depth format, then the target's pack directives.
                ACCESS.resize.invoke(target, version, main.method_30278(), main.field_1482,
                        main.field_1481, depth, ACCESS.directives.get(target));
                ++synchronizations;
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
        final Method version;
        final Method format;
        final Method resize;
        final Field cachedVersion;
        final Field depthTexture;
        final Field directives;

        Access() {
            try {
                final ClassLoader loader = IrisDepthSync.class.getClassLoader();
                // Loaded with initialize=false through this class's loader, so resolving the Iris
                // classes does not run their static initialisers.
                final Class<?> targets = Class.forName("net.irisshaders.iris.targets.RenderTargets", false, loader);
                final Class<?> depthFormat = Class.forName("net.irisshaders.iris.gl.texture.DepthBufferFormat", false, loader);
                final Class<?> pack = Class.forName("net.irisshaders.iris.shaderpack.properties.PackDirectives", false, loader);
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

        /**
         * setAccessible is required because these fields are read from another package and may be
         * non-public.
         */
        private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
            final Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }
}
