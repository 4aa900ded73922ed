// Stand-in for TACZ Expands' under-barrel switch on Forge 1.20.1, written from the mod's callers: a key mapping, and on
// its press the held gun's under-barrel attachment goes in or out of use (the gun's Extras.UsingUnderBarrel flag).
package group.taczexpands.client;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("taczexpands")
@Mod.EventBusSubscriber(modid = "taczexpands", value = Dist.CLIENT)
public class UnderBarrelSwitch {
    /** On the V key. */
    public static final KeyMapping SWITCH_UNDER_BARREL = new KeyMapping("key.taczexpands.switch_under_barrel.desc", 86, "key.category.taczexpands");

    public UnderBarrelSwitch() {
        Options options = Minecraft.m_91087_().f_91066_;
        options.f_92059_ = Arrays.copyOf(options.f_92059_, options.f_92059_.length + 1);
        options.f_92059_[options.f_92059_.length - 1] = SWITCH_UNDER_BARREL;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        var player = Minecraft.m_91087_().f_91074_;
        if (event.getAction() != 1 || event.getKey() != SWITCH_UNDER_BARREL.getKey().m_84873_() || player == null) {
            return;
        }
        ItemStack gun = player.m_21205_();
        if (gun.m_41619_() || gun.m_41784_().m_128461_("GunId").isEmpty()) {
            return;
        }
        CompoundTag extras = gun.m_41784_().m_128469_("Extras");
        extras.m_128379_("UsingUnderBarrel", !extras.m_128471_("UsingUnderBarrel"));
        gun.m_41784_().m_128365_("Extras", extras);
    }
}
