// Stand-in for Minecraft 1.20.1's KeyMapping (SRG member names; getKey is Forge's), written from the
// mod's callers: a named key with a down state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private boolean down;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key("key.keyboard." + keyCode, keyCode);
    }

    /** setDown */
    public void m_7249_(boolean down) { this.down = down; }


    /** isDown */
    public boolean m_90857_() { return down; }

    /** getName */
    public String m_90860_() { return name; }

    public InputConstants.Key getKey() { return key; }
}
