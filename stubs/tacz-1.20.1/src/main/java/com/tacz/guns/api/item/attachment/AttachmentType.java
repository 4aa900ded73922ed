// Stand-in for the gun mod's AttachmentType (attachment slots of a gun), written from the mod's callers.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    NONE, SCOPE, MUZZLE, STOCK, GRIP, LASER, EXTENDED_MAG
}
