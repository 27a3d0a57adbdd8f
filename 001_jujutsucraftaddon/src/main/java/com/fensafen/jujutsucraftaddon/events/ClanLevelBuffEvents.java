package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVowManager;
import com.fensafen.jujutsucraftaddon.clan.ClanBuffs;
import com.fensafen.jujutsucraftaddon.clan.ClanData;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;

import java.util.UUID;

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
 * Applies the clan-LEVEL bonus buffs to members: health, damage and armour modifiers that scale
 * with the clan's level, plus a periodically refreshed regeneration effect.
 *
 * <p>The buffs are applied idempotently (an existing modifier is kept if unchanged, otherwise
 * replaced) on login, respawn, dimension change and periodically while playing.
 *
 * <p>Levels only add positive modifiers; a zero or negative bonus removes the modifier. Players in
 * solitude are excluded (treated as clan level 0).
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ClanLevelBuffEvents {
	private ClanLevelBuffEvents() {}

	/**
	 * Fixed UUIDs let every re-apply find and replace this class's own modifier instead of
	 * stacking a new one. Changing them would leave modifiers already on players that nothing
	 * removes.
	 */
	private static final UUID HP_ID = UUID.fromString("c2b00001-0000-4000-8000-000000000001");
	private static final UUID DMG_ID = UUID.fromString("c2b00002-0000-4000-8000-000000000002");
	private static final UUID ARMOR_ID = UUID.fromString("c2b00003-0000-4000-8000-000000000003");
	private static final String TICK_KEY = "jjku_clan_buff_tick";
	private static final int RECONCILE_INTERVAL = 100; // reconcile every ~5s

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) apply(sp);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) apply(sp);
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) apply(sp);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (event.player instanceof ServerPlayer sp) {
			// The counter counts up to RECONCILE_INTERVAL, applies, then restarts at 0. That is
			// one apply per 100 end-phase ticks per player, about 5 s at 20 ticks/s.
			int c = sp.getPersistentData().m_128451_(TICK_KEY) + 1;
			if (c >= RECONCILE_INTERVAL) {
				c = 0;
				apply(sp);
			}
			sp.getPersistentData().m_128405_(TICK_KEY, c);
		}
	}

	/** Idempotently sync this player's clan-level modifiers + regeneration to their current level. */
	public static void apply(ServerPlayer p) {
		boolean solitude = BindingVowManager.has(p, "solitude");
		ClanData clan = ClanManager.getPlayerClan(p.m_20148_());
		// Solitude or no clan both become level 0. Every bonus is recomputed from that level, and
		// a non-positive result strips the modifier.
		int level = (clan == null || solitude) ? 0 : clan.getClanLevel();

		applyAttr(p, Attributes.f_22276_, HP_ID, "clan_lvl_hp", ClanBuffs.bonusHealth(level));
		applyAttr(p, Attributes.f_22281_, DMG_ID, "clan_lvl_dmg", ClanBuffs.bonusDamage(level));
		applyAttr(p, Attributes.f_22284_, ARMOR_ID, "clan_lvl_armor", ClanBuffs.bonusArmor(level));

		// Regeneration — periodically refreshed so it expires quickly if the clan lapses.
		if (ClanBuffs.hasRegen(level)) {
			// A 120-tick duration outlasts the 100-tick reconcile by 20 ticks. While eligible the
			// effect never gaps, and once eligibility is lost it ends within 6 s.
			p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 120, 0, true, false, true));
		}
	}

	private static void applyAttr(ServerPlayer p, Attribute attr, UUID id, String name, double amount) {
		AttributeInstance inst = p.m_21051_(attr);
		// The player has no instance of this attribute, so there is nothing to add or remove.
		if (inst == null) return;
		AttributeModifier existing = inst.m_22111_(id);
		if (amount <= 0) {
			if (existing != null) inst.m_22120_(id);
			return;
		}
		// The tolerance keeps floating-point noise from forcing a remove and re-add on every
		// reconcile.
		if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-6) return; // unchanged
		// The old modifier with this UUID must go first. The amount is not changed in place, and
		// the same UUID cannot be present twice.
		if (existing != null) inst.m_22120_(id);
		inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
	}
}
