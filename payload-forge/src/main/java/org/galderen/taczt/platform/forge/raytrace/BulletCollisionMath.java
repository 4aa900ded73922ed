/*
 * Geometry helpers for bullet tracing: clip finds where a segment from source to target first
 * enters an axis-aligned box, and nonPlayerBounds builds a search box from a box and a motion
 * delta. clip tracks a fraction of the segment, starting at 1, and lets plane lower it once per
 * axis. plane tests only the face being approached and accepts the hit if it lies within the other
 * two extents, widened by EPSILON.
 */
package org.galderen.taczt.platform.forge.raytrace;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BulletCollisionMath {
    /**
     * Tolerance for treating an axis delta as zero and for widening face bounds so hits on an edge
     * still count.
     */
    private static final double EPSILON = 1.0E-7D;

    private BulletCollisionMath() {
    }

    public static Optional<Vec3> clip(AABB box, Vec3 source, Vec3 target) {
        double dx = target.f_82479_ - source.f_82479_;
        double dy = target.f_82480_ - source.f_82480_;
        double dz = target.f_82481_ - source.f_82481_;
        double fraction = 1.0D;

        // Axes whose delta is within EPSILON of zero are skipped, which also keeps plane from
        // dividing by a near-zero delta.
        if (dx > EPSILON || dx < -EPSILON) {
            // A positive delta reaches the lower bound face first and a negative one the upper, so
            // only that face is tested; offset is the distance to it along this axis.
            fraction = plane(fraction,
                    (dx > 0.0D ? box.f_82288_ : box.f_82291_) - source.f_82479_,
                    dx,
                    source.f_82480_, dy, box.f_82289_, box.f_82292_,
                    source.f_82481_, dz, box.f_82290_, box.f_82293_);
        }
        if (dy > EPSILON || dy < -EPSILON) {
            fraction = plane(fraction,
                    (dy > 0.0D ? box.f_82289_ : box.f_82292_) - source.f_82480_,
                    dy,
                    source.f_82481_, dz, box.f_82290_, box.f_82293_,
                    source.f_82479_, dx, box.f_82288_, box.f_82291_);
        }
        if (dz > EPSILON || dz < -EPSILON) {
            fraction = plane(fraction,
                    (dz > 0.0D ? box.f_82290_ : box.f_82293_) - source.f_82481_,
                    dz,
                    source.f_82479_, dx, box.f_82288_, box.f_82291_,
                    source.f_82480_, dy, box.f_82289_, box.f_82292_);
        }

        // Only a fraction below 1 counts as a hit. With box 0..1 on every axis, source (-1, 0.5,
        // 0.5) and target (1, 0.5, 0.5), the delta is 2, offset 1 and fraction 0.5, giving (0,
        // 0.5, 0.5). A source inside the box yields no positive fraction and returns empty.
        return fraction == 1.0D
                ? Optional.empty()
                : Optional.of(source.m_82520_(fraction * dx, fraction * dy, fraction * dz));
    }

    // Returns the hit fraction on one box face if it is closer than the current one and lies within the face.
    private static double plane(double fraction, double offset, double axisDelta,
                                double firstStart, double firstDelta,
                                double firstMin, double firstMax,
                                double secondStart, double secondDelta,
                                double secondMin, double secondMax) {
        double candidate = offset / axisDelta;
        // Rejects faces at or behind the source and faces no closer than the best hit so far; a
        // segment ending exactly on a face counts as no hit.
        if (candidate <= 0.0D || candidate >= fraction) {
            return fraction;
        }
        double first = firstStart + candidate * firstDelta;
        double second = secondStart + candidate * secondDelta;
        return firstMin - EPSILON < first && first < firstMax + EPSILON
                && secondMin - EPSILON < second && second < secondMax + EPSILON
                ? candidate
                : fraction;
    }

    /**
     * Stretches the box along the delta on each axis, then shifts it back by 5 times the delta,
     * and by another 2.5 times when playerInPassenger is true. On one axis, bounds 0..1 with delta
     * 0.2 stretch to 0..1.2 and shift to -1..0.2, or to -1.5..-0.3 with the passenger shift.
     */
    public static AABB nonPlayerBounds(AABB box, double dx, double dy, double dz, boolean playerInPassenger) {
        double minX = dx < 0.0D ? box.f_82288_ + dx : box.f_82288_;
        double minY = dy < 0.0D ? box.f_82289_ + dy : box.f_82289_;
        double minZ = dz < 0.0D ? box.f_82290_ + dz : box.f_82290_;
        double maxX = dx > 0.0D ? box.f_82291_ + dx : box.f_82291_;
        double maxY = dy > 0.0D ? box.f_82292_ + dy : box.f_82292_;
        double maxZ = dz > 0.0D ? box.f_82293_ + dz : box.f_82293_;

        if (playerInPassenger) {
            double passengerX = -2.5D * dx;
            double passengerY = -2.5D * dy;
            double passengerZ = -2.5D * dz;
            minX += passengerX;
            maxX += passengerX;
            minY += passengerY;
            maxY += passengerY;
            minZ += passengerZ;
            maxZ += passengerZ;
        }

        // Applied equally to both bounds, so it moves the box without changing its size.
        double margin = -5.0D;
        double marginX = margin * dx;
        double marginY = margin * dy;
        double marginZ = margin * dz;
        return new AABB(minX + marginX, minY + marginY, minZ + marginZ,
                maxX + marginX, maxY + marginY, maxZ + marginZ);
    }
}
