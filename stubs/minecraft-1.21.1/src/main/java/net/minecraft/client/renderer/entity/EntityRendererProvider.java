// Stand-in for Minecraft 1.21.1's EntityRendererProvider (Mojang names): builds a renderer from a context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        public Context() {
        }
    }
}
