package org.galderen.taczt.start;

/** The NeoForge plugin (platform/v21/mixin/TacztMixinPlugin) on a NeoForge class path. */
class NeoForgeMixinPluginTest extends MixinPluginRules {
    @Override
    PluginCase plugin() {
        return PluginCase.neoForge();
    }
}
