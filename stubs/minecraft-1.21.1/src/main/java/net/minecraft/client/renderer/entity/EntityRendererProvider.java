// Stand-in for Minecraft 1.21.1's EntityRendererProvider (Mojang names): only its Context, which renderers are built with.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    class Context {
        public Context() {
        }
    }
}
