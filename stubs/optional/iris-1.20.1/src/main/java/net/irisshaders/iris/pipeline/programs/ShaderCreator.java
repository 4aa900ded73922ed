// Stand-in for Oculus (Iris for Forge 1.20.1)'s ShaderCreator: only its class file matters, as the marker the mod's plugin checks for its
// shader-source mixin.
package net.irisshaders.iris.pipeline.programs;

public class ShaderCreator {
}
