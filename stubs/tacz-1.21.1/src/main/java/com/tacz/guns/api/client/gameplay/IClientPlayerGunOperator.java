// Stand-in for the gun mod's (1.21.1 build) IClientPlayerGunOperator: the local player's gun actions (aim, reload) on the client.
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    /** 0 when not aiming, 1 when fully aimed; moves over AIM_SECONDS. */
    float getClientAimingProgress(float partialTicks);

    void aim(boolean aiming);

    /** Starts reloading the held gun: the gun's animations get the "reload" input. */
    void reload();

    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        synchronized (Operator.OPERATORS) {
            return Operator.OPERATORS.computeIfAbsent(player, Operator::new);
        }
    }

    final class Operator implements IClientPlayerGunOperator {
        private static final Map<LocalPlayer, Operator> OPERATORS = new WeakHashMap<>();
        private static final float AIM_SECONDS = 0.25F;
        private final LocalPlayer player;
        private boolean aiming;
        /** Progress at the last aim change, and when that change happened. */
        private float progressAtChange;
        private long changedAt = System.nanoTime();

        private Operator(LocalPlayer player) {
            this.player = player;
        }

        @Override
        public synchronized float getClientAimingProgress(float partialTicks) {
            float step = (System.nanoTime() - changedAt) / 1.0E9F / AIM_SECONDS;
            return Math.max(0.0F, Math.min(1.0F, progressAtChange + (aiming ? step : -step)));
        }

        @Override
        public synchronized void aim(boolean aiming) {
            if (this.aiming != aiming) {
                progressAtChange = getClientAimingProgress(0.0F);
                changedAt = System.nanoTime();
                this.aiming = aiming;
            }
        }

        @Override
        public void reload() {
            TimelessAPI.getGunDisplay(player.getMainHandItem())
                    .map(GunDisplayInstance::getAnimationStateMachine)
                    .ifPresent(machine -> machine.trigger("reload"));
        }
    }
}
