// Stand-in for Forge 47's IForgeVertexConsumer (patched onto VertexConsumer), written from the mod's
// callers; none of its members are called, so it is empty. Kept in the Minecraft stand-in because
// VertexConsumer extends it.
package net.minecraftforge.client.extensions;

public interface IForgeVertexConsumer {}
