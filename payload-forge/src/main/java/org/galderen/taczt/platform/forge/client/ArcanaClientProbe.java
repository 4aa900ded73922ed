/*
 * Runs a one-time client check, enabled by a system property, that flips the UsingUnderBarrel flag
 * on a fixture gun stack twenty times. After each flip it confirms that the cached display lookup
 * and the reflectively created renderer return the same display, model and state machine that
 * TimelessAPI resolves. Any mismatch or reflective failure throws. Success sets a static flag and
 * logs a benchmark pass.
 */
package org.galderen.taczt.platform.forge.client;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.resource.GunDisplayInstance;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.forge.TacztForge;

final class ArcanaClientProbe {
    /**
     * Set only after all twenty switches match, so later calls return at once; nothing resets it.
     */
    private static boolean complete;

    static void check(ItemStack original) {
        // Boolean.getBoolean reads a JVM system property, so the probe does nothing unless
        // taczt.benchmark.arcana is true.
        if (complete || !Boolean.getBoolean("taczt.benchmark.arcana")) {
            return;
        }
        ItemStack stack = original.m_41777_();
        // The expected display below is hard-coded to the tacztprobe fixture, so any other GunId
        // fails fast instead of comparing unrelated displays.
        if (!stack.m_41784_().m_128461_("GunId").equals("tacztprobe:ak47")) {
            throw new IllegalStateException("Arcana probe needs the local underbarrel fixture");
        }
        Object renderer;
        Method getModel;
        Method getStateMachine;
        try {
            Class<?> rendererClass = Class.forName("com.tacz.guns.client.renderer.item.GunItemRendererWrapper");
            renderer = rendererClass.getConstructor().newInstance();
            getModel = rendererClass.getMethod("getModel", ItemStack.class);
            getStateMachine = rendererClass.getMethod("getStateMachine", ItemStack.class);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot start Arcana renderer probe", failure);
        }
        // Odd iterations set the flag true and even ones false, so the twenty passes switch it
        // back and forth ten times each way.
        for (int iteration = 0; iteration < 20; iteration++) {
            CompoundTag extras = stack.m_41784_().m_128469_("Extras");
            extras.m_128379_("UsingUnderBarrel", (iteration & 1) != 0);
            stack.m_41784_().m_128365_("Extras", extras);
            GunDisplayInstance expected = TimelessAPI.getGunDisplay(
                new ResourceLocation("tacztprobe", "sub_ak47_display"),
                new ResourceLocation("tacztprobe", "ak47")
            ).orElseThrow();
            GunDisplayInstance actual = BulletRenderLookupCache.getGunDisplay(stack).orElseThrow();
            try {
                // These are identity comparisons: the cache and the renderer must return the very
                // same objects TimelessAPI gives, and a null state machine also fails.
                if (actual != expected || getModel.invoke(renderer, stack) != expected.getGunModel()
                    || getStateMachine.invoke(renderer, stack) != expected.getAnimationStateMachine()
                    || expected.getAnimationStateMachine() == null
                ) {
                    throw new IllegalStateException("Arcana underbarrel display/model/state-machine mismatch at switch " + iteration);
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Arcana renderer probe failed", failure);
            }
        }
        complete = true;
        TacztForge.logBenchmark("ARCANA_PROBE_PASS switches=20 display/model/state-machine matched with cache warm");
    }
}
