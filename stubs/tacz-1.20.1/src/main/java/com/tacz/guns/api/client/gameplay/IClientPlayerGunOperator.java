// Stand-in for the gun mod's IClientPlayerGunOperator (the local player's gun actions), written from the mod's callers.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.client.gameplay.LocalPlayerGunOperator;

import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return LocalPlayerGunOperator.of(player);
    }

    ShootResult shoot();

    void bolt();

    void reload();

    void aim(boolean isAim);

    float getClientAimingProgress(float partialTicks);
}
