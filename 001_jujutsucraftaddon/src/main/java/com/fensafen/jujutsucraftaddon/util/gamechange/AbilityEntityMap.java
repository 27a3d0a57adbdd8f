/*
 * Maps an attacking entity to an ability id string by its class. The table is filled once during
 * static initialization. Each id is then checked with AbilityRegistry.find, and unresolved ids are
 * logged at error level without failing the load. forEntity tests classes in insertion order with
 * isInstance, so subclasses of a listed class also match and the first listed match wins.
 */
package com.fensafen.jujutsucraftaddon.util.gamechange;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.jujutsucraft.entity.BathynomusGiganteusEntity;
import net.mcreator.jujutsucraft.entity.BulletSkullEntity;
import net.mcreator.jujutsucraft.entity.EmberInsectEntity;
import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.entity.EntityEyeRantaEntity;
import net.mcreator.jujutsucraft.entity.EntityHandEntity;
import net.mcreator.jujutsucraft.entity.EntityHouseEntity;
import net.mcreator.jujutsucraft.entity.EntityJacobsLadderCircleEntity;
import net.mcreator.jujutsucraft.entity.EntityMahitoHand3Entity;
import net.mcreator.jujutsucraft.entity.EntityScissorsEntity;
import net.mcreator.jujutsucraft.entity.FoxFireEntity;
import net.mcreator.jujutsucraft.entity.MeteorEntity;
import net.mcreator.jujutsucraft.entity.NeedleEntity;
import net.mcreator.jujutsucraft.entity.PureLoveCannonEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.mcreator.jujutsucraft.entity.UzumakiEntity;
import net.minecraft.world.entity.Entity;

public final class AbilityEntityMap {
	private AbilityEntityMap() {
	}

	/**
	 * LinkedHashMap keeps insertion order, which is the order forEntity tests. An entity that is
	 * an instance of several listed classes gets the earliest one's id.
	 */
	private static final Map<Class<?>, String> BY_ENTITY = new LinkedHashMap<>();
	static {
		BY_ENTITY.put(PurpleEntity.class, "gojo_hollow_purple");
		BY_ENTITY.put(EmberInsectEntity.class, "jogo_ember_insects");
		BY_ENTITY.put(EntityHandEntity.class, "jogo_chojuro_stone_hand");
		BY_ENTITY.put(MeteorEntity.class, "jogo_ultimate");
		BY_ENTITY.put(EntityJacobsLadderCircleEntity.class, "angel_jacobs_ladder");
		BY_ENTITY.put(EntityDoorsEntity.class, "hakari_doors");
		BY_ENTITY.put(EntityMahitoHand3Entity.class, "mahito_hand3");
		BY_ENTITY.put(UzumakiEntity.class, "geto_uzumaki");
		BY_ENTITY.put(PureLoveCannonEntity.class, "yuta_pure_love");
		BY_ENTITY.put(NeedleEntity.class, "yorozu_needle");
		BY_ENTITY.put(TrueSphereEntity.class, "yorozu_true_sphere");
		BY_ENTITY.put(BathynomusGiganteusEntity.class, "dagon_summon_bathynomus");
		BY_ENTITY.put(EntityEyeRantaEntity.class, "ranta_eye");
		BY_ENTITY.put(EntityHouseEntity.class, "reggie_house");
		BY_ENTITY.put(EntityScissorsEntity.class, "cs_scissors");
		BY_ENTITY.put(BulletSkullEntity.class, "cs_skull");
		BY_ENTITY.put(FoxFireEntity.class, "cs_fox_fire");
		// Runs after all puts, so every listed id is checked. Unknown ids stay in the map and
		// forEntity still returns them.
		List<String> bad = new ArrayList<>();
		for (String id : BY_ENTITY.values())
			if (AbilityRegistry.find(id) == null)
				bad.add(id);
		// The German message lists the unknown ids and states that the matching /jjkugamechange
		// setting then has no effect.
		if (!bad.isEmpty())
			JujutsucraftaddonMod.LOGGER.error(
					"AbilityEntityMap: unbekannte abilityId(s) {} — der zugehoerige /jjkugamechange-Regler bleibt wirkungslos",
					bad);
	}

	/**
	 * Returns null for a null attacker or one matching none of the 17 classes. Otherwise it
	 * returns the id of the first class, in table order, that the attacker is an instance of.
	 */
	public static String forEntity(Entity attacker) {
		if (attacker == null)
			return null;
		for (Map.Entry<Class<?>, String> e : BY_ENTITY.entrySet())
			if (e.getKey().isInstance(attacker))
				return e.getValue();
		return null;
	}
}
