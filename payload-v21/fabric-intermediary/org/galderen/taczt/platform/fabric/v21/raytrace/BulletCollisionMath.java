/*
 * Computes bullet hit geometry for axis-aligned bounds. clip finds where a start-to-end segment
 * first enters the bounds by testing one entry face per moving axis. nonPlayerBounds builds bounds
 * that are swept along the motion and shifted back against it. Both are static functions with no
 * shared state.
 */
package org.galderen.taczt.platform.fabric.v21.raytrace;

import java.util.Optional;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class BulletCollisionMath {
    /**
     * Tolerance used both to skip axes with near-zero movement and to widen face extents so edge
     * hits are not lost to rounding.
     */
    private static final double EPSILON = 1.0E-7D;

    private BulletCollisionMath() {
    }

    public static Optional<class_243> clip(class_238 bounds, class_243 start, class_243 end) {
        double directionX = end.field_1352 - start.field_1352;
        double directionY = end.field_1351 - start.field_1351;
        double directionZ = end.field_1350 - start.field_1350;
        // This is a fraction of the segment, with 1.0 meaning no hit. A hit exactly at the end is
        // therefore reported as a miss.
        double nearest = 1.0D;
        if (directionX > EPSILON || directionX < -EPSILON) {
            // Moving in +X, the entry face is the low X face (field_1323, as minX below);
            // otherwise it is the high one. Y and Z are passed as the coordinates to bound-check.
            nearest = plane(nearest, (directionX > 0.0D ? bounds.field_1323 : bounds.field_1320) - start.field_1352,
                directionX, start.field_1351, directionY, bounds.field_1322, bounds.field_1325,
                start.field_1350, directionZ, bounds.field_1321, bounds.field_1324);
        }
        if (directionY > EPSILON || directionY < -EPSILON) {
            nearest = plane(nearest, (directionY > 0.0D ? bounds.field_1322 : bounds.field_1325) - start.field_1351,
                directionY, start.field_1350, directionZ, bounds.field_1321, bounds.field_1324,
                start.field_1352, directionX, bounds.field_1323, bounds.field_1320);
        }
        if (directionZ > EPSILON || directionZ < -EPSILON) {
            nearest = plane(nearest, (directionZ > 0.0D ? bounds.field_1321 : bounds.field_1324) - start.field_1350,
                directionZ, start.field_1352, directionX, bounds.field_1323, bounds.field_1320,
                start.field_1351, directionY, bounds.field_1322, bounds.field_1325);
        }
        // Example: start (0,0,0), end (10,0,0), bounds X 2..3 with Y and Z -1..1 give fraction
        // 2/10 = 0.2 and hit (2,0,0). A start already inside the bounds misses, because its entry
        // faces give fractions of zero or below.
        return nearest == 1.0D
            ? Optional.empty()
            : Optional.of(start.method_1031(nearest * directionX, nearest * directionY, nearest * directionZ));
    }

    /**
     * Returns offset/direction when it lies strictly between 0 and nearest and the point at that
     * fraction is within the face on both other axes, widened by EPSILON; otherwise it returns
     * nearest unchanged.
     */
    private static double plane(double nearest, double offset, double direction, double startA, double deltaA,
        double minA, double maxA, double startB, double deltaB, double minB, double maxB) {
        double fraction = offset / direction;
        if (fraction > 0.0D && fraction < nearest) {
            double pointA = startA + fraction * deltaA;
            double pointB = startB + fraction * deltaB;
            if (minA - EPSILON < pointA && pointA < maxA + EPSILON
                && minB - EPSILON < pointB && pointB < maxB + EPSILON) {
                return fraction;
            }
        }
        return nearest;
    }

    /**
     * Expands the bounds by the motion, shifts them back by 2.5 motion steps for vehicle or GUI targets,
     * and then always shifts them back by 5 motion steps.
     */
    public static class_238 nonPlayerBounds(class_238 entityBounds, double motionX, double motionY, double motionZ,
        boolean vehicleOrGuiTarget) {
        // Each min extends by negative motion and each max by positive motion, so the box spans
        // both positions: minX 0, maxX 1 and motionX 2 give X 0..3.
        double minX = motionX < 0.0D ? entityBounds.field_1323 + motionX : entityBounds.field_1323;
        double minY = motionY < 0.0D ? entityBounds.field_1322 + motionY : entityBounds.field_1322;
        double minZ = motionZ < 0.0D ? entityBounds.field_1321 + motionZ : entityBounds.field_1321;
        double maxX = motionX > 0.0D ? entityBounds.field_1320 + motionX : entityBounds.field_1320;
        double maxY = motionY > 0.0D ? entityBounds.field_1325 + motionY : entityBounds.field_1325;
        double maxZ = motionZ > 0.0D ? entityBounds.field_1324 + motionZ : entityBounds.field_1324;
        if (vehicleOrGuiTarget) {
            double singleStepX = -2.5D * motionX;
            double singleStepY = -2.5D * motionY;
            double singleStepZ = -2.5D * motionZ;
            minX += singleStepX;
            maxX += singleStepX;
            minY += singleStepY;
            maxY += singleStepY;
            minZ += singleStepZ;
            maxZ += singleStepZ;
        }
        // The total shift is 5 motion steps, or 7.5 with the extra step above. With motionX 2,
        // swept X 0..3 becomes -10..-7, or -15..-12.
        double offsetX = -5.0D * motionX;
        double offsetY = -5.0D * motionY;
        double offsetZ = -5.0D * motionZ;
        return new class_238(minX + offsetX, minY + offsetY, minZ + offsetZ,
            maxX + offsetX, maxY + offsetY, maxZ + offsetZ);
    }
}
