#version 420 core
// The gun drawn straight from its cached bone-local mesh (indexed triangles) and the bone palette, in place of
// rendertype_entity_cutout: each vertex gets what that shader gets from a NEW_ENTITY vertex BufferBuilder wrote
// at the bone's pose (colour and normal quantised as the bytes hold them), and the same lighting.
layout(location = 0) in vec3 SourcePosition;
layout(location = 1) in vec2 SourceUV;
layout(location = 2) in vec3 SourceNormal;
layout(location = 3) in int SourceSlot;

// Bound by the renderer on unit 11 as a buffer texture; not a JSON sampler, which would be bound as 2D.
layout(binding = 11) uniform samplerBuffer Palette;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform int FogShape;
uniform int PaletteBase;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    int base = PaletteBase + SourceSlot * 10;
    mat4 pose = mat4(texelFetch(Palette, base), texelFetch(Palette, base + 1),
            texelFetch(Palette, base + 2), texelFetch(Palette, base + 3));
    mat3 normalMatrix = mat3(texelFetch(Palette, base + 4).xyz, texelFetch(Palette, base + 5).xyz,
            texelFetch(Palette, base + 6).xyz);
    vec4 color = texelFetch(Palette, base + 7), lightOverlay = texelFetch(Palette, base + 8);
    vec3 normal = normalMatrix * SourceNormal;
    if (texelFetch(Palette, base + 9).y != 0.0) normal = normalize(normal);
    normal = trunc(clamp(normal, -1.0, 1.0) * 127.0) / 127.0;
    vec3 position = (pose * vec4(SourcePosition, 1.0)).xyz;
    gl_Position = ProjMat * ModelViewMat * vec4(position, 1.0);
    vertexDistance = FogShape == 0 ? length(position) : max(length(position.xz), abs(position.y));
    float light0 = max(0.0, dot(normalize(Light0_Direction), normal));
    float light1 = max(0.0, dot(normalize(Light1_Direction), normal));
    float diffuse = min(1.0, (light0 + light1) * 0.6 + 0.4);
    vec4 byteColor = floor(color * 255.0) / 255.0;
    vertexColor = vec4(byteColor.rgb * diffuse, byteColor.a);
    lightMapColor = texelFetch(Sampler2, ivec2(lightOverlay.xy) / 16, 0);
    overlayColor = texelFetch(Sampler1, ivec2(lightOverlay.zw), 0);
    texCoord0 = SourceUV;
}
