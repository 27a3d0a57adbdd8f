/*
 * Declares the addon's sound events in a Forge DeferredRegister: one field per fixed sound, plus a
 * map of boss voice sounds whose ids are built from slot names. Each supplier builds a SoundEvent
 * from a ResourceLocation with the same path as its registry name, so the registered name and the
 * event's own location agree. bossVoice fills the voice map during class initialisation and
 * registers each slot with REGISTRY. Because REGISTRY is declared first it already exists by then.
 * Every entry, fixed or generated, has to be added before the register is attached and the
 * registry event fires, since DeferredRegister refuses new entries after that.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound event registry. Besides the fields that code plays directly, this holds the sounds that
 * code looks up by id, such as the awakening sounds.
 */
public class JujutsucraftaddonModSounds {
	/**
	 * Must stay the first static field. Static fields initialise top to bottom, and
	 * BOSS_SUKUNA_VOICE calls bossVoice, which registers through REGISTRY; moving the map above
	 * this line would have it call register on a null REGISTRY and fail with a
	 * NullPointerException.
	 */
	public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, JujutsucraftaddonMod.MODID);
	/**
	 * Every fixed entry repeats its name twice: once as the registry name and once as the path of
	 * a ResourceLocation under the literal namespace "jujutsucraftaddon", which is not read from
	 * MODID. The event's location matches its registry name only while MODID equals that literal,
	 * so a new entry should copy both strings exactly.
	 */
	public static final RegistryObject<SoundEvent> AKA2 = REGISTRY.register("aka2", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "aka2")));
	public static final RegistryObject<SoundEvent> BLACKFLASH = REGISTRY.register("blackflash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "blackflash")));
	public static final RegistryObject<SoundEvent> CLAP = REGISTRY.register("clap", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "clap")));
	public static final RegistryObject<SoundEvent> DASH = REGISTRY.register("dash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "dash")));
	public static final RegistryObject<SoundEvent> DISMANTLE = REGISTRY.register("dismantle", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "dismantle")));
	public static final RegistryObject<SoundEvent> DIVERGENTFIST = REGISTRY.register("divergentfist", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "divergentfist")));
	public static final RegistryObject<SoundEvent> GARUDASTRIKE = REGISTRY.register("garudastrike", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "garudastrike")));
	public static final RegistryObject<SoundEvent> HIT2 = REGISTRY.register("hit2", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "hit2")));
	public static final RegistryObject<SoundEvent> HITBLADE2 = REGISTRY.register("hitblade2", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "hitblade2")));
	public static final RegistryObject<SoundEvent> HITBLADE3 = REGISTRY.register("hitblade3", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "hitblade3")));
	public static final RegistryObject<SoundEvent> INFINITEMASS = REGISTRY.register("infinitemass", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "infinitemass")));
	public static final RegistryObject<SoundEvent> ITADORIBLACKFLASH = REGISTRY.register("itadoriblackflash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "itadoriblackflash")));
	public static final RegistryObject<SoundEvent> ITADORIVSMAHITO = REGISTRY.register("itadorivsmahito", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "itadorivsmahito")));
	public static final RegistryObject<SoundEvent> KAI = REGISTRY.register("kai", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "kai")));
	public static final RegistryObject<SoundEvent> KASHIMOAWAKEN = REGISTRY.register("kashimoawaken", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "kashimoawaken")));
	public static final RegistryObject<SoundEvent> KASHIMOLAUGH = REGISTRY.register("kashimolaugh", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "kashimolaugh")));
	public static final RegistryObject<SoundEvent> KOKUSEN = REGISTRY.register("kokusen", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "kokusen")));
	public static final RegistryObject<SoundEvent> KOKUSENMAHITO = REGISTRY.register("kokusenmahito", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "kokusenmahito")));
	public static final RegistryObject<SoundEvent> LAUGHSUKUNA = REGISTRY.register("laughsukuna", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "laughsukuna")));
	public static final RegistryObject<SoundEvent> MAKIAWAKEN = REGISTRY.register("makiawaken", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "makiawaken")));
	public static final RegistryObject<SoundEvent> MAKISLASH = REGISTRY.register("makislash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "makislash")));
	/**
	 * Like every field here this holds a RegistryObject handle, not the SoundEvent itself; get()
	 * only returns the event after the registry event has run.
	 */
	public static final RegistryObject<SoundEvent> MEDITATIONSONG = REGISTRY.register("meditationsong", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "meditationsong")));
	public static final RegistryObject<SoundEvent> MURYOKUSHO = REGISTRY.register("muryokusho", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "muryokusho")));
	public static final RegistryObject<SoundEvent> NANAMIAWAKEN = REGISTRY.register("nanamiawaken", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "nanamiawaken")));
	public static final RegistryObject<SoundEvent> NANAMIBARRAGE = REGISTRY.register("nanamibarrage", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "nanamibarrage")));
	public static final RegistryObject<SoundEvent> NANAMIBREAK = REGISTRY.register("nanamibreak", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "nanamibreak")));
	public static final RegistryObject<SoundEvent> NANAMIFREEZE = REGISTRY.register("nanamifreeze", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "nanamifreeze")));
	public static final RegistryObject<SoundEvent> NANAMILINE = REGISTRY.register("nanamiline", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "nanamiline")));
	public static final RegistryObject<SoundEvent> NANAMISLASH = REGISTRY.register("nanamislash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "nanamislash")));
	public static final RegistryObject<SoundEvent> OVERTIME = REGISTRY.register("overtime", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "overtime")));
	public static final RegistryObject<SoundEvent> PUNCH = REGISTRY.register("punch", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "punch")));
	public static final RegistryObject<SoundEvent> PURPLEFINAL = REGISTRY.register("purplefinal", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "purplefinal")));
	public static final RegistryObject<SoundEvent> PURPLEXPLODE = REGISTRY.register("purplexplode", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "purplexplode")));
	public static final RegistryObject<SoundEvent> RYOMENSUKUNA = REGISTRY.register("ryomensukuna", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "ryomensukuna")));
	public static final RegistryObject<SoundEvent> SATORUGOJO = REGISTRY.register("satorugojo", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "satorugojo")));
	public static final RegistryObject<SoundEvent> SLASH2 = REGISTRY.register("slash2", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "slash2")));
	public static final RegistryObject<SoundEvent> STANDPROUDSUKUNA = REGISTRY.register("standproudsukuna", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "standproudsukuna")));
	public static final RegistryObject<SoundEvent> STRONG = REGISTRY.register("strong", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "strong")));
	/**
	 * The three Sukuna awakening ids are not spelled alike ("sukunawaken1", "sukunaawaken2",
	 * "sukunawaken3"), so any lookup by id has to use each spelling exactly as written here.
	 */
	public static final RegistryObject<SoundEvent> SUKUNAAWAKEN2 = REGISTRY.register("sukunaawaken2", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "sukunaawaken2")));
	public static final RegistryObject<SoundEvent> SUKUNAHEART = REGISTRY.register("sukunaheart", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "sukunaheart")));
	public static final RegistryObject<SoundEvent> SUKUNAWAKEN1 = REGISTRY.register("sukunawaken1", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "sukunawaken1")));
	public static final RegistryObject<SoundEvent> SUKUNAWAKEN3 = REGISTRY.register("sukunawaken3", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "sukunawaken3")));
	public static final RegistryObject<SoundEvent> SWING3 = REGISTRY.register("swing3", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "swing3")));
	/**
	 * The id is the string exactly as written, three e's included; the sound definitions and any
	 * lookup by id must use that same string.
	 */
	public static final RegistryObject<SoundEvent> SWORDSWEEEP = REGISTRY.register("swordsweeep", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "swordsweeep")));
	public static final RegistryObject<SoundEvent> THUNDERGODSTRIKE = REGISTRY.register("thundergodstrike", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "thundergodstrike")));
	public static final RegistryObject<SoundEvent> TSUKUMOAWAKEN = REGISTRY.register("tsukumoawaken", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "tsukumoawaken")));
	public static final RegistryObject<SoundEvent> TSUKUMODASH = REGISTRY.register("tsukumodash", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "tsukumodash")));
	public static final RegistryObject<SoundEvent> TSUKUMOGROUND = REGISTRY.register("tsukumoground", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "tsukumoground")));
	public static final RegistryObject<SoundEvent> TSUKUMOPUNCH = REGISTRY.register("tsukumopunch", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "tsukumopunch")));
	public static final RegistryObject<SoundEvent> YUTAAWAKEN = REGISTRY.register("yutaawaken", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "yutaawaken")));
	public static final RegistryObject<SoundEvent> YUTACOPY = REGISTRY.register("yutacopy", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "yutacopy")));
	public static final RegistryObject<SoundEvent> YUTALOVEBOMB = REGISTRY.register("yutalovebomb", () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", "yutalovebomb")));
	/**
	 * Voice lines of the Heian Sukuna boss, keyed by the voice slot the boss says. Each slot's sound
	 * id is "boss_sukuna_" plus the slot. A slot missing here is not spoken.
	 */
	public static final Map<String, RegistryObject<SoundEvent>> BOSS_SUKUNA_VOICE = bossVoice("phase1", "phase2", "phase3", "beg", "domain", "fuga", "world", "final");

	/**
	 * Registers one sound per slot and returns them keyed by slot. For the call above, slot
	 * "phase1" gives the id "boss_sukuna_phase1" and the location
	 * jujutsucraftaddon:boss_sukuna_phase1, so the eight slots add eight entries to REGISTRY. It
	 * is private and called only from the field initialiser, which keeps its registrations ahead
	 * of the registry event. A repeated slot would register the same id twice, DeferredRegister
	 * would throw, and class loading would fail.
	 */
	private static Map<String, RegistryObject<SoundEvent>> bossVoice(String... slots) {
		// A LinkedHashMap keeps the slots in the order they are passed, so iterating the returned
		// map gives phase1 first and final last; a plain HashMap would not keep that order.
		Map<String, RegistryObject<SoundEvent>> voices = new LinkedHashMap<>();
		for (String slot : slots) {
			// id is a fresh local on each iteration and effectively final, which lets the supplier
			// below capture it. The lambda runs later, at registration, and still sees this
			// iteration's id.
			String id = "boss_sukuna_" + slot;
			// The map stores the RegistryObject handle, so readers must call get() on it only
			// after registration; calling it earlier fails.
			voices.put(slot, REGISTRY.register(id, () -> SoundEvent.m_262824_(new ResourceLocation("jujutsucraftaddon", id))));
		}
		// The caller gets a read-only view: put or remove on BOSS_SUKUNA_VOICE throws
		// UnsupportedOperationException, so the slot set is fixed once the class is loaded, and
		// get for a slot not passed in returns null.
		return Collections.unmodifiableMap(voices);
	}
}
