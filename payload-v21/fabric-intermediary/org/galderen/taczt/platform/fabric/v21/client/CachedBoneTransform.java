/*
 * Applies a BedrockPart's offset, position, Euler angles, extra quaternion and scale to a
 * class_4587 stack, skipping each step whose values are identity. An instance remembers the last
 * angle on each axis and the quaternion built from it, so one instance should serve one bone. The
 * public counters tally calls that reused or rebuilt a rotation.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.tacz.guns.client.model.bedrock.BedrockPart;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Quaternionf;

/**
 * Cache of the Euler-to-quaternion part of bone transforms. Rotations are rebuilt
 * only when the exact floating-point angle changes, which avoids trig work and
 * allocations on frames where the rotations stay the same.
 */
public final class CachedBoneTransform {
    private final Quaternionf rx = new Quaternionf();
    private final Quaternionf ry = new Quaternionf();
    private final Quaternionf rz = new Quaternionf();
    /**
     * NaN never compares equal to any angle, so the first nonzero angle on each axis always builds
     * its quaternion.
     */
    private float x = Float.NaN;
    private float y = Float.NaN;
    private float z = Float.NaN;
    public long reused;
    public long rebuilt;

    public void apply(BedrockPart part, class_4587 stack) {
        Quaternionf q = part.additionalQuaternion;
        // Fast path for no rotation, an identity extra quaternion and unit scale: only the two
        // translations can apply, and the call counts as reused.
        if (part.xRot == 0.0f && part.yRot == 0.0f && part.zRot == 0.0f
                && q.x == 0.0f && q.y == 0.0f && q.z == 0.0f && q.w == 1.0f
                && part.xScale == 1.0f && part.yScale == 1.0f && part.zScale == 1.0f) {
            if (part.offsetX != 0.0f || part.offsetY != 0.0f || part.offsetZ != 0.0f) {
                stack.method_46416(part.offsetX, part.offsetY, part.offsetZ);
            }
            if (part.x != 0.0f || part.y != 0.0f || part.z != 0.0f) {
                // Position is divided by 16 while the offset is passed unchanged; for example, x =
                // 8 gives 0.5.
                stack.method_46416(part.x / 16.0f, part.y / 16.0f, part.z / 16.0f);
            }
            ++this.reused;
            return;
        }
        boolean rebuiltAny = false;
        if (part.offsetX != 0.0f || part.offsetY != 0.0f || part.offsetZ != 0.0f) {
            stack.method_46416(part.offsetX, part.offsetY, part.offsetZ);
        }
        if (part.x != 0.0f || part.y != 0.0f || part.z != 0.0f) {
            stack.method_46416(part.x / 16.0f, part.y / 16.0f, part.z / 16.0f);
        }
        // Rotations apply in z, y, x order, then the extra quaternion, then scale; reordering
        // these steps changes the resulting pose.
        if (part.zRot != 0.0f) {
            // The comparison is exact, so any change in the angle triggers a rebuild. A zero angle
            // skips both rebuild and application but keeps the cached angle for later frames.
            if (this.z != part.zRot) {
                this.z = part.zRot;
                this.rz.set(class_7833.field_40718.rotation(this.z));
                rebuiltAny = true;
            }
            stack.method_22907(this.rz);
        }
        if (part.yRot != 0.0f) {
            if (this.y != part.yRot) {
                this.y = part.yRot;
                this.ry.set(class_7833.field_40716.rotation(this.y));
                rebuiltAny = true;
            }
            stack.method_22907(this.ry);
        }
        if (part.xRot != 0.0f) {
            if (this.x != part.xRot) {
                this.x = part.xRot;
                this.rx.set(class_7833.field_40714.rotation(this.x));
                rebuiltAny = true;
            }
            stack.method_22907(this.rx);
        }
        if (q.x != 0.0f || q.y != 0.0f || q.z != 0.0f || q.w != 1.0f) {
            stack.method_22907(q);
        }
        if (part.xScale != 1.0f || part.yScale != 1.0f || part.zScale != 1.0f) {
            stack.method_22905(part.xScale, part.yScale, part.zScale);
        }
        // A call counts as rebuilt if any axis rebuilt, otherwise as reused.
        if (rebuiltAny) {
            ++this.rebuilt;
        } else {
            ++this.reused;
        }
    }
}
