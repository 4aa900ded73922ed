/*
 * Skins gun meshes on the GPU and draws them with the current render type's shader, putting the
 * caller's OpenGL bindings back after each call. The constructor links a transform program whose
 * feedback varyings depend on whether an iris bridge is active. It also creates a feedback object,
 * a palette ring and optional direct shaders. upload turns a GunMesh into a Mesh that holds GL
 * objects for each draw path. draw runs the transform program with rasterizer discard, writing
 * skinned vertices into one shared output VertexBuffer, and then draws that buffer as quads.
 * drawDirect draws a single instance straight from the mesh data, and returns false when its path
 * cannot be used so the caller can pick another.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
import org.galderen.taczt.platform.forge.mixin.client.GpuVertexBufferAccess;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.system.MemoryUtil;

public final class GunGpuBackend implements AutoCloseable {
	/**
	 * Read once at class load from a JVM system property. When it is set, draw captures the
	 * framebuffer bindings, and validateState throws if they changed or if a GL error is pending.
	 */
	private static final boolean VALIDATE_STATE = Boolean.getBoolean("taczt.render.validateState");
	/**
	 * Counts validations that passed. It is static, so it is shared by every backend, and it only
	 * grows.
	 */
	public static long stateChecks;

	public final PaletteRing palette;
	public final IrisGpuBridge iris;
	public final String shaderPack;
	private final int program;
	private final int feedback;
	/**
	 * Uniform locations are looked up once after linking. A name the linker dropped yields -1, and
	 * GL silently ignores uniform calls on -1.
	 */
	private final int baseUniform;
	private final int countUniform;
	private final int paletteUniform;
	private final int irisIdsUniform;
	/**
	 * Target of transform feedback and source of the quad draw. Its GL buffer id is reached
	 * through the GpuVertexBufferAccess accessor. It is reused, so each draw overwrites the
	 * previous draw's results.
	 */
	private final VertexBuffer output = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
	/**
	 * Byte size last allocated for output's GL buffer. It grows in ensureOutput and never shrinks.
	 */
	private int capacity;
	private DirectGunShader direct;
	private IrisDirectDraw irisDirect;
	/**
	 * Set when DirectGunShader failed to build, so drawDirect refuses the vanilla path for the
	 * life of this backend.
	 */
	private boolean directFailed;
	public final GpuStageTimers timers;
	/**
	 * Running statistics, bumped by draw and drawDirect and never reset here. directDraws counts
	 * only drawDirect successes, while draws counts both paths.
	 */
	public long directDraws;
	public long verticesDrawn;
	public long trianglesDrawn;
	public long draws;
	public long transforms;
	public long uploadBytes;
	public long instances;

	public GunGpuBackend(boolean mappedPalette) throws IOException {
		RenderSystem.assertOnRenderThread();
		this.iris = IrisGpuBridge.activeBridge();
		this.shaderPack = iris == null ? null : iris.packName();
		// output is built during field initialization, so any failure before the constructor
		// finishes must close it. A failed link deletes its own shaders and program inside link.
		try {
			this.program = link(iris != null);
		} catch (IOException | RuntimeException e) {
			this.output.close();
			throw e;
		}
		this.feedback = GL40.glGenTransformFeedbacks();
		this.baseUniform = GL20.glGetUniformLocation(program, "PaletteBase");
		this.countUniform = GL20.glGetUniformLocation(program, "BoneCount");
		this.paletteUniform = GL20.glGetUniformLocation(program, "Palette");
		this.irisIdsUniform = iris == null ? -1 : GL20.glGetUniformLocation(program, "IrisIds");
		try {
			this.palette = new PaletteRing(mappedPalette);
		} catch (RuntimeException e) {
			this.output.close();
			GL40.glDeleteTransformFeedbacks(feedback);
			GL20.glDeleteProgram(program);
			throw e;
		}
		// Stage timers exist only when the taczt.profile.gpu system property is set, and every
		// timer use below checks for null.
		this.timers = Boolean.getBoolean("taczt.profile.gpu") ? new GpuStageTimers() : null;
		if (iris == null) {
			try {
				this.direct = new DirectGunShader();
			} catch (IOException | RuntimeException e) {
				directFailed = true;
				TacztForge.logBenchmark("DIRECT_UNAVAILABLE " + e);
			}
		}
		if (iris != null && IrisDirectSource.enabled()) {
			this.irisDirect = new IrisDirectDraw();
		}
	}

	/**
	 * Loads the transform vertex shader from the classpath and adds the geometry shader when
	 * irisSource is true. It then declares the feedback varyings and links. Any compile or link
	 * failure throws IOException carrying the GL info log.
	 */
	private static int link(boolean irisSource) throws IOException {
		String vector;
		try (var stream = GunGpuBackend.class.getResourceAsStream("/assets/taczaccelerated/shaders/gun_transform.vsh")) {
			if (stream == null) {
				throw new IOException("Missing gun transform shader");
			}
			vector = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
		int vertex = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
		int geometry = 0;
		int program = GL20.glCreateProgram();
		try {
			GL20.glShaderSource(vertex, vector);
			GL20.glCompileShader(vertex);
			if (GL20.glGetShaderi(vertex, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
				throw new IOException(GL20.glGetShaderInfoLog(vertex));
			}
			GL20.glAttachShader(program, vertex);
			if (irisSource) {
				geometry = GL20.glCreateShader(GL32.GL_GEOMETRY_SHADER);
				try (var stream = GunGpuBackend.class.getResourceAsStream("/assets/taczaccelerated/shaders/gun_iris.geom")) {
					if (stream == null) {
						throw new IOException("Missing Iris geometry shader");
					}
					GL20.glShaderSource(geometry, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
				}
				GL20.glCompileShader(geometry);
				if (GL20.glGetShaderi(geometry, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
					throw new IOException(GL20.glGetShaderInfoLog(geometry));
				}
				GL20.glAttachShader(program, geometry);
			}
			// Varying order fixes the interleaved byte layout written into output. It must match
			// the vertex format used to draw output: iris.transformFeedbackFormat, or the vanilla
			// format chosen in ensureOutput.
			String[] varyings = irisSource
					? new String[] {"IrisPosition", "IrisColor", "IrisUV", "IrisOverlay", "IrisLight", "IrisNormal", "IrisIds01", "IrisId2MidU", "IrisMidUV", "IrisMidVTangent", "IrisTangentPad"}
					: new String[] {"PackedPosition", "PackedColor", "PackedUV", "PackedOverlay", "PackedLight", "PackedNormal"};
			// Feedback varyings only take effect at link time, so this call has to come before
			// glLinkProgram.
			GL30.glTransformFeedbackVaryings(program, varyings, GL30.GL_INTERLEAVED_ATTRIBS);
			GL20.glLinkProgram(program);
			if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
				throw new IOException(GL20.glGetProgramInfoLog(program));
			}
			return program;
		} catch (Throwable e) {
			GL20.glDeleteProgram(program);
			throw e;
		} finally {
			GL20.glDeleteShader(vertex);
			if (geometry != 0) {
				GL20.glDeleteShader(geometry);
			}
		}
	}

	/**
	 * Copies the mesh bytes into a new VBO and VAO for the transform pass. It then builds the
	 * indexed direct copy and, when irisDirect exists, the iris texel source. The previous VAO and
	 * array-buffer bindings are restored whatever happens.
	 */
	public Mesh upload(GunMesh mesh) {
		RenderSystem.assertOnRenderThread();
		int previousVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		int vao = GL30.glGenVertexArrays();
		int vbo = GL15.glGenBuffers();
		// Off-heap staging memory, freed in finally. glBufferData copies the bytes into GL, so the
		// staging memory can be released right after.
		var vertices = MemoryUtil.memAlloc(mesh.vertices.length);
		Mesh result = null;
		try {
			vertices.put(mesh.vertices).flip();
			GL30.glBindVertexArray(vao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
			// 36-byte vertex: position, uv, normal, bone index
			GL20.glEnableVertexAttribArray(0);
			GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0L);
			GL20.glEnableVertexAttribArray(1);
			GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12L);
			GL20.glEnableVertexAttribArray(2);
			GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20L);
			GL20.glEnableVertexAttribArray(3);
			GL30.glVertexAttribIPointer(3, 1, GL11.GL_INT, 36, 32L);
			// Once the Mesh exists, its close releases vao and vbo plus any sub-uploads. That is
			// why the catch block calls close instead of deleting the handles by hand.
			result = new Mesh(mesh, vao, vbo);
			result.uploadIndexed();
			if (irisDirect != null) {
				result.uploadIrisSource();
			}
			return result;
		} catch (Throwable e) {
			if (result != null) {
				result.close();
			} else {
				GL30.glDeleteVertexArrays(vao);
				GL15.glDeleteBuffers(vbo);
			}
			throw e;
		} finally {
			MemoryUtil.memFree(vertices);
			GL30.glBindVertexArray(previousVAO);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
			BufferUploader.m_231208_();
		}
	}

	public void draw(Mesh mesh, int base, int count, RenderType type, Matrix4f view, Matrix4f projection) {
		// Passes the iris bridge's current entity, block entity and item ids, or zeros when there
		// is no iris bridge.
		draw(mesh, base, count, type, view, projection, iris == null ? 0 : iris.entity(), iris == null ? 0 : iris.blockEntity(), iris == null ? 0 : iris.item());
	}

	/**
	 * Draws count instances of one mesh whose bone palettes start at byte base. Example: a
	 * 100-vertex mesh with count 3 gives 300 skinned vertices, which is 75 quads, 450 indices and
	 * 150 triangles.
	 */
	void draw(Mesh mesh, int base, int count, RenderType type, Matrix4f view, Matrix4f projection, int entityId, int blockId, int itemId) {
		RenderSystem.assertOnRenderThread();
		// The framebuffer is captured when there is an iris bridge, so it can be restored, or when
		// validating, so it can be checked. Otherwise frame stays 0 and is never used.
		long frame = iris != null || VALIDATE_STATE ? FramebufferBindings.capture() : 0;
		var previousShader = RenderSystem.getShader();
		int previousVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int previousArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int previousFeedback = GL11.glGetInteger(GL40.GL_TRANSFORM_FEEDBACK_BINDING);
		int previousBuffer = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
		int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		boolean discardEnabled = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
		// The texture-buffer binding belongs to each texture unit, so unit 11 is made active
		// before querying it. The palette is bound on that unit and the Palette sampler is set to
		// 11.
		GlStateManager._activeTexture(GL13.GL_TEXTURE11);
		int previousTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
		try {
			// multiplyExact throws ArithmeticException rather than wrapping to a small or negative
			// size that would undersize output.
			int vertexCount = Math.multiplyExact(mesh.data.vertexCount, count);
			ensureOutput(vertexCount);
			// 160 bytes of palette data per bone; the shader addresses it in 16-byte texels
			palette.upload(base, mesh.data.paletteBones * BonePalette.STRIDE * count);
			if (!palette.persistent) {
				// Counted only when the ring is not persistent, at 160 bytes per bone for every
				// instance.
				uploadBytes += mesh.data.paletteBones * 160L * count;
			}
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
			GlStateManager._glUseProgram(program);
			GL20.glUniform1i(paletteUniform, 11);
			// base is in bytes and the shader wants a texel index. For example, base 3200 becomes
			// texel 200.
			GL20.glUniform1i(baseUniform, base / 16);
			GL20.glUniform1i(countUniform, mesh.data.paletteBones);
			if (iris != null) {
				GL20.glUniform3i(irisIdsUniform, entityId, blockId, itemId);
			}
			// Skin the vertices into the output buffer via transform feedback, without rasterizing
			GL30.glBindVertexArray(mesh.vao);
			GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, feedback);
			// Feedback binding point 0 targets output's GL buffer, which ensureOutput has just
			// sized.
			GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, ((GpuVertexBufferAccess) output).taczt$bufferId());
			GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
			int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.TRANSFORM);
			int marker = RenderPassProfiler.ENABLED
					? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/transform")
					: -1;
			// With the iris geometry shader attached, GL checks the feedback mode against that
			// shader's output type. GL_LINES_ADJACENCY hands four consecutive vertices, one quad,
			// to each geometry invocation, while the plain path feeds each vertex as a point.
			GL30.glBeginTransformFeedback(GL11.GL_POINTS);
			try {
				GL31.glDrawArraysInstanced(iris == null ? GL11.GL_POINTS : GL32.GL_LINES_ADJACENCY, 0, mesh.data.vertexCount, count);
			} finally {
				GL30.glEndTransformFeedback();
				if (timers != null) {
					timers.end(query);
				}
				RenderPassProfiler.end(marker);
			}
			transforms++;
			instances += count;

			// The caller's discard, feedback, program and texture state go back before the render
			// type's setup runs, so that setup sees the caller's bindings. The outer finally
			// repeats this restore so an exception still leaves them intact.
			if (!discardEnabled) {
				GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
			}
			GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, previousFeedback);
			GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousBuffer);
			GlStateManager._glUseProgram(previousProgram);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousTexture);
			GlStateManager._activeTexture(previousActive);
			// Draw the transformed output as quads with the render type's shader
			type.m_110185_();
			try {
				output.m_85921_();
				RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
				// The shared sequential quad index buffer is grown to six indices per quad. It is
				// handed to output, together with that index count, through the accessor, because
				// output was filled by feedback rather than by a normal upload.
				indices.m_221946_(vertexCount / 4 * 6);
				var access = (GpuVertexBufferAccess) output;
				access.taczt$indices(indices);
				access.taczt$count(vertexCount / 4 * 6);
				int drawQuery = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
				marker = RenderPassProfiler.ENABLED
						? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/feedback/" + RenderSystem.getShader().m_173365_())
						: -1;
				try {
					output.m_253207_(view, projection, RenderSystem.getShader());
				} finally {
					if (timers != null) {
						timers.end(drawQuery);
					}
					RenderPassProfiler.end(marker);
				}
				draws++;
				verticesDrawn += vertexCount;
				// Two triangles per four vertices, hence vertexCount / 2.
				trianglesDrawn += vertexCount / 2;
			} finally {
				type.m_110188_();
			}
		} finally {
			// Runs on success and on failure. Unit 11 is made active again because restoring the
			// texture-buffer binding affects only the current unit.
			if (discardEnabled) {
				GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
			} else {
				GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
			}
			GL40.glBindTransformFeedback(GL40.GL_TRANSFORM_FEEDBACK, previousFeedback);
			GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, previousBuffer);
			GlStateManager._activeTexture(GL13.GL_TEXTURE11);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousTexture);
			GlStateManager._activeTexture(previousActive);
			GlStateManager._glUseProgram(previousProgram);
			GlStateManager._glBindVertexArray(previousVAO);
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArray);
			RenderSystem.setShader(() -> previousShader);
			if (iris != null || VALIDATE_STATE) {
				FramebufferBindings.restore(frame);
			}
			BufferUploader.m_231208_();
			// Runs after every restore, so validation judges exactly the state the caller gets
			// back.
			validateState(frame);
		}
	}

	public boolean drawDirect(Mesh mesh, int base, RenderType type, Matrix4f view, Matrix4f projection) {
		// Same id defaults as the public draw: the iris bridge's current ids, or zeros.
		return drawDirect(mesh, base, type, view, projection, iris == null ? 0 : iris.entity(), iris == null ? 0 : iris.blockEntity(), iris == null ? 0 : iris.item());
	}

	/**
	 * Draws one instance straight from the mesh data with no feedback pass. It returns false when
	 * this path cannot be used: iris present without irisDirect, irisDirect.draw refusing, the
	 * direct shader missing or failed, a shader other than the plain one, or no indexed geometry.
	 */
	boolean drawDirect(Mesh mesh, int base, RenderType type, Matrix4f view, Matrix4f projection, int entityId, int blockId, int itemId) {
		if (iris != null) {
			if (irisDirect == null) {
				return false;
			}
			// The iris branch saves only the framebuffer, shader and program. The nested finally
			// blocks restore them even if the render type's teardown throws.
			long frame = FramebufferBindings.capture();
			var previousShader = RenderSystem.getShader();
			int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
			try {
				type.m_110185_();
				if (!irisDirect.draw(mesh, palette, base, RenderSystem.getShader(), view, projection, entityId, blockId, itemId, timers)) {
					return false;
				}
				directDraws++;
				draws++;
				instances++;
				verticesDrawn += mesh.data.vertexCount;
				trianglesDrawn += mesh.data.vertexCount / 2;
				if (!palette.persistent) {
					// Only one instance's palette is counted here, so there is no count factor.
					uploadBytes += mesh.data.paletteBones * 160L;
				}
				return true;
			} finally {
				try {
					type.m_110188_();
				} finally {
					RenderSystem.setShader(() -> previousShader);
					GlStateManager._glUseProgram(previousProgram);
					FramebufferBindings.restore(frame);
					validateState(frame);
				}
			}
		}
		if (directFailed || direct == null) {
			return false;
		}
		int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int previousVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int previousArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		int previousActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		var previousShader = RenderSystem.getShader();
		// Reads unit 11's texture-buffer binding, then returns to the caller's unit at once so the
		// render type's setup sees it unchanged.
		GlStateManager._activeTexture(GL13.GL_TEXTURE11);
		int previousTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
		GlStateManager._activeTexture(previousActive);
		// Tracks whether direct.apply ran, so clear is only called after a matching apply,
		// including on the early return at the indexed-geometry check.
		boolean applied = false;
		try {
			type.m_110185_();
			// Only the plain vanilla entity shader can be replaced by the direct path
			if (RenderSystem.getShader() != GameRenderer.m_172664_()
					|| RenderSystem.getShader().getClass() != ShaderInstance.class) {
				return false;
			}
			// Uploads one instance's palette, so the size has no count factor.
			palette.upload(base, mesh.data.paletteBones * BonePalette.STRIDE);
			direct.apply(base, view, projection);
			applied = true;
			GlStateManager._activeTexture(GL13.GL_TEXTURE11);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
			GlStateManager._activeTexture(previousActive);
			if (!mesh.ensureIndexed()) {
				return false;
			}
			GL30.glBindVertexArray(mesh.directVao);
			int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
			int marker = RenderPassProfiler.ENABLED
					? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/direct/vanilla")
					: -1;
			try {
				// Uses the element buffer recorded in directVao, six indices per quad. For
				// example, 100 vertices give 150 indices.
				GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.data.vertexCount / 4 * 6, GL11.GL_UNSIGNED_INT, 0L);
			} finally {
				if (timers != null) {
					timers.end(query);
				}
				RenderPassProfiler.end(marker);
			}
			directDraws++;
			draws++;
			instances++;
			verticesDrawn += mesh.data.vertexCount;
			trianglesDrawn += mesh.data.vertexCount / 2;
			if (!palette.persistent) {
				uploadBytes += mesh.data.paletteBones * 160L;
			}
			return true;
		} finally {
			if (applied) {
				direct.clear();
			}
			type.m_110188_();
			GlStateManager._activeTexture(GL13.GL_TEXTURE11);
			GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousTexture);
			GlStateManager._activeTexture(previousActive);
			GlStateManager._glBindVertexArray(previousVAO);
			GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArray);
			GlStateManager._glUseProgram(previousProgram);
			RenderSystem.setShader(() -> previousShader);
			BufferUploader.m_231208_();
		}
	}

	/**
	 * Does nothing unless VALIDATE_STATE is set. glGetError reports and clears one pending flag,
	 * which may come from any earlier GL call, not just the gun draw.
	 */
	private static void validateState(long frame) {
		if (!VALIDATE_STATE) {
			return;
		}
		if (FramebufferBindings.capture() != frame) {
			throw new IllegalStateException("Gun draw changed the caller's framebuffer");
		}
		int error = GL11.glGetError();
		if (error != GL11.GL_NO_ERROR) {
			throw new IllegalStateException("OpenGL error after gun draw: 0x" + Integer.toHexString(error));
		}
		stateChecks++;
	}

	/**
	 * Binds output and its GL buffer to GL_ARRAY_BUFFER, and grows the storage when vertexCount
	 * vertices of the feedback format do not fit. Example: capacity 10800 with 12000 bytes
	 * required becomes max(12000, 21600) = 21600. The format and QUADS mode are handed to output
	 * only on growth, so they are first set on the first non-empty call. draw restores the
	 * array-buffer binding this changes.
	 */
	private void ensureOutput(int vertexCount) {
		output.m_85921_();
		var access = (GpuVertexBufferAccess) output;
		GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, access.taczt$bufferId());
		VertexFormat format = iris == null ? DefaultVertexFormat.f_85812_ : iris.transformFeedbackFormat;
		int required = Math.multiplyExact(vertexCount, format.m_86020_());
		if (required > capacity) {
			capacity = Math.max(required, capacity * 2);
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, capacity, GL15.GL_DYNAMIC_COPY);
			format.m_166912_();
			access.taczt$format(format);
			access.taczt$mode(VertexFormat.Mode.QUADS);
		}
	}

	/**
	 * Copies the start of output, which holds the most recent draw's feedback, into new
	 * native-order off-heap memory sized for vertexCount vertices (36 bytes each without iris).
	 * The caller owns the returned buffer and must release it with MemoryUtil.memFree. On failure
	 * it is freed here.
	 */
	public ByteBuffer readback(int vertexCount) {
		int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		var result = MemoryUtil.memAlloc(vertexCount * (iris == null ? 36 : iris.transformFeedbackFormat.m_86020_())).order(ByteOrder.nativeOrder());
		try {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((GpuVertexBufferAccess) output).taczt$bufferId());
			GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, result);
			return result;
		} catch (Throwable e) {
			MemoryUtil.memFree(result);
			throw e;
		} finally {
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
		}
	}

	@Override
	public void close() {
		if (timers != null) {
			timers.close();
		}
		if (direct != null) {
			direct.close();
		}
		palette.close();
		output.close();
		GL40.glDeleteTransformFeedbacks(feedback);
		GL20.glDeleteProgram(program);
	}

	/**
	 * GL objects for one uploaded GunMesh. vao and vbo feed the transform pass, the direct trio
	 * holds the indexed copy, and the iris fields hold the texel source and the quad indices. Zero
	 * means a handle was never created.
	 */
	public static final class Mesh implements AutoCloseable {
		public final GunMesh data;
		private final int vao;
		private final int vbo;
		private int directVao;
		private int directVbo;
		private int directEbo;
		int irisVao;
		int irisTexture;
		private int irisBuffer;
		private int irisEbo;

		Mesh(GunMesh data, int vao, int vbo) {
			this.data = data;
			this.vao = vao;
			this.vbo = vbo;
		}

		/**
		 * True once uploadIndexed has succeeded, because its failure path resets directVao to 0.
		 */
		boolean ensureIndexed() {
			return directVao != 0;
		}

		/**
		 * Builds an IndexedGunGeometry from the raw vertices and uploads its vertices and indices
		 * with the same 36-byte attribute layout as the transform VAO. The element buffer is bound
		 * while directVao is bound, so the VAO records it. upload restores the previous VAO
		 * afterwards.
		 */
		void uploadIndexed() {
			var indexed = new IndexedGunGeometry(data.vertices);
			directVao = GL30.glGenVertexArrays();
			directVbo = GL15.glGenBuffers();
			directEbo = GL15.glGenBuffers();
			var vertices = MemoryUtil.memAlloc(indexed.vertices.length);
			var indices = MemoryUtil.memAllocInt(indexed.indices.length);
			try {
				vertices.put(indexed.vertices).flip();
				indices.put(indexed.indices).flip();
				GL30.glBindVertexArray(directVao);
				GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, directVbo);
				GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
				GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, directEbo);
				GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
				GL20.glEnableVertexAttribArray(0);
				GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 36, 0L);
				GL20.glEnableVertexAttribArray(1);
				GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, 36, 12L);
				GL20.glEnableVertexAttribArray(2);
				GL20.glVertexAttribPointer(2, 3, GL11.GL_FLOAT, false, 36, 20L);
				GL20.glEnableVertexAttribArray(3);
				GL30.glVertexAttribIPointer(3, 1, GL11.GL_INT, 36, 32L);
			} catch (RuntimeException e) {
				GL30.glDeleteVertexArrays(directVao);
				GL15.glDeleteBuffers(directVbo);
				GL15.glDeleteBuffers(directEbo);
				directVao = directVbo = directEbo = 0;
				throw e;
			} finally {
				MemoryUtil.memFree(vertices);
				MemoryUtil.memFree(indices);
			}
		}

		/**
		 * Repacks the vertices into texels read through irisTexture. It also builds a quad index
		 * buffer recorded in irisVao, which has no vertex attributes of its own.
		 */
		void uploadIrisSource() {
			irisVao = GL30.glGenVertexArrays();
			irisBuffer = GL15.glGenBuffers();
			irisTexture = GL11.glGenTextures();
			irisEbo = GL15.glGenBuffers();
			int previousTexture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
			int previousBuffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
			// Reads the heap array in native order, matching how GL reads the same bytes after
			// glBufferData.
			var source = ByteBuffer.wrap(data.vertices).order(ByteOrder.nativeOrder());
			var texels = MemoryUtil.memAllocFloat(data.vertexCount * 8);
			var indices = MemoryUtil.memAllocInt(data.vertexCount / 4 * 6);
			try {
				// Two RGBA32F texels per vertex: position + bone index, then uv
				for (int index = 0; index < data.vertexCount; index++) {
					int base = index * 36;
					// FloatBuffer.put converts the int bone index to a float value; the bits are
					// not reinterpreted. The uv texel's last two components are zero padding.
					texels.put(source.getFloat(base)).put(source.getFloat(base + 4)).put(source.getFloat(base + 8))
							.put(source.getInt(base + 32));
					texels.put(source.getFloat(base + 12)).put(source.getFloat(base + 16)).put(0).put(0);
				}
				// Steps four vertices at a time, matching the vertexCount / 4 * 6 allocation. Quad
				// i becomes (i, i+1, i+2) and (i+2, i+3, i); for example, the second quad gives
				// 4,5,6,6,7,4.
				for (int index = 0; index < data.vertexCount; index += 4) {
					indices.put(index).put(index + 1).put(index + 2).put(index + 2).put(index + 3).put(index);
				}
				texels.flip();
				indices.flip();
				GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, irisBuffer);
				GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, texels, GL15.GL_STATIC_DRAW);
				GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, irisTexture);
				GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, irisBuffer);
				GL30.glBindVertexArray(irisVao);
				// Bound while irisVao is bound, so the VAO keeps this element buffer.
				GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, irisEbo);
				GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
			} finally {
				// Restores both texture-buffer bindings and frees the staging memory. The VAO
				// binding is left for upload to restore.
				GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, previousTexture);
				GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previousBuffer);
				MemoryUtil.memFree(texels);
				MemoryUtil.memFree(indices);
			}
		}

		@Override
		public void close() {
			if (irisVao != 0) {
				GL30.glDeleteVertexArrays(irisVao);
			}
			if (irisBuffer != 0) {
				GL15.glDeleteBuffers(irisBuffer);
			}
			if (irisEbo != 0) {
				GL15.glDeleteBuffers(irisEbo);
			}
			if (irisTexture != 0) {
				GL11.glDeleteTextures(irisTexture);
			}
			if (directVao != 0) {
				GL30.glDeleteVertexArrays(directVao);
			}
			if (directVbo != 0) {
				GL15.glDeleteBuffers(directVbo);
			}
			if (directEbo != 0) {
				GL15.glDeleteBuffers(directEbo);
			}
			GL30.glDeleteVertexArrays(vao);
			GL15.glDeleteBuffers(vbo);
		}
	}
}
