/*
 * Rewrites an Iris pack's vertex shader so that each entity input is read through a plain global,
 * which an appended helper can assign. It also points the taczt_Source and taczt_Palette samplers
 * at free texture units once a program is linked. transform renames each recognised input to a
 * taczt_value_ global and redeclares the real input beside it. It also renames the pack's main to
 * taczt_pack_main and appends a helper loaded from the mod's resources. Any source it cannot
 * rewrite exactly is returned unchanged.
 */
package org.galderen.taczt.platform.forge.client.gpu;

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

import org.galderen.taczt.platform.forge.TacztForge;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class IrisDirectSource {
    private IrisDirectSource() {
    }

    /**
     * Needs the irisDirect property accepted by GpuRenderPolicy and shaderGpu not set to false in
     * any letter case; an unset shaderGpu allows it.
     */
    public static boolean enabled() {
        return GpuRenderPolicy.shaderDirectEnabled(System.getProperty("taczt.render.irisDirect"))
            && !"false".equalsIgnoreCase(System.getProperty("taczt.render.shaderGpu"));
    }

    /**
     * Only two exact archive file names pass; any other name or version is rejected.
     */
    static boolean supportedPack(String name) {
        return "ComplementaryReimagined_r5.5.1.zip".equals(name)
            || "ComplementaryUnbound_r5.1.1.zip".equals(name);
    }

    public static void initialize(ShaderInstance shader) {
        if (!enabled()) {
            return;
        }
        int program = shader.m_108943_();
        int source = GL20.glGetUniformLocation(program, "taczt_Source");
        int palette = GL20.glGetUniformLocation(program, "taczt_Palette");
        // A program without both sampler uniforms is left alone, and so is one with no free pair
        // of units.
        if (source < 0 || palette < 0) return;
        IrisTextureUnits.Pair units = IrisTextureUnits.forProgram(program);
        if (units == null) return;
        // The samplers are set while the program is current, and the previous program is restored
        // even if a call throws.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program);
        try {
            GL20.glUniform1i(source, units.source());
            GL20.glUniform1i(palette, units.palette());
        } finally {
            GlStateManager._glUseProgram(oldProgram);
        }
    }

    public static String patch(String source) {
        // With taczt.iris.dumpSources set, each source is written under logs/taczt-iris-sources,
        // named by its hash in hex. Sources with equal hashes overwrite the same file, and a write
        // failure is only logged.
        if (source != null && Boolean.getBoolean("taczt.iris.dumpSources")) {
            try {
                Path directory = Path.of("logs", "taczt-iris-sources");
                Files.createDirectories(directory);
                Files.writeString(directory.resolve(Integer.toUnsignedString(source.hashCode(), 16) + ".vsh"), source);
            } catch (IOException exception) {
                TacztForge.logBenchmark("IRIS_SOURCE_DUMP_FAILED " + exception);
            }
        }
        return enabled() ? transform(source) : source;
    }

    public static String transform(String source) {
        // A source that already contains taczt_DirectEnabled is returned as is, so running
        // transform twice does no harm.
        if (source == null || source.contains("taczt_DirectEnabled")) {
            return source;
        }
        Matcher version = Pattern.compile("#version\\s+(\\d+)").matcher(source);
        // A source below GLSL 330, or one with no #version, is left unchanged.
        if (!version.find() || Integer.parseInt(version.group(1)) < 330) {
            return source;
        }
        int glslVersion = Integer.parseInt(version.group(1));
        // Insertion order fixes the order of the renames, the declarations and the initializer
        // lines.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("iris_Position", "vec3");
        attributes.put("iris_Color", "vec4");
        attributes.put("iris_Normal", "vec3");
        attributes.put("iris_UV0", "vec2");
        attributes.put("iris_UV1", "ivec2");
        attributes.put("iris_UV2", "ivec2");
        attributes.put("iris_Entity", "ivec3");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Each required input must be declared on its own line as a plain in with this exact
            // type. A layout qualifier or a different type leaves the whole source unchanged.
            if (!declaration(attribute.getValue(), attribute.getKey()).matcher(source).find()) {
                return source;
            }
        }
        for (String optional : new String[]{"mc_midTexCoord", "at_tangent"}) {
            // An optional input is used only if it is declared as in vec4; if its name appears any
            // other way, the rewrite gives up.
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
        // Only the first matching main signature is renamed.
        String patched = main.replaceFirst("void taczt_pack_main()");
        StringBuilder initialize = new StringBuilder();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            String value = "taczt_value_" + attribute.getKey();
            // Every whole-word use, the declaration included, is renamed first. The renamed
            // declaration then becomes the real input plus a global, so in vec3 iris_Position;
            // turns into that same line followed by vec3 taczt_value_iris_Position;.
            patched = patched.replaceAll("\\b" + attribute.getKey() + "\\b", value);
            patched = declaration(attribute.getValue(), value).matcher(patched)
                    .replaceFirst("in " + attribute.getValue() + " " + attribute.getKey()
                            + ";\n" + attribute.getValue() + " " + value + ";");
            // Each initializer line copies a real input into its global, for example
            // taczt_value_iris_Color = iris_Color;.
            initialize.append(value).append(" = ").append(attribute.getKey()).append(";\n");
        }
        try (InputStream stream = IrisDirectSource.class.getResourceAsStream("/assets/taczaccelerated/shaders/iris_direct.glsl")) {
            // A missing helper resource leaves the source unchanged.
            if (stream == null) return source;
            String helper = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            if (glslVersion < 400) {
                // The precise qualifier needs GLSL 400, so it is removed for older versions.
                helper = helper.replaceAll("\\bprecise\\s+", "");
            }
            String optional = (attributes.containsKey("mc_midTexCoord") ? "mc_midTexCoord = vec4(mid, 0.0, 1.0);\n" : "")
                    + (attributes.containsKey("at_tangent") ? "at_tangent = vec4(ivec4(clamp(vec4(t, handed), -1.0, 1.0) * 127.0)) / 127.0;\n" : "");
            helper = helper.replace("TACZT_OPTIONAL", optional);
            for (String attribute : attributes.keySet()) {
                // The helper is renamed before TACZT_INITIALIZE is inserted. So the helper,
                // optional lines included, writes the globals, while the initializer's right-hand
                // sides keep the real input names.
                helper = helper.replaceAll("\\b" + attribute + "\\b", "taczt_value_" + attribute);
            }
            return patched + "\n" + helper.replace("TACZT_INITIALIZE", initialize);
        } catch (IOException exception) {
            return source;
        }
    }

    /**
     * Matches, in multiline mode, a whole line declaring an input with exactly this type and name.
     */
    private static Pattern declaration(String type, String name) {
        return Pattern.compile("(?m)^\\s*in\\s+" + type + "\\s+" + name + "\\s*;");
    }
}
