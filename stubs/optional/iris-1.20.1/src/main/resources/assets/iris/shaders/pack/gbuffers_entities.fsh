#version 330 core
// The stand-in's built-in shader pack: its entity fragment program (albedo into colortex0).
uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec4 color;
in vec2 uv;
in vec2 mid;
in vec3 normal;
flat in ivec3 entity;

out vec4 colortex0;

void main() {
    // Item ids (set while an item is drawn) tint nothing in the stand-in pack, but are read as packs read them.
    vec4 albedo = texture(Sampler0, uv) * color * ColorModulator * (entity.z < 0 ? 0.5 : 1.0);
    if (albedo.a < 0.1) {
        discard;
    }
    colortex0 = albedo;
}
