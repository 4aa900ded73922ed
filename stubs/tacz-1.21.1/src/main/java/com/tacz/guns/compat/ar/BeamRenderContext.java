// Stand-in for the gun mod's (1.21.1 build) BeamRenderContext: the shape of one laser beam draw.
package com.tacz.guns.compat.ar;

/** z: beam length in blocks; width: beam width in blocks; fadeOut: alpha falls to 0 at the far end. */
public record BeamRenderContext(float z, float width, boolean fadeOut) {
}
