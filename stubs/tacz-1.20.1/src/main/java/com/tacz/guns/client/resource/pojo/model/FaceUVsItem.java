// Stand-in for the gun mod's FaceUVsItem (per-face texture rectangles of a model cube), written from the mod's callers.
package com.tacz.guns.client.resource.pojo.model;

public class FaceUVsItem {
    public FaceItem north, south, east, west, up, down;

    /** Only the south face is textured (a 16 x 16 rectangle at the texture origin); the others are left out. */
    public static FaceUVsItem singleSouthFace() {
        FaceUVsItem item = new FaceUVsItem();
        item.south = new FaceItem(0, 0, 16, 16);
        return item;
    }

    public static class FaceItem {
        public final float u, v, width, height;

        public FaceItem(float u, float v, float width, float height) {
            this.u = u;
            this.v = v;
            this.width = width;
            this.height = height;
        }
    }
}
