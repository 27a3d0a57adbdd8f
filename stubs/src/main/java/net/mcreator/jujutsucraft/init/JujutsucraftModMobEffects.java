// Stand-in for the base mod: its mobeffects registry, holding the entries the addon names, each a plain object.
package net.mcreator.jujutsucraft.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each entry is a plain anonymous MobEffect, neutral with colour 0 and no overrides, so none does
 * anything of its own on tick or when applied. All are queued on one Forge DeferredRegister under
 * the jujutsucraft namespace, and the register builds them only once it has been attached to a mod
 * event bus and the registry event fires. Until then, RegistryObject.get() on any field throws, so
 * code that reads these must run after registration. Registry names must stay unique within the
 * register, and each field must keep the name that the addon looks up.
 */
public class JujutsucraftModMobEffects {
	public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "jujutsucraft");
	public static final RegistryObject<MobEffect> ATTACKING = REGISTRY.register("attacking", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> BRAIN_DAMAGE = REGISTRY.register("brain_damage", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> CANCEL_CURSED_TECHNIQUE = REGISTRY.register("cancel_cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> COMEDIAN = REGISTRY.register("comedian", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> COOLDOWN_TIME = REGISTRY.register("cooldown_time", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_BACK_STEP = REGISTRY.register("cooldown_time_back_step", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_COMBAT = REGISTRY.register("cooldown_time_combat", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_GUARD = REGISTRY.register("cooldown_time_guard", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> COOLDOWN_TIME_SIMPLE_DOMAIN = REGISTRY.register("cooldown_time_simple_domain", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> CURSED_POISON = REGISTRY.register("cursed_poison", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> CURSED_TECHNIQUE = REGISTRY.register("cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> DAMAGE_EFFECT = REGISTRY.register("damage_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> DEATH_PAINTING_BLOOD = REGISTRY.register("death_painting_blood", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> DEEP_CONCENTRATION = REGISTRY.register("deep_concentration", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> DOMAIN_AMPLIFICATION = REGISTRY.register("domain_amplification", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> DOMAIN_EXPANSION = REGISTRY.register("domain_expansion", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> DOUBLE_JUMP_EFFECT = REGISTRY.register("double_jump_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> EFFECT_KIRIN = REGISTRY.register("effect_kirin", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> FALLING_BLOSSOM_EMOTION = REGISTRY.register("falling_blossom_emotion", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> FATIGUE = REGISTRY.register("fatigue", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> FLY_EFFECT = REGISTRY.register("fly_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> GUARD = REGISTRY.register("guard", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> HIGH_SPEED = REGISTRY.register("high_speed", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> INFINITY_EFFECT = REGISTRY.register("infinity_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT = REGISTRY.register("instant_spirit_bodyof_distorted_killing_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> JACKPOT = REGISTRY.register("jackpot", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> NEUTRALIZATION = REGISTRY.register("neutralization", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_EFFECT = REGISTRY.register("physical_gifted_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> PRAYER_SONG = REGISTRY.register("prayer_song", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> REVERSE_CURSED_TECHNIQUE = REGISTRY.register("reverse_cursed_technique", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> SIMPLE_DOMAIN = REGISTRY.register("simple_domain", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> SIX_EYES = REGISTRY.register("six_eyes", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> STAR_RAGE = REGISTRY.register("star_rage", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> STUN = REGISTRY.register("stun", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> SUKUNA_EFFECT = REGISTRY.register("sukuna_effect", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> UNSTABLE = REGISTRY.register("unstable", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
	public static final RegistryObject<MobEffect> ZONE = REGISTRY.register("zone", () -> new MobEffect(MobEffectCategory.NEUTRAL, 0) {
	});
}
