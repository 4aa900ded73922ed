/*
 * Keeps a GPU buffer split into three equal slots, exposed to shaders as an RGBA32F buffer
 * texture, and fills one slot per frame in turn. A frame calls begin, then reserve for zeroed byte
 * ranges in memory(), then upload for each written range, then end. end fences the slot if
 * anything was reserved, and begin refuses a slot whose fence has not signalled yet. Writes go
 * either to a persistent coherent mapping or to a CPU copy sent with glBufferSubData.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glBufferSubData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;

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

/** Cyclic byte texture-buffer window with three frame fences. */
public final class PaletteRing implements AutoCloseable {
    public final int buffer;
    public final int texture;
    /**
     * Per-slot size in bytes, always a multiple of 256; the buffer holds three slots.
     */
    public final int slotBytes;
    public final boolean persistent;
    private final ByteBuffer memory;
    /**
     * One fence per slot; zero means no fence is pending.
     */
    private final long[] fences = new long[3];
    private int slot=-1;
    private int start;
    private int cursor;
    private boolean ready;
    /**
     * Counts begin calls that found the next slot still in use by the GPU.
     */
    public long busyFrames;
    /**
     * GL_MAX_TEXTURE_BUFFER_SIZE counts texels of 16 bytes each and is divided by 3 for the slots.
     * The default 8 MiB gives 8388608 bytes when the limit allows it, and &~255 rounds down to a
     * multiple of 256.
     */
    public PaletteRing(boolean desirePersistence){var caps=GL.getCapabilities();persistent=desirePersistence&&(caps.OpenGL44||caps.GL_ARB_buffer_storage);int requestedMiB=Math.max(1,Math.min(16,Integer.getInteger("taczt.render.paletteMiB",8)));slotBytes=(int)Math.min(requestedMiB*1024L*1024L,GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE)/3*16L)&~255;
        // The current bindings are saved here and restored in finally, so the caller's GL state is
        // unchanged.
        if(slotBytes<256)throw new IllegalStateException("Texture buffer limit too small");buffer=glGenBuffers();texture=glGenTextures();int previous=glGetInteger(GL31.GL_TEXTURE_BUFFER);int oldTexture=glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);ByteBuffer allocated=null;
        try{glBindBuffer(GL31.GL_TEXTURE_BUFFER,buffer);if(persistent){int flags=GL30.GL_MAP_WRITE_BIT|ARBBufferStorage.GL_MAP_PERSISTENT_BIT|ARBBufferStorage.GL_MAP_COHERENT_BIT;ARBBufferStorage.glBufferStorage(GL31.GL_TEXTURE_BUFFER,(long)slotBytes*3,flags);allocated=GL30.glMapBufferRange(GL31.GL_TEXTURE_BUFFER,0,(long)slotBytes*3,flags);if(allocated==null)throw new IllegalStateException("Palette mapping failed");}else{glBufferData(GL31.GL_TEXTURE_BUFFER,(long)slotBytes*3,GL15.GL_STREAM_DRAW);allocated=MemoryUtil.memAlloc(slotBytes*3);}
            glBindTexture(GL31.GL_TEXTURE_BUFFER,texture);GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER,GL30.GL_RGBA32F,buffer);memory=allocated;}
        catch(Throwable failure){if(allocated!=null){if(persistent)GL15.glUnmapBuffer(GL31.GL_TEXTURE_BUFFER);else MemoryUtil.memFree(allocated);}glDeleteTextures(texture);glDeleteBuffers(buffer);throw failure;}finally{glBindTexture(GL31.GL_TEXTURE_BUFFER,oldTexture);glBindBuffer(GL31.GL_TEXTURE_BUFFER,previous);}}
    /**
     * Polls with a zero timeout, so a busy slot makes begin return false at once instead of
     * stalling. The slot index has already advanced by then.
     */
    public boolean begin(){slot=(slot+1)%3;if(fences[slot]!=0){int status=GL32.glClientWaitSync(fences[slot],0,0);if(status==GL32.GL_ALREADY_SIGNALED||status==GL32.GL_CONDITION_SATISFIED){GL32.glDeleteSync(fences[slot]);fences[slot]=0;}else{busyFrames++;ready=false;return false;}}
        // Without persistent storage, the whole buffer store is re-specified each frame before any
        // writes.
        if(!persistent){int previous=glGetInteger(GL31.GL_TEXTURE_BUFFER);glBindBuffer(GL31.GL_TEXTURE_BUFFER,buffer);glBufferData(GL31.GL_TEXTURE_BUFFER,(long)slotBytes*3,GL15.GL_STREAM_DRAW);glBindBuffer(GL31.GL_TEXTURE_BUFFER,previous);}cursor=start=slot*slotBytes;ready=true;return true;}
    /**
     * Returns an absolute offset into memory(). For example, in slot 1 with 8 MiB slots, a first
     * reserve of 256 returns 8388608 and moves cursor to 8388864. Returns -1 when not ready, when
     * bytes is not positive, or when the range would pass the end of the slot.
     */
    public int reserve(int bytes){if(!ready||bytes<=0||bytes>start+slotBytes-cursor)return -1;int offset=cursor;cursor+=bytes;MemoryUtil.memSet(MemoryUtil.memAddress(memory)+offset,0,bytes);return offset;}
    public ByteBuffer memory(){return memory;}
    /**
     * The coherent persistent mapping makes writes visible to the GPU without a copy.
     */
    public void upload(int offset,int bytes){if(persistent)return;int previous=glGetInteger(GL31.GL_TEXTURE_BUFFER);glBindBuffer(GL31.GL_TEXTURE_BUFFER,buffer);glBufferSubData(GL31.GL_TEXTURE_BUFFER,offset,MemoryUtil.memSlice(memory,offset,bytes));glBindBuffer(GL31.GL_TEXTURE_BUFFER,previous);}
    /**
     * A slot with nothing reserved gets no fence, so begin can reuse it at once.
     */
    public void end(){if(ready&&cursor>start)fences[slot]=GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE,0);ready=false;}
    @Override public void close(){for(long fence:fences)if(fence!=0)GL32.glDeleteSync(fence);if(persistent){int previous=glGetInteger(GL31.GL_TEXTURE_BUFFER);glBindBuffer(GL31.GL_TEXTURE_BUFFER,buffer);GL15.glUnmapBuffer(GL31.GL_TEXTURE_BUFFER);glBindBuffer(GL31.GL_TEXTURE_BUFFER,previous);}else MemoryUtil.memFree(memory);glDeleteTextures(texture);glDeleteBuffers(buffer);}
}
