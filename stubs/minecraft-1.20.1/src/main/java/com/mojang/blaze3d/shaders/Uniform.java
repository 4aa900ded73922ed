// Stand-in for Minecraft 1.20.1's Uniform (SRG member names), written from the mod's callers: a shader JSON's uniform
// (type "int", "float", "matrix3x3" or "matrix4x4" with its count of values); upload() sends the values to its GL
// location in the bound program when the program has one.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

public class Uniform {
    private final String type;
    private final float[] floats;
    private final int location;

    public Uniform(String type, float[] values, int location) {
        this.type = type;
        this.floats = values;
        this.location = location;
    }

    /** set(Matrix4f), column-major */
    public void m_5679_(Matrix4f matrix) { matrix.get(floats); }

    /** set(Matrix3f), column-major */
    public void m_200759_(Matrix3f matrix) { matrix.get(floats); }

    /** set(float[]) */
    public void m_5941_(float[] values) { System.arraycopy(values, 0, floats, 0, Math.min(values.length, floats.length)); }

    /** set(float) */
    public void m_5985_(float value) { floats[0] = value; }

    /** set(int) */
    public void m_142617_(int value) { floats[0] = value; }

    /** Sends the values to the bound program. */
    public void upload() {
        if (location < 0) return;
        switch (type) {
            case "int" -> {
                int[] ints = new int[floats.length];
                for (int i = 0; i < ints.length; i++) ints[i] = (int) floats[i];
                switch (ints.length) {
                    case 1 -> GL20.glUniform1iv(location, ints);
                    case 2 -> GL20.glUniform2iv(location, ints);
                    case 3 -> GL20.glUniform3iv(location, ints);
                    default -> GL20.glUniform4iv(location, ints);
                }
            }
            case "matrix3x3" -> GL20.glUniformMatrix3fv(location, false, floats);
            case "matrix4x4" -> GL20.glUniformMatrix4fv(location, false, floats);
            default -> {
                switch (floats.length) {
                    case 1 -> GL20.glUniform1fv(location, floats);
                    case 2 -> GL20.glUniform2fv(location, floats);
                    case 3 -> GL20.glUniform3fv(location, floats);
                    default -> GL20.glUniform4fv(location, floats);
                }
            }
        }
    }
}
