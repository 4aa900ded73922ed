/*
 * Chooses two texture units for a linked GL program, one for a source and one for a palette. It
 * reads every active sampler uniform of the program and marks the unit stored in each as occupied,
 * then picks the two highest free units below the vertex-stage limit. Callers get null when the
 * vertex stage has fewer than two units or no two are free.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import java.nio.IntBuffer;
import java.util.BitSet;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

final class IrisTextureUnits {
    /**
     * Both values are texture unit indices, with source always higher than palette.
     */
    record Pair(int source, int palette) {}

    private IrisTextureUnits() {
    }

    static Pair forProgram(int program) {
        // Only units usable from the vertex stage count, and the search needs room for two.
        int vertexUnits = GL11.glGetInteger(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
        if (vertexUnits < 2) {
            return null;
        }
        BitSet occupied = new BitSet(vertexUnits);
        int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveUniform(program, i, size, type);
                // Uniforms whose names start with taczt_ are not counted, so units they already
                // hold can be chosen again; non-sampler uniforms hold no unit.
                if (name.startsWith("taczt_") || !isSampler(type.get(0))) {
                    continue;
                }
                for (int element = 0; element < size.get(0); element++) {
                    // GL reports an array uniform by its first element name ending in [0], so each
                    // element is queried by substituting its index.
                    String indexed = size.get(0) > 1 ? name.replace("[0]", "[" + element + "]") : name;
                    int location = GL20.glGetUniformLocation(program, indexed);
                    if (location >= 0) {
                        // For a sampler uniform the stored integer is its texture unit; values
                        // outside 0..vertexUnits-1 are not tracked.
                        int unit = GL20.glGetUniformi(program, location);
                        if (unit >= 0 && unit < vertexUnits) {
                            occupied.set(unit);
                        }
                    }
                }
            }
        }
        return select(vertexUnits, occupied);
    }

    // Picks the highest free unit for the source and the next lower free unit for the palette.
    static Pair select(int vertexUnits, java.util.BitSet occupied) {
        // With 16 units and units 15 and 13 occupied, source 15 is skipped, source 14 is free,
        // palette 13 is skipped and palette 12 is free, giving (14, 12).
        for (int source = vertexUnits - 1; source >= 0; source--) {
            if (occupied.get(source)) {
                continue;
            }
            for (int palette = source - 1; palette >= 0; palette--) {
                if (!occupied.get(palette)) {
                    return new Pair(source, palette);
                }
            }
        }
        return null;
    }

    /**
     * Covers the float, integer and unsigned sampler types from GL 2.0 to 4.0, including shadow,
     * rect, array, buffer and cube-map-array samplers.
     */
    private static boolean isSampler(int type) {
        return switch (type) {
            case GL20.GL_SAMPLER_1D, GL20.GL_SAMPLER_2D, GL20.GL_SAMPLER_3D, GL20.GL_SAMPLER_CUBE,
                    GL20.GL_SAMPLER_1D_SHADOW, GL20.GL_SAMPLER_2D_SHADOW, GL31.GL_SAMPLER_2D_RECT,
                    GL31.GL_SAMPLER_2D_RECT_SHADOW,
                    GL30.GL_SAMPLER_1D_ARRAY, GL30.GL_SAMPLER_2D_ARRAY, GL31.GL_SAMPLER_BUFFER,
                    GL30.GL_SAMPLER_1D_ARRAY_SHADOW, GL30.GL_SAMPLER_2D_ARRAY_SHADOW, GL30.GL_SAMPLER_CUBE_SHADOW,
                    GL30.GL_INT_SAMPLER_1D, GL30.GL_INT_SAMPLER_2D, GL30.GL_INT_SAMPLER_3D, GL30.GL_INT_SAMPLER_CUBE,
                    GL31.GL_INT_SAMPLER_2D_RECT, GL30.GL_INT_SAMPLER_1D_ARRAY, GL30.GL_INT_SAMPLER_2D_ARRAY,
                    GL31.GL_INT_SAMPLER_BUFFER,
                    GL30.GL_UNSIGNED_INT_SAMPLER_1D, GL30.GL_UNSIGNED_INT_SAMPLER_2D, GL30.GL_UNSIGNED_INT_SAMPLER_3D,
                    GL30.GL_UNSIGNED_INT_SAMPLER_CUBE, GL31.GL_UNSIGNED_INT_SAMPLER_2D_RECT,
                    GL30.GL_UNSIGNED_INT_SAMPLER_1D_ARRAY, GL30.GL_UNSIGNED_INT_SAMPLER_2D_ARRAY,
                    GL31.GL_UNSIGNED_INT_SAMPLER_BUFFER,
                    GL40.GL_SAMPLER_CUBE_MAP_ARRAY, GL40.GL_SAMPLER_CUBE_MAP_ARRAY_SHADOW -> true;
            default -> false;
        };
    }
}
