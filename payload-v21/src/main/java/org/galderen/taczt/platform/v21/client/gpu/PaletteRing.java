/*
 * Owns one GL buffer, split into three equal slots and viewed as an RGBA32F texture buffer, along
 * with the CPU-side memory palettes are written into. A frame calls begin, then reserve and writes
 * into memory() at the returned offsets, then upload for each written range, then end. The buffer
 * is either persistently and coherently mapped or backed by a separate native allocation that
 * upload copies from. close releases the fences, the mapping or allocation, and the GL objects.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.ARBBufferStorage;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

// Triple-buffered texture buffer; each slot is guarded by a fence before it is rewritten.
public final class PaletteRing implements AutoCloseable {
    /**
     * slotBytes is a multiple of 256 and at least 256.
     */
    public final int buffer, texture, slotBytes;
    public final boolean persistent;
    private final ByteBuffer memory;
    /**
     * A value of 0 means the slot has no pending fence.
     */
    private final long[] fences = new long[3];
    /**
     * slot starts at -1 so the first begin uses slot 0; cursor and start are absolute byte offsets
     * into memory.
     */
    private int slot = -1, cursor, start;
    private boolean ready;
    /**
     * Counts begin calls that found their slot still in use by the GPU.
     */
    public long busyFrames;
    public PaletteRing(boolean requested) {
        GLCapabilities caps = GL.getCapabilities();
        // Persistent mapping is used only when requested and supported through GL 4.4 or
        // ARB_buffer_storage.
        persistent = requested && (caps.OpenGL44 || caps.GL_ARB_buffer_storage);
        int mib = Math.max(1, Math.min(16, Integer.getInteger("taczt.render.paletteMiB", 8)));
        // The size comes from the taczt.render.paletteMiB property, clamped to 1..16 MiB, and is
        // capped at a third of the texture buffer limit at 16 bytes per texel. For example, with a
        // limit of 65536 texels, 21845*16=349520 is rounded down to 349440.
        slotBytes = (int) Math.min(mib * 1024L * 1024L, GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE) / 3 * 16L) & ~255;
        if (slotBytes < 256) throw new IllegalStateException("Texture buffer limit too small");
        buffer = GL15.glGenBuffers(); texture = GL11.glGenTextures();
        // The previous buffer and texture bindings are restored in finally, on success and on
        // failure.
        int prevBuffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER), prevTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        ByteBuffer mapped = null;
        try {
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            if (persistent) {
                int flags = GL30.GL_MAP_WRITE_BIT | ARBBufferStorage.GL_MAP_PERSISTENT_BIT
                        | ARBBufferStorage.GL_MAP_COHERENT_BIT;
                ARBBufferStorage.glBufferStorage(GL31.GL_TEXTURE_BUFFER, (long) slotBytes * 3, flags);
                mapped = GL30.glMapBufferRange(GL31.GL_TEXTURE_BUFFER, 0, (long) slotBytes * 3, flags);
                if (mapped == null) throw new IllegalStateException("Palette mapping failed");
            } else {
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, (long) slotBytes * 3, GL15.GL_STREAM_DRAW);
                // Without persistent mapping, writes go to native memory of the same size, and
                // upload copies them to the buffer.
                mapped = MemoryUtil.memAlloc(slotBytes * 3);
            }
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, buffer);
            memory = mapped;
        } catch (Throwable throwable) {
            // On failure, the mapping is undone or the allocation freed, the GL objects are
            // deleted, and the original error is rethrown.
            if (mapped != null) { if (persistent) GL15.glUnmapBuffer(GL31.GL_TEXTURE_BUFFER); else MemoryUtil.memFree(mapped); }
            GL11.glDeleteTextures(texture); GL15.glDeleteBuffers(buffer); throw throwable;
        } finally { GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, prevTexture); GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, prevBuffer); }
    }
    /**
     * Advances to the next slot and returns false without waiting if its fence has not yet
     * signaled. After a false return reserve yields -1 until a later begin succeeds.
     */
    public boolean begin() {
        slot = (slot + 1) % 3;
        if (fences[slot] != 0) {
            // A timeout of 0 only polls the fence state and never blocks.
            int status = GL32.glClientWaitSync(fences[slot], 0, 0);
            if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) { busyFrames++; ready = false; return false; }
            GL32.glDeleteSync(fences[slot]); fences[slot] = 0;
        }
        if (!persistent) {
            int prev = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            // Re-specifies the whole buffer's storage with glBufferData before this frame's
            // uploads, restoring the previous binding afterward.
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, (long) slotBytes * 3, GL15.GL_STREAM_DRAW);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, prev);
        }
        cursor = start = slot * slotBytes; ready = true; return true;
    }
    /**
     * Returns the absolute offset of a zero-filled range inside the current slot, or -1. For
     * example, with slotBytes 349440 in slot 1, the first reserve(64) returns 349440 and moves
     * cursor to 349504.
     */
    public int reserve(int bytes) {
        if (!ready || bytes <= 0 || bytes > start + slotBytes - cursor) return -1;
        int result = cursor; cursor += bytes; MemoryUtil.memSet(MemoryUtil.memAddress(memory) + result, 0, bytes); return result;
    }
    public ByteBuffer memory() { return memory; }
    public void upload(int offset, int bytes) {
        // The coherent persistent mapping makes writes visible to the GPU without a copy.
        if (persistent) return;
        int prev = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
        GL15.glBufferSubData(GL31.GL_TEXTURE_BUFFER, offset, MemoryUtil.memSlice(memory, offset, bytes));
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, prev);
    }
    /**
     * A fence is created only if something was reserved, and ready is cleared so no further
     * reserve succeeds until begin.
     */
    public void end() { if (ready && cursor > start) fences[slot] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0); ready = false; }
    /**
     * Must be called with the GL context current; the memory() buffer must not be used afterward.
     */
    @Override public void close() {
        for (long fence : fences) if (fence != 0) GL32.glDeleteSync(fence);
        if (persistent) {
            int prev = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            GL15.glUnmapBuffer(GL31.GL_TEXTURE_BUFFER);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, prev);
        } else MemoryUtil.memFree(memory);
        GL11.glDeleteTextures(texture); GL15.glDeleteBuffers(buffer);
    }
}
