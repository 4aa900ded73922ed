/*
 * Flattens a BedrockPolygon array once into position, UV and normal arrays, then writes those
 * vertices to a VertexConsumer under a pose on each draw. geometry resolves the flattened form
 * through a one-entry thread-local memo, then a shared cache, then CompiledGeometry.create.
 * compile runs the SCALAR path (the default) or the VANILLA path according to the volatile mode;
 * SCALAR short-cuts identity and translation-only poses. If either profiling system property is
 * set when the class loads, each compile is timed through GunRenderProfiler. use switches the mode
 * for every thread; clear empties the shared cache but only the calling thread's memo.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockPolygon;
import com.tacz.guns.client.model.bedrock.BedrockVertex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BedrockCubeCompiler {
    /**
     * Read once into a local per compile, so a concurrent use() cannot switch paths partway
     * through a draw.
     */
    private static volatile Mode mode = defaultMode();
    /**
     * Evaluated once when the class loads; setting either property afterwards has no effect.
     */
    private static final boolean PROFILE_CUBES = Boolean.getBoolean("taczt.profile.render") || Boolean.getBoolean("taczt.profile.bullets");
    /**
     * On reaching this size the cache is emptied wholesale, not evicted entry by entry.
     */
    private static final int MAX_COMPILED_GEOMETRIES = 4096;
    /**
     * Keys are the polygon arrays themselves; Java arrays hash and compare by identity, so a new
     * array with the same polygons is compiled again.
     */
    private static final Map<BedrockPolygon[], CompiledGeometry> GEOMETRY_CACHE = new ConcurrentHashMap<>();
    /**
     * Per-thread memo of the last array resolved, letting repeated draws of the same part skip the
     * map lookup.
     */
    private static final ThreadLocal<GeometryLookup> LAST_GEOMETRY = ThreadLocal.withInitial(GeometryLookup::new);

    private BedrockCubeCompiler() {
    }

    public static Mode mode() {
        return mode;
    }

    public static void use(Mode requestedMode) {
        mode = requestedMode;
    }

    public static void clear() {
        GEOMETRY_CACHE.clear();
        LAST_GEOMETRY.remove();
    }

    public static void compile(BedrockPolygon[] polygons,
                               PoseStack.Pose pose,
                               VertexConsumer consumer,
                               int light,
                               int overlay,
                               float red,
                               float green,
                               float blue,
                               float alpha) {
        // Resolves, and on a miss compiles and caches, the geometry before emitting it.
        compile(geometry(polygons), pose, consumer, light, overlay, red, green, blue, alpha);
    }

    /**
     * Returns the same cached instance the polygon overload would use, so a caller can keep it and
     * call the CompiledGeometry overload directly.
     */
    public static CompiledGeometry prepare(BedrockPolygon[] polygons) {
        return geometry(polygons);
    }

    public static void compile(CompiledGeometry geometry,
                               PoseStack.Pose pose,
                               VertexConsumer consumer,
                               int light,
                               int overlay,
                               float red,
                               float green,
                               float blue,
                               float alpha) {
        Mode activeMode = mode;
        // The unprofiled branch skips the begin/end calls entirely; the profiled branch runs the
        // same path and records its time under the cube counter matching the mode.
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

    private static void compileVanilla(CompiledGeometry geometry,
                                       PoseStack.Pose pose,
                                       VertexConsumer consumer,
                                       int light,
                                       int overlay,
                                       float red,
                                       float green,
                                       float blue,
                                       float alpha) {
        Matrix4f transform = pose.m_252922_();
        Matrix3f normalTransform = pose.m_252943_();
        // Matrix elements are copied to locals once per call so the inner loops make no getter
        // calls.
        float n00 = normalTransform.m00(), n01 = normalTransform.m01(), n02 = normalTransform.m02();
        float n10 = normalTransform.m10(), n11 = normalTransform.m11(), n12 = normalTransform.m12();
        float n20 = normalTransform.m20(), n21 = normalTransform.m21(), n22 = normalTransform.m22();
        float m00 = transform.m00(), m01 = transform.m01(), m02 = transform.m02();
        float m10 = transform.m10(), m11 = transform.m11(), m12 = transform.m12();
        float m20 = transform.m20(), m21 = transform.m21(), m22 = transform.m22();
        float m30 = transform.m30(), m31 = transform.m31(), m32 = transform.m32();
        int vertexOffset = 0;
        // positions holds 3 floats and uvs 2 per vertex, laid out polygon after polygon, so
        // vertexOffset is the first vertex of the current polygon; e.g. with two 4-vertex
        // polygons, vertex 2 of polygon 1 reads positions[(4+2)*3] = positions[18].
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            float sourceNormalX = geometry.normals[polygon * 3];
            float sourceNormalY = geometry.normals[polygon * 3 + 1];
            float sourceNormalZ = geometry.normals[polygon * 3 + 2];
            // The normal is multiplied by the 3x3 normal matrix once per polygon and shared by all
            // its vertices; JOML names elements mCR as column C, row R, so n10 is row 0, column 1.
            float normalX = sourceNormalX * n00 + sourceNormalY * n10 + sourceNormalZ * n20;
            float normalY = sourceNormalX * n01 + sourceNormalY * n11 + sourceNormalZ * n21;
            float normalZ = sourceNormalX * n02 + sourceNormalY * n12 + sourceNormalZ * n22;
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                float x = geometry.positions[index];
                float y = geometry.positions[index + 1];
                float z = geometry.positions[index + 2];
                // Affine transform: the 3x3 part times the position plus the translation m30..m32;
                // the bottom row m03..m33 is not read.
                float positionX = x * m00 + y * m10 + z * m20 + m30;
                float positionY = x * m01 + y * m11 + z * m21 + m31;
                float positionZ = x * m02 + y * m12 + z * m22 + m32;
                int uvIndex = (vertexOffset + vertex) * 2;
                // Emits one vertex with the transformed position, the tint, this vertex's UV pair,
                // overlay, light and the polygon's transformed normal.
                consumer.m_5954_(positionX, positionY, positionZ,
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light,
                        normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    private static void compileScalar(CompiledGeometry geometry,
                                      PoseStack.Pose pose,
                                      VertexConsumer consumer,
                                      int light,
                                      int overlay,
                                      float red,
                                      float green,
                                      float blue,
                                      float alpha) {
        Matrix4f transform = pose.m_252922_();
        Matrix3f normalTransform = pose.m_252943_();
        float n00 = normalTransform.m00(), n01 = normalTransform.m01(), n02 = normalTransform.m02();
        float n10 = normalTransform.m10(), n11 = normalTransform.m11(), n12 = normalTransform.m12();
        float n20 = normalTransform.m20(), n21 = normalTransform.m21(), n22 = normalTransform.m22();
        float m00 = transform.m00(), m01 = transform.m01(), m02 = transform.m02();
        float m10 = transform.m10(), m11 = transform.m11(), m12 = transform.m12();
        float m20 = transform.m20(), m21 = transform.m21(), m22 = transform.m22();
        float m30 = transform.m30(), m31 = transform.m31(), m32 = transform.m32();
        // Identity rotation/scale: skip the matrix multiply and emit raw or merely translated positions.
        if (n00 == 1.0F && n01 == 0.0F && n02 == 0.0F
                && n10 == 0.0F && n11 == 1.0F && n12 == 0.0F
                && n20 == 0.0F && n21 == 0.0F && n22 == 1.0F
                && m00 == 1.0F && m01 == 0.0F && m02 == 0.0F
                && m10 == 0.0F && m11 == 1.0F && m12 == 0.0F
                && m20 == 0.0F && m21 == 0.0F && m22 == 1.0F) {
            // Reached only when both 3x3 parts are exactly identity; the comparisons are exact, so
            // a diagonal of 0.99999994 from composed rotations takes the general path below
            // instead.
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
            // Each Math.fma rounds its multiply and add together once, so results can differ from
            // the VANILLA path in the last bits.
            float normalX = Math.fma(n00, sourceNormalX, Math.fma(n10, sourceNormalY, n20 * sourceNormalZ));
            float normalY = Math.fma(n01, sourceNormalX, Math.fma(n11, sourceNormalY, n21 * sourceNormalZ));
            float normalZ = Math.fma(n02, sourceNormalX, Math.fma(n12, sourceNormalY, n22 * sourceNormalZ));
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int index = (vertexOffset + vertex) * 3;
                float x = geometry.positions[index];
                float y = geometry.positions[index + 1];
                float z = geometry.positions[index + 2];
                // Same affine transform as the vanilla path, with the translation as the innermost
                // addend.
                float transformedX = Math.fma(m00, x, Math.fma(m10, y, Math.fma(m20, z, m30)));
                float transformedY = Math.fma(m01, x, Math.fma(m11, y, Math.fma(m21, z, m31)));
                float transformedZ = Math.fma(m02, x, Math.fma(m12, y, Math.fma(m22, z, m32)));
                int uvIndex = (vertexOffset + vertex) * 2;
                consumer.m_5954_(transformedX, transformedY, transformedZ,
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light,
                        normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    private static void compileTranslated(CompiledGeometry geometry,
                                          VertexConsumer consumer,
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
            // The normal matrix is identity here, so stored normals pass through unchanged.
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
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light,
                        normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    private static void compileRaw(CompiledGeometry geometry,
                                   VertexConsumer consumer,
                                   int light,
                                   int overlay,
                                   float red,
                                   float green,
                                   float blue,
                                   float alpha) {
        int vertexOffset = 0;
        for (int polygon = 0; polygon < geometry.polygonCount; polygon++) {
            // Called only when the pose is exactly identity with zero translation, so positions
            // and normals are emitted as compiled.
            int normalIndex = polygon * 3;
            float normalX = geometry.normals[normalIndex];
            float normalY = geometry.normals[normalIndex + 1];
            float normalZ = geometry.normals[normalIndex + 2];
            int vertexCount = geometry.polygonVertexCounts[polygon];
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int positionIndex = (vertexOffset + vertex) * 3;
                int uvIndex = (vertexOffset + vertex) * 2;
                consumer.m_5954_(
                        geometry.positions[positionIndex], geometry.positions[positionIndex + 1], geometry.positions[positionIndex + 2],
                        red, green, blue, alpha,
                        geometry.uvs[uvIndex], geometry.uvs[uvIndex + 1],
                        overlay, light,
                        normalX, normalY, normalZ);
            }
            vertexOffset += vertexCount;
        }
    }

    /**
     * VANILLA is reached only through use().
     */
    private static Mode defaultMode() {
        return Mode.SCALAR;
    }

    private static CompiledGeometry geometry(BedrockPolygon[] polygons) {
        GeometryLookup last = LAST_GEOMETRY.get();
        // Reference comparison: matches only the same array instance this thread resolved last.
        if (last.polygons == polygons) {
            return last.geometry;
        }
        CompiledGeometry cached = GEOMETRY_CACHE.get(polygons);
        // Shared cache hit; it is also stored in this thread's memo before returning.
        if (cached != null) {
            last.polygons = polygons;
            last.geometry = cached;
            return cached;
        }
        // Compiled outside any lock, so two threads missing on the same array may both compile;
        // putIfAbsent keeps whichever landed first and both return that one.
        CompiledGeometry compiled = CompiledGeometry.create(polygons);
        if (GEOMETRY_CACHE.size() >= MAX_COMPILED_GEOMETRIES) {
            // Once 4096 arrays are cached, the next new array empties the map and becomes its
            // first entry; memos on other threads still hold their last geometry.
            GEOMETRY_CACHE.clear();
        }
        CompiledGeometry raced = GEOMETRY_CACHE.putIfAbsent(polygons, compiled);
        CompiledGeometry result = raced == null ? compiled : raced;
        last.polygons = polygons;
        last.geometry = result;
        return result;
    }

    /**
     * One per thread; holds the array and its compiled form from that thread's latest lookup.
     */
    private static final class GeometryLookup {
        private BedrockPolygon[] polygons;
        private CompiledGeometry geometry;
    }

    /**
     * Chooses which emit loop compile runs; both pass the same arguments to the consumer per
     * vertex.
     */
    public enum Mode {
        VANILLA,
        SCALAR
    }

    /**
     * Flattened copy of a polygon array: per-polygon vertex counts and normals, plus per-vertex
     * scaled positions and UVs in polygon order.
     */
    public static final class CompiledGeometry {
        private final int polygonCount;
        private final int[] polygonVertexCounts;
        private final float[] positions;
        private final float[] uvs;
        private final float[] normals;

        private CompiledGeometry(int polygonCount, int[] polygonVertexCounts, float[] positions, float[] uvs, float[] normals) {
            this.polygonCount = polygonCount;
            this.polygonVertexCounts = polygonVertexCounts;
            this.positions = positions;
            this.uvs = uvs;
            this.normals = normals;
        }

        private static CompiledGeometry create(BedrockPolygon[] polygons) {
            // A first pass sums vertex counts so each array is allocated once at its exact size;
            // e.g. six quads give 24 vertices, 72 position floats, 48 UV floats and 18 normal
            // floats.
            int vertexTotal = 0;
            for (BedrockPolygon polygon : polygons) {
                vertexTotal += polygon.vertices.length;
            }
            int[] vertexCounts = new int[polygons.length];
            float[] positions = new float[vertexTotal * 3];
            float[] uvs = new float[vertexTotal * 2];
            float[] normals = new float[polygons.length * 3];
            int vertexOffset = 0;
            for (int polygonIndex = 0; polygonIndex < polygons.length; polygonIndex++) {
                BedrockPolygon polygon = polygons[polygonIndex];
                vertexCounts[polygonIndex] = polygon.vertices.length;
                // Normals are copied without scaling; only positions are converted.
                normals[polygonIndex * 3] = polygon.normal.x;
                normals[polygonIndex * 3 + 1] = polygon.normal.y;
                normals[polygonIndex * 3 + 2] = polygon.normal.z;
                for (BedrockVertex vertex : polygon.vertices) {
                    int positionIndex = vertexOffset * 3;
                    // Model units are pixels; 1/16 converts them to block units.
                    positions[positionIndex] = vertex.pos.x * 0.0625F;
                    positions[positionIndex + 1] = vertex.pos.y * 0.0625F;
                    positions[positionIndex + 2] = vertex.pos.z * 0.0625F;
                    int uvIndex = vertexOffset * 2;
                    uvs[uvIndex] = vertex.u;
                    uvs[uvIndex + 1] = vertex.v;
                    // Counts across polygons, so polygon k's vertices follow directly after
                    // polygon k-1's, matching how the emit loops advance vertexOffset.
                    vertexOffset++;
                }
            }
            return new CompiledGeometry(polygons.length, vertexCounts, positions, uvs, normals);
        }
    }
}
