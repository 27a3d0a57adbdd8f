// Stand-in for the base mod: its sounds registry, holding the entries the addon names, each a plain object.
package net.mcreator.jujutsucraft.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each sound's registry name matches its ResourceLocation path in the jujutsucraft namespace.
 */
public class JujutsucraftModSounds {
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "jujutsucraft");
	public static final RegistryObject<SoundEvent> CRUSH = REGISTRY.register("crush", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "crush")));
	public static final RegistryObject<SoundEvent> FRAME_SET = REGISTRY.register("frame_set", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "frame_set")));
	public static final RegistryObject<SoundEvent> GLASS_CRASH = REGISTRY.register("glass_crash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "glass_crash")));
	public static final RegistryObject<SoundEvent> THUNDER_IMPACT = REGISTRY.register("thunder_impact", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraft", "thunder_impact")));
}
