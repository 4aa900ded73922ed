/*
 * Turns arrays of Bedrock polygons into flattened, cached geometry and writes it as vertices,
 * either through a VertexConsumer or as packed 36-byte records into a ByteBuffer. geometry()
 * builds each CompiledGeometry once per polygon array and keeps it in a shared map, with a
 * per-thread shortcut for the array used last. The box-cull check in compile() runs before any
 * vertex is emitted. The volatile mode then picks the vanilla or scalar path, and the scalar path
 * drops to raw or translate-only loops when the pose has no rotation or scale. The static flags
 * are read from system properties and can be changed at run time through use, useSparse and
 * usePacked.
 */
package org.galderen.taczt.platform.v21.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BedrockCubeCompiler {
    /**
     * Per-thread output vector for pose.transformNormal, so polygons do not allocate and
     * concurrent renders never share one result.
     */
    private static final ThreadLocal<Vector3f> NORMAL_SCRATCH = ThreadLocal.withInitial(Vector3f::new);
    /**
     * Volatile so a use() call on one thread is seen by render threads. compile() reads it once
     * per call.
     */
    private static volatile Mode mode = defaultMode();

    public enum Mode {
        VANILLA, SCALAR
    }

    /**
     * Read once when the class loads. When false, compile() never calls the profiler.
     */
    private static final boolean PROFILE_CUBES =
            Boolean.parseBoolean(System.getProperty("taczt.profile.cubes", "false"));

    /**
     * Only affects what omitsEmptyFaces reports. CompiledGeometry.create drops empty faces
     * whatever this flag says.
     */
    private static volatile boolean sparseEnabled = true;
    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so any other property value
     * turns packing off at start.
     */
    private static volatile boolean packedEnabled = Boolean.parseBoolean(
            System.getProperty("taczt.render.packedVertices", "true"));
    /**
     * True only when the named system property is "true". It gates the packedCubes counter.
     */
    private static final boolean COUNT_PACKED = Boolean.getBoolean("taczt.benchmark.packed");
    private static long packedCubes;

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
     * Returns false so the caller can fall back to compile() when packing is off, when the
     * consumer's exact class is not BufferBuilder (subclasses fail the getClass test), when it is
     * not a PackedGunVertexSink, or when the sink declines the cube. It returns true only after
     * the sink has written the cube.
     */
    public static boolean tryPacked(CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!packedEnabled
                || consumer.getClass() != BufferBuilder.class
                || !(consumer instanceof PackedGunVertexSink sink)) {
            return false;
        }
        if (!sink.taczt$writeCube(geometry, pose, light, overlay, red, green, blue, alpha)) {
            return false;
        }
        if (COUNT_PACKED) {
            packedCubes++;
        }
        return true;
    }

    public static long packedCubes() {
        return packedCubes;
    }

    /**
     * Writes every kept vertex of the geometry as a 36-byte record starting at byte offset, using
     * absolute puts so the buffer's position is left alone. The caller must size output for
     * vertexCount() * 36 bytes past offset. Multi-byte values follow the buffer's byte order.
     */
    public static void pack(
            CompiledGeometry geometry,
            PoseStack.Pose pose,
            ByteBuffer output,
            int offset,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f m = pose.pose();
        Matrix3f n = pose.normal();
        // Each channel is scaled to 0..255, truncated and given one byte, with red lowest and
        // alpha highest. For example, alpha 0.5 gives (int) 127.5 = 127 in bits 24 to 31, and red
        // 1.0 gives 255 in bits 0 to 7.
        int color =
                ((int) (red * 255.0F) & 255)
                        | (((int) (green * 255.0F) & 255) << 8)
                        | (((int) (blue * 255.0F) & 255) << 16)
                        | (((int) (alpha * 255.0F) & 255) << 24);

        int vertexOffset = 0;
        // vertexOffset walks the flat position and uv arrays, while polygon indexes the
        // per-polygon normals and counts. This matches the layout built by create.
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            int ni = polygon * 3;
            float nx = geometry.normals[ni];
            float ny = geometry.normals[ni + 1];
            float nz = geometry.normals[ni + 2];
            // The normal goes through the pose's normal matrix once per polygon, and each
            // component becomes one byte via VertexEmission.normalIntValue. All vertices of the
            // polygon share the packed int.
            int normal =
                    (VertexEmission.normalIntValue(nx * n.m00() + ny * n.m10() + nz * n.m20()) & 255)
                            | ((VertexEmission.normalIntValue(nx * n.m01() + ny * n.m11() + nz * n.m21()) & 255) << 8)
                            | ((VertexEmission.normalIntValue(nx * n.m02() + ny * n.m12() + nz * n.m22()) & 255) << 16);

            // end is exclusive. A quad starting at vertex 8 covers vertices 8 to 11, and the next
            // polygon starts at 12.
            int end = vertexOffset + geometry.polygonVertexCounts[polygon];
            // 36 bytes per vertex: position, color, uv, overlay, light, normal
            for (int vertex = vertexOffset; vertex < end; vertex++) {
                int pi = vertex * 3;
                int ui = vertex * 2;
                float x = geometry.positions[pi];
                float y = geometry.positions[pi + 1];
                float z = geometry.positions[pi + 2];
                output.putFloat(offset, x * m.m00() + y * m.m10() + z * m.m20() + m.m30());
                output.putFloat(offset + 4, x * m.m01() + y * m.m11() + z * m.m21() + m.m31());
                output.putFloat(offset + 8, x * m.m02() + y * m.m12() + z * m.m22() + m.m32());
                output.putInt(offset + 12, color);
                output.putFloat(offset + 16, geometry.uvs[ui]);
                output.putFloat(offset + 20, geometry.uvs[ui + 1]);
                output.putInt(offset + 24, overlay);
                output.putInt(offset + 28, light);
                output.putInt(offset + 32, normal);
                offset += 36;
            }
            vertexOffset = end;
        }
    }

    /**
     * Empties the shared cache for all threads, but only resets the calling thread's last-lookup
     * entry. Other threads keep theirs until they look up a different array.
     */
    public static void clear() {
        GEOMETRY_CACHE.clear();
        LAST_GEOMETRY.remove();
    }

    public static void compile(
            BedrockPolygon[] polygons,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        compile(geometry(polygons), pose, consumer, light, overlay, red, green, blue, alpha);
    }

    public static CompiledGeometry prepare(BedrockPolygon[] polygons) {
        return geometry(polygons);
    }

    /**
     * The same bounding-box test compile() runs first, exposed so a caller can skip work before
     * emitting.
     */
    public static boolean culled(CompiledGeometry geometry, PoseStack.Pose pose) {
        return FixedModelCulling.outside(pose.pose(),
                geometry.minX, geometry.minY, geometry.minZ,
                geometry.maxX, geometry.maxY, geometry.maxZ);
    }

    /**
     * True only when sparse reporting is on and create dropped at least one polygon. For example,
     * 6 input faces with 2 collapsed leaves polygonCount 4 < 6.
     */
    public static boolean omitsEmptyFaces(CompiledGeometry geometry, BedrockPolygon[] polygons) {
        return sparseEnabled && geometry.polygonCount < polygons.length;
    }

    public static void compile(
            CompiledGeometry geometry,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // The box is the model-space bounds computed when the geometry was built. When the pose
        // places it outside, no vertex is written.
        if (FixedModelCulling.outside(pose.pose(),
                geometry.minX, geometry.minY, geometry.minZ,
                geometry.maxX, geometry.maxY, geometry.maxZ)) {
            return;
        }
        // Copied to a local so one call uses one path, even if use() switches the mode mid-call.
        Mode activeMode = mode;

        // The profiled branch below runs the same paths but brackets each with begin/end timing
        // calls.
        if (!PROFILE_CUBES) {
            if (activeMode == Mode.SCALAR) {
                compileScalar(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            } else {
                compileVanilla(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            }
            return;
        }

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
     * Computes the position transform per vertex and the normal once per polygon, then emits each
     * vertex through VertexEmission.vertex. Polygons are consumed in the order create stored them.
     */
    private static void compileVanilla(
            CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer,
            int light, int overlay, float red, float green, float blue, float alpha) {
        Matrix4f transform = pose.pose();
        Matrix3f normalTransform = pose.normal();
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
            // The emitted normal comes from pose.transformNormal written into the thread's scratch
            // vector. Its fields are copied out before the next polygon reuses the vector.
            Vector3f resolvedNormal = pose.transformNormal(sourceNormalX, sourceNormalY, sourceNormalZ, NORMAL_SCRATCH.get());
            normalX = resolvedNormal.x;
            normalY = resolvedNormal.y;
            normalZ = resolvedNormal.z;
            int vertexCount = geometry.polygonVertexCounts[polygon];
            // Flat vertex index = vertexOffset + vertex, so positions start at 3 times it and uvs
            // at 2 times it.
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                float x = geometry.positions[index];
                float y = geometry.positions[index + 1];
                float z = geometry.positions[index + 2];
                float positionX = x * m00 + y * m10 + z * m20 + m30;
                float positionY = x * m01 + y * m11 + z * m21 + m31;
                float positionZ = x * m02 + y * m12 + z * m22 + m32;
                int uvIndex = (vertexOffset + vertex) * 2;
                VertexEmission.vertex(consumer, positionX, positionY, positionZ,
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light, normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Same output as the vanilla path for general poses. When the exact-equality test below finds
     * both 3x3 parts are identity, it hands off to loops that skip the multiply.
     */
    private static void compileScalar(
            CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer,
            int light, int overlay, float red, float green, float blue, float alpha) {
        Matrix4f transform = pose.pose();
        Matrix3f normalTransform = pose.normal();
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

        // Identity rotation/scale: skip the matrix multiply entirely
        if (n00 == 1F && n01 == 0F && n02 == 0F
                && n10 == 0F && n11 == 1F && n12 == 0F
                && n20 == 0F && n21 == 0F && n22 == 1F
                && m00 == 1F && m01 == 0F && m02 == 0F
                && m10 == 0F && m11 == 1F && m12 == 0F
                && m20 == 0F && m21 == 0F && m22 == 1F) {
            // With zero translation the positions go out exactly as stored. Otherwise only the
            // offset is added.
            if (m30 == 0F && m31 == 0F && m32 == 0F) {
                compileRaw(geometry, consumer, light, overlay, red, green, blue, alpha);
            } else {
                compileTranslated(geometry, consumer, light, overlay, red, green, blue, alpha, m30, m31, m32);
            }
            return;
        }

        // General case: full affine transform per vertex, with the normal resolved per polygon.
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float sourceNormalX = geometry.normals[polygon * 3];
            float sourceNormalY = geometry.normals[polygon * 3 + 1];
            float sourceNormalZ = geometry.normals[polygon * 3 + 2];
            float normalX = n00 * sourceNormalX + n10 * sourceNormalY + n20 * sourceNormalZ;
            float normalY = n01 * sourceNormalX + n11 * sourceNormalY + n21 * sourceNormalZ;
            float normalZ = n02 * sourceNormalX + n12 * sourceNormalY + n22 * sourceNormalZ;
            // The final normal is read from pose.transformNormal through the per-thread scratch
            // vector.
            Vector3f resolvedNormal = pose.transformNormal(sourceNormalX, sourceNormalY, sourceNormalZ, NORMAL_SCRATCH.get());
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
                VertexEmission.vertex(consumer, transformedX, transformedY, transformedZ,
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light, normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Only reached when both matrices are identity apart from translation. The stored normals are
     * emitted unchanged, and each position gets the pose's m30/m31/m32 added.
     */
    private static void compileTranslated(
            CompiledGeometry geometry, VertexConsumer consumer,
            int light, int overlay, float red, float green, float blue, float alpha,
            float xOffset, float yOffset, float zOffset) {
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
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light, normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Only reached for a pure identity pose. Stored positions, uvs and normals are emitted as they
     * are.
     */
    private static void compileRaw(
            CompiledGeometry geometry, VertexConsumer consumer,
            int light, int overlay, float red, float green, float blue, float alpha) {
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
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light, normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Without the property, equalsIgnoreCase(null) is false, so the default is SCALAR. Only
     * "VANILLA" in any case selects VANILLA.
     */
    private static Mode defaultMode() {
        return "VANILLA".equalsIgnoreCase(System.getProperty("taczt.render.cubeMode"))
                ? Mode.VANILLA
                : Mode.SCALAR;
    }

    /**
     * Cap on cached entries. When reached, the whole map is dropped rather than single entries
     * evicted.
     */
    private static final int MAX_COMPILED_GEOMETRIES = 4096;
    /**
     * Arrays do not override equals or hashCode, so entries are keyed by array identity. An equal
     * but separate array compiles again.
     */
    private static final Map<BedrockPolygon[], CompiledGeometry> GEOMETRY_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-thread memo of the last array and its geometry, so repeated draws of the same array skip
     * the map lookup.
     */
    private static final ThreadLocal<GeometryLookup> LAST_GEOMETRY = ThreadLocal.withInitial(GeometryLookup::new);

    /**
     * Checks the thread's last entry by identity first, then the shared map, and only then
     * compiles. Every branch updates the thread's memo before returning.
     */
    private static CompiledGeometry geometry(BedrockPolygon[] polygons) {
        GeometryLookup last = LAST_GEOMETRY.get();
        if (last.polygons == polygons) {
            return last.geometry;
        }
        CompiledGeometry cached = GEOMETRY_CACHE.get(polygons);
        if (cached != null) {
            last.polygons = polygons;
            last.geometry = cached;
            return cached;
        }

        CompiledGeometry compiled = CompiledGeometry.create(polygons);
        // A full cache is cleared before inserting, so after 4096 distinct arrays the next miss
        // starts an empty map.
        if (GEOMETRY_CACHE.size() >= MAX_COMPILED_GEOMETRIES) {
            GEOMETRY_CACHE.clear();
        }
        // If another thread stored a geometry for this array first, its instance is returned and
        // this one is dropped. This way all threads share one result.
        CompiledGeometry raced = GEOMETRY_CACHE.putIfAbsent(polygons, compiled);
        CompiledGeometry result = raced == null ? compiled : raced;
        last.polygons = polygons;
        last.geometry = result;
        return result;
    }

    /**
     * Mutable holder kept per thread, so it is never shared between threads.
     */
    private static final class GeometryLookup {
        private BedrockPolygon[] polygons;
        private CompiledGeometry geometry;
    }

    /**
     * Flattened, immutable snapshot of the non-empty polygons. positions hold 3 floats per vertex
     * in block units, uvs hold 2 per vertex, and normals hold 3 per polygon, with
     * polygonVertexCounts giving how many consecutive vertices each polygon owns.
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
         * Counts only vertices of kept polygons, since empty faces were dropped in create.
         */
        public int vertexCount() {
            return positions.length / 3;
        }

        /**
         * True when every kept polygon has 4 vertices, and also for geometry with no polygons.
         */
        public boolean quads() {
            for (int count : polygonVertexCounts) {
                if (count != 4) {
                    return false;
                }
            }
            return true;
        }

        private CompiledGeometry(
                int polygonCount,
                int[] polygonVertexCounts,
                float[] positions,
                float[] uvs,
                float[] normals
        ) {
            this.polygonCount = polygonCount;
            this.polygonVertexCounts = polygonVertexCounts;
            this.positions = positions;
            this.uvs = uvs;
            this.normals = normals;
            // Bounds start at opposite infinities and shrink to the positions. With no vertices,
            // min stays positive infinity and max negative infinity.
            float lowX = Float.POSITIVE_INFINITY;
            float lowY = Float.POSITIVE_INFINITY;
            float lowZ = Float.POSITIVE_INFINITY;
            float highX = Float.NEGATIVE_INFINITY;
            float highY = Float.NEGATIVE_INFINITY;
            float highZ = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < positions.length; i += 3) {
                lowX = Math.min(lowX, positions[i]);
                lowY = Math.min(lowY, positions[i + 1]);
                lowZ = Math.min(lowZ, positions[i + 2]);
                highX = Math.max(highX, positions[i]);
                highY = Math.max(highY, positions[i + 1]);
                highZ = Math.max(highZ, positions[i + 2]);
            }
            this.minX = lowX;
            this.minY = lowY;
            this.minZ = lowZ;
            this.maxX = highX;
            this.maxY = highY;
            this.maxZ = highZ;
        }

        /**
         * Two passes over the input: the first counts kept polygons and vertices to size the
         * arrays exactly, and the second fills them. Both passes must apply the same emptyFace
         * test or the indexes would overrun.
         */
        private static CompiledGeometry create(BedrockPolygon[] polygons) {
            int vertexTotal = 0;
            int polygonTotal = 0;
            for (BedrockPolygon polygon : polygons) {
                if (emptyFace(polygon)) {
                    continue;
                }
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
                if (emptyFace(polygon)) {
                    continue;
                }
                vertexCounts[polygonIndex] = polygon.vertices.length;
                normals[polygonIndex * 3] = polygon.normal.x;
                normals[polygonIndex * 3 + 1] = polygon.normal.y;
                normals[polygonIndex * 3 + 2] = polygon.normal.z;
                for (BedrockVertex vertex : polygon.vertices) {
                    int positionIndex = vertexOffset * 3;
                    // Model units are 1/16 of a block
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

        // A face is empty when all its vertices collapse to the same position and uv
        private static boolean emptyFace(BedrockPolygon polygon) {
            // A face with no vertices is empty. A single-vertex face is also empty, because the
            // loop below never runs.
            if (polygon.vertices.length == 0) {
                return true;
            }
            BedrockVertex first = polygon.vertices[0];
            for (int i = 1; i < polygon.vertices.length; i++) {
                BedrockVertex vertex = polygon.vertices[i];
                if (!first.pos.equals(vertex.pos) || first.u != vertex.u || first.v != vertex.v) {
                    return false;
                }
            }
            return true;
        }
    }
}
