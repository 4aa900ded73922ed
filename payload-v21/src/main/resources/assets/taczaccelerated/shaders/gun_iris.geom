#version 400 core
// With Iris, turns each quad (4 vertices, drawn as lines with adjacency) of gun_transform_v21.vsh's output into
// Iris's padded 56-byte entity vertices, 4 points per quad in order: the vertex as gun_transform_v21.vsh packs it,
// the normal from the quad's own corners (as iris_direct.glsl rebuilds it), iris_Entity (3 x i16) at 36,
// mc_midTexCoord (the quad's mean UV, 2 floats) at 42 and at_tangent (4 x i8, handedness in w) at 50. Transform
// feedback writes 32-bit words, so the last five varyings are words that straddle those fields.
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

uint signedByte(float value) {
    return uint(int(clamp(value, -1.0, 1.0) * 127.0)) & 255u;
}

void main() {
    vec3 p0 = PackedPosition[0], p1 = PackedPosition[1], p2 = PackedPosition[2], p3 = PackedPosition[3];
    vec2 uv0 = PackedUV[0], uv1 = PackedUV[1], uv2 = PackedUV[2];
    // The quad's normal from its diagonals, turned to the side its vertex normal points to.
    precise vec3 d1 = p2 - p0;
    precise vec3 d2 = p3 - p1;
    precise vec3 normal = cross(d1, d2);
    normal = normal * inversesqrt(dot(normal, normal));
    uint packedNormal = PackedNormal[0];
    vec3 vertexNormal = vec3(ivec3(int(packedNormal << 24), int(packedNormal << 16), int(packedNormal << 8)) >> 24);
    if (dot(normal, vertexNormal) < 0.0) normal = -normal;
    precise vec2 mid = (PackedUV[0] + PackedUV[1] + PackedUV[2] + PackedUV[3]) * 0.25;
    // The tangent along the texture's u direction, with the handedness of the texture's v direction.
    precise vec3 e1 = p1 - p0;
    precise vec3 e2 = p2 - p0;
    precise vec2 t1 = uv1 - uv0;
    precise vec2 t2 = uv2 - uv0;
    precise float area = t1.x * t2.y - t2.x * t1.y;
    float r = area == 0.0 ? 0.0 : 1.0 / area;
    precise vec3 t = (e1 * t2.y - e2 * t1.y) * r;
    precise vec3 b = (e2 * t1.x - e1 * t2.x) * r;
    t = t - normal * dot(normal, t);
    float length2 = dot(t, t);
    t = length2 == 0.0 ? vec3(0.0) : t * inversesqrt(length2);
    float handed = dot(cross(normal, t), b) < 0.0 ? -1.0 : 1.0;
    uint nx = signedByte(normal.x), ny = signedByte(normal.y), nz = signedByte(normal.z);
    uint midU = floatBitsToUint(mid.x), midV = floatBitsToUint(mid.y);
    uint tx = signedByte(t.x), ty = signedByte(t.y), tz = signedByte(t.z), tw = signedByte(handed);
    for (int i = 0; i < 4; i++) {
        IrisPosition = PackedPosition[i];
        IrisColor = PackedColor[i];
        IrisUV = PackedUV[i];
        IrisOverlay = PackedOverlay[i];
        IrisLight = PackedLight[i];
        IrisNormal = nx | ny << 8 | nz << 16;
        IrisIds01 = (uint(IrisIds.x) & 65535u) | uint(IrisIds.y) << 16;
        IrisId2MidU = (uint(IrisIds.z) & 65535u) | midU << 16;
        IrisMidUV = midU >> 16 | midV << 16;
        IrisMidVTangent = midV >> 16 | tx << 16 | ty << 24;
        IrisTangentPad = tz | tw << 8;
        gl_Position = vec4(PackedPosition[i], 1.0);
        EmitVertex();
        EndPrimitive();
    }
}
