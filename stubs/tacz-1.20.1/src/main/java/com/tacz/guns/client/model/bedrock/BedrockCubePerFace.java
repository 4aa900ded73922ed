// Stand-in for the gun mod's BedrockCubePerFace (a cube with one texture rectangle per face), written from the mod's callers.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.resource.pojo.model.FaceUVsItem;

public class BedrockCubePerFace implements BedrockCube {
    private final BedrockPolygon[] polygons;

    /** A face the UV item leaves out becomes an empty polygon (all corners at one point). */
    public BedrockCubePerFace(float x, float y, float z, float w, float h, float d, float delta,
                              float texWidth, float texHeight, FaceUVsItem faces) {
        BedrockVertex[][] corners = BedrockCubeBox.faces(x, y, z, w, h, d, delta, false);
        FaceUVsItem.FaceItem[] items = {faces.south, faces.north, faces.east, faces.west, faces.up, faces.down};
        this.polygons = new BedrockPolygon[6];
        for (int i = 0; i < 6; i++) {
            FaceUVsItem.FaceItem item = items[i];
            polygons[i] = item == null ? BedrockPolygon.empty(BedrockCubeBox.NORMALS[i])
                    : BedrockPolygon.of(corners[i], item.u, item.v, item.u + item.width, item.v + item.height,
                    texWidth, texHeight, false, BedrockCubeBox.NORMALS[i]);
        }
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        BedrockCubeBox.compilePolygons(polygons, pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
