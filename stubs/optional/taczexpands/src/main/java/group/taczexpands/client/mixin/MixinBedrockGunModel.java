// Stand-in for TACZ Expands' gun-model mixin class: only its class file matters, as one of the two markers the
// mod's mixin plugins look for when the mod list cannot tell whether taczexpands is loaded.
package group.taczexpands.client.mixin;

public class MixinBedrockGunModel {
}
