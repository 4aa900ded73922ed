/*
 * Applies a model bone's offset, position, rotations, extra rotation and scale to a pose stack. It
 * keeps one quaternion per axis and rebuilds it only when that axis angle differs from the last
 * one seen. A bone with zero angles, identity extra rotation and unit scale takes a
 * translation-only path instead. The public counters tally calls that rebuilt at least one axis
 * against calls that reused them all. One instance holds the cache for whatever bones it is
 * applied to.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import org.joml.Quaternionf;

/**
 * Applies a bone's transform, reusing the cached axis rotations while its angles stay unchanged.
 */
public final class CachedBoneTransform {
    private final Quaternionf rx = new Quaternionf();
    private final Quaternionf ry = new Quaternionf();
    private final Quaternionf rz = new Quaternionf();
    /**
     * NaN differs from every float, so the first non-zero angle on each axis always builds its
     * quaternion.
     */
    private float x = Float.NaN;
    private float y = Float.NaN;
    private float z = Float.NaN;
    public long reused;
    public long rebuilt;

    public void apply(BedrockPart part, PoseStack matrices) {
        Quaternionf additional = part.additionalQuaternion;
        if (part.xRot == 0f && part.yRot == 0f && part.zRot == 0f &&
                additional.x == 0f && additional.y == 0f && additional.z == 0f && additional.w == 1f &&
                part.xScale == 1f && part.yScale == 1f && part.zScale == 1f) {
            if (part.offsetX != 0f || part.offsetY != 0f || part.offsetZ != 0f) {
                matrices.m_252880_(part.offsetX, part.offsetY, part.offsetZ);
            }
            if (part.x != 0f || part.y != 0f || part.z != 0f) {
                // The position is divided by 16, so x = 8 becomes a 0.5 translation.
                matrices.m_252880_(part.x / 16f, part.y / 16f, part.z / 16f);
            }
            reused++;
            return;
        }
        boolean changed = false;
        if (part.offsetX != 0f || part.offsetY != 0f || part.offsetZ != 0f) matrices.m_252880_(part.offsetX, part.offsetY, part.offsetZ);
        if (part.x != 0f || part.y != 0f || part.z != 0f) matrices.m_252880_(part.x / 16f, part.y / 16f, part.z / 16f);
        // Rotations are applied z, then y, then x. A zero angle skips that axis and leaves its
        // cached angle and quaternion untouched.
        if (part.zRot != 0f) {
            if (z != part.zRot) { z = part.zRot; rz.set(Axis.f_252403_.m_252961_(z)); changed = true; }
            matrices.m_252781_(rz);
        }
        if (part.yRot != 0f) {
            if (y != part.yRot) { y = part.yRot; ry.set(Axis.f_252436_.m_252961_(y)); changed = true; }
            matrices.m_252781_(ry);
        }
        if (part.xRot != 0f) {
            if (x != part.xRot) { x = part.xRot; rx.set(Axis.f_252529_.m_252961_(x)); changed = true; }
            matrices.m_252781_(rx);
        }
        if (additional.x != 0f || additional.y != 0f || additional.z != 0f || additional.w != 1f) {
            matrices.m_252781_(additional);
        }
        if (part.xScale != 1f || part.yScale != 1f || part.zScale != 1f) {
            matrices.m_85841_(part.xScale, part.yScale, part.zScale);
        }
        // There is one count per call: if z was rebuilt while y and x were reused, the call counts
        // as rebuilt.
        if (changed) rebuilt++; else reused++;
    }
}
