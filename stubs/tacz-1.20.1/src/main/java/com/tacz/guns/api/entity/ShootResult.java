// Stand-in for the gun mod's ShootResult (outcome of a shot attempt), written from the mod's callers.
package com.tacz.guns.api.entity;

public enum ShootResult {
    SUCCESS, NOT_GUN, NO_AMMO, COOL_DOWN, IS_RELOADING, OVERHEATED
}
