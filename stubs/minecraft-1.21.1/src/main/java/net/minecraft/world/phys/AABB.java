// Stand-in for Minecraft 1.21.1's AABB (Mojang names), written from the mod's callers: an immutable axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** Corners may be given in any order; the box is normalised to min/max. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** Grows the box towards the motion vector: negative components lower the min, positive raise the max. */
    public AABB expandTowards(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ,
                x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    /** First point where the segment from..to enters the box (slab test), or empty if it misses. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double[] t = {1.0};
        boolean hit = face(t, dx, minX - from.x, maxX - from.x, from.y, dy, minY, maxY, from.z, dz, minZ, maxZ);
        hit |= face(t, dy, minY - from.y, maxY - from.y, from.z, dz, minZ, maxZ, from.x, dx, minX, maxX);
        hit |= face(t, dz, minZ - from.z, maxZ - from.z, from.x, dx, minX, maxX, from.y, dy, minY, maxY);
        return hit ? Optional.of(from.add(t[0] * dx, t[0] * dy, t[0] * dz)) : Optional.empty();
    }

    private static boolean face(double[] best, double d, double toMin, double toMax, double aStart, double aDelta,
                                double aMin, double aMax, double bStart, double bDelta, double bMin, double bMax) {
        if (Math.abs(d) < EPSILON) return false;
        double f = (d > 0 ? toMin : toMax) / d;
        if (f <= 0.0 || f >= best[0]) return false;
        double a = aStart + f * aDelta, b = bStart + f * bDelta;
        if (aMin - EPSILON < a && a < aMax + EPSILON && bMin - EPSILON < b && b < bMax + EPSILON) {
            best[0] = f;
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
                && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0
                && Double.compare(b.maxY, maxY) == 0 && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
