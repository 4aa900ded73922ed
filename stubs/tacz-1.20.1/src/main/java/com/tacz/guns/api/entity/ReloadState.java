// Stand-in for the gun mod's ReloadState (reload phase), written from the mod's callers.
package com.tacz.guns.api.entity;

public class ReloadState {
    public static final ReloadState NOT_RELOADING = new ReloadState(StateType.NOT_RELOADING);

    private final StateType stateType;

    public ReloadState(StateType stateType) {
        this.stateType = stateType;
    }

    public StateType getStateType() {
        return stateType;
    }

    public enum StateType {
        NOT_RELOADING, EMPTY_RELOAD_FEEDING, TACTICAL_RELOAD_FEEDING;

        public boolean isReloading() {
            return this != NOT_RELOADING;
        }
    }
}
