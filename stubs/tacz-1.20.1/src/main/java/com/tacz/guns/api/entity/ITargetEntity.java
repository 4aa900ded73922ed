// Stand-in for the gun mod's ITargetEntity (marker for target entities such as shooting targets), written from the mod's callers.
package com.tacz.guns.api.entity;

public interface ITargetEntity {
}
