#version 410 core
// The stand-in pack's entity fragment program: lit like the game's entities into the first colour output, cut out below
// alpha 0.1; the entity id and material data into the second.
uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec4 lightMapColor;
in vec4 overlayColor;
in vec2 texCoord0;
flat in ivec3 entity;
in vec4 material;

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 materialData;

void main() {
    vec4 color = texture(Sampler0, texCoord0);
    if (color.a < 0.1) discard;
    color *= vertexColor * ColorModulator;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    fragColor = color * lightMapColor;
    materialData = vec4(vec2(entity.xy) / 65535.0, material.xw);
}
