/*
 * Rewrites a vertex shader so that a bundled GLSL support block runs around the shader's own code,
 * and points that block's two samplers at texture units that are free. patch can first dump each
 * incoming source to logs. When enabled() holds, it passes the source to transform. transform
 * returns the input unchanged if the version, any required attribute, main or the resource is
 * missing. Otherwise it moves each attribute input into a plain global, renames main to
 * taczt_pack_main and appends the support text. initialize runs on a linked program and sets the
 * taczt_Source and taczt_Palette uniforms to units chosen by IrisTextureUnits.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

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

import net.minecraft.class_5944;

import org.galderen.taczt.platform.fabric.v21.TacztForge;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

public final class  IrisDirectSource {
    private IrisDirectSource() {
    }

    /**
     * Both properties are read on every call, so a change takes effect on the next patch or
     * initialize. shaderGpu disables direct mode only when it equals "false", ignoring case; an
     * absent value leaves it on.
     */
    public static boolean enabled() {
        return GpuRenderPolicy.shaderDirectEnabled(System.getProperty("taczt.render.irisDirect"))
                && !"false".equalsIgnoreCase(System.getProperty("taczt.render.shaderGpu"));
    }

    /**
     * This is an exact, case-sensitive match on two archive names, so any other name, including
     * null, gives false.
     */
    static boolean supportedPack(String name) {
        return "ComplementaryReimagined_r5.5.1.zip".equals(name)
                || "ComplementaryUnbound_r5.1.1.zip".equals(name);
    }

    public static void initialize(class_5944 shader) {
        if (!enabled()) return;
        int program = shader.method_1270();
        int sampler = GL20.glGetUniformLocation(program, "taczt_Source");
        int palette = GL20.glGetUniformLocation(program, "taczt_Palette");
        // A location of -1 means the program has no active uniform of that name, for example when
        // transform left its source alone, so there is nothing to bind.
        if (sampler < 0 || palette < 0) return;
        IrisTextureUnits.Pair units = IrisTextureUnits.forProgram(program);
        if (units == null) return;
        // glUniform1i acts on the program in use, so the current one is saved and put back in
        // finally, even when a GL call throws.
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program);
        try {
            GL20.glUniform1i(sampler, units.source());
            GL20.glUniform1i(palette, units.palette());
        } finally {
            GlStateManager._glUseProgram(previous);
        }
    }

    public static String patch(String vertexSource) {
        // The dump runs before the enabled check, so sources are written even with direct mode
        // off. Files are named by the hex hashCode, so identical sources overwrite one file.
        if (vertexSource != null && Boolean.getBoolean("taczt.iris.dumpSources")) {
            try {
                Path directory = Path.of("logs", "taczt-iris-sources");
                Files.createDirectories(directory);
                Files.writeString(directory.resolve(Integer.toUnsignedString(vertexSource.hashCode(), 16) + ".vsh"), vertexSource);
            } catch (IOException exception) {
                // A failed dump is only logged, and patching still goes ahead.
                TacztForge.logBenchmark("IRIS_SOURCE_DUMP_FAILED " + exception);
            }
        }
        if (!enabled()) return vertexSource;
        return transform(vertexSource);
    }

    public static String transform(String source) {
        // A null source, or one that already contains taczt_DirectEnabled, passes through
        // untouched.
        if (source == null || source.contains("taczt_DirectEnabled")) return source;
        Matcher versionMatcher = Pattern.compile("#version\\s+(\\d+)").matcher(source);
        // Only the first #version counts. With "#version 150" the check sees 150 < 330 and the
        // source is left alone, while "#version 410" passes and also keeps the precise qualifier
        // later.
        if (!versionMatcher.find() || Integer.parseInt(versionMatcher.group(1)) < 330) return source;
        int version = Integer.parseInt(versionMatcher.group(1));

        // LinkedHashMap fixes the order in which attributes are checked, renamed and initialized,
        // with the optional ones appended last.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("iris_Position", "vec3");
        attributes.put("iris_Color", "vec4");
        attributes.put("iris_Normal", "vec3");
        attributes.put("iris_UV0", "vec2");
        attributes.put("iris_UV1", "ivec2");
        attributes.put("iris_UV2", "ivec2");
        attributes.put("iris_Entity", "ivec3");
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // All seven must be declared as "in <type> <name>;" at the start of a line with
            // exactly this type; if one is not, the shader stays untransformed.
            if (!declaration(entry.getValue(), entry.getKey()).matcher(source).find()) return source;
        }
        // An optional attribute is taken only when it is declared as in vec4. If its name appears
        // in any other form, the whole transform is abandoned.
        for (String optional : new String[]{"mc_midTexCoord", "at_tangent"}) {
            if (declaration("vec4", optional).matcher(source).find()) attributes.put(optional, "vec4");
            else if (Pattern.compile("\\b" + optional + "\\b").matcher(source).find()) return source;
        }

        // This matches both "void main()" and "void main(void)", and only the first match is
        // renamed.
        Matcher main = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)").matcher(source);
        if (!main.find()) return source;
        String transformed = main.replaceFirst("void taczt_pack_main()");
        StringBuilder initialization = new StringBuilder();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String internal = "taczt_value_" + entry.getKey();
            // The \b boundaries keep longer identifiers intact. After the rename the declaration
            // reads "in vec3 taczt_value_iris_Position;", and the next step turns it into "in vec3
            // iris_Position;" followed by "vec3 taczt_value_iris_Position;".
            transformed = transformed.replaceAll("\\b" + entry.getKey() + "\\b", internal);
            transformed = declaration(entry.getValue(), internal).matcher(transformed).replaceFirst(
                    "in " + entry.getValue() + " " + entry.getKey() + ";\n"
                            + entry.getValue() + " " + internal + ";");
            // Builds copies such as "taczt_value_iris_Color = iris_Color;", which are spliced in
            // at TACZT_INITIALIZE.
            initialization.append(internal).append(" = ").append(entry.getKey()).append(";\n");
        }

        try (InputStream input = IrisDirectSource.class.getResourceAsStream(
                "/assets/taczaccelerated/shaders/iris_direct.glsl")) {
            // A missing resource leaves the source as it was, rather than producing a shader
            // without the support block.
            if (input == null) return source;
            String support = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            // Below GLSL 400 every "precise " is stripped, so "precise vec4 p" becomes "vec4 p".
            if (version < 400) support = support.replaceAll("\\bprecise\\s+", "");
            // TACZT_OPTIONAL gets writes only for the optional attributes the shader declared;
            // with neither declared it becomes empty.
            String optional = (attributes.containsKey("mc_midTexCoord")
                    ? "mc_midTexCoord = vec4(mid, 0.0, 1.0);\n" : "")
                    + (attributes.containsKey("at_tangent")
                    ? "at_tangent = vec4(ivec4(clamp(vec4(t, handed), -1.0, 1.0) * 127.0)) / 127.0;\n" : "");
            support = support.replace("TACZT_OPTIONAL", optional);
            // Points the support text's plain attribute names at the globals. TACZT_INITIALIZE is
            // substituted only after this loop, so the right-hand sides of the copies still name
            // the real inputs.
            for (String name : attributes.keySet()) {
                support = support.replaceAll("\\b" + name + "\\b", "taczt_value_" + name);
            }
            return transformed + "\n" + support.replace("TACZT_INITIALIZE", initialization);
        } catch (IOException exception) {
            return source;
        }
    }

    /**
     * With (?m), ^ anchors at each line, so a declaration is found only at the start of a line
     * after optional whitespace. Qualifiers such as layout(...) before "in" do not match.
     */
    private static Pattern declaration(String type, String name) {
        return Pattern.compile("(?m)^\\s*in\\s+" + type + "\\s+" + name + "\\s*;");
    }
}
