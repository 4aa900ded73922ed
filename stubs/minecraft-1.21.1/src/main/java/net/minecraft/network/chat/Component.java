// Stand-in for Minecraft 1.21.1's Component (Mojang names), written from the mod's callers: a chat text.
package net.minecraft.network.chat;

@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
