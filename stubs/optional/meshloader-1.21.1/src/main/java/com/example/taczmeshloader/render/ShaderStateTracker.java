// Stand-in for the gun mod's mesh loader's ShaderStateTracker (1.21.1 build): only its class file matters, as the
// target the mod's Fabric mixin plugin looks for before applying its (empty) MeshLoaderEventsMixin.
package com.example.taczmeshloader.render;

public class ShaderStateTracker {
}
