/*
 * Picks two texture units for the taczt_Source and taczt_Palette samplers that no other sampler in
 * a linked program uses. forProgram reads the unit assigned to each sampler uniform, array
 * elements included, into a bitset bounded by the vertex texture unit limit. select then takes the
 * highest free pair.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import java.nio.IntBuffer;
import java.util.BitSet;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryStack;

final class IrisTextureUnits {
    record Pair(int source, int palette) {}

    private IrisTextureUnits() {
    }

    static Pair forProgram(int program) {
        // Fewer than two vertex units cannot hold both samplers.
        int units = GL11.glGetInteger(GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
        if (units < 2) {
            return null;
        }

        BitSet occupied = new BitSet(units);
        int count = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveUniform(program, i, size, type);
                // The program's own taczt_ samplers are skipped so their current units never block
                // a choice, and non-sampler uniforms take up nothing.
                if (name.startsWith("taczt_") || !isSampler(type.get(0))) {
                    continue;
                }
                for (int element = 0; element < size.get(0); element++) {
                    // Arrays are reported under their [0] name and a size. Each element's unit is
                    // read by swapping in its index, so tex[0] with size 3 gives tex[0], tex[1]
                    // and tex[2].
                    String candidate = size.get(0) > 1 ? name.replace("[0]", "[" + element + "]") : name;
                    int location = GL20.glGetUniformLocation(program, candidate);
                    if (location < 0) continue;
                    int unit = GL20.glGetUniformi(program, location);
                    // Units outside 0..units-1 can never be picked, so they are not recorded.
                    if (unit >= 0 && unit < units) {
                        occupied.set(unit);
                    }
                }
            }
        }
        return select(units, occupied);
    }

    /**
     * Scans from the top: the highest free unit becomes source and the next free unit below it
     * becomes palette, so palette is always below source. With 16 units and 15 and 13 taken, the
     * result is source 14 and palette 12. Returns null when fewer than two units are free.
     */
    static Pair select(int units, BitSet occupied) {
        for (int source = units - 1; source >= 0; source--) {
            if (occupied.get(source)) continue;
            for (int palette = source - 1; palette >= 0; palette--) {
                if (!occupied.get(palette)) {
                    return new Pair(source, palette);
                }
            }
        }
        return null;
    }

    /**
     * The listed sampler types each count as taking a unit; any other uniform type, image types
     * included, does not.
     */
    private static boolean isSampler(int type) {
        return switch (type) {
            case GL20.GL_SAMPLER_1D,
                 GL20.GL_SAMPLER_2D,
                 GL20.GL_SAMPLER_3D,
                 GL20.GL_SAMPLER_CUBE,
                 GL20.GL_SAMPLER_1D_SHADOW,
                 GL20.GL_SAMPLER_2D_SHADOW,
                 GL30.GL_SAMPLER_1D_ARRAY,
                 GL30.GL_SAMPLER_2D_ARRAY,
                 GL30.GL_SAMPLER_1D_ARRAY_SHADOW,
                 GL30.GL_SAMPLER_2D_ARRAY_SHADOW,
                 GL30.GL_SAMPLER_CUBE_SHADOW,
                 GL30.GL_INT_SAMPLER_1D,
                 GL30.GL_INT_SAMPLER_2D,
                 GL30.GL_INT_SAMPLER_3D,
                 GL30.GL_INT_SAMPLER_CUBE,
                 GL30.GL_INT_SAMPLER_1D_ARRAY,
                 GL30.GL_INT_SAMPLER_2D_ARRAY,
                 GL30.GL_UNSIGNED_INT_SAMPLER_1D,
                 GL30.GL_UNSIGNED_INT_SAMPLER_2D,
                 GL30.GL_UNSIGNED_INT_SAMPLER_3D,
                 GL30.GL_UNSIGNED_INT_SAMPLER_CUBE,
                 GL30.GL_UNSIGNED_INT_SAMPLER_1D_ARRAY,
                 GL30.GL_UNSIGNED_INT_SAMPLER_2D_ARRAY,
                 GL31.GL_SAMPLER_2D_RECT,
                 GL31.GL_SAMPLER_2D_RECT_SHADOW,
                 GL31.GL_SAMPLER_BUFFER,
                 GL40.GL_SAMPLER_CUBE_MAP_ARRAY,
                 GL40.GL_SAMPLER_CUBE_MAP_ARRAY_SHADOW,
                 GL31.GL_INT_SAMPLER_2D_RECT,
                 GL31.GL_INT_SAMPLER_BUFFER,
                 GL31.GL_UNSIGNED_INT_SAMPLER_2D_RECT,
                 GL31.GL_UNSIGNED_INT_SAMPLER_BUFFER -> true;
            default -> false;
        };
    }
}
