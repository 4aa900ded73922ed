// Stand-in for Minecraft 1.21.1's Uniform (Mojang names), written from the mod's callers. It holds the value last set
// on it (an int, 1 to 4 floats, or a 4x4 matrix) and uploads it, as that kind, to its location in the program its
// ShaderInstance uses (nothing when the program lacks it).
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

public class Uniform extends AbstractUniform implements AutoCloseable {
    private final String name;
    private final FloatBuffer floats = BufferUtils.createFloatBuffer(16);
    private int intValue;
    private int location = -1;
    /** 0: nothing set; -1: int; 1..4: that many floats; 16: matrix. */
    private int kind;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    @Override
    public void set(int value) {
        intValue = value;
        kind = -1;
    }

    public void set(float value) {
        floats.put(0, value);
        kind = 1;
    }

    @Override
    public void set(float[] values) {
        floats.put(0, values, 0, Math.min(values.length, 4));
        kind = Math.min(values.length, 4);
    }

    /** Stores the matrix column-major, as GL expects. */
    public void set(Matrix4f matrix) {
        matrix.get(floats);
        kind = 16;
    }

    /** Sends the value to the program in use. */
    public void upload() {
        if (location < 0 || kind == 0) return;
        switch (kind) {
            case -1 -> GL20.glUniform1i(location, intValue);
            case 1 -> GL20.glUniform1f(location, floats.get(0));
            case 2 -> GL20.glUniform2f(location, floats.get(0), floats.get(1));
            case 3 -> GL20.glUniform3f(location, floats.get(0), floats.get(1), floats.get(2));
            case 4 -> GL20.glUniform4f(location, floats.get(0), floats.get(1), floats.get(2), floats.get(3));
            default -> GL20.glUniformMatrix4fv(location, false, floats.limit(16));
        }
    }

    @Override
    public void close() {
    }
}
