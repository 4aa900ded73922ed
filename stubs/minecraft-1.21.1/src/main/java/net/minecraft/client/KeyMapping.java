// Stand-in for Minecraft 1.21.1's KeyMapping (Mojang names), written from the gun mod stand-in's callers: a named
// key binding whose pressed state is set by input handling.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.defaultKey = keyCode;
        this.category = category;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }
}
