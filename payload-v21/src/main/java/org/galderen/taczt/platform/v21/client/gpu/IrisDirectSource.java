/*
 * Rewrites vertex shader source so the standard Iris vertex inputs can be rebuilt from mesh and
 * palette buffer textures. It also sets the sampler uniforms that patched programs need. transform
 * renames the pack's main and each recognised input to a global, then appends a bundled GLSL
 * resource. That resource's placeholders receive the copy-from-input statements and the optional
 * attribute writes. Any unrecognised shape leaves the source unchanged. patch runs transform only
 * when enabled is true, and initialize points taczt_Source and taczt_Palette at the units
 * IrisTextureUnits reports.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.v21.TacztForge;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class IrisDirectSource {
    private IrisDirectSource() {
    }

    /**
     * An unset taczt.render.shaderGpu counts as on; only a case-insensitive "false" turns it off.
     * GpuRenderPolicy separately decides on the irisDirect property.
     */
    public static boolean enabled() {
        return GpuRenderPolicy.shaderDirectEnabled(System.getProperty("taczt.render.irisDirect"))
                && !"false".equalsIgnoreCase(System.getProperty("taczt.render.shaderGpu"));
    }

    /**
     * Only two exact archive names are accepted; any other name, including null, gives false.
     */
    static boolean supportedPack(String pack) {
        return "ComplementaryReimagined_r5.5.1.zip".equals(pack)
                || "ComplementaryUnbound_r5.1.1.zip".equals(pack);
    }

    public static void initialize(ShaderInstance shader) {
        if (!enabled()) {
            return;
        }
        int program = shader.getId();
        int source = GL20.glGetUniformLocation(program, "taczt_Source");
        int palette = GL20.glGetUniformLocation(program, "taczt_Palette");
        if (source < 0 || palette < 0) {
            return;
        }
        IrisTextureUnits.Pair units = IrisTextureUnits.forProgram(program);
        if (units == null) {
            return;
        }
        // The program is made current only briefly to set its uniforms. The previous program is
        // restored even if a call throws.
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program);
        try {
            GL20.glUniform1i(source, units.source());
            GL20.glUniform1i(palette, units.palette());
        } finally {
            GlStateManager._glUseProgram(previous);
        }
    }

    public static String patch(String source) {
        // Dumps happen before the enabled check, so sources are written even when the direct path
        // is off. Each file is named by the hex hash of its text, and write failures are only
        // logged.
        if (source != null && Boolean.getBoolean("taczt.iris.dumpSources")) {
            try {
                Path folder = Path.of("logs", "taczt-iris-sources");
                Files.createDirectories(folder);
                Files.writeString(folder.resolve(Integer.toUnsignedString(source.hashCode(), 16) + ".vsh"), source);
            } catch (IOException failure) {
                TacztForge.logBenchmark("IRIS_SOURCE_DUMP_FAILED " + failure);
            }
        }
        if (!enabled()) {
            return source;
        }
        return transform(source);
    }

    public static String transform(String source) {
        // A source that already has the marker is returned as is, so a second transform changes
        // nothing.
        if (source == null || source.contains("taczt_DirectEnabled")) {
            return source;
        }
        Matcher version = Pattern.compile("#version\\s+(\\d+)").matcher(source);
        // A source below GLSL 330, or one without a version line, is left alone.
        if (!version.find() || Integer.parseInt(version.group(1)) < 330) {
            return source;
        }

        int glslVersion = Integer.parseInt(version.group(1));
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("iris_Position", "vec3");
        attributes.put("iris_Color", "vec4");
        attributes.put("iris_Normal", "vec3");
        attributes.put("iris_UV0", "vec2");
        attributes.put("iris_UV1", "ivec2");
        attributes.put("iris_UV2", "ivec2");
        attributes.put("iris_Entity", "ivec3");
        // Each of the seven required inputs must be declared with exactly this type, or nothing is
        // patched.
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if (!declaration(entry.getValue(), entry.getKey()).matcher(source).find()) {
                return source;
            }
        }
        // An optional input is added only when declared as vec4. If the name is used any other
        // way, the whole shader is left untouched.
        for (String optional : new String[]{"mc_midTexCoord", "at_tangent"}) {
            if (declaration("vec4", optional).matcher(source).find()) {
                attributes.put(optional, "vec4");
            } else if (Pattern.compile("\\b" + optional + "\\b").matcher(source).find()) {
                return source;
            }
        }
        Matcher main = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)").matcher(source);
        if (!main.find()) {
            return source;
        }

        String patched = main.replaceFirst("void taczt_pack_main()");
        StringBuilder initialize = new StringBuilder();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String value = "taczt_value_" + entry.getKey();
            // For iris_Position, every use becomes taczt_value_iris_Position, including its input
            // declaration. That declaration is then rewritten to "in vec3 iris_Position;" followed
            // by a plain global "vec3 taczt_value_iris_Position;", so the pack code reads a
            // writable variable.
            patched = patched.replaceAll("\\b" + entry.getKey() + "\\b", value);
            patched = declaration(entry.getValue(), value).matcher(patched).replaceFirst(
                    "in " + entry.getValue() + " " + entry.getKey() + ";\n"
                            + entry.getValue() + " " + value + ";");
            // Builds statements that copy each real input into its global, for example
            // "taczt_value_iris_UV0 = iris_UV0;".
            initialize.append(value).append(" = ").append(entry.getKey()).append(";\n");
        }

        try (InputStream stream = IrisDirectSource.class.getResourceAsStream(
                "/assets/taczaccelerated/shaders/iris_direct.glsl")) {
            if (stream == null) {
                return source;
            }
            String code = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            // The precise qualifier needs GLSL 4.00, so it is stripped for older versions.
            if (glslVersion < 400) {
                code = code.replaceAll("\\bprecise\\s+", "");
            }
            // The optional writes are inserted before the renaming loop, so their mc_midTexCoord
            // and at_tangent also become the globals. The tangent is truncated through ivec4 to
            // whole 1/127 steps.
            String optional = (attributes.containsKey("mc_midTexCoord")
                    ? "mc_midTexCoord = vec4(mid, 0.0, 1.0);\n" : "") +
                    (attributes.containsKey("at_tangent")
                            ? "at_tangent = vec4(ivec4(clamp(vec4(t, handed), -1.0, 1.0) * 127.0))"
                            + " / 127.0;\n" : "");
            code = code.replace("TACZT_OPTIONAL", optional);
            for (String name : attributes.keySet()) {
                code = code.replaceAll("\\b" + name + "\\b", "taczt_value_" + name);
            }
            // The initialize text is inserted only after renaming, so its right-hand sides still
            // name the real inputs.
            return patched + "\n" + code.replace("TACZT_INITIALIZE", initialize);
        } catch (IOException failure) {
            return source;
        }
    }

    /**
     * Matches an input declaration of the given type and name on its own line. Leading whitespace
     * is allowed, and multiline mode lets it match any line.
     */
    private static Pattern declaration(String type, String name) {
        return Pattern.compile("(?m)^\\s*in\\s+" + type + "\\s+" + name + "\\s*;");
    }
}
