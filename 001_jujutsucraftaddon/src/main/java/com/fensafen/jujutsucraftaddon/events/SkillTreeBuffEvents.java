/*
 * Keeps a player's skill tree passives matched to the nodes they own: health and armor as
 * fixed-UUID additive modifiers, a regeneration effect, and a cursed energy grant booked as a
 * difference. apply runs on login, respawn, dimension change and every RECONCILE_INTERVAL ticks.
 * Each pass recomputes the totals from scratch and changes an attribute or capability only when
 * its value differs.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.SkillTreeData;
import com.fensafen.jujutsucraftaddon.util.admin.AdminPlayerStats;

import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies skill tree passives: health and armor as attribute modifiers, a
 * regeneration effect and a cursed energy bonus.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class SkillTreeBuffEvents {
	private SkillTreeBuffEvents() {
	}

	/**
	 * Fixed UUIDs let each pass find and replace its own modifiers instead of stacking new ones;
	 * the admin bonus has its own UUID.
	 */
	private static final UUID HP_ID = UUID.fromString("d3c00001-0000-4000-8000-000000000001");
	private static final UUID ARMOR_ID = UUID.fromString("d3c00002-0000-4000-8000-000000000002");
	private static final UUID ADMIN_HP_ID = UUID.fromString("d3c00003-0000-4000-8000-000000000003");

	private static final String TICK_KEY = "jjku_skilltree_buff_tick";
	/** Legacy marker for CE already granted, migrated once into the addon capability */
	private static final String LEGACY_CE_KEY = "jjku_skilltree_ce";
	private static final int RECONCILE_INTERVAL = 100;

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			apply(player);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			apply(player);
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			apply(player);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		if (!(event.player instanceof ServerPlayer player))
			return;
		// Counts END-phase server ticks in persistent data; at 100 the counter resets to 0 and
		// apply runs, so each player gets a pass every 100 ticks.
		CompoundTag tag = player.getPersistentData();
		int t = tag.m_128451_(TICK_KEY) + 1;
		if (t >= RECONCILE_INTERVAL) {
			t = 0;
			apply(player);
		}
		tag.m_128405_(TICK_KEY, t);
	}

	/**
	 * Totals depend only on the current nodes, so a respec lowers them on the next pass. All
	 * health nodes together give 4+4+8+12+20 = 48; armor tops out at 10.
	 */
	public static void apply(ServerPlayer player) {
		Set<String> nodes = SkillTreeData.nodesOf(player);

		double hp = 0;
		if (nodes.contains("def_root"))
			hp += 4;
		if (nodes.contains("def_hp_1"))
			hp += 4;
		if (nodes.contains("def_hp_2"))
			hp += 8;
		if (nodes.contains("def_hp_3"))
			hp += 12;
		if (nodes.contains("def_mile"))
			hp += 20;

		double armor = 0;
		if (nodes.contains("def_armor"))
			armor += 4;
		if (nodes.contains("def_mile"))
			armor += 6;

		applyAttr(player, Attributes.f_22276_, HP_ID, "skilltree_hp", hp);
		applyAttr(player, Attributes.f_22284_, ARMOR_ID, "skilltree_armor", armor);

		// Admin HP allocations use their own modifier, so tree upgrades/respec
		// never touch them
		applyAttr(player, Attributes.f_22276_, ADMIN_HP_ID, "jjku_admin_hp", AdminPlayerStats.hpBonus(player));

		// A 120-tick duration outlasts the 100-tick interval, so re-adding the effect each pass
		// keeps regeneration unbroken.
		if (nodes.contains("def_regen"))
			player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 0, true, false, true));

		// All three nodes together give 800; this absolute target is turned into a delta by
		// reconcileCursedEnergy.
		int ceBonus = 0;
		if (nodes.contains("tech_ce_2"))
			ceBonus += 100;
		if (nodes.contains("tech_ce_3"))
			ceBonus += 200;
		if (nodes.contains("tech_mile"))
			ceBonus += 500;
		reconcileCursedEnergy(player, ceBonus);
	}

	/**
	 * Books the difference between the target bonus and what was already granted
	 * straight into the synced capability. The granted amount is kept in the addon
	 * capability, so the bonus can be adjusted or refunded exactly.
	 */
	private static void reconcileCursedEnergy(ServerPlayer player, int targetBonus) {
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addon -> {

			// One-time migration of grants recorded under the legacy marker
			if (addon.skillTreeCeApplied == 0 && player.getPersistentData().m_128441_(LEGACY_CE_KEY)) {
				addon.skillTreeCeApplied = player.getPersistentData().m_128451_(LEGACY_CE_KEY);
				player.getPersistentData().m_128473_(LEGACY_CE_KEY);
			}

			// Example: a target of 300 with 100 already granted gives +200; a respec to no nodes
			// against a recorded 300 gives -300.
			int delta = targetBonus - addon.skillTreeCeApplied;
			if (delta == 0)
				return;

			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(j -> {
				// Clamped at 0 so a refund can't go negative. The maximum is rebuilt from it: at
				// level 9, round(11 / 1.1) = 10, so Former 700 gives a maximum of 7000.
				j.PlayerCursePowerFormer = Math.max(0, j.PlayerCursePowerFormer + delta);
				j.PlayerCursePowerMAX = j.PlayerCursePowerFormer * Math.round(((double) 2 + j.PlayerLevel) / 1.1);
				// Current energy is capped so that a lowered maximum leaves no surplus.
				j.PlayerCursePower = Math.min(j.PlayerCursePower, j.PlayerCursePowerMAX);
				j.syncPlayerVariables(player);

				// The grant is recorded only after the cursed energy capability was updated; if
				// that capability is absent, the next pass retries the same delta.
				addon.skillTreeCeApplied = targetBonus;
				addon.syncPlayerVariables(player);
			});
		});
	}

	private static void applyAttr(ServerPlayer player, Attribute attribute, UUID id, String name, double amount) {
		AttributeInstance instance = player.m_21051_(attribute);
		if (instance == null)
			return;
		AttributeModifier existing = instance.m_22111_(id);
		// Non-positive amounts remove any existing modifier.
		if (amount <= 0) {
			if (existing != null)
				instance.m_22120_(id);
			return;
		}
		// An equal amount, within 1e-6, skips a remove and re-add on every pass.
		if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-6)
			return;
		// The old modifier is removed before one with the same UUID is added.
		if (existing != null)
			instance.m_22120_(id);
		instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
	}
}
