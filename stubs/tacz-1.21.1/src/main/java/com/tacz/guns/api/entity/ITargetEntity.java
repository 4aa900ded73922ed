// Stand-in for the gun mod's (1.21.1 build) ITargetEntity: marks target entities (e.g. shooting targets) that bullets hit.
package com.tacz.guns.api.entity;

public interface ITargetEntity {
}
