// Stand-in for Minecraft 1.20.1's MissingTextureAtlasSprite (SRG member names), written from the mod's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");

    private MissingTextureAtlasSprite() {}

    /** getLocation */
    public static ResourceLocation m_118071_() { return MISSING; }
}
