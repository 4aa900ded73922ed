// Stand-in for the gun mod's ReloadState (reload phase and time left), written from the mod's callers.
package com.tacz.guns.api.entity;

public class ReloadState {
    public static final ReloadState NOT_RELOADING = new ReloadState(StateType.NOT_RELOADING, 0);

    private final StateType stateType;
    private final long countDown;

    public ReloadState(StateType stateType, long countDown) {
        this.stateType = stateType;
        this.countDown = countDown;
    }

    public StateType getStateType() {
        return stateType;
    }

    /** Milliseconds until the reload completes. */
    public long getCountDown() {
        return countDown;
    }

    public enum StateType {
        NOT_RELOADING, EMPTY_RELOAD_FEEDING, TACTICAL_RELOAD_FEEDING;

        public boolean isReloading() {
            return this != NOT_RELOADING;
        }
    }
}
