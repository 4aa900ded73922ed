#version 330 core
// The stand-in's built-in shader pack: its entity program, reading Iris's entity attributes.
in vec3 iris_Position;
in vec4 iris_Color;
in vec3 iris_Normal;
in vec2 iris_UV0;
in ivec2 iris_UV1;
in ivec2 iris_UV2;
in ivec3 iris_Entity;
in vec4 mc_midTexCoord;
in vec4 at_tangent;

uniform sampler2D Sampler2;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

out vec4 color;
out vec2 uv;
out vec2 mid;
out vec3 normal;
flat out ivec3 entity;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(iris_Position, 1.0);
    float light = min(1.0, (max(0.0, dot(Light0_Direction, iris_Normal)) + max(0.0, dot(Light1_Direction, iris_Normal))) * 0.6 + 0.4);
    color = vec4(iris_Color.rgb * light, iris_Color.a) * texelFetch(Sampler2, iris_UV2 / 16, 0);
    uv = iris_UV0;
    mid = mc_midTexCoord.xy;
    normal = iris_Normal * at_tangent.w;
    entity = iris_Entity;
}
