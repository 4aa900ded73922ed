// Stand-in for the gun mod's BedrockPolygon (one face of a cube: vertices and face normal), written from the mod's callers.
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockPolygon {
    public final BedrockVertex[] vertices;
    public final Vector3f normal;

    public BedrockPolygon(BedrockVertex[] vertices, Vector3f normal) {
        this.vertices = vertices;
        this.normal = normal;
    }

    /** A face whose four corners take the uv rectangle (u1,v1)-(u2,v2), scaled to 0..1 by the texture size. */
    public static BedrockPolygon of(BedrockVertex[] corners, float u1, float v1, float u2, float v2,
                                    float texWidth, float texHeight, boolean mirror, Vector3f normal) {
        BedrockVertex[] vertices = {
                corners[0].remap(u2 / texWidth, v1 / texHeight),
                corners[1].remap(u1 / texWidth, v1 / texHeight),
                corners[2].remap(u1 / texWidth, v2 / texHeight),
                corners[3].remap(u2 / texWidth, v2 / texHeight)};
        Vector3f n = new Vector3f(normal);
        if (mirror) {
            // Mirroring swaps the winding and flips the face normal along x.
            for (int i = 0; i < 2; i++) {
                BedrockVertex swap = vertices[i];
                vertices[i] = vertices[3 - i];
                vertices[3 - i] = swap;
            }
            n.mul(-1, 1, 1);
        }
        return new BedrockPolygon(vertices, n);
    }

    /** A face that draws nothing: all corners at one point with one uv. */
    public static BedrockPolygon empty(Vector3f normal) {
        BedrockVertex point = new BedrockVertex(0, 0, 0, 0, 0);
        return new BedrockPolygon(new BedrockVertex[]{point, point, point, point}, new Vector3f(normal));
    }
}
