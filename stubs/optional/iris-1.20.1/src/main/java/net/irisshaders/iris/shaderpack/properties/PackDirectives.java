// Stand-in for Oculus (Iris for Forge 1.20.1)'s PackDirectives (a pack's settings), written from the mod's reflective caller IrisDepthSync,
// which only passes a RenderTargets' directives back into its resizeIfNeeded.
package net.irisshaders.iris.shaderpack.properties;

public class PackDirectives {
}
