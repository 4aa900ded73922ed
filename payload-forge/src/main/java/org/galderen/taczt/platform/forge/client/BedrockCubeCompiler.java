/*
 * Turns arrays of BedrockPolygon faces into flat, cached vertex data and streams it to a
 * VertexConsumer in one of several ways, chosen per call. Callers get a CompiledGeometry from
 * prepare or through compile, which looks it up first in a per-thread single-entry memo and then
 * in a shared identity-keyed map. Before drawing, compile drops geometry whose box
 * FixedModelCulling.outside rejects, then dispatches on the volatile mode to a vanilla or scalar
 * loop. tryPacked instead hands the whole cube to a PackedGunVertexSink, and pack writes the
 * 36-byte layout straight into a ByteBuffer. Static flags set from system properties, and
 * changeable at runtime through use, useSparse and usePacked, steer these choices for every
 * thread.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferVertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BedrockCubeCompiler {
    /**
     * VANILLA always multiplies by the full pose; SCALAR first checks for an exact identity
     * rotation and scale and takes shortcuts when it finds one.
     */
    public enum Mode { VANILLA, SCALAR }

    /**
     * Volatile so a mode switched by use on one thread is seen by render threads; it starts as
     * SCALAR unless the cubeMode property says VANILLA.
     */
    private static volatile Mode mode = defaultMode();
    private static final boolean PROFILE_CUBES = Boolean.parseBoolean(System.getProperty("taczt.profile.cubes", "false"));
    /**
     * Only changes what omitsEmptyFaces reports; create drops empty faces whether or not this is
     * set.
     */
    private static volatile boolean sparseEnabled = true;
    /**
     * Read on every tryPacked call, so turning it off makes every later tryPacked return false at
     * once.
     */
    private static volatile boolean packedEnabled = Boolean.parseBoolean(System.getProperty("taczt.render.packedVertices", "true"));
    private static final boolean COUNT_PACKED = Boolean.getBoolean("taczt.benchmark.packed");
    /**
     * Only incremented when the taczt.benchmark.packed property was true at class load; otherwise
     * it stays at zero.
     */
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
     * Returns true only when the whole cube was written through the sink; on false nothing here
     * has drawn it, and the caller still has to emit the vertices some other way.
     */
    public static boolean tryPacked(CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        // The exact-class test rejects subclasses of BufferBuilder even if they implement the
        // sink, and short-circuiting means taczt$writeCube runs only after every earlier check
        // passes.
        boolean written = packedEnabled && consumer.getClass() == BufferBuilder.class && consumer instanceof PackedGunVertexSink sink && sink.taczt$writeCube(geometry, pose, light, overlay, red, green, blue, alpha);
        if (written && COUNT_PACKED) {
            packedCubes++;
        }
        return written;
    }

    public static long packedCubes() {
        return packedCubes;
    }

    // Writes 36-byte vertices: position, packed color, uv, overlay, light, packed normal.
    public static void pack(CompiledGeometry geometry, PoseStack.Pose pose, ByteBuffer output, int offset, int light, int overlay, float red, float green, float blue, float alpha) {
        org.joml.Matrix4f m = pose.m_252922_();
        org.joml.Matrix3f n = pose.m_252943_();
        // Each channel is scaled to 0..255 and masked into its own byte, red lowest; red 1.0,
        // green 0.5, blue 0 and alpha 1.0 give 255 | 127 << 8 | 0 << 16 | 255 << 24.
        int color = (int) (red * 255f) & 255 | ((int) (green * 255f) & 255) << 8 | ((int) (blue * 255f) & 255) << 16 | ((int) (alpha * 255f) & 255) << 24;
        // vertexOffset runs across all polygons, so the flat position and uv arrays are read in
        // the same order create filled them.
        for (int vertexOffset = 0, polygon = 0; polygon < geometry.polygonCount; polygon++) {
            int ni = polygon * 3;
            float sourceNormalX = geometry.normals[ni], sourceNormalY = geometry.normals[ni + 1], sourceNormalZ = geometry.normals[ni + 2];
            // One normal is computed per polygon and shared by its vertices; each transformed
            // component goes through BufferVertexConsumer.m_85774_, and its low 8 bits fill one
            // byte, with the fourth byte left zero.
            int normal = BufferVertexConsumer.m_85774_(sourceNormalX * n.m00() + sourceNormalY * n.m10() + sourceNormalZ * n.m20()) & 255
                    | (BufferVertexConsumer.m_85774_(sourceNormalX * n.m01() + sourceNormalY * n.m11() + sourceNormalZ * n.m21()) & 255) << 8
                    | (BufferVertexConsumer.m_85774_(sourceNormalX * n.m02() + sourceNormalY * n.m12() + sourceNormalZ * n.m22()) & 255) << 16;
            // end marks where this polygon's vertices stop in the flat arrays; with two quads, the
            // first covers vertices 0 to 3 and the second 4 to 7.
            int end = vertexOffset + geometry.polygonVertexCounts[polygon];
            while (vertexOffset < end) {
                int pi = vertexOffset * 3;
                int ui = vertexOffset * 2;
                float sourceX = geometry.positions[pi], sourceY = geometry.positions[pi + 1], sourceZ = geometry.positions[pi + 2];
                // JOML's mCR is column C, row R, so each output sums one matrix row against x, y,
                // z plus the translation in column 3.
                output.putFloat(offset, sourceX * m.m00() + sourceY * m.m10() + sourceZ * m.m20() + m.m30());
                output.putFloat(offset + 4, sourceX * m.m01() + sourceY * m.m11() + sourceZ * m.m21() + m.m31());
                output.putFloat(offset + 8, sourceX * m.m02() + sourceY * m.m12() + sourceZ * m.m22() + m.m32());
                output.putInt(offset + 12, color);
                output.putFloat(offset + 16, geometry.uvs[ui]);
                output.putFloat(offset + 20, geometry.uvs[ui + 1]);
                output.putInt(offset + 24, overlay);
                output.putInt(offset + 28, light);
                output.putInt(offset + 32, normal);
                vertexOffset++;
                offset += 36;
            }
        }
    }

    /**
     * Once the cache holds this many entries, the next new array empties it entirely rather than
     * evicting single entries.
     */
    private static final int MAX_COMPILED_GEOMETRIES = 4096;
    /**
     * Arrays do not override equals or hashCode, so entries are keyed by array identity; an equal
     * but distinct BedrockPolygon[] gets its own compiled copy.
     */
    private static final Map<BedrockPolygon[], CompiledGeometry> GEOMETRY_CACHE = new ConcurrentHashMap<>();
    /**
     * Each thread keeps the last array it looked up and its result, which avoids the map lookup
     * when the same model part is drawn again in a row.
     */
    private static final ThreadLocal<GeometryLookup> LAST_GEOMETRY = ThreadLocal.withInitial(GeometryLookup::new);

    /**
     * ThreadLocal.remove only resets the calling thread's memo; memos on other threads keep their
     * last geometry until they look up a different array.
     */
    public static void clear() {
        GEOMETRY_CACHE.clear();
        LAST_GEOMETRY.remove();
    }

    public static void compile(BedrockPolygon[] polygons, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        compile(geometry(polygons), pose, consumer, light, overlay, red, green, blue, alpha);
    }

    public static CompiledGeometry prepare(BedrockPolygon[] polygons) {
        return geometry(polygons);
    }

    /**
     * Uses the same box test as compile, so callers can skip work for geometry that compile would
     * reject anyway.
     */
    public static boolean culled(CompiledGeometry geometry, PoseStack.Pose pose) {
        return FixedModelCulling.outside(pose.m_252922_(), geometry.minX, geometry.minY, geometry.minZ, geometry.maxX, geometry.maxY, geometry.maxZ);
    }

    /**
     * True when create dropped at least one face, for example 6 source faces but only 5 compiled,
     * and the sparse flag is on.
     */
    public static boolean omitsEmptyFaces(CompiledGeometry geometry, BedrockPolygon[] polygons) {
        return sparseEnabled && geometry.polygonCount < polygons.length;
    }

    public static void compile(CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        // The box is in model space, after the 1/16 scaling, and is tested against the pose matrix
        // before any vertex is written; rejected geometry emits nothing and, when profiling, is
        // not timed.
        if (FixedModelCulling.outside(pose.m_252922_(), geometry.minX, geometry.minY, geometry.minZ, geometry.maxX, geometry.maxY, geometry.maxZ)) {
            return;
        }
        // mode is read once so that a concurrent use call cannot change which loop runs and which
        // profiler counter is charged.
        Mode activeMode = mode;
        if (!PROFILE_CUBES) {
            if (activeMode == Mode.SCALAR) {
                compileScalar(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            } else {
                compileVanilla(geometry, pose, consumer, light, overlay, red, green, blue, alpha);
            }
            return;
        }
        // Profiling wraps only the chosen loop, so vanilla and scalar time go to separate counters
        // for comparison.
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
     * Copying the matrix entries into locals keeps the per-vertex arithmetic off the matrix
     * objects; the result matches compileScalar's general path.
     */
    private static void compileVanilla(CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        Matrix4f transform = pose.m_252922_();
        Matrix3f normalTransform = pose.m_252943_();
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
            // The normal is multiplied by the 3x3 normal matrix without renormalising, so a scaled
            // pose gives a normal that is not unit length.
            float normalX = sourceNormalX * n00 + sourceNormalY * n10 + sourceNormalZ * n20;
            float normalY = sourceNormalX * n01 + sourceNormalY * n11 + sourceNormalZ * n21;
            float normalZ = sourceNormalX * n02 + sourceNormalY * n12 + sourceNormalZ * n22;
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                // The vertex's flat index is its global number times 3 for positions and times 2
                // for uvs; vertex 1 of the second quad is number 5, so positions start at 15 and
                // uvs at 10.
                int index = (vertexOffset + vertex) * 3;
                float x = geometry.positions[index];
                float y = geometry.positions[index + 1];
                float z = geometry.positions[index + 2];
                float positionX = x * m00 + y * m10 + z * m20 + m30;
                float positionY = x * m01 + y * m11 + z * m21 + m31;
                float positionZ = x * m02 + y * m12 + z * m22 + m32;
                int uvIndex = (vertexOffset + vertex) * 2;
                consumer.m_5954_(positionX, positionY, positionZ, red, green, blue, alpha, geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1], overlay, light, normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Same output as compileVanilla, but it first checks whether the arithmetic can be skipped.
     */
    private static void compileScalar(CompiledGeometry geometry, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        Matrix4f transform = pose.m_252922_();
        Matrix3f normalTransform = pose.m_252943_();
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
        // Identity rotation/scale: skip the matrix multiply, only translating if needed.
        if (n00 == 1f && n01 == 0f && n02 == 0f && n10 == 0f && n11 == 1f && n12 == 0f && n20 == 0f && n21 == 0f && n22 == 1f
                && m00 == 1f && m01 == 0f && m02 == 0f && m10 == 0f && m11 == 1f && m12 == 0f && m20 == 0f && m21 == 0f && m22 == 1f) {
            // Exact float comparisons: a component that is off by one rounding step falls through
            // to the full multiply below, which still gives a correct result.
            if (m30 == 0f && m31 == 0f && m32 == 0f) {
                compileRaw(geometry, consumer, light, overlay, red, green, blue, alpha);
            } else {
                compileTranslated(geometry, consumer, light, overlay, red, green, blue, alpha, m30, m31, m32);
            }
            return;
        }
        // General path, used when any rotation or scale entry differs from identity.
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float sourceNormalX = geometry.normals[polygon * 3];
            float sourceNormalY = geometry.normals[polygon * 3 + 1];
            float sourceNormalZ = geometry.normals[polygon * 3 + 2];
            float normalX = n00 * sourceNormalX + n10 * sourceNormalY + n20 * sourceNormalZ;
            float normalY = n01 * sourceNormalX + n11 * sourceNormalY + n21 * sourceNormalZ;
            float normalZ = n02 * sourceNormalX + n12 * sourceNormalY + n22 * sourceNormalZ;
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
                consumer.m_5954_(transformedX, transformedY, transformedZ, red, green, blue, alpha, geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1], overlay, light, normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Only valid when both matrices are identity, which is why normals are passed on untransformed
     * and only the translation is added.
     */
    private static void compileTranslated(CompiledGeometry geometry, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha, float xOffset, float yOffset, float zOffset) {
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float normalX = geometry.normals[polygon * 3];
            float normalY = geometry.normals[polygon * 3 + 1];
            float normalZ = geometry.normals[polygon * 3 + 2];
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                int uvIndex = (vertexOffset + vertex) * 2;
                consumer.m_5954_(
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
                        normalZ
                );
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * Sends the stored model-space positions and normals unchanged; reached only when the pose is
     * exactly the identity.
     */
    private static void compileRaw(CompiledGeometry geometry, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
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
                consumer.m_5954_(geometry.positions[positionIndex], geometry.positions[positionIndex + 1], geometry.positions[positionIndex + 2],
                        red, green, blue, alpha, geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1], overlay, light,
                        normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    private static Mode defaultMode() {
        // Any other value, or no property at all, selects SCALAR; the comparison ignores case, so
        // "vanilla" also works.
        return "VANILLA".equalsIgnoreCase(System.getProperty("taczt.render.cubeMode")) ? Mode.VANILLA : Mode.SCALAR;
    }

    private static CompiledGeometry geometry(BedrockPolygon[] polygons) {
        GeometryLookup last = LAST_GEOMETRY.get();
        // Identity comparison; a thread drawing the same array twice in a row returns here without
        // touching the shared map.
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
        // The size check and clear are not atomic with the insert, so two threads may both clear,
        // and the map can briefly go past the limit by a few entries.
        if (GEOMETRY_CACHE.size() >= MAX_COMPILED_GEOMETRIES) {
            GEOMETRY_CACHE.clear();
        }
        // If another thread stored geometry for the same array first, that copy is used, so all
        // callers share one instance per array.
        CompiledGeometry raced = GEOMETRY_CACHE.putIfAbsent(polygons, compiled);
        CompiledGeometry result = raced == null ? compiled : raced;
        last.polygons = polygons;
        last.geometry = result;
        return result;
    }

    private static final class GeometryLookup {
        private BedrockPolygon[] polygons;
        private CompiledGeometry geometry;
    }

    /**
     * Immutable flat arrays: polygonVertexCounts gives each polygon's length, normals hold 3
     * floats per polygon, positions 3 and uvs 2 per vertex, and the counts add up to
     * positions.length / 3.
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

        public int vertexCount() {
            return positions.length / 3;
        }

        /**
         * A geometry with no polygons also counts as all quads, because the loop never runs.
         */
        public boolean quads() {
            for (int count : polygonVertexCounts) {
                if (count != 4) {
                    return false;
                }
            }
            return true;
        }

        private CompiledGeometry(int polygonCount, int[] polygonVertexCounts, float[] positions, float[] uvs, float[] normals) {
            this.polygonCount = polygonCount;
            this.polygonVertexCounts = polygonVertexCounts;
            this.positions = positions;
            this.uvs = uvs;
            this.normals = normals;
            // With no vertices the bounds stay at positive infinity for the minimum and negative
            // infinity for the maximum.
            float lowX = Float.POSITIVE_INFINITY, lowY = lowX, lowZ = lowX, highX = Float.NEGATIVE_INFINITY, highY = highX, highZ = highX;
            for (int i = 0; i < positions.length; i += 3) {
                lowX = Math.min(lowX, positions[i]); lowY = Math.min(lowY, positions[i + 1]); lowZ = Math.min(lowZ, positions[i + 2]);
                highX = Math.max(highX, positions[i]); highY = Math.max(highY, positions[i + 1]); highZ = Math.max(highZ, positions[i + 2]);
            }
            minX = lowX; minY = lowY; minZ = lowZ; maxX = highX; maxY = highY; maxZ = highZ;
        }

        /**
         * Two passes: the first counts the non-empty faces and their vertices so the arrays can be
         * sized exactly, and the second fills them in the same order.
         */
        private static CompiledGeometry create(BedrockPolygon[] polygons) {
            int vertexTotal = 0;
            int polygonTotal = 0;
            for (BedrockPolygon polygon : polygons) {
                // emptyFace must return the same answer in both passes, or the filled arrays would
                // not match the sizes counted in the first pass.
                if (!emptyFace(polygon)) {
                    vertexTotal += polygon.vertices.length;
                    polygonTotal++;
                }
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
                    // Coordinates are scaled by 1/16, so a vertex at 16 becomes 1.0, while uvs are
                    // copied unchanged.
                    positions[positionIndex] = vertex.pos.x * 0.0625f;
                    positions[positionIndex + 1] = vertex.pos.y * 0.0625f;
                    positions[positionIndex + 2] = vertex.pos.z * 0.0625f;
                    int uvIndex = vertexOffset * 2;
                    uvs[uvIndex] = vertex.u;
                    uvs[uvIndex + 1] = vertex.v;
                    vertexOffset++;
                }
                polygonIndex++;
            }
            return new CompiledGeometry(polygonTotal, vertexCounts, positions, uvs, normals);
        }

        // A face is empty when it has no vertices or all vertices share the same position and uv.
        private static boolean emptyFace(BedrockPolygon polygon) {
            // A face with a single vertex has nothing to compare against, so it falls to the final
            // return and counts as empty too.
            if (polygon.vertices.length == 0) {
                return true;
            }
            BedrockVertex first = polygon.vertices[0];
            for (int i = 1; i < polygon.vertices.length; i++) {
                BedrockVertex vertex = polygon.vertices[i];
                // Positions are compared with equals, while u and v use float !=, so the first
                // difference in either keeps the face.
                if (!first.pos.equals(vertex.pos) || first.u != vertex.u || first.v != vertex.v) {
                    return false;
                }
            }
            return true;
        }
    }
}
