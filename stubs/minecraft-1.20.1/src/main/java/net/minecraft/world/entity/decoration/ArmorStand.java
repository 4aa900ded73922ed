// Stand-in for Minecraft 1.20.1's ArmorStand, written for the gun mod stand-in's start: a non-player entity standing
// where it is placed.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {
        super(null, level);
        m_6034_(x, y, z);
    }
}
