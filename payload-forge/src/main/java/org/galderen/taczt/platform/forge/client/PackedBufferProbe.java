/*
 * Checks that the packed cube path writes the same vertex data as the vanilla path. Two buffer
 * builders receive five compiles of one cube under the same pose, the first in VANILLA mode and
 * the second in SCALAR mode with packing on. The packed counter must rise by exactly five, draw
 * states must be equal, and positions must agree within 1e-5 while the other compared bytes match
 * exactly.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;

import java.nio.ByteBuffer;

import org.galderen.taczt.platform.forge.TacztForge;
import org.joml.Quaternionf;

final class PackedBufferProbe {
    static void verify() {
        BufferBuilder original = new BufferBuilder(4096);
        BufferBuilder packed = new BufferBuilder(4096);
        // BufferBuilder itself must implement PackedGunVertexSink; a plain builder fails here
        // before any geometry is written.
        if (!(packed instanceof PackedGunVertexSink)) {
            throw new IllegalStateException("Packed sink mixin missing");
        }
        PoseStack pose = new PoseStack();
        // Translation, rotation about all three axes and a scale with one negative component make
        // the comparison cover a mirroring, non-uniform transform.
        pose.m_85837_(-3.17D, 1.3D, 12.9D);
        pose.m_252781_(new Quaternionf().rotationXYZ(0.3F, 1.7F, 2.9F));
        pose.m_85841_(-0.7F, 1.3F, 0.4F);
        BedrockCubeBox cube = new BedrockCubeBox(3F, 7F, -8F, -6F, -4F, 16F, 12F, 8F, 0.2F, true, 64F, 64F);
        original.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        packed.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        BedrockCubeCompiler.use(BedrockCubeCompiler.Mode.VANILLA);
        for (int i = 0; i < 5; i++) cube.compile(pose.m_85850_(), original, 0xF000F0, 655360, 0.2F, 0.3F, 0.4F, 0.5F);
        BedrockCubeCompiler.use(BedrockCubeCompiler.Mode.SCALAR);
        BedrockCubeCompiler.usePacked(true);
        // The counter must grow by exactly one per compile, so any compile that skipped the packed
        // path shows up as a shortfall.
        long before = BedrockCubeCompiler.packedCubes();
        for (int i = 0; i < 5; i++) cube.compile(pose.m_85850_(), packed, 0xF000F0, 655360, 0.2F, 0.3F, 0.4F, 0.5F);
        if (BedrockCubeCompiler.packedCubes() - before != 5L) {
            throw new IllegalStateException("Packed path inactive");
        }
        // Finishing both builders yields buffers that are compared and then released together.
        BufferBuilder.RenderedBuffer expected = original.m_231175_();
        BufferBuilder.RenderedBuffer actual = packed.m_231175_();
        if (!expected.m_231198_().equals(actual.m_231198_())) {
            throw new IllegalStateException("Packed draw state differs");
        }
        ByteBuffer expectedBytes = expected.m_231196_();
        ByteBuffer actualBytes = actual.m_231196_();
        // Each vertex is 36 bytes: three position floats, then the remaining attributes compared byte by byte.
        for (int offset = 0; offset < expectedBytes.remaining(); offset += 36) {
            for (int position = 0; position < 12; position += 4) {
                if (Math.abs(expectedBytes.getFloat(offset + position) - actualBytes.getFloat(offset + position)) > 1e-5) {
                    throw new IllegalStateException("Packed position differs");
                }
            }
            for (int attribute = 12; attribute < 35; attribute++) {
                if (expectedBytes.get(offset + attribute) != actualBytes.get(offset + attribute)) {
                    throw new IllegalStateException("Packed attribute differs at " + attribute);
                }
            }
        }
        expected.m_231200_();
        actual.m_231200_();
        // Packing is switched off again, but the compiler mode stays SCALAR; code that needs
        // another mode must set it after verify.
        BedrockCubeCompiler.usePacked(false);
        TacztForge.logBenchmark("PACKED_PARITY passed cubes=5 vertices=120 attributes=exact positionsTolerance=0.00001 drawState=exact");
    }
}
