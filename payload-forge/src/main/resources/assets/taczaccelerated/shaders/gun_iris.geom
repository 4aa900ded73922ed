#version 400 core
// With an Iris shader pack: turns each quad of skinned NEW_ENTITY vertices (four gun_transform.vsh vertices, one
// lines-adjacency primitive) into four 56-byte IrisVertexFormats.ENTITY vertices, captured by transform feedback as
// points: the 36 entity bytes, then the entity, block entity and item ids (three shorts), the quad's mean texture
// coordinate (two floats) and its tangent (four signed bytes, the last one the handedness) as Iris writes them, two
// bytes of padding. The last five varyings are 32-bit words that pack bytes 36 to 55.
layout(lines_adjacency) in;
layout(points, max_vertices = 4) out;

in vec3 PackedPosition[];
flat in uint PackedColor[];
in vec2 PackedUV[];
flat in uint PackedOverlay[];
flat in uint PackedLight[];
flat in uint PackedNormal[];

uniform ivec3 IrisIds;

out vec3 IrisPosition;
flat out uint IrisColor;
out vec2 IrisUV;
flat out uint IrisOverlay;
flat out uint IrisLight;
flat out uint IrisNormal;
flat out uint IrisIds01;
flat out uint IrisId2MidU;
flat out uint IrisMidUV;
flat out uint IrisMidVTangent;
flat out uint IrisTangentPad;

float signedByte(uint word, int shift) {
    return float(int(word << (24 - shift)) >> 24) / 127.0;
}

uint tangentByte(float value) {
    precise float scaled = clamp(value, -1.0, 1.0) * 127.0;
    return uint(int(scaled) & 255);
}

// The tangent along the texture's u direction from the quad's first three corners, and the handedness of
// (normal, tangent, bitangent); (1, 0, 0) and 1 where the quad has no texture area.
void quadTangent(vec3 p0, vec3 p1, vec3 p2, vec2 t0, vec2 t1, vec2 t2, vec3 normal, out vec3 tangent, out float handed) {
    precise vec3 e1 = p1 - p0;
    precise vec3 e2 = p2 - p0;
    precise vec2 d1 = t1 - t0;
    precise vec2 d2 = t2 - t0;
    precise float det = d1.x * d2.y - d2.x * d1.y;
    precise vec3 t = e1 * d2.y - e2 * d1.y;
    precise vec3 b = e2 * d1.x - e1 * d2.x;
    if (det == 0.0 || dot(t, t) == 0.0) {
        tangent = vec3(1.0, 0.0, 0.0);
        handed = 1.0;
        return;
    }
    tangent = normalize(t / det);
    handed = dot(cross(normal, tangent), b / det) < 0.0 ? -1.0 : 1.0;
}

void main() {
    precise float midU = (PackedUV[0].x + PackedUV[1].x + PackedUV[2].x + PackedUV[3].x) * 0.25;
    precise float midV = (PackedUV[0].y + PackedUV[1].y + PackedUV[2].y + PackedUV[3].y) * 0.25;
    vec3 normal = vec3(signedByte(PackedNormal[0], 0), signedByte(PackedNormal[0], 8), signedByte(PackedNormal[0], 16));
    vec3 tangent;
    float handed;
    quadTangent(PackedPosition[0], PackedPosition[1], PackedPosition[2], PackedUV[0], PackedUV[1], PackedUV[2], normal, tangent, handed);
    uint u = floatBitsToUint(midU);
    uint v = floatBitsToUint(midV);
    uint ids01 = (uint(IrisIds.x) & 0xFFFFu) | (uint(IrisIds.y) & 0xFFFFu) << 16;
    uint id2MidU = (uint(IrisIds.z) & 0xFFFFu) | (u & 0xFFFFu) << 16;
    uint midUV = u >> 16 | (v & 0xFFFFu) << 16;
    uint midVTangent = v >> 16 | tangentByte(tangent.x) << 16 | tangentByte(tangent.y) << 24;
    uint tangentPad = tangentByte(tangent.z) | tangentByte(handed) << 8;
    for (int i = 0; i < 4; i++) {
        IrisPosition = PackedPosition[i];
        IrisColor = PackedColor[i];
        IrisUV = PackedUV[i];
        IrisOverlay = PackedOverlay[i];
        IrisLight = PackedLight[i];
        IrisNormal = PackedNormal[i];
        IrisIds01 = ids01;
        IrisId2MidU = id2MidU;
        IrisMidUV = midUV;
        IrisMidVTangent = midVTangent;
        IrisTangentPad = tangentPad;
        EmitVertex();
    }
}
