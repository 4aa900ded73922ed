// Stand-in for Minecraft 1.21.1's ByteBufferBuilder (Mojang names), written from the mod's callers: a growable
// native-order byte buffer that vertex builders reserve space in; build() hands out the bytes written since the last build.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int resultOffset;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(Math.max(capacity, 64)).order(ByteOrder.nativeOrder());
    }

    /** Reserves bytes at the end and returns their start offset (valid until the next reserve). */
    public long reserve(int bytes) {
        int start = writeOffset;
        int needed = start + bytes;
        if (needed > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(needed, buffer.capacity() * 2)).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, writeOffset);
            buffer = grown;
        }
        writeOffset = needed;
        return start;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** The bytes written since the previous build, copied out; null when there are none. */
    public Result build() {
        if (writeOffset == resultOffset) return null;
        ByteBuffer out = ByteBuffer.allocateDirect(writeOffset - resultOffset).order(ByteOrder.nativeOrder());
        out.put(0, buffer, resultOffset, writeOffset - resultOffset);
        resultOffset = writeOffset;
        return new Result(out);
    }

    public void clear() {
        writeOffset = 0;
        resultOffset = 0;
    }

    @Override
    public void close() {
        clear();
    }

    public static final class Result implements AutoCloseable {
        private final ByteBuffer bytes;

        Result(ByteBuffer bytes) {
            this.bytes = bytes;
        }

        public ByteBuffer byteBuffer() {
            return bytes;
        }

        @Override
        public void close() {
        }
    }
}
