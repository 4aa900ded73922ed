// Stand-in for Minecraft 1.21.1's ClientLevel (Mojang names): the client's copy of the world.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(RegistryAccess registries) {
        super(registries);
    }
}
