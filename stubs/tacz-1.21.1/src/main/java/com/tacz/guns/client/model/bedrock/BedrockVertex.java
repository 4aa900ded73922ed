// Stand-in for the gun mod's (1.21.1 build) BedrockVertex: one corner of a model polygon, in model units (1/16 block).
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockVertex {
    public Vector3f pos;
    public float u;
    public float v;

    public BedrockVertex(float x, float y, float z, float u, float v) {
        this.pos = new Vector3f(x, y, z);
        this.u = u;
        this.v = v;
    }
}
