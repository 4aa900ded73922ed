// Stand-in for Minecraft 1.20.1's Entity (SRG member names), written from the mod's callers: position,
// previous positions, rotations, motion, bounding box (width x height around the feet), vehicle, and a tick (no physics).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public abstract class Entity {
    /** xo/yo/zo: position at the start of the tick (render interpolation). */
    public double f_19854_, f_19855_, f_19856_;
    /** xOld/yOld/zOld: position of the previous tick. */
    public double f_19790_, f_19791_, f_19792_;
    /** yRotO/xRotO: rotations at the start of the tick. */
    public float f_19859_, f_19860_;
    private float yRot, xRot;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private final float width, height;
    final Level level;
    private Entity vehicle;
    private UUID uuid = UUID.randomUUID();
    private boolean invisible, invulnerable, removed;

    protected Entity(EntityType<?> type, Level level) { this(level, 0.6F, 1.8F); }

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.bb = makeBox(0, 0, 0);
    }

    private AABB makeBox(double x, double y, double z) {
        double half = width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    /** level */
    public Level m_9236_() { return level; }

    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }

    /** setPos: moves the entity and its bounding box. */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBox(x, y, z);
    }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }

    /** tick: one game tick of the entity (the level keeps its previous position first) */
    public void m_8119_() { }

    /** getDeltaMovement */
    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public AABB m_20191_() { return bb; }

    /** getVehicle (null when not riding) */
    public Entity m_20202_() { return vehicle; }

    /** startRiding (forced) */
    public boolean m_20329_(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }

    public UUID m_20148_() { return uuid; }

    /** setUUID */
    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /** discard */
    public void m_146870_() { removed = true; }
    public boolean m_213877_() { return removed; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
}
