#version 330 core
// Stand-in for Minecraft 1.21.1's entity render types' program (one plain program for all of them): NEW_ENTITY
// vertices, lit by the two world lights, the overlay and the lightmap looked up per vertex.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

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

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    float light0 = max(0.0, dot(normalize(Light0_Direction), Normal));
    float light1 = max(0.0, dot(normalize(Light1_Direction), Normal));
    vertexColor = vec4(Color.rgb * min(1.0, (light0 + light1) * 0.6 + 0.4), Color.a);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = UV0;
}
