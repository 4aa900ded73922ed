#version 400 core
// The direct draw (DirectGunShader): GunMesh's indexed vertices (location 0 part-local position, 1 uv, 2 normal,
// 3 palette slot) skinned with the bone palette (texture unit 11, set by the JSON's Palette uniform) and fed to the
// render type's own fragment program. Every value is computed and rounded as the transform-feedback path and the
// render type's vertex program compute it from the NEW_ENTITY vertex BufferBuilder writes, so both draw the same
// pixels: bytes for the colour and normal, signed shorts for overlay and light.
layout(location = 0) in vec3 SourcePosition;
layout(location = 1) in vec2 SourceUV;
layout(location = 2) in vec3 SourceNormal;
layout(location = 3) in int SourceSlot;

uniform samplerBuffer Palette;
uniform int PaletteBase;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat3 IViewRotMat;
uniform int FogShape;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

invariant gl_Position;
out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;
out vec4 normal;

float colorUnit(float value) {
    precise float scaled = value * 255.0;
    return float(int(scaled) & 255) / 255.0;
}

float normalUnit(float value) {
    precise float scaled = clamp(value, -1.0, 1.0) * 127.0;
    return max(float(int(scaled)) / 127.0, -1.0);
}

// Two 16-bit halves as the signed shorts of UV1 / UV2.
ivec2 shorts(vec2 halves) {
    ivec2 value = ivec2(halves);
    return value - ((value & 0x8000) << 1);
}

void main() {
    int texel = PaletteBase + SourceSlot * 10;
    vec4 m0 = texelFetch(Palette, texel);
    vec4 m1 = texelFetch(Palette, texel + 1);
    vec4 m2 = texelFetch(Palette, texel + 2);
    vec4 m3 = texelFetch(Palette, texel + 3);
    vec3 n0 = texelFetch(Palette, texel + 4).xyz;
    vec3 n1 = texelFetch(Palette, texel + 5).xyz;
    vec3 n2 = texelFetch(Palette, texel + 6).xyz;
    vec4 tint = texelFetch(Palette, texel + 7);
    vec4 light = texelFetch(Palette, texel + 8);
    precise vec3 Position = SourcePosition.x * m0.xyz + SourcePosition.y * m1.xyz + SourcePosition.z * m2.xyz + m3.xyz;
    precise vec3 skinned = SourceNormal.x * n0 + SourceNormal.y * n1 + SourceNormal.z * n2;
    vec3 Normal = vec3(normalUnit(skinned.x), normalUnit(skinned.y), normalUnit(skinned.z));
    vec4 Color = vec4(colorUnit(tint.r), colorUnit(tint.g), colorUnit(tint.b), colorUnit(tint.a));
    ivec2 UV1 = shorts(light.zw);
    ivec2 UV2 = shorts(light.xy);

    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vec3 eye = IViewRotMat * Position;
    vertexDistance = FogShape == 0 ? length(eye) : max(length(eye.xz), abs(eye.y));
    float diffuse = min(1.0, (max(0.0, dot(Light0_Direction, Normal)) + max(0.0, dot(Light1_Direction, Normal))) * 0.6 + 0.4);
    vertexColor = vec4(Color.rgb * diffuse, Color.a);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = SourceUV;
    normal = ProjMat * ModelViewMat * vec4(Normal, 0.0);
}
