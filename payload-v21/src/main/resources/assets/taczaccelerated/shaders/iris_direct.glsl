// Appended by IrisDirectSource to a shader pack's vertex shader, whose main becomes taczt_pack_main: while
// taczt_DirectEnabled is set, the pack's Iris inputs come from the gun's cached mesh (taczt_Source: per vertex
// (x, y, z, bone slot) and (u, v, 0, 0)) and the bone palette (taczt_Palette, 10 texels a bone from
// taczt_PaletteBase), as gun_transform_v21.vsh and gun_iris.geom would have written them. The mesh holds no
// normal: the normal, mean UV and tangent come from the quad's four vertices (the element buffer keeps the
// original vertex ids, so gl_VertexID / 4 * 4 is the quad's first).
uniform int taczt_DirectEnabled;
uniform samplerBuffer taczt_Source;
uniform samplerBuffer taczt_Palette;
uniform int taczt_PaletteBase;
uniform ivec3 taczt_Ids;

void main() {
    TACZT_INITIALIZE
    if (taczt_DirectEnabled != 0) {
        int first = gl_VertexID / 4 * 4, corner = gl_VertexID - first;
        vec4 source[4];
        vec2 uvs[4];
        for (int i = 0; i < 4; i++) {
            source[i] = texelFetch(taczt_Source, (first + i) * 2);
            uvs[i] = texelFetch(taczt_Source, (first + i) * 2 + 1).xy;
        }
        int base = taczt_PaletteBase + int(source[corner].w) * 10;
        vec4 c0 = texelFetch(taczt_Palette, base), c1 = texelFetch(taczt_Palette, base + 1);
        vec4 c2 = texelFetch(taczt_Palette, base + 2), c3 = texelFetch(taczt_Palette, base + 3);
        mat3 normalMatrix = mat3(texelFetch(taczt_Palette, base + 4).xyz, texelFetch(taczt_Palette, base + 5).xyz,
                texelFetch(taczt_Palette, base + 6).xyz);
        vec4 color = texelFetch(taczt_Palette, base + 7), lightOverlay = texelFetch(taczt_Palette, base + 8);
        vec3 p[4];
        for (int i = 0; i < 4; i++) {
            vec3 local = source[i].xyz;
            precise vec3 position = c0.xyz * local.x;
            position = position + c1.xyz * local.y;
            position = position + c2.xyz * local.z;
            position = position + c3.xyz;
            p[i] = position;
        }
        vec3 p0 = p[0], p1 = p[1], p2 = p[2], p3 = p[3];
        vec2 uv0 = uvs[0], uv1 = uvs[1], uv2 = uvs[2];
        precise vec3 d1 = p2 - p0;
        precise vec3 d2 = p3 - p1;
        precise vec3 normal = cross(d1, d2);
        normal = normal * inversesqrt(dot(normal, normal));
        // Turned to the side the bone's normal matrix turns the quad's own (bone-local) normal to.
        vec3 facing = normalMatrix * cross(source[2].xyz - source[0].xyz, source[3].xyz - source[1].xyz);
        if (dot(normal, facing) < 0.0) normal = -normal;
        precise vec2 mid = (uvs[0] + uvs[1] + uvs[2] + uvs[3]) * 0.25;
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
        iris_Position = p[corner];
        iris_Color = vec4(uvec4(color * 255.0) & 255u) / 255.0;
        iris_Normal = vec3(ivec3(clamp(normal, -1.0, 1.0) * 127.0)) / 127.0;
        iris_UV0 = uvs[corner];
        iris_UV1 = ivec2(lightOverlay.zw);
        iris_UV2 = ivec2(lightOverlay.xy);
        iris_Entity = taczt_Ids;
        TACZT_OPTIONAL
    }
    taczt_pack_main();
}
