// Stand-in for the gun mod's BedrockVertex (a model vertex in pixel units with its texture coordinates), written from the mod's callers.
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockVertex {
    public final Vector3f pos;
    public final float u;
    public final float v;

    public BedrockVertex(float x, float y, float z, float u, float v) {
        this(new Vector3f(x, y, z), u, v);
    }

    public BedrockVertex(Vector3f pos, float u, float v) {
        this.pos = pos;
        this.u = u;
        this.v = v;
    }

    public BedrockVertex remap(float u, float v) {
        return new BedrockVertex(pos, u, v);
    }
}
