/*
 * Chooses two texture units for the taczt_Source and taczt_Palette samplers that no other sampler
 * in a linked program already uses. forProgram reads the unit held by every active sampler
 * uniform, skipping taczt_ ones, into a BitSet, and select then scans from the highest unit
 * downward for two free ones. Units are read with glGetUniformi, so the result reflects the
 * program's current uniform values. A null result means no pair fits.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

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
     * When built by select, source is always greater than palette.
     */
    record Pair(int source, int palette) {
    }

    private IrisTextureUnits() {
    }

    static Pair forProgram(int program) {
        // Only units below the vertex-stage limit are considered, and with fewer than two no pair
        // is possible.
        int vertexUnits = GL11.glGetInteger(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
        if (vertexUnits < 2) return null;
        BitSet occupied = new BitSet(vertexUnits);
        int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int index = 0; index < count; index++) {
                String name = GL20.glGetActiveUniform(program, index, size, type);
                // The program's own taczt_ samplers are skipped so that their old values do not
                // block units; non-sampler uniforms hold no unit.
                if (name.startsWith("taczt_") || !isSampler(type.get(0))) continue;
                for (int element = 0; element < size.get(0); element++) {
                    // Array uniforms report a name ending in [0] and a size, so each element is
                    // looked up separately: size 3 for "tex[0]" queries tex[0], tex[1] and tex[2].
                    String activeName = size.get(0) > 1 ? name.replace("[0]", "[" + element + "]") : name;
                    int location = GL20.glGetUniformLocation(program, activeName);
                    if (location < 0) continue;
                    int unit = GL20.glGetUniformi(program, location);
                    // Values outside 0 to vertexUnits - 1 are ignored, because they cannot clash
                    // with a unit this code would pick.
                    if (unit >= 0 && unit < vertexUnits) occupied.set(unit);
                }
            }
        }
        return select(vertexUnits, occupied);
    }

    /**
     * With 16 units and unit 15 occupied, this returns (14, 13). With 15 free but 14 occupied, it
     * returns (15, 13). With fewer than two free units it returns null.
     */
    static Pair select(int vertexUnits, BitSet occupied) {
        for (int source = vertexUnits - 1; source >= 0; source--) {
            if (occupied.get(source)) continue;
            for (int palette = source - 1; palette >= 0; palette--) {
                if (!occupied.get(palette)) return new Pair(source, palette);
            }
        }
        return null;
    }

    // OpenGL sampler uniform type enums.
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
