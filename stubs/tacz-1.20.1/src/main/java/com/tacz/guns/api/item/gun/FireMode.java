// Stand-in for the gun mod's FireMode (fire selector positions), written from the mod's callers.
package com.tacz.guns.api.item.gun;

public enum FireMode {
    AUTO, SEMI, BURST, UNKNOWN
}
