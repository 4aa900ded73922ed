// Stand-in for Minecraft 1.20.1's InputConstants (SRG member names), written from the mod's callers.
package com.mojang.blaze3d.platform;

public class InputConstants {
    private InputConstants() {}

    /** A keyboard key: its name and GLFW key code. */
    public static final class Key {
        private final String name;
        private final int value;

        public Key(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /** getValue */
        public int m_84873_() { return value; }
    }
}
