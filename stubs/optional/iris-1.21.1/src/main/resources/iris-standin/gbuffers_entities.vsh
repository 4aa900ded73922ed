#version 410 core
// The stand-in pack's entity program: Iris's entity inputs, lit like the game's entities; the entity id, mean texture
// coordinate and tangent go to the pack's second colour output (material data, as packs keep for later passes).
in vec3 iris_Position;
in vec4 iris_Color;
in vec3 iris_Normal;
in vec2 iris_UV0;
in ivec2 iris_UV1;
in ivec2 iris_UV2;
in ivec3 iris_Entity;
in vec4 mc_midTexCoord;
in vec4 at_tangent;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;
flat out ivec3 entity;
out vec4 material;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(iris_Position, 1.0);
    float light0 = max(0.0, dot(normalize(Light0_Direction), iris_Normal));
    float light1 = max(0.0, dot(normalize(Light1_Direction), iris_Normal));
    vertexColor = vec4(iris_Color.rgb * min(1.0, (light0 + light1) * 0.6 + 0.4), iris_Color.a);
    lightMapColor = texelFetch(Sampler2, iris_UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, iris_UV1, 0);
    texCoord0 = iris_UV0;
    entity = iris_Entity;
    material = vec4(mc_midTexCoord.xy, at_tangent.xw);
}
