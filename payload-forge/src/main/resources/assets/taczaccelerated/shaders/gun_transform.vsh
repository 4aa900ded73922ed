#version 400 core
// Skins GunMesh vertices (36-byte source: part-local position, uv, normal, palette slot) with the bone palette into
// DefaultVertexFormat.NEW_ENTITY vertices, captured by transform feedback in the order of GunGpuBackend's varyings:
// position, colour, uv, overlay, light, normal = 36 bytes, written as BufferBuilder writes the same vertex.
// Palette record (BonePalette, ten RGBA32F texels per slot): 0-3 pose matrix columns, 4-6 normal matrix columns,
// 7 colour, 8 (light low, light high, overlay low, overlay high), 9 (1, 0, 0, 0).
layout(location = 0) in vec3 Position;
layout(location = 1) in vec2 UV;
layout(location = 2) in vec3 Normal;
layout(location = 3) in int Slot;

uniform samplerBuffer Palette;
uniform int PaletteBase;
uniform int BoneCount;

out vec3 PackedPosition;
flat out uint PackedColor;
out vec2 PackedUV;
flat out uint PackedOverlay;
flat out uint PackedLight;
flat out uint PackedNormal;

// BufferVertexConsumer.normalIntValue: (byte) ((int) (clamp(value) * 127) & 255)
uint normalByte(float value) {
    precise float scaled = clamp(value, -1.0, 1.0) * 127.0;
    return uint(int(scaled) & 255);
}

// (byte) (int) (channel * 255)
uint colorByte(float value) {
    precise float scaled = value * 255.0;
    return uint(int(scaled) & 255);
}

void main() {
    int texel = PaletteBase + (gl_InstanceID * BoneCount + Slot) * 10;
    vec4 m0 = texelFetch(Palette, texel);
    vec4 m1 = texelFetch(Palette, texel + 1);
    vec4 m2 = texelFetch(Palette, texel + 2);
    vec4 m3 = texelFetch(Palette, texel + 3);
    vec3 n0 = texelFetch(Palette, texel + 4).xyz;
    vec3 n1 = texelFetch(Palette, texel + 5).xyz;
    vec3 n2 = texelFetch(Palette, texel + 6).xyz;
    vec4 color = texelFetch(Palette, texel + 7);
    vec4 light = texelFetch(Palette, texel + 8);
    // The cube compiler's sums, term by term and unfused: x * m00 + y * m10 + z * m20 + m30.
    precise vec3 position = Position.x * m0.xyz + Position.y * m1.xyz + Position.z * m2.xyz + m3.xyz;
    precise vec3 normal = Normal.x * n0 + Normal.y * n1 + Normal.z * n2;
    PackedPosition = position;
    PackedColor = colorByte(color.r) | colorByte(color.g) << 8 | colorByte(color.b) << 16 | colorByte(color.a) << 24;
    PackedUV = UV;
    PackedOverlay = uint(light.z) | uint(light.w) << 16;
    PackedLight = uint(light.x) | uint(light.y) << 16;
    PackedNormal = normalByte(normal.x) | normalByte(normal.y) << 8 | normalByte(normal.z) << 16;
}
