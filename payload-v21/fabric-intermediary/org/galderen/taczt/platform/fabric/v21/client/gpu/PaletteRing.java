/*
 * Owns one GL buffer split into three equal slots, exposed to shaders as an RGBA32F buffer
 * texture, and hands out zeroed byte ranges of the current slot each frame. Calls go begin, then
 * reserve, writes through memory() and upload, then end. begin moves to the next slot and refuses
 * it while the fence from its last use is unsignaled; end fences the slot if anything was
 * reserved. In persistent mode writes land in a coherent mapping and upload does nothing.
 * Otherwise a heap copy is kept and upload copies ranges with glBufferSubData.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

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

public final class PaletteRing implements AutoCloseable {
    public final int buffer;
    public final int texture;
    public final int slotBytes;
    /**
     * True only when requested and the context has GL 4.4 or ARB_buffer_storage.
     */
    public final boolean persistent;
    private final ByteBuffer memory;
    /**
     * One fence per slot, where 0 means none is pending.
     */
    private final long[] fences = new long[3];
    /**
     * Starts at -1 so that the first begin lands on slot 0.
     */
    private int slot = -1;
    private int cursor;
    private int start;
    /**
     * Set only by a successful begin and cleared by end or a busy begin; reserve returns -1 unless
     * it is set.
     */
    private boolean ready;
    /**
     * Counts begin calls that found their slot still in use.
     */
    public long busyFrames;

    public PaletteRing(boolean requestPersistent) {
        GLCapabilities caps = GL.getCapabilities();
        persistent = requestPersistent && (caps.OpenGL44 || caps.GL_ARB_buffer_storage);
        // The property is clamped to 1..16 MiB and defaults to 8.
        int requestedMiB = Math.max(1, Math.min(16, Integer.getInteger("taczt.render.paletteMiB", 8)));
        // A slot is the smaller of the request and a third of the texel limit times 16 bytes per
        // RGBA32F texel, rounded down to a multiple of 256. With a limit of 65536 texels: 21845 *
        // 16 = 349520, rounded down to 349440.
        slotBytes = (int) Math.min(requestedMiB * 1024L * 1024L, GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE) / 3 * 16L) & ~255;
        if (slotBytes < 256) throw new IllegalStateException("Texture buffer limit too small");
        buffer = GL15.glGenBuffers();
        texture = GL11.glGenTextures();
        // Both bindings are saved and restored in finally, so the caller's texture buffer state
        // survives both success and failure.
        int previous = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        int oldTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        ByteBuffer allocated = null;
        try {
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            if (persistent) {
                int flags = GL30.GL_MAP_WRITE_BIT | ARBBufferStorage.GL_MAP_PERSISTENT_BIT | ARBBufferStorage.GL_MAP_COHERENT_BIT;
                ARBBufferStorage.glBufferStorage(GL31.GL_TEXTURE_BUFFER, slotBytes * 3L, flags);
                allocated = GL30.glMapBufferRange(GL31.GL_TEXTURE_BUFFER, 0, slotBytes * 3L, flags);
                if (allocated == null) throw new IllegalStateException("Palette mapping failed");
            } else {
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, slotBytes * 3L, GL15.GL_STREAM_DRAW);
                allocated = MemoryUtil.memAlloc(slotBytes * 3);
            }
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, buffer);
            memory = allocated;
        } catch (Throwable failure) {
            if (allocated != null) {
                if (persistent) GL15.glUnmapBuffer(GL31.GL_TEXTURE_BUFFER);
                else MemoryUtil.memFree(allocated);
            }
            GL11.glDeleteTextures(texture);
            GL15.glDeleteBuffers(buffer);
            throw failure;
        } finally {
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldTexture);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previous);
        }
    }

    public boolean begin() {
        slot = (slot + 1) % 3;
        if (fences[slot] != 0L) {
            // A zero timeout polls without blocking. A busy slot skips the frame, but slot has
            // already advanced, so the next begin tries the following slot.
            int status = GL32.glClientWaitSync(fences[slot], 0, 0);
            if (status != GL32.GL_ALREADY_SIGNALED && status != GL32.GL_CONDITION_SATISFIED) {
                busyFrames++;
                ready = false;
                return false;
            }
            GL32.glDeleteSync(fences[slot]);
            fences[slot] = 0L;
        }
        if (!persistent) {
            int previous = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            // Re-specifies the whole store without data each frame, so the driver can supply fresh
            // storage while earlier draws still read the old one.
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, slotBytes * 3L, GL15.GL_STREAM_DRAW);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previous);
        }
        // cursor and start are byte offsets into the whole buffer, so slot 2 with slotBytes 349440
        // starts at 698880.
        cursor = start = slot * slotBytes;
        ready = true;
        return true;
    }

    public int reserve(int bytes) {
        // Returns -1 when not ready, for a size of zero or less, or when the request exceeds what
        // is left. With start 0, slotBytes 1024 and cursor 900, reserve(200) fails because only
        // 124 bytes remain.
        if (!ready || bytes <= 0 || bytes > start + slotBytes - cursor) return -1;
        int offset = cursor;
        cursor += bytes;
        MemoryUtil.memSet(MemoryUtil.memAddress(memory) + offset, 0, bytes);
        return offset;
    }

    public ByteBuffer memory() {
        return memory;
    }

    /**
     * offset is absolute within the buffer, as returned by reserve.
     */
    public void upload(int offset, int bytes) {
        if (persistent) return;
        int previous = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
        GL15.glBufferSubData(GL31.GL_TEXTURE_BUFFER, offset, MemoryUtil.memSlice(memory, offset, bytes));
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previous);
    }

    public void end() {
        // A slot with no reservations gets no fence, so it can be reused without waiting.
        if (ready && cursor > start) fences[slot] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        ready = false;
    }

    @Override
    public void close() {
        // Pending fences are deleted before the mapping or heap copy and the GL names are
        // released.
        for (long fence : fences) if (fence != 0L) GL32.glDeleteSync(fence);
        if (persistent) {
            int previous = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            GL15.glUnmapBuffer(GL31.GL_TEXTURE_BUFFER);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previous);
        } else {
            MemoryUtil.memFree(memory);
        }
        GL11.glDeleteTextures(texture);
        GL15.glDeleteBuffers(buffer);
    }
}
