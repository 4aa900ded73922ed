/*
 * Replaces the window creation call in Window's constructor so the game can request an OpenGL 4.x
 * context. Unless system properties turn this off, it tries 4.6, 4.3, 4.1 and 4.0 in that order
 * with GLFW error reporting silenced, and returns the first window that opens. If all of them
 * fail, it restores the previous error callback and creates a 3.2 window.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.platform.Window;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Window.class)
public abstract class GpuWindowContextMixin {
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J", remap = false))
    private long taczt$gpuContext(
            int width,
            int height,
            CharSequence title,
            long monitor,
            long share
    ) {
        // Any one of these keeps the original call with the hints already set: taczt.render.gpu
        // equal to OFF in any case, or either of the two flags not parsing as true. Missing
        // properties default to AUTO, true and true.
        if ("OFF".equalsIgnoreCase(System.getProperty("taczt.render.gpu", "AUTO"))
                || !Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"))
                || !Boolean.parseBoolean(System.getProperty("taczt.render.upgradeContext", "true"))) {
            return GLFW.glfwCreateWindow(width, height, title, monitor, share);
        }
        // Try the newest OpenGL 4.x context first, silencing errors from failed attempts; fall back to 3.2.
        GLFWErrorCallback previous = GLFW.glfwSetErrorCallback(null);
        try {
            for (int minor : new int[] {6, 3, 1, 0}) {
                GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
                GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, minor);
                long handle = GLFW.glfwCreateWindow(width, height, title, monitor, share);
                if (handle != 0L) {
                    return handle;
                }
                // Fetching the error clears it, so a failed attempt leaves no pending GLFW error
                // behind.
                GLFW.glfwGetError((PointerBuffer) null);
            }
        } finally {
            // Restored in finally so the earlier callback is back in place on the early return as
            // well as after all attempts fail.
            GLFW.glfwSetErrorCallback(previous);
        }
        // Reached only when all four 4.x attempts returned 0; this call runs with the previous
        // callback restored, so its errors are reported normally.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        return GLFW.glfwCreateWindow(width, height, title, monitor, share);
    }
}
