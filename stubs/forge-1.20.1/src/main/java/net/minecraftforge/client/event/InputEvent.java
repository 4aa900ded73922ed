// Stand-in for Forge 47's InputEvent, written from the mod's callers.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** A keyboard key event (GLFW key code, scan code, action 0 release / 1 press / 2 repeat, modifier bits). */
    public static class Key extends InputEvent {
        private final int key, action;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }

        public int getAction() { return action; }
    }
}
