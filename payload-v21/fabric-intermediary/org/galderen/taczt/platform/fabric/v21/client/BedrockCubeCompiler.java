/*
 * Turns Bedrock polygon arrays into flat, cached geometry and writes it out as vertices, either to
 * a vertex consumer or straight into a byte buffer. geometry() resolves an array to a
 * CompiledGeometry in three steps: a per-thread last-hit slot, then a shared map, then
 * CompiledGeometry.create on a miss. compile() culls by the geometry's bounding box and then picks
 * the VANILLA or SCALAR emitter from the static mode. The scalar emitter drops to cheaper loops
 * when the pose is identity or translation only. tryPacked() and pack() form a separate path that
 * writes whole cubes as 36-byte vertex records for a sink that accepts them. The mode, sparse and
 * packed switches are volatile statics that any thread can flip between calls.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_287;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BedrockCubeCompiler {
    /**
     * Per-thread vector given to method_56820 as its output, so each polygon's normal is resolved
     * without allocating; its contents hold only until the next polygon on the same thread.
     */
    private static final ThreadLocal<Vector3f> NORMAL_SCRATCH = ThreadLocal.withInitial(Vector3f::new);
    /**
     * Starts as SCALAR unless the system property taczt.render.cubeMode equals VANILLA in any
     * letter case; use() replaces it at runtime.
     */
    private static volatile Mode mode = defaultMode();
    /**
     * Fixed at class load; when true, compile() times each emitted cube through GunRenderProfiler,
     * recorded separately for each mode.
     */
    private static final boolean PROFILE_CUBES = Boolean.parseBoolean(
            System.getProperty("taczt.profile.cubes", "false"));
    /**
     * Read only by omitsEmptyFaces; empty faces are dropped from compiled geometry whatever this
     * holds.
     */
    private static volatile boolean sparseEnabled = true;
    /**
     * On by default; any value of taczt.render.packedVertices other than a case-insensitive true
     * turns it off, because parseBoolean treats everything else as false.
     */
    private static volatile boolean packedEnabled = Boolean.parseBoolean(
            System.getProperty("taczt.render.packedVertices", "true"));
    /**
     * Boolean.getBoolean reads the system property taczt.benchmark.packed, so counting is off
     * unless that property is set to true.
     */
    private static final boolean COUNT_PACKED = Boolean.getBoolean("taczt.benchmark.packed");
    private static long packedCubes;
    /**
     * When the cache holds this many entries, the next miss empties it completely instead of
     * evicting single entries.
     */
    private static final int MAX_COMPILED_GEOMETRIES = 4096;
    /**
     * Arrays do not override equals or hashCode, so entries are keyed by array identity: an equal
     * but distinct array is compiled again.
     */
    private static final Map<BedrockPolygon[], CompiledGeometry> GEOMETRY_CACHE =
            new ConcurrentHashMap<>();
    /**
     * Per-thread memo of the last array looked up, compared by reference before the shared map is
     * touched.
     */
    private static final ThreadLocal<GeometryLookup> LAST_GEOMETRY =
            ThreadLocal.withInitial(GeometryLookup::new);

    private BedrockCubeCompiler() {
    }

    public static Mode mode() {
        return mode;
    }

    public static void use(Mode requestedMode) {
        mode = requestedMode;
    }

    public static void useSparse(boolean enabled) {
        sparseEnabled = enabled;
    }

    public static void usePacked(boolean enabled) {
        packedEnabled = enabled;
    }

    /**
     * Hands a whole compiled cube to the packed sink and reports whether it was written; on false
     * the caller must emit the vertices another way. The conditions short-circuit in order: the
     * packed switch, the consumer's exact runtime class being class_287 (a subclass fails), the
     * consumer implementing PackedGunVertexSink, and the sink's own acceptance.
     */
    public static boolean tryPacked(CompiledGeometry geometry,
                                    class_4587.class_4665 pose,
                                    class_4588 consumer,
                                    int light,
                                    int overlay,
                                    float red,
                                    float green,
                                    float blue,
                                    float alpha) {
        boolean written = packedEnabled
                && consumer.getClass() == class_287.class
                && consumer instanceof PackedGunVertexSink sink
                && sink.taczt$writeCube(geometry, pose, light, overlay, red, green, blue, alpha);
        if (written && COUNT_PACKED) packedCubes++;
        return written;
    }

    /**
     * Running total of cubes written by tryPacked; it stays zero unless taczt.benchmark.packed is
     * true.
     */
    public static long packedCubes() {
        return packedCubes;
    }

    /**
     * Writes every kept vertex into output as a 36-byte record starting at offset, using absolute
     * puts so the buffer's position does not move; output needs vertexCount() * 36 bytes from
     * offset. Each record holds the position as three floats, then packed color, u and v floats,
     * overlay, light and the packed normal.
     */
    public static void pack(CompiledGeometry geometry,
                            class_4587.class_4665 pose,
                            ByteBuffer output,
                            int offset,
                            int light,
                            int overlay,
                            float red,
                            float green,
                            float blue,
                            float alpha) {
        Matrix4f m = pose.method_23761();
        Matrix3f n = pose.method_23762();
        // Color bytes go R, G, B, A from the low bits up, each channel truncated: red 1, green
        // 0.5, blue 0, alpha 1 gives 255 | 127 << 8 | 0 << 16 | 255 << 24. Values outside 0 to 1
        // are not clamped; only the low 8 bits survive the mask.
        int color = (int)(red * 255.0F) & 0xFF
                | ((int)(green * 255.0F) & 0xFF) << 8
                | ((int)(blue * 255.0F) & 0xFF) << 16
                | ((int)(alpha * 255.0F) & 0xFF) << 24;
        // Running vertex index across all polygons; it indexes positions and uvs, while offset
        // moves 36 bytes per vertex.
        int vertex = 0;

        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            int ni = polygon * 3;
            float nx = geometry.normals[ni];
            float ny = geometry.normals[ni + 1];
            float nz = geometry.normals[ni + 2];
            // The normal is rotated by the 3x3 matrix n once per polygon. Each component goes
            // through VertexEmission.normalIntValue and is masked to a byte, and the bytes are
            // packed X, Y, Z from the low bits with the top byte zero; every vertex of the polygon
            // shares this value.
            int normal = VertexEmission.normalIntValue(nx * n.m00() + ny * n.m10() + nz * n.m20()) & 0xFF
                    | (VertexEmission.normalIntValue(nx * n.m01() + ny * n.m11() + nz * n.m21()) & 0xFF) << 8
                    | (VertexEmission.normalIntValue(nx * n.m02() + ny * n.m12() + nz * n.m22()) & 0xFF) << 16;
            // For vertex counts 4 and 4, the second polygon covers vertices 4 to 7, so its first
            // position is at index 12 and its first record at the starting offset plus 144.
            int end = vertex + geometry.polygonVertexCounts[polygon];
            while (vertex < end) {
                int pi = vertex * 3;
                int ui = vertex * 2;
                float x = geometry.positions[pi];
                float y = geometry.positions[pi + 1];
                float z = geometry.positions[pi + 2];
                // Position is the row vector times the 4x4 matrix m, including the translation m30
                // to m32, with no perspective divide.
                output.putFloat(offset, x * m.m00() + y * m.m10() + z * m.m20() + m.m30());
                output.putFloat(offset + 4, x * m.m01() + y * m.m11() + z * m.m21() + m.m31());
                output.putFloat(offset + 8, x * m.m02() + y * m.m12() + z * m.m22() + m.m32());
                output.putInt(offset + 12, color);
                output.putFloat(offset + 16, geometry.uvs[ui]);
                output.putFloat(offset + 20, geometry.uvs[ui + 1]);
                output.putInt(offset + 24, overlay);
                output.putInt(offset + 28, light);
                output.putInt(offset + 32, normal);
                vertex++;
                offset += 36;
            }
        }
    }

    /**
     * Empties the shared cache for every thread but resets only the calling thread's last-hit
     * slot; another thread keeps its memoized geometry until it asks for a different array.
     */
    public static void clear() {
        GEOMETRY_CACHE.clear();
        LAST_GEOMETRY.remove();
    }

    /**
     * Looks up or builds the compiled form of the array, then emits it through the
     * CompiledGeometry overload.
     */
    public static void compile(BedrockPolygon[] polygons,
                               class_4587.class_4665 pose,
                               class_4588 consumer,
                               int light,
                               int overlay,
                               float red,
                               float green,
                               float blue,
                               float alpha) {
        compile(geometry(polygons), pose, consumer, light, overlay, red, green, blue, alpha);
    }

    /**
     * Returns the cached compiled form so callers can cull, test or pack it without emitting.
     */
    public static CompiledGeometry prepare(BedrockPolygon[] polygons) {
        return geometry(polygons);
    }

    /**
     * Runs the same bounding-box test that compile() runs first, on the geometry's local bounds
     * and the pose matrix.
     */
    public static boolean culled(CompiledGeometry geometry, class_4587.class_4665 pose) {
        return FixedModelCulling.outside(
                pose.method_23761(),
                geometry.minX,
                geometry.minY,
                geometry.minZ,
                geometry.maxX,
                geometry.maxY,
                geometry.maxZ);
    }

    /**
     * True when sparse mode is on and compilation dropped at least one face; for example, six
     * polygons of which two were degenerate give polygonCount 4, which is less than 6.
     */
    public static boolean omitsEmptyFaces(CompiledGeometry geometry, BedrockPolygon[] polygons) {
        return sparseEnabled && geometry.polygonCount < polygons.length;
    }

    public static void compile(CompiledGeometry geometry,
                               class_4587.class_4665 pose,
                               class_4588 consumer,
                               int light,
                               int overlay,
                               float red,
                               float green,
                               float blue,
                               float alpha) {
        // Culled geometry emits nothing and is never timed by the profiler.
        if (FixedModelCulling.outside(
                pose.method_23761(),
                geometry.minX,
                geometry.minY,
                geometry.minZ,
                geometry.maxX,
                geometry.maxY,
                geometry.maxZ)) return;
        // The volatile mode is read once, so a concurrent use() cannot switch emitters partway
        // through this call.
        Mode activeMode = mode;
        if (!PROFILE_CUBES) {
            if (activeMode == Mode.SCALAR) {
                compileScalar(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            } else {
                compileVanilla(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            }
            return;
        }

        // The timer starts after culling, so the recorded time covers only the chosen emitter.
        long started = GunRenderProfiler.begin();
        if (activeMode == Mode.SCALAR) {
            compileScalar(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            GunRenderProfiler.endCubeScalar(started);
        } else {
            compileVanilla(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            GunRenderProfiler.endCubeVanilla(started);
        }
    }

    /**
     * Emits every vertex with its position transformed by the pose matrix and a normal resolved
     * through method_56820 for each polygon, whatever the matrices hold.
     */
    private static void compileVanilla(CompiledGeometry geometry,
                                       class_4587.class_4665 pose,
                                       class_4588 consumer,
                                       int light,
                                       int overlay,
                                       float red,
                                       float green,
                                       float blue,
                                       float alpha) {
        Matrix4f transform = pose.method_23761();
        Matrix3f normalTransform = pose.method_23762();
        // Matrix entries are copied to locals once, so the vertex loops call no getters.
        float n00 = normalTransform.m00();
        float n01 = normalTransform.m01();
        float n02 = normalTransform.m02();
        float n10 = normalTransform.m10();
        float n11 = normalTransform.m11();
        float n12 = normalTransform.m12();
        float n20 = normalTransform.m20();
        float n21 = normalTransform.m21();
        float n22 = normalTransform.m22();
        float m00 = transform.m00();
        float m01 = transform.m01();
        float m02 = transform.m02();
        float m10 = transform.m10();
        float m11 = transform.m11();
        float m12 = transform.m12();
        float m20 = transform.m20();
        float m21 = transform.m21();
        float m22 = transform.m22();
        float m30 = transform.m30();
        float m31 = transform.m31();
        float m32 = transform.m32();
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float sourceNormalX = geometry.normals[polygon * 3];
            float sourceNormalY = geometry.normals[polygon * 3 + 1];
            float sourceNormalZ = geometry.normals[polygon * 3 + 2];
            float normalX = sourceNormalX * n00 + sourceNormalY * n10 + sourceNormalZ * n20;
            float normalY = sourceNormalX * n01 + sourceNormalY * n11 + sourceNormalZ * n21;
            float normalZ = sourceNormalX * n02 + sourceNormalY * n12 + sourceNormalZ * n22;
            // The emitted normal is the vector that method_56820 writes into the thread's scratch
            // vector from the stored normal; it replaces the values computed above, and every
            // vertex of the polygon shares it.
            Vector3f resolvedNormal = pose.method_56820(
                    sourceNormalX,
                    sourceNormalY,
                    sourceNormalZ,
                    NORMAL_SCRATCH.get());
            normalX = resolvedNormal.x;
            normalY = resolvedNormal.y;
            normalZ = resolvedNormal.z;
            // vertexOffset counts the vertices of earlier polygons, giving this polygon's start in
            // positions (three floats each) and uvs (two floats each).
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                float x = geometry.positions[index];
                float y = geometry.positions[index + 1];
                float z = geometry.positions[index + 2];
                float positionX = x * m00 + y * m10 + z * m20 + m30;
                float positionY = x * m01 + y * m11 + z * m21 + m31;
                float positionZ = x * m02 + y * m12 + z * m22 + m32;
                int uvIndex = (vertexOffset + vertex) * 2;
                VertexEmission.vertex(consumer,
                        positionX,
                        positionY,
                        positionZ,
                        red,
                        green,
                        blue,
                        alpha,
                        geometry.uvs[uvIndex],
                        geometry.uvs[uvIndex + 1],
                        overlay,
                        light,
                        normalX,
                        normalY,
                        normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Emits the same vertices as compileVanilla for a general pose, but first checks for identity
     * matrices and, if found, passes the work to loops that skip the matrix math.
     */
    private static void compileScalar(CompiledGeometry geometry,
                                      class_4587.class_4665 pose,
                                      class_4588 consumer,
                                      int light,
                                      int overlay,
                                      float red,
                                      float green,
                                      float blue,
                                      float alpha) {
        Matrix4f transform = pose.method_23761();
        Matrix3f normalTransform = pose.method_23762();
        float n00 = normalTransform.m00();
        float n01 = normalTransform.m01();
        float n02 = normalTransform.m02();
        float n10 = normalTransform.m10();
        float n11 = normalTransform.m11();
        float n12 = normalTransform.m12();
        float n20 = normalTransform.m20();
        float n21 = normalTransform.m21();
        float n22 = normalTransform.m22();
        float m00 = transform.m00();
        float m01 = transform.m01();
        float m02 = transform.m02();
        float m10 = transform.m10();
        float m11 = transform.m11();
        float m12 = transform.m12();
        float m20 = transform.m20();
        float m21 = transform.m21();
        float m22 = transform.m22();
        float m30 = transform.m30();
        float m31 = transform.m31();
        float m32 = transform.m32();
        // These are exact float comparisons, so a rotation or scale that is off by any rounding
        // error takes the general loop. In the shortcut loops the stored normals are emitted
        // untransformed, which is valid because the normal matrix is identity.
        if (n00 == 1.0F && n01 == 0.0F && n02 == 0.0F
                && n10 == 0.0F && n11 == 1.0F && n12 == 0.0F
                && n20 == 0.0F && n21 == 0.0F && n22 == 1.0F
                && m00 == 1.0F && m01 == 0.0F && m02 == 0.0F
                && m10 == 0.0F && m11 == 1.0F && m12 == 0.0F
                && m20 == 0.0F && m21 == 0.0F && m22 == 1.0F) {
            // With zero translation, positions pass through unchanged; otherwise only the
            // translation column is added.
            if (m30 == 0.0F && m31 == 0.0F && m32 == 0.0F) {
                compileRaw(geometry, consumer, light, overlay, red, green, blue, alpha);
            } else {
                compileTranslated(geometry, consumer, light, overlay, red, green, blue, alpha, m30, m31, m32);
            }
            return;
        }
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float sourceNormalX = geometry.normals[polygon * 3];
            float sourceNormalY = geometry.normals[polygon * 3 + 1];
            float sourceNormalZ = geometry.normals[polygon * 3 + 2];
            float normalX = n00 * sourceNormalX + n10 * sourceNormalY + n20 * sourceNormalZ;
            float normalY = n01 * sourceNormalX + n11 * sourceNormalY + n21 * sourceNormalZ;
            float normalZ = n02 * sourceNormalX + n12 * sourceNormalY + n22 * sourceNormalZ;
            Vector3f resolvedNormal = pose.method_56820(
                    sourceNormalX,
                    sourceNormalY,
                    sourceNormalZ,
                    NORMAL_SCRATCH.get());
            normalX = resolvedNormal.x;
            normalY = resolvedNormal.y;
            normalZ = resolvedNormal.z;
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                float x = geometry.positions[index];
                float y = geometry.positions[index + 1];
                float z = geometry.positions[index + 2];
                float transformedX = m00 * x + m10 * y + m20 * z + m30;
                float transformedY = m01 * x + m11 * y + m21 * z + m31;
                float transformedZ = m02 * x + m12 * y + m22 * z + m32;
                int uvIndex = (vertexOffset + vertex) * 2;
                VertexEmission.vertex(consumer,
                        transformedX,
                        transformedY,
                        transformedZ,
                        red,
                        green,
                        blue,
                        alpha,
                        geometry.uvs[uvIndex],
                        geometry.uvs[uvIndex + 1],
                        overlay,
                        light,
                        normalX,
                        normalY,
                        normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Used when both matrices are identity apart from translation: the offset is added to each
     * stored position, so 0.5, 0, 0 with offset 1, 2, 3 is emitted at 1.5, 2, 3, and the stored
     * normal is emitted as it is.
     */
    private static void compileTranslated(CompiledGeometry geometry,
                                          class_4588 consumer,
                                          int light,
                                          int overlay,
                                          float red,
                                          float green,
                                          float blue,
                                          float alpha,
                                          float xOffset,
                                          float yOffset,
                                          float zOffset) {
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float normalX = geometry.normals[polygon * 3];
            float normalY = geometry.normals[polygon * 3 + 1];
            float normalZ = geometry.normals[polygon * 3 + 2];
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                int uvIndex = (vertexOffset + vertex) * 2;
                VertexEmission.vertex(consumer,
                        geometry.positions[index] + xOffset,
                        geometry.positions[index + 1] + yOffset,
                        geometry.positions[index + 2] + zOffset,
                        red,
                        green,
                        blue,
                        alpha,
                        geometry.uvs[uvIndex],
                        geometry.uvs[uvIndex + 1],
                        overlay,
                        light,
                        normalX,
                        normalY,
                        normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Identity pose with zero translation: stored positions and normals are emitted directly.
     */
    private static void compileRaw(CompiledGeometry geometry,
                                   class_4588 consumer,
                                   int light,
                                   int overlay,
                                   float red,
                                   float green,
                                   float blue,
                                   float alpha) {
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            int normalIndex = polygon * 3;
            float normalX = geometry.normals[normalIndex];
            float normalY = geometry.normals[normalIndex + 1];
            float normalZ = geometry.normals[normalIndex + 2];
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int positionIndex = (vertexOffset + vertex) * 3;
                int uvIndex = (vertexOffset + vertex) * 2;
                VertexEmission.vertex(consumer,
                        geometry.positions[positionIndex],
                        geometry.positions[positionIndex + 1],
                        geometry.positions[positionIndex + 2],
                        red,
                        green,
                        blue,
                        alpha,
                        geometry.uvs[uvIndex],
                        geometry.uvs[uvIndex + 1],
                        overlay,
                        light,
                        normalX,
                        normalY,
                        normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Any other value, or no property at all, selects SCALAR.
     */
    private static Mode defaultMode() {
        return "VANILLA".equalsIgnoreCase(System.getProperty("taczt.render.cubeMode"))
                ? Mode.VANILLA
                : Mode.SCALAR;
    }

    /**
     * Building happens outside the map, so two threads that miss on the same array can both
     * compile it; putIfAbsent keeps whichever result was stored first, and both threads return
     * that one.
     */
    private static CompiledGeometry geometry(BedrockPolygon[] polygons) {
        GeometryLookup last = LAST_GEOMETRY.get();
        if (last.polygons == polygons) return last.geometry;

        CompiledGeometry cached = GEOMETRY_CACHE.get(polygons);
        if (cached != null) {
            last.polygons = polygons;
            last.geometry = cached;
            return cached;
        }

        CompiledGeometry compiled = CompiledGeometry.create(polygons);
        // The whole cache is cleared before inserting, so frequently used entries are dropped too
        // and rebuilt on their next miss, while each thread's last-hit slot still points at its
        // old geometry.
        if (GEOMETRY_CACHE.size() >= MAX_COMPILED_GEOMETRIES) {
            GEOMETRY_CACHE.clear();
        }
        CompiledGeometry raced = GEOMETRY_CACHE.putIfAbsent(polygons, compiled);
        // A non-null raced value means another thread stored first; returning it keeps every
        // caller on the same instance.
        CompiledGeometry result = raced == null ? compiled : raced;
        last.polygons = polygons;
        last.geometry = result;
        return result;
    }

    /**
     * VANILLA always uses the general transform; SCALAR adds shortcuts for identity and
     * translation-only poses.
     */
    public enum Mode {
        VANILLA,
        SCALAR
    }

    /**
     * Mutable, but each instance belongs to one thread through LAST_GEOMETRY, so its fields need
     * no synchronization.
     */
    private static final class GeometryLookup {
        private BedrockPolygon[] polygons;
        private CompiledGeometry geometry;
    }

    /**
     * Immutable flattened geometry: vertex counts for each polygon, xyz positions and u, v pairs
     * stored one vertex after another, one normal for each polygon, and a local bounding box for
     * culling. Empty faces are already removed, so polygonCount can be lower than the source array
     * length.
     */
    public static final class CompiledGeometry {
        private final int polygonCount;
        private final int[] polygonVertexCounts;
        private final float[] positions;
        private final float[] uvs;
        private final float[] normals;
        private final float minX;
        private final float minY;
        private final float minZ;
        private final float maxX;
        private final float maxY;
        private final float maxZ;

        /**
         * Counts only kept vertices, which take three floats each.
         */
        public int vertexCount() {
            return positions.length / 3;
        }

        /**
         * True when every kept polygon has exactly four vertices, and also when there are none.
         */
        public boolean quads() {
            for (int count : polygonVertexCounts) if (count != 4) return false;
            return true;
        }

        private CompiledGeometry(int polygonCount,
                                 int[] polygonVertexCounts,
                                 float[] positions,
                                 float[] uvs,
                                 float[] normals) {
            this.polygonCount = polygonCount;
            this.polygonVertexCounts = polygonVertexCounts;
            this.positions = positions;
            this.uvs = uvs;
            this.normals = normals;
            // Bounds start at opposite infinities so the first position sets them; with no
            // positions, the minimum stays at positive infinity and the maximum at negative
            // infinity.
            float lowX = Float.POSITIVE_INFINITY, lowY = Float.POSITIVE_INFINITY, lowZ = Float.POSITIVE_INFINITY;
            float highX = Float.NEGATIVE_INFINITY, highY = Float.NEGATIVE_INFINITY, highZ = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < positions.length; i += 3) {
                lowX = Math.min(lowX, positions[i]);
                lowY = Math.min(lowY, positions[i + 1]);
                lowZ = Math.min(lowZ, positions[i + 2]);
                highX = Math.max(highX, positions[i]);
                highY = Math.max(highY, positions[i + 1]);
                highZ = Math.max(highZ, positions[i + 2]);
            }
            minX = lowX;
            minY = lowY;
            minZ = lowZ;
            maxX = highX;
            maxY = highY;
            maxZ = highZ;
        }

        /**
         * Works in two passes: the first counts kept polygons and vertices to size the arrays
         * exactly, and the second fills them. Both passes must skip the same faces, or the writes
         * would run past the arrays.
         */
        private static CompiledGeometry create(BedrockPolygon[] polygons) {
            int vertexTotal = 0;
            int polygonTotal = 0;
            for (BedrockPolygon polygon : polygons) {
                if (emptyFace(polygon)) continue;
                vertexTotal += polygon.vertices.length;
                polygonTotal++;
            }
            int[] vertexCounts = new int[polygonTotal];
            float[] positions = new float[vertexTotal * 3];
            float[] uvs = new float[vertexTotal * 2];
            float[] normals = new float[polygonTotal * 3];
            int vertexOffset = 0;
            int polygonIndex = 0;
            for (BedrockPolygon polygon : polygons) {
                if (emptyFace(polygon)) continue;
                vertexCounts[polygonIndex] = polygon.vertices.length;
                normals[polygonIndex * 3] = polygon.normal.x;
                normals[polygonIndex * 3 + 1] = polygon.normal.y;
                normals[polygonIndex * 3 + 2] = polygon.normal.z;
                for (BedrockVertex vertex : polygon.vertices) {
                    int positionIndex = vertexOffset * 3;
                    // Positions are scaled by 1/16, so 16 source units become 1.0 and 8 become
                    // 0.5; UVs are copied unscaled.
                    positions[positionIndex] = vertex.pos.x * 0.0625F;
                    positions[positionIndex + 1] = vertex.pos.y * 0.0625F;
                    positions[positionIndex + 2] = vertex.pos.z * 0.0625F;
                    int uvIndex = vertexOffset * 2;
                    uvs[uvIndex] = vertex.u;
                    uvs[uvIndex + 1] = vertex.v;
                    vertexOffset++;
                }
                polygonIndex++;
            }
            return new CompiledGeometry(polygonTotal, vertexCounts, positions, uvs, normals);
        }

        /**
         * A face is empty when it has no vertices or when every vertex has the same position and
         * u, v as the first; a single-vertex face counts as empty because the loop never runs.
         * Positions are compared with equals and UVs with ==.
         */
        private static boolean emptyFace(BedrockPolygon polygon) {
            if (polygon.vertices.length == 0) return true;
            BedrockVertex first = polygon.vertices[0];
            for (int i = 1; i < polygon.vertices.length; i++) {
                BedrockVertex vertex = polygon.vertices[i];
                if (!first.pos.equals(vertex.pos)
                        || first.u != vertex.u || first.v != vertex.v) return false;
            }
            return true;
        }
    }
}
