/*
 * Mixin accessor for class_291 that reads its vertexBufferId and overwrites its format,
 * sequentialIndices, indexCount and mode fields, so other code can read the buffer id and replace
 * the draw state directly.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_291;
import net.minecraft.class_293;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_291.class)
public interface GpuVertexBufferAccess {
    @Accessor("vertexBufferId")
    int taczt$bufferId();

    @Accessor("format")
    void taczt$format(class_293 value);

    @Accessor("sequentialIndices")
    void taczt$indices(RenderSystem.class_5590 value);

    @Accessor("indexCount")
    void taczt$count(int value);

    @Accessor("mode")
    void taczt$mode(class_293.class_5596 value);
}
