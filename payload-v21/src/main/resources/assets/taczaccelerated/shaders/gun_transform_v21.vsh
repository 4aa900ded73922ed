#version 400 core
// Skins one cached bone-local gun vertex with its bone's palette record and writes it as one
// DefaultVertexFormat.NEW_ENTITY vertex (36 bytes), the bytes BufferBuilder writes for the same vertex:
// position 3 floats, colour RGBA8, UV 2 floats, overlay 2 x i16, light 2 x i16, normal 3 x i8 and a zero pad.
// Instance i reads its bones at PaletteBase + (i * BoneCount + slot) * 10 texels. With Iris, gun_iris.geom
// reads these outputs and writes Iris's entity layout instead.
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

// A component as BufferBuilder packs it: clamped, times 127, truncated toward zero, low 8 bits.
uint normalByte(float value) {
    return uint(int(clamp(value, -1.0, 1.0) * 127.0)) & 255u;
}

void main() {
    int base = PaletteBase + (gl_InstanceID * BoneCount + Slot) * 10;
    vec4 c0 = texelFetch(Palette, base), c1 = texelFetch(Palette, base + 1);
    vec4 c2 = texelFetch(Palette, base + 2), c3 = texelFetch(Palette, base + 3);
    vec3 n0 = texelFetch(Palette, base + 4).xyz, n1 = texelFetch(Palette, base + 5).xyz;
    vec3 n2 = texelFetch(Palette, base + 6).xyz;
    vec4 color = texelFetch(Palette, base + 7), lightOverlay = texelFetch(Palette, base + 8);
    vec4 flags = texelFetch(Palette, base + 9);
    // Summed in the CPU's order (x, then y, then z, then translation) and never fused, as the pose is applied there.
    precise vec3 position = c0.xyz * Position.x;
    position = position + c1.xyz * Position.y;
    position = position + c2.xyz * Position.z;
    position = position + c3.xyz;
    precise vec3 normal = n0 * Normal.x;
    normal = normal + n1 * Normal.y;
    normal = normal + n2 * Normal.z;
    if (flags.y != 0.0) normal = normal * inversesqrt(dot(normal, normal));
    // Each colour channel truncated from 0..1 to 0..255, in byte order r, g, b, a.
    uvec4 rgba = uvec4(color * 255.0) & 255u;
    PackedPosition = position;
    PackedColor = rgba.r | rgba.g << 8 | rgba.b << 16 | rgba.a << 24;
    PackedUV = UV;
    PackedOverlay = (uint(lightOverlay.z) & 65535u) | uint(lightOverlay.w) << 16;
    PackedLight = (uint(lightOverlay.x) & 65535u) | uint(lightOverlay.y) << 16;
    PackedNormal = normalByte(normal.x) | normalByte(normal.y) << 8 | normalByte(normal.z) << 16;
    gl_Position = vec4(position, 1.0);
}
