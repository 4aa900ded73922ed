// Appended by IrisDirectSource to a shader pack's vertex program, whose main is renamed taczt_pack_main and whose
// Iris attributes are read through taczt_value_* globals. With taczt_DirectEnabled set, the globals are computed
// here from the gun's source vertices (taczt_Source: two texels per vertex, part-local position and palette slot,
// then uv) and the bone palette (taczt_Palette, 160-byte records) instead of vertex attributes, as the 56-byte
// Iris entity vertex of the same pose holds them: bytes for colour and normal, shorts for overlay and light, the
// quad's mean uv and its tangent. The vertex comes from gl_VertexID; its quad is the four vertices from index / 4 * 4.
uniform int taczt_DirectEnabled;
uniform samplerBuffer taczt_Source;
uniform samplerBuffer taczt_Palette;
uniform int taczt_PaletteBase;
uniform ivec3 taczt_Ids;

// Face normals of a cube's six quads in the order the cubes write them (south, north, east, west, up, down).
const vec3 taczt_FaceNormals[6] = vec3[6](vec3(0.0, 0.0, 1.0), vec3(0.0, 0.0, -1.0), vec3(1.0, 0.0, 0.0),
        vec3(-1.0, 0.0, 0.0), vec3(0.0, 1.0, 0.0), vec3(0.0, -1.0, 0.0));

int taczt_record(int vertex) {
    return taczt_PaletteBase + int(texelFetch(taczt_Source, vertex * 2).w) * 10;
}

vec3 taczt_position(int vertex) {
    vec3 source = texelFetch(taczt_Source, vertex * 2).xyz;
    int record = taczt_record(vertex);
    precise vec3 position = source.x * texelFetch(taczt_Palette, record).xyz + source.y * texelFetch(taczt_Palette, record + 1).xyz
            + source.z * texelFetch(taczt_Palette, record + 2).xyz + texelFetch(taczt_Palette, record + 3).xyz;
    return position;
}

vec2 taczt_uv(int vertex) {
    return texelFetch(taczt_Source, vertex * 2 + 1).xy;
}

float taczt_byte(float value, float scale) {
    precise float scaled = value * scale;
    return float(int(scaled)) / scale;
}

ivec2 taczt_shorts(vec2 halves) {
    ivec2 value = ivec2(halves);
    return value - ((value & 0x8000) << 1);
}

// The part-local normal of the vertex's quad: its corners' winding, or, where the quad has no area, the face it
// stands for in its cube.
vec3 taczt_faceNormal(int first) {
    vec3 p0 = texelFetch(taczt_Source, first * 2).xyz;
    vec3 winding = cross(texelFetch(taczt_Source, first * 2 + 2).xyz - p0, texelFetch(taczt_Source, first * 2 + 4).xyz - p0);
    bvec3 zero = equal(winding, vec3(0.0));
    if (all(zero)) {
        return taczt_FaceNormals[first / 4 % 6];
    }
    return int(zero.x) + int(zero.y) + int(zero.z) == 2 ? sign(winding) : normalize(winding);
}

void taczt_tangent(vec3 p0, vec3 p1, vec3 p2, vec2 t0, vec2 t1, vec2 t2, vec3 normal, out vec3 tangent, out float handed) {
    precise vec3 e1 = p1 - p0;
    precise vec3 e2 = p2 - p0;
    precise vec2 d1 = t1 - t0;
    precise vec2 d2 = t2 - t0;
    precise float det = d1.x * d2.y - d2.x * d1.y;
    precise vec3 t = e1 * d2.y - e2 * d1.y;
    precise vec3 b = e2 * d1.x - e1 * d2.x;
    if (det == 0.0 || dot(t, t) == 0.0) {
        tangent = vec3(1.0, 0.0, 0.0);
        handed = 1.0;
        return;
    }
    tangent = normalize(t / det);
    handed = dot(cross(normal, tangent), b / det) < 0.0 ? -1.0 : 1.0;
}

void main() {
TACZT_INITIALIZE
    if (taczt_DirectEnabled != 0) {
        int vertex = gl_VertexID;
        int first = vertex / 4 * 4;
        int record = taczt_record(vertex);
        vec4 tint = texelFetch(taczt_Palette, record + 7);
        vec4 light = texelFetch(taczt_Palette, record + 8);
        vec3 face = taczt_faceNormal(first);
        precise vec3 skinned = face.x * texelFetch(taczt_Palette, record + 4).xyz + face.y * texelFetch(taczt_Palette, record + 5).xyz
                + face.z * texelFetch(taczt_Palette, record + 6).xyz;
        iris_Position = taczt_position(vertex);
        iris_Color = vec4(taczt_byte(tint.r, 255.0), taczt_byte(tint.g, 255.0), taczt_byte(tint.b, 255.0), taczt_byte(tint.a, 255.0));
        iris_Normal = vec3(taczt_byte(clamp(skinned.x, -1.0, 1.0), 127.0), taczt_byte(clamp(skinned.y, -1.0, 1.0), 127.0),
                taczt_byte(clamp(skinned.z, -1.0, 1.0), 127.0));
        iris_UV0 = taczt_uv(vertex);
        iris_UV1 = taczt_shorts(light.zw);
        iris_UV2 = taczt_shorts(light.xy);
        iris_Entity = taczt_Ids;
        vec2 t0 = taczt_uv(first);
        vec2 t1 = taczt_uv(first + 1);
        vec2 t2 = taczt_uv(first + 2);
        vec2 t3 = taczt_uv(first + 3);
        precise vec2 mid = (t0 + t1 + t2 + t3) * 0.25;
        vec3 t;
        float handed;
        taczt_tangent(taczt_position(first), taczt_position(first + 1), taczt_position(first + 2), t0, t1, t2, iris_Normal, t, handed);
TACZT_OPTIONAL
    }
    taczt_pack_main();
}
