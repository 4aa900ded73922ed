// Stand-in for Minecraft 1.20.1's RenderStateShard (SRG member names), written from the mod's callers.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) { this.name = name; }

    /** setupRenderState */
    public abstract void m_110185_();

    /** clearRenderState */
    public abstract void m_110188_();
}
