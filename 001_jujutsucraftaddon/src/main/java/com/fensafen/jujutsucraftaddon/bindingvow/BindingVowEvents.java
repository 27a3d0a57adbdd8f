package com.fensafen.jujutsucraftaddon.bindingvow;

import com.fensafen.jujutsucraftaddon.bindingvow.vows.NeverSwingAgainVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.NoArmorVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.RevealingHandVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Event-side enforcement of vow effects. Vows are re-applied on login and respawn via
 * BindingVowManager.reapplyAll; {@link #onClone} carries the Never Swing Again state over to the new
 * player. The rest is per-tick pressure and damage multiply/cancel rules. The attacker's flat offense
 * multipliers are clamped together (see MAX_FLAT_VOW_OFFENSE).
 *
 * No_heal: healing is cancelled at LivingHealEvent, absorption is zeroed per tick, and health is held
 * at or below a baseline captured while the vow is active.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class BindingVowEvents {

	/** Ceiling on the combined flat offense multiplier from vows, relative to the hit before vow boosts. */
	private static final float MAX_FLAT_VOW_OFFENSE = 2.5f;

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			BindingVowManager.reapplyAll(sp);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			BindingVowManager.reapplyAll(sp);
			// Clear the no_heal health baseline so it is captured fresh after respawn.
			sp.getPersistentData().m_128473_(NOHEAL_BASE_KEY);
			// The off-time marker is cleared too, so the cooldown cannot release a baseline
			// captured after respawn.
			sp.getPersistentData().m_128473_(NOHEAL_OFF_AT_KEY);
		}
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Only these three keys are carried over. A key absent on the old player stays unset on
		// the new one.
		CompoundTag oldPd = event.getOriginal().getPersistentData();
		CompoundTag newPd = event.getEntity().getPersistentData();
		for (String k : new String[] {"neverSwingInit", "neverSwingArmed", "neverSwingLockUntil"}) {
			if (oldPd.m_128441_(k))
				newPd.m_128365_(k, oldPd.m_128423_(k).m_6426_());
		}
	}

	@SubscribeEvent
	public static void onTick(TickEvent.PlayerTickEvent event) {
		// Runs once per tick, at END and on the server only.
		if (event.phase != TickEvent.Phase.END)
			return;
		if (event.player.m_9236_().m_5776_())
			return;
		if (!(event.player instanceof ServerPlayer sp))
			return;

		// Every 40 ticks, break vows that no longer fit the player's current CT.
		if (sp.f_19797_ % 40 == 0)
			BindingVowManager.breakIncompatibleVows(sp);

		// Every 100 ticks, mirror the grade tier into the addon capability.
		if (sp.f_19797_ % 100 == 0) {
			// Sync is sent only when the tier changed, not every 100 ticks.
			sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				int t = SorcererGradeUtil.getGradeTier(sp);
				if (cap.gradeTierMirror != t) {
					cap.gradeTierMirror = t;
					cap.syncPlayerVariables(sp);
				}
			});
		}

		// Solitude: +1.5 curse power every 20 ticks, up to the max.
		if (BindingVowManager.has(sp, "solitude") && sp.f_19797_ % 20 == 0) {
			sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				// min keeps the value from overshooting: at 99 of 100, +1.5 gives 100. With both
				// solitude and restraint active, the gain is 4.5 per 20 ticks.
				if (cap.PlayerCursePower < cap.PlayerCursePowerMAX) {
					cap.PlayerCursePower = Math.min(cap.PlayerCursePowerMAX, cap.PlayerCursePower + 1.5);
					cap.syncPlayerVariables(sp);
				}
			});
		}

		// Restraint: +3 curse power every 20 ticks, up to the max.
		if (BindingVowManager.has(sp, "restraint") && sp.f_19797_ % 20 == 0) {
			sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
				if (cap.PlayerCursePower < cap.PlayerCursePowerMAX) {
					cap.PlayerCursePower = Math.min(cap.PlayerCursePowerMAX, cap.PlayerCursePower + 3.0);
					cap.syncPlayerVariables(sp);
				}
			});
		}

		// No_retreat: sprinting is cancelled.
		if (BindingVowManager.has(sp, "no_retreat") && sp.m_20142_()) {
			sp.m_6858_(false);
		}

		// No_heal: health is captured as a baseline on the first vowed tick. Dropping below it lowers the
		// baseline; any rise above it is pulled back down. Absorption is removed.
		if (BindingVowManager.has(sp, "no_heal")) {
			// Example: the baseline is 20. A hit to 14 lowers the baseline to 14, and regen to 15
			// is set back to 14.
			float cur = sp.m_21223_();
			CompoundTag pd = sp.getPersistentData();
			// Clearing the off marker on every vowed tick means a later deactivation starts its
			// cooldown fresh.
			pd.m_128473_(NOHEAL_OFF_AT_KEY);
			if (!pd.m_128441_(NOHEAL_BASE_KEY)) {
				// No baseline yet (first vowed tick, after respawn, or after the cooldown released it).
				pd.m_128350_(NOHEAL_BASE_KEY, cur);
			} else {
				float base = pd.m_128457_(NOHEAL_BASE_KEY);
				// The baseline only ever moves down.
				if (cur < base)
					pd.m_128350_(NOHEAL_BASE_KEY, cur);
				else if (cur > base)
					sp.m_21153_(base);
			}
			// Absorption would otherwise act as extra health above the baseline.
			if (sp.m_6103_() > 0.0f)
				sp.m_7911_(0.0f);
		} else if (sp.getPersistentData().m_128441_(NOHEAL_BASE_KEY)) {
			// Vow no longer active: remember when it went off, and drop the baseline once it has stayed
			// off for NOHEAL_REACTIVATE_COOLDOWN ticks.
			CompoundTag pd = sp.getPersistentData();
			// The server's overworld time is used when a server is present; otherwise the player's
			// own level time is used.
			long now = (sp.m_20194_() != null ? sp.m_20194_().m_129783_().m_46467_() : sp.m_9236_().m_46467_());
			// The first inactive tick records the time. The baseline is kept for 600 ticks (30 s
			// at 20 TPS), so re-swearing within that window resumes the old, lower baseline
			// instead of capturing current health.
			if (!pd.m_128441_(NOHEAL_OFF_AT_KEY)) {
				pd.m_128356_(NOHEAL_OFF_AT_KEY, now);
			} else if (now - pd.m_128454_(NOHEAL_OFF_AT_KEY) >= NOHEAL_REACTIVATE_COOLDOWN) {
				pd.m_128473_(NOHEAL_BASE_KEY);
				pd.m_128473_(NOHEAL_OFF_AT_KEY);
			}
		}

		// Tick all active vows.
		BindingVowManager.tickAll(sp);
	}

	// ── Damage taken ────────────────────────────────────────────────────────
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDamage(LivingHurtEvent event) {
		// ----- victim-side vows -------------------------------------------------
		if (event.getEntity() instanceof Player victim && !victim.m_9236_().m_5776_()) {
			// Glass cannon: +30% damage taken.
			if (BindingVowManager.has(victim, "glass_cannon"))
				event.setAmount(event.getAmount() * 1.30f);
			// No_retreat: -25% damage taken.
			if (BindingVowManager.has(victim, "no_retreat"))
				event.setAmount(event.getAmount() * 0.75f);
			// Exorcist: +25% damage taken from player attackers.
			if (event.getSource().m_7639_() instanceof Player
					&& BindingVowManager.has(victim, "exorcist"))
				event.setAmount(event.getAmount() * 1.25f);
			// Revealing hand: +30% damage taken while lying.
			if (BindingVowManager.has(victim, "revealing_hand")
					&& RevealingHandVow.isLying(victim))
				event.setAmount(event.getAmount() * 1.30f);
		}
		// ----- attacker-side vows ----------------------------------------------
		if (event.getSource().m_7639_() instanceof Player attacker) {
			if (attacker.m_9236_().m_5776_())
				return;
			// Pacifist cancels every hit the player is the source of, before any other attacker
			// rule.
			if (BindingVowManager.has(attacker, "pacifist")) {
				event.setCanceled(true);
				return;
			}
			// Never Swing Again: while locked, the hit is cancelled and the remaining lock time is shown.
			if (BindingVowManager.has(attacker, "never_swing_again")
					&& NeverSwingAgainVow.isLocked(attacker)) {
				// A locked strike stops here, so honesty, no_domain and the flat boosts never see
				// it.
				event.setCanceled(true);
				attacker.m_5661_(Component.m_237113_("[Never Swing Again] Power sealed - "
						+ NeverSwingAgainVow.remainingLockSeconds(attacker)
						+ "s left.").m_130940_(ChatFormatting.DARK_PURPLE), true);
				return;
			}
			if (BindingVowManager.has(attacker, "honesty")) {
				// Honesty cancels hits on any player. Any other target gets double damage.
				if (event.getEntity() instanceof Player) {
					event.setCanceled(true);
					attacker.m_5661_(Component.m_237113_("[Vow of Honesty] Cannot harm fellow sorcerers.")
							.m_130940_(ChatFormatting.GOLD), true);
					return;
				}
				event.setAmount(event.getAmount() * 2.0f);
			}
			// No_domain: +50% for damage whose type id mentions curse / jujutsu / cursed_technique.
			if (BindingVowManager.has(attacker, "no_domain")) {
				String key = event.getSource().m_19385_();
				// This is a plain substring match on the damage-type id. Any id containing one of
				// these words qualifies.
				if (key != null
						&& (key.contains("curse") || key.contains("jujutsu") || key.contains("cursed_technique")))
					event.setAmount(event.getAmount() * 1.5f);
			}
			// ----- vow offense cap ---------------------------------------------
			// The flat offense multipliers below stack multiplicatively; their combined result is clamped to
			// (amount on entry) * MAX_FLAT_VOW_OFFENSE.
			if (event.getEntity() != attacker) {
				// Self-hits skip this whole block. By this point the victim-side multipliers and
				// the honesty (x2) and no_domain (x1.5) boosts are already in the amount. Those
				// boosts sit outside the cap, and the cap scales with them.
				float flatBefore = event.getAmount(); // hit before the flat vow boosts
				// Example: entry 10 gives a ceiling of 25. glass_cannon, poverty, berserker,
				// no_heal and no_armor together give 10*1.3*1.25*1.4*1.3*1.35 ≈ 39.9, which is
				// clamped to 25.
				final float ceil = flatBefore * MAX_FLAT_VOW_OFFENSE;
				// Glass cannon: +30% damage dealt.
				if (BindingVowManager.has(attacker, "glass_cannon"))
					event.setAmount(event.getAmount() * 1.30f);
				if (BindingVowManager.has(attacker, "poverty"))
					event.setAmount(event.getAmount() * 1.25f);
				// Berserker: +40% damage dealt while below half max HP.
				if (BindingVowManager.has(attacker, "berserker")
						&& attacker.m_21223_() < attacker.m_21233_() * 0.5f)
					event.setAmount(event.getAmount() * 1.40f);
				if (BindingVowManager.has(attacker, "no_retreat"))
					event.setAmount(event.getAmount() * 1.15f);
				if (BindingVowManager.has(attacker, "sacrifice"))
					event.setAmount(event.getAmount() * 1.25f);
				if (BindingVowManager.has(attacker, "no_heal"))
					event.setAmount(event.getAmount() * 1.30f);
				// No_armor: +35% while wearing no armor.
				if (BindingVowManager.has(attacker, "no_armor")
						&& NoArmorVow.wearsNoArmor(attacker))
					event.setAmount(event.getAmount() * 1.35f);
				// Revealing hand: +25% while honest.
				if (BindingVowManager.has(attacker, "revealing_hand")
						&& RevealingHandVow.isHonest(attacker))
					event.setAmount(event.getAmount() * 1.25f);
				// Clamp the combined flat vow boost.
				if (event.getAmount() > ceil)
					event.setAmount(ceil);
				// Never Swing Again: an armed strike gets the vow's hit multiplier and fires the mega hit.
				if (BindingVowManager.has(attacker, "never_swing_again")
						&& NeverSwingAgainVow.isArmed(attacker)) {
					// The Never Swing Again and exorcist multipliers come after the clamp, so the
					// cap does not limit them.
					event.setAmount(event.getAmount()
							* NeverSwingAgainVow.hitMult());
					// Reached only when the hit survived the cancel checks above.
					NeverSwingAgainVow.fireMegaHit(attacker);
				}
				// Curse Exorcist: +40% vs cursed spirits.
				if (BindingVowManager.has(attacker, "exorcist")
						&& isCursedSpirit(event.getEntity()))
					event.setAmount(event.getAmount() * 1.40f);
			}
		}
	}

	// ── Healing ─────────────────────────────────────────────────────────────
	@SubscribeEvent
	public static void onHeal(LivingHealEvent event) {
		if (event.getEntity().m_9236_().m_5776_())
			return;
		// This covers heals that go through the heal event. The per-tick clamp in onTick catches
		// any other rise.
		if (event.getEntity() instanceof Player p && BindingVowManager.has(p, "no_heal"))
			event.setCanceled(true);
	}

	// ── No jump ─────────────────────────────────────────────────────────────
	@SubscribeEvent
	public static void onJump(LivingEvent.LivingJumpEvent event) {
		if (event.getEntity().m_9236_().m_5776_())
			return;
		if (event.getEntity() instanceof Player p && BindingVowManager.has(p, "no_jump")) {
			// This runs at the jump event only, so later upward motion from other sources is
			// untouched.
			Vec3 motion = p.m_20184_();
			// Cancel upward velocity only - downward motion (gravity) is preserved.
			if (motion.f_82480_ > 0.0) {
				p.m_20334_(motion.f_82479_, 0.0, motion.f_82481_);
				// Mark motion dirty so the server sends the new velocity to the client.
				p.f_19864_ = true;
			}
		}
	}

	/** Curse Exorcist target test: anything tagged CursedSpirit, or any monster from the jujutsucraft namespace. */
	private static boolean isCursedSpirit(LivingEntity entity) {
		// The persistent flag is checked first, so a non-Monster entity can still count. The
		// namespace test applies only to Monster.
		if (entity.getPersistentData().m_128471_("CursedSpirit"))
			return true;
		if (!(entity instanceof Monster))
			return false;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return key != null && "jujutsucraft".equals(key.m_135827_());
	}

	private static final String NOHEAL_BASE_KEY = "jjku_noheal_base";
	/** Game time at which no_heal was seen inactive (see the has()==false branch in onTick). */
	private static final String NOHEAL_OFF_AT_KEY = "jjku_noheal_off_at";
	// Ticks of overworld game time the vow must stay off before the no_heal baseline is dropped.
	private static final long NOHEAL_REACTIVATE_COOLDOWN = 600;
}
