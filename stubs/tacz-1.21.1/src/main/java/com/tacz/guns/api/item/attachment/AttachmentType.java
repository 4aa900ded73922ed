// Stand-in for the gun mod's (1.21.1 build) AttachmentType: the attachment slots of a gun.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    SCOPE, LASER
}
