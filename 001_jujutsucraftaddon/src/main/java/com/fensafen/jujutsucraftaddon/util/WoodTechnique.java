/*
 * Runs the shooting cast for technique 948 and holds helpers the other wood techniques call:
 * active tests whether an entity's current technique is 948, value reads a tunable with its
 * registry default, and charge grows a stored "cnt6" charge until it reaches 5. The shooting cast
 * goes through the same cycle as the slam: started records a held WoodShootingEntity, tick
 * revalidates, charges and fires when PRESS_Z clears, and finish or cancel remove the cast. check
 * and cancel first pass on to WoodBarrageTechnique. migrateLegacy rewrites saved data from id 48
 * to 948 once per player.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.PlayerCTOverrideManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stateful CT948 shooting technique; one held-block cast per player. */
public final class WoodTechnique {
	public static final int CT_ID = 948;
	/** Former technique id, kept to migrate old saves. */
	public static final int LEGACY_CT_ID = 48;
	/**
	 * Stored as a boolean in the "PlayerPersisted" subtag; once it is true, migrateLegacy returns
	 * at once.
	 */
	private static final String MIGRATION_MARKER = "jjku_wood_ct948_migration_v1";
	/**
	 * Skill values carry the technique id in their hundreds, so adding this moves a legacy skill
	 * into the new range: 4805 + 90000 = 94805, which is SHOOTING_SKILL.
	 */
	private static final double SKILL_SHIFT = 90000.0;
	public static final int SHOOTING_SLOT = 5;
	public static final int SHOOTING_SKILL = 94805;
	public static final int DOMAIN_SLOT = 20;
	public static final String SHOOTING_ID = "wood_shooting";

	/**
	 * Weak-keyed map of shooting casts, separate from the slam's map, so a player may have an
	 * entry in each.
	 */
	private static final Map<ServerPlayer, Cast> CASTS = new WeakHashMap<>();

	private WoodTechnique() {}

	public static boolean active(Entity entity) {
		// Reads PlayerCurseTechnique2 when SecondTechnique is set, otherwise PlayerCurseTechnique;
		// a null entity or a missing capability gives false.
		return entity != null && entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(vars -> {
			return (vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique) == CT_ID;
		}).orElse(false);
	}

	/**
	 * Passes the ValueRegistry default for key to GameChangeManager as the fallback.
	 */
	public static double value(String key) { return GameChangeManager.getValue(key, ValueRegistry.find(key).def()); }
	public static boolean isCasting(ServerPlayer player) { return CASTS.containsKey(player); }
	public static void bindEngine(ServerPlayer player) {
		Cast cast = CASTS.get(player);
		// Binds only the first time, and only while "skill" is SHOOTING_SKILL.
		if (cast != null && cast.engine == null && player.getPersistentData().m_128459_("skill") == SHOOTING_SKILL) cast.engine = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}
	public static void started(ServerPlayer player) {
		if (!active(player) || player.getPersistentData().m_128459_("skill") != SHOOTING_SKILL) return;
		// Any earlier shooting cast is removed and its block passed to m_146870_ before the new
		// held block is made.
		Cast previous = CASTS.remove(player); if (previous != null) previous.block.m_146870_();
		WoodShootingEntity block = WoodShootingEntity.held(player);
		CASTS.put(player, new Cast(block));
	}

	public static void tick(ServerPlayer player) {
		Cast cast = CASTS.get(player); if (cast == null) return;
		if (!valid(player, cast)) { cancel(player); return; }
		// Unlike the slam, binding happens here, right after validation.
		if (cast.engine == null) cast.engine = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
		// A missing JJC capability cancels the cast instead of failing later in charge.
		if (vars == null) { cancel(player); return; }
		WoodCooldown.refresh(player, SHOOTING_ID); double charge = charge(player, SHOOTING_ID); cast.block.follow(player, charge);
		if (player.getPersistentData().m_128471_("PRESS_Z")) {
			ChargeParticleProcedure.execute(player.m_9236_(), player, charge >= 5 ? 10 : 0);
		} else {
			// Fires with the charge only, with no aim point, then finish removes the cast.
			cast.block.fire(player, charge); finish(player, cast);
		}
	}

	/**
	 * Used by both casts; throws IllegalStateException if the JJC capability is missing. "cnt6"
	 * keeps the charge between calls. While it is below 5, each call costs 2 cursed energy when
	 * PlayerCursePowerMAX is at least 100, and advances through WoodShootingMath.charge,
	 * accelerated when either technique slot is 12 or 21.
	 */
	public static double charge(ServerPlayer player, String id) {
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
				.orElseThrow(() -> new IllegalStateException("Missing JJC player capability"));
		double charge = player.getPersistentData().m_128459_("cnt6");
		if (charge < 5) {
			if (vars.PlayerCursePowerMAX >= 100) ChangeCurseEnergyProcedure.execute(player, -2);
			boolean accelerated = vars.PlayerCurseTechnique == 12 || vars.PlayerCurseTechnique2 == 12 || vars.PlayerCurseTechnique == 21 || vars.PlayerCurseTechnique2 == 21;
			charge = WoodShootingMath.charge(charge, AbilityRegistry.find(id).vanillaChargeTime(),
					GameChangeManager.getChargeTimeMult(id), accelerated);
			player.getPersistentData().m_128347_("cnt6", charge);
			// Only the call that takes charge to 5 or more reaches this; later calls skip the
			// whole block and return the stored value without cost.
			if (charge >= 5) player.m_284548_().m_254849_(null, player.m_20185_(), player.m_20186_()+player.m_20206_()*0.5, player.m_20189_(), 0, Level.ExplosionInteraction.NONE);
		}
		return charge;
	}

	/**
	 * Same rules as the slam's valid, keyed on SHOOTING_SKILL.
	 */
	private static boolean valid(ServerPlayer player, Cast cast) { return player.m_6084_() && !player.m_5833_() && active(player) && cast.block.m_9236_() == player.m_9236_() && !cast.block.m_213877_() && player.getPersistentData().m_128459_("skill") == SHOOTING_SKILL && player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) && (cast.engine == null || cast.engine == player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())); }
	/**
	 * The barrage check runs first, whether or not a shooting cast exists.
	 */
	public static void check(ServerPlayer player) { WoodBarrageTechnique.check(player); Cast cast = CASTS.get(player); if (cast != null && !valid(player, cast)) cancel(player); }
	private static void finish(ServerPlayer player, Cast cast) {
		// Only clears the skill and the Cursed Technique effect bound to this
		// cast; a newer technique or another effect instance is left alone.
		CASTS.remove(player);
		MobEffectInstance current = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		if (player.getPersistentData().m_128459_("skill") == SHOOTING_SKILL && (current == null || cast.engine == current)) {
			player.getPersistentData().m_128347_("skill", 0);
			if (current != null && cast.engine == current) player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		}
	}
	/**
	 * The barrage cancel always runs, even when no shooting cast is recorded.
	 */
	public static void cancel(ServerPlayer player) { WoodBarrageTechnique.cancel(player); Cast cast = CASTS.get(player); if (cast == null) return; cast.block.m_146870_(); finish(player, cast); }

	/** Migrates the legacy CT id once per player (techniques, skills, stored items and overrides). */
	public static void migrateLegacy(ServerPlayer player) {
		CompoundTag root = player.getPersistentData();
		if (root.m_128469_("PlayerPersisted").m_128471_(MIGRATION_MARKER)) return;

		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
		JujutsucraftaddonModVariables.PlayerVariables addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
		// Without both capabilities it returns before writing the marker, so a later call tries
		// again.
		if (jjc == null || addon == null) return;
		List<String> moved = new ArrayList<>();
		// "skill", "select" and "skill_domain" are rewritten only when one of the JJC technique
		// slots held the legacy id.
		if (jjc.PlayerCurseTechnique == LEGACY_CT_ID || jjc.PlayerCurseTechnique2 == LEGACY_CT_ID) {
			if (jjc.PlayerCurseTechnique == LEGACY_CT_ID) { jjc.PlayerCurseTechnique = CT_ID; moved.add("CT1"); }
			if (jjc.PlayerCurseTechnique2 == LEGACY_CT_ID) { jjc.PlayerCurseTechnique2 = CT_ID; moved.add("CT2"); }
			double skill = root.m_128459_("skill"); if (legacySkill(skill)) { root.m_128347_("skill", skill + SKILL_SHIFT); moved.add("skill"); }
			for (String key : new String[]{"select", "skill_domain"}) if (root.m_128459_(key) == LEGACY_CT_ID) { root.m_128347_(key, CT_ID); moved.add(key); }
			jjc.syncPlayerVariables(player);
		}

		// Records whether addon variables need a sync; inventory and ender chest items are not
		// addon fields and do not set it.
		boolean addonChanged = false;
		if (addon.CTSlot1 == LEGACY_CT_ID) { addon.CTSlot1 = CT_ID; moved.add("CTSlot1"); addonChanged = true; }
		if (addon.CTSlot2 == LEGACY_CT_ID) { addon.CTSlot2 = CT_ID; moved.add("CTSlot2"); addonChanged = true; }
		if (addon.CTSlot3 == LEGACY_CT_ID) { addon.CTSlot3 = CT_ID; moved.add("CTSlot3"); addonChanged = true; }
		if (addon.KenjakuCT1 == LEGACY_CT_ID) { addon.KenjakuCT1 = CT_ID; moved.add("KenjakuCT1"); addonChanged = true; }
		if (addon.KenjakuCT2 == LEGACY_CT_ID) { addon.KenjakuCT2 = CT_ID; moved.add("KenjakuCT2"); addonChanged = true; }
		if (addon.SecondTechnique == LEGACY_CT_ID) { addon.SecondTechnique = CT_ID; moved.add("SecondCT"); addonChanged = true; }
		if (addon.declaredCT == LEGACY_CT_ID) { addon.declaredCT = CT_ID; moved.add("declaredCT"); addonChanged = true; }
		if (legacySkill(addon.Copy1)) { addon.Copy1 += SKILL_SHIFT; moved.add("Copy1"); addonChanged = true; }
		if (legacySkill(addon.Copy2)) { addon.Copy2 += SKILL_SHIFT; moved.add("Copy2"); addonChanged = true; }
		if (legacySkill(addon.Copy3)) { addon.Copy3 += SKILL_SHIFT; moved.add("Copy3"); addonChanged = true; }
		if (legacySkill(addon.Copy4)) { addon.Copy4 += SKILL_SHIFT; moved.add("Copy4"); addonChanged = true; }
		int items = 0; Inventory inventory = player.m_150109_();
		for (int i=0;i<inventory.m_6643_();i++) items += migrateStack(inventory.m_8020_(i));
		PlayerEnderChestContainer ender = player.m_36327_();
		for (int i=0;i<ender.m_6643_();i++) items += migrateStack(ender.m_8020_(i));
		int slotItems = 0;
		// The twenty stored stacks are addon fields, so any change among them calls for an addon
		// sync.
		for (ItemStack stored : new ItemStack[]{addon.slot0,addon.slot1,addon.slot2,addon.slot3,addon.slot4,addon.slot5,addon.slot6,addon.slot7,addon.slot8,addon.slot9,addon.slot10,addon.slot11,addon.slot12,addon.slot13,addon.slot14,addon.slot15,addon.slot16,addon.slot17,addon.slot18,addon.slot19}) slotItems += migrateStack(stored);
		if (slotItems > 0) addonChanged = true;
		items += slotItems; if (items > 0) moved.add("item tags x" + items);
		// Checked whether or not a technique slot held the legacy id.
		if (root.m_128459_("adminSetOriginalCT") == LEGACY_CT_ID) { root.m_128347_("adminSetOriginalCT", CT_ID); moved.add("adminSetOriginalCT"); }
		if (addonChanged) addon.syncPlayerVariables(player);
		UUID id = player.m_20148_();
		// Overrides are keyed by UUID, and only values exactly equal to 48 change.
		if (PlayerCTOverrideManager.getCt1Override(id) == LEGACY_CT_ID) { PlayerCTOverrideManager.setCt1Override(id, CT_ID); moved.add("override CT1"); }
		if (PlayerCTOverrideManager.getCt2Override(id) == LEGACY_CT_ID) { PlayerCTOverrideManager.setCt2Override(id, CT_ID); moved.add("override CT2"); }
		// The subtag is put back into root so the marker is kept. It is set even when nothing
		// moved, so the migration runs once.
		CompoundTag kept = root.m_128469_("PlayerPersisted"); kept.m_128379_(MIGRATION_MARKER, true); root.m_128365_("PlayerPersisted", kept);
		// Logs only when something moved, listing each field and the total count of changed item
		// tags.
		if (!moved.isEmpty()) JujutsucraftaddonMod.LOGGER.info("[Wood] Planks CT {} -> {} migrated for {} ({}): {}", LEGACY_CT_ID, CT_ID, player.m_36316_().getName(), id, moved);
	}

	/**
	 * The floor of skill/100 must equal 48, so 4800 ≤ skill < 4900. 4805 gives 48 and passes;
	 * 94805 gives 948 and fails, so a shifted value is never shifted again.
	 */
	private static boolean legacySkill(double skill) { return Math.floor(skill / 100) == LEGACY_CT_ID; }
	private static int migrateStack(ItemStack stack) {
		// A stack without a tag counts 0; each rewritten key adds 1, so one stack can count up to
		// 4.
		CompoundTag tag = stack.m_41783_(); if (tag == null) return 0; int changed = 0;
		for (String key : new String[]{"CT", "TechniqueNumber1"}) if (tag.m_128459_(key) == LEGACY_CT_ID) { tag.m_128347_(key, CT_ID); changed++; }
		for (String key : new String[]{"skill", "Copied"}) { double v = tag.m_128459_(key); if (legacySkill(v)) { tag.m_128347_(key, v + SKILL_SHIFT); changed++; } }
		return changed;
	}

	/**
	 * Same shape as the slam's Cast; engine stays null until it is bound.
	 */
	private static final class Cast {
		final WoodShootingEntity block;
		MobEffectInstance engine;
		Cast(WoodShootingEntity block) { this.block = block; }
	}
}
