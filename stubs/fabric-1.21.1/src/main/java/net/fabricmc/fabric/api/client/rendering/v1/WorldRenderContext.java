// Stand-in for Fabric API's WorldRenderContext, the argument of world render callbacks.
package net.fabricmc.fabric.api.client.rendering.v1;

/** The mod's callbacks read nothing from it; the launcher passes its own instance. */
public interface WorldRenderContext {
}
