// Stand-in for Minecraft 1.21.1's Uniform (Mojang names), written from the mod's callers. It holds the values set on
// it (int and float slots, up to a 4x4 matrix); uploading them to a GL program is left out, as there is no program
// loader in this stand-in.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;

public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;
    private final IntBuffer ints = IntBuffer.allocate(4);
    private final FloatBuffer floats = FloatBuffer.allocate(16);

    public Uniform(String name) {
        this.name = name;
    }

    @Override
    public void set(int value) {
        ints.put(0, value);
    }

    public void set(float value) {
        floats.put(0, value);
    }

    @Override
    public void set(float[] values) {
        floats.put(0, values, 0, Math.min(values.length, 16));
    }

    /** Stores the matrix column-major, as GL expects. */
    public void set(Matrix4f matrix) {
        matrix.get(floats);
    }

    @Override
    public void close() {
    }
}
