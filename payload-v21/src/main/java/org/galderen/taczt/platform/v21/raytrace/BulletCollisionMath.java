/*
 * Provides a segment-versus-box intersection for bullet traces and a helper that widens and shifts
 * an entity box by a displacement. clip relies on plane for each axis and keeps the smallest entry
 * fraction found.
 */
package org.galderen.taczt.platform.v21.raytrace;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BulletCollisionMath {
    /**
     * This tolerance both skips axes the segment barely moves along and widens face bounds
     * slightly, so hits on edges and corners are kept.
     */
    private static final double EPSILON = 1.0E-7D;

    private BulletCollisionMath() {}

    /**
     * For each moving axis only the entry face is tested: the min face when moving positive, the
     * max face otherwise. For a unit box with start (-1,0.5,0.5) and end (2,0.5,0.5), dx=3 and the
     * offset is 1, giving fraction 1/3 and a hit at (0,0.5,0.5).
     */
    public static Optional<Vec3> clip(AABB box, Vec3 start, Vec3 end) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double nearest = 1.0D;

        if (dx > EPSILON || dx < -EPSILON) {
            nearest = plane(nearest, (dx > 0.0D ? box.minX : box.maxX) - start.x, dx,
                    start.y, dy, box.minY, box.maxY, start.z, dz, box.minZ, box.maxZ);
        }
        if (dy > EPSILON || dy < -EPSILON) {
            nearest = plane(nearest, (dy > 0.0D ? box.minY : box.maxY) - start.y, dy,
                    start.z, dz, box.minZ, box.maxZ, start.x, dx, box.minX, box.maxX);
        }
        if (dz > EPSILON || dz < -EPSILON) {
            nearest = plane(nearest, (dz > 0.0D ? box.minZ : box.maxZ) - start.z, dz,
                    start.x, dx, box.minX, box.maxX, start.y, dy, box.minY, box.maxY);
        }

        // nearest stays 1.0 when no face is crossed before the end; a start inside the box also
        // gives empty, since its entry faces lie behind the start.
        return nearest == 1.0D ? Optional.empty()
                : Optional.of(start.add(nearest * dx, nearest * dy, nearest * dz));
    }

    private static double plane(
            double nearest,
            double offset,
            double direction,
            double firstStart,
            double firstDelta,
            double firstMin,
            double firstMax,
            double secondStart,
            double secondDelta,
            double secondMin,
            double secondMax
    ) {
        double fraction = offset / direction;
        // A fraction of zero or less means the plane is at or behind the start, and one not below
        // nearest is no closer than the best hit so far.
        if (fraction <= 0.0D || fraction >= nearest) return nearest;

        double first = firstStart + fraction * firstDelta;
        double second = secondStart + fraction * secondDelta;
        // The crossing point counts only if its other two coordinates fall within the face's
        // bounds.
        boolean hit = firstMin - EPSILON < first && first < firstMax + EPSILON
                && secondMin - EPSILON < second && second < secondMax + EPSILON;
        return hit ? fraction : nearest;
    }

    /**
     * First, each side is extended toward the sign of its displacement component. The box is then
     * shifted by -2.5 times the displacement when mountedOrTarget is set, and always by -5 times
     * it. For a unit box with x=1, the extension gives minX 0 and maxX 2; the final shift gives
     * -5..-3, or -7.5..-5.5 when the flag is set.
     */
    public static AABB nonPlayerBounds(
                AABB box,
                double x,
                double y,
                double z,
                boolean mountedOrTarget
    ) {
        double minX = x < 0.0D ? box.minX + x : box.minX;
        double minY = y < 0.0D ? box.minY + y : box.minY;
        double minZ = z < 0.0D ? box.minZ + z : box.minZ;
        double maxX = x > 0.0D ? box.maxX + x : box.maxX;
        double maxY = y > 0.0D ? box.maxY + y : box.maxY;
        double maxZ = z > 0.0D ? box.maxZ + z : box.maxZ;

        if (mountedOrTarget) {
            double shiftX = -2.5D * x;
            double shiftY = -2.5D * y;
            double shiftZ = -2.5D * z;
            minX += shiftX;
            maxX += shiftX;
            minY += shiftY;
            maxY += shiftY;
            minZ += shiftZ;
            maxZ += shiftZ;
        }

        double shiftX = -5.0D * x;
        double shiftY = -5.0D * y;
        double shiftZ = -5.0D * z;
        return new AABB(
                minX + shiftX, minY + shiftY, minZ + shiftZ,
                maxX + shiftX, maxY + shiftY, maxZ + shiftZ
        );
    }
}
