// Stand-in for Minecraft 1.20.1's OverlayTexture (SRG member names), written from the mod's callers.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    private OverlayTexture() {}

    /** NO_OVERLAY: u 0 (no hurt flash), v 10 (no white flash), packed as u | v << 16 */
    public static final int f_118083_ = 10 << 16;
}
