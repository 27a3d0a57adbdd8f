/*
 * Intercepts the base cursed-technique cast at three points: before it runs, right after it
 * accepts a cast, and at its end. The head hook reads the base and addon capabilities, works out
 * the active technique and the selected move name, and either runs an addon move itself and
 * cancels the base procedure, or falls through so the base cast proceeds. The middle hook sets the
 * persistent flag jjku_cast_accepted. The tail hook reads and clears that flag, then adds cooldown
 * effects for Angel's Jacob's Ladder and for the Inumaki extension.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.command.AdminSetCommand;
import com.fensafen.jujutsucraftaddon.item.InvertedSpearChainItem;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoAttackProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoNewMovesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTwoStageBlueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminPunishmentSystem;
import com.fensafen.jujutsucraftaddon.procedures.AdminSetAbilities;
import com.fensafen.jujutsucraftaddon.procedures.AngelExtinguishmentProcedure;
import com.fensafen.jujutsucraftaddon.procedures.BurnoutKeyOnKeyPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaBoogieBombProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaCheckupProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaConfettiDomainProcedure;
import com.fensafen.jujutsucraftaddon.procedures.TakabaFantaSplashProcedure;
import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;
import com.fensafen.jujutsucraftaddon.util.YutaRingHelper;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure;
import net.mcreator.jujutsucraft.procedures.LocateRikaProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes addon techniques (Yuta copies, admin sets, Angel, Tsukumo and Takaba
 * extensions) before StartCursedTechniqueProcedure runs, and applies cooldowns
 * after casts the base procedure accepted.
 */
@Mixin(value = StartCursedTechniqueProcedure.class, remap = false, priority = 1000000)
public abstract class StartCursedTechniqueProcedureMixin {

	/**
	 * Routes checks from most to least specific: Yuta bar copies, burnout, admin sets, Yuta copied
	 * items, Angel, Module Yuji, Tsukumo, then Takaba. Each route that cancels also returns, so at
	 * most one addon move runs per press. Cancelling at HEAD skips the base body, so neither the
	 * cast-accepted hook nor the tail hook runs for that press.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$traitMovesOnlyOnAttack2(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// Non-player casters, such as mobs, always go straight to the base procedure.
		if (!(entity instanceof Player player))
			return;
		if (player.level().isClientSide) {
			// On the client, a copied Yuta technique in a bar slot is cast locally
			// and the base procedure is cancelled.
			JujutsucraftModVariables.PlayerVariables cv = player
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			// cv can be null here because the capability falls back to null rather than to a
			// default object. A main-hand item tagged used_item sends the press down the
			// copied-item path instead of the bar-slot path.
			if (cv != null
					&& (cv.SecondTechnique ? cv.PlayerCurseTechnique2 : cv.PlayerCurseTechnique) == 5
					&& YutaCopyStorage.isBarSlot(cv.PlayerSelectCurseTechnique)
					&& !(player.getMainHandItem().hasTag() && player.getMainHandItem().getTag().getBoolean("used_item"))) {
				ci.cancel();
				YutaCopyStorage.castOnClient(player, (int) Math.round(cv.PlayerSelectCurseTechnique), x, y, z);
			}
			return;
		}
		// On the server both capabilities fall back to fresh default objects, so later field reads
		// never hit null.
		JujutsucraftModVariables.PlayerVariables jjc = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		JujutsucraftaddonModVariables.PlayerVariables addonVars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

		double yutaActive = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
		// SecondTechnique picks which of the two technique slots counts as active, in the same way
		// as the client branch above.
		if (yutaActive == 5.0 && YutaCopyStorage.isBarSlot(jjc.PlayerSelectCurseTechnique)
				&& !(player.getMainHandItem().hasTag() && player.getMainHandItem().getTag().getBoolean("used_item"))) {
			// Copied techniques are cast from storage and only while Rika is out.
			ci.cancel();
			// Non-server players are still cancelled, but nothing is cast for them.
			if (player instanceof ServerPlayer sp) {
				if (!YutaRingHelper.hasOwnedRika(sp)) {
					sp.displayClientMessage(
							net.minecraft.network.chat.Component.literal("Rika has to be out to use a copy."), true);
					// Called only when Rika is not out, after the message, so an unusable copy
					// selection can be replaced.
					YutaCopyStorage.reselectIfGone(sp);
				} else {
					ItemStack copy = YutaCopyStorage.copyForBarSlot(sp,
							(int) Math.round(jjc.PlayerSelectCurseTechnique));
					// An empty stack means nothing is stored for that bar slot, so the press is
					// spent doing nothing.
					if (!copy.isEmpty())
						YutaCopyStorage.castFromStorage(sp, copy, x, y, z);
				}
			}
			return;
		}

		String sel = jjc.PlayerSelectCurseTechniqueName;
		if (sel == null)
			sel = "";
		// Strips Minecraft formatting codes, each a section sign plus one character, so "§eStar
		// Rage" becomes "Star Rage" and the name comparisons below can use plain text.
		String selPlain = sel.replaceAll("§.", "");

		// Burnout runs in addition to the rest, so the same press can still cast a technique below
		// or in the base procedure.
		if (addonVars.BurnOutRCT) {
			BurnoutKeyOnKeyPressedProcedure.execute(entity);
			// fall through
		}

		double activeCT = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
		// === ADMIN GOJO (777) ===
		if (activeCT == AdminGojoCommand.ADMIN_GOJO_CT) {
			// Permission is checked before any admin move runs, and a refused player gets no move
			// at all.
			if (player instanceof ServerPlayer sp && !AdminGojoPermissions.canUse(sp)) {
				AdminPunishmentSystem.reportAndPunish(sp);
				ci.cancel();
				return;
			}
			double select = jjc.PlayerSelectCurseTechnique;
			// Selections 4 to 12 are blocked while Domain Amplification is active, while 1, 2, 3
			// and 21 are not. The message check is always true here, because the client returned
			// earlier.
			if (select >= 4.0 && select <= 12.0
					&& player.hasEffect(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
				if (!player.level().isClientSide()) {
					player.sendSystemMessage(Component.literal("§c✦ Domain Amplification blocks cursed techniques."));
				}
				ci.cancel();
				return;
			}
			// Selections 1 to 3 cancel and return on their own; the later branches share the
			// single cancel at the end.
			if (select == 1.0) {
				AdminGojoAttackProcedure.executeAttack(world, player);
				ci.cancel();
				return;
			}
			if (select == 2.0) {
				AdminGojoAttackProcedure.executeKnockback(world, player);
				ci.cancel();
				return;
			}
			if (select == 3.0) {
				AdminGojoAttackProcedure.executeBarrage(world, player);
				ci.cancel();
				return;
			}
			// Selections 8 and 21 both open the domain, but 21 does so only while DOMAIN_EXPANSION
			// is already active. Any other value, such as 4 to 7 or 13, matches no branch.
			if (select == 8.0) {
				AdminGojoNewMovesProcedure.executeDomainExpansion(world, player);
			} else if (select == 9.0) {
				AdminGojoCanonicalAbilitiesProcedure.toggleInfinity(world, player);
			} else if (select == 10.0) {
				AdminGojoTwoStageBlueProcedure.activate(world, player);
			} else if (select == 11.0) {
				AdminGojoCanonicalAbilitiesProcedure.beginMaximumRedCharge(world, player);
			} else if (select == 12.0) {
				AdminGojoNewMovesProcedure.onPurplePress(world, player);
			} else if (select == 21.0
					&& player.hasEffect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
				AdminGojoNewMovesProcedure.executeDomainExpansion(world, player);
			}
			// Every admin selection is cancelled, even one that matched nothing, so the base
			// procedure never runs for this technique.
			ci.cancel();
			return;
		}

		// === ADMIN SET (888) ===
		if (activeCT == AdminSetCommand.ADMIN_SET_CT) {
			if (player instanceof ServerPlayer sp && !AdminGojoPermissions.canUse(sp)) {
				AdminPunishmentSystem.reportAndPunish(sp);
				ci.cancel();
				return;
			}
			double select = jjc.PlayerSelectCurseTechnique;
			// Seven selections, 0 to 6, map one to one onto the abilities. Any other value does
			// nothing but is still cancelled below.
			if (select == 0.0) {
				AdminSetAbilities.executeTeleportStrike(world, player);
			} else if (select == 1.0) {
				AdminSetAbilities.executeCEBomb(world, player);
			} else if (select == 2.0) {
				AdminSetAbilities.executeTimeFreeze(world, player);
			} else if (select == 3.0) {
				AdminSetAbilities.executeHealZone(world, player);
			} else if (select == 4.0) {
				AdminSetAbilities.executeVoidSlash(world, player);
			} else if (select == 5.0) {
				AdminSetAbilities.executeEntityNuke(world, player);
			} else if (select == 6.0) {
				AdminSetAbilities.executeBarrierShield(world, player);
			}
			ci.cancel();
			return;
		}

		// Yuta: using a copied item needs Rika (or an active domain).
		if (activeCT == 5.0) {
			ItemStack mainCopy = player.getMainHandItem();
			// A used_item tag on the Okkotsu sword does not count as a copied item, so that sword
			// always falls through to the base procedure.
			boolean copiedItemUse = mainCopy.hasTag() && mainCopy.getTag().getBoolean("used_item")
					&& mainCopy.getItem() != JujutsucraftModItems.SWORD_OKKOTSU_YUTA.get();
			if (copiedItemUse) {
				// Any one of three conditions is enough: Rika located by the base procedure, a
				// Rika owned by this server player, or an active domain.
				boolean rikaOrDomain = LocateRikaProcedure.execute(world, entity)
						|| player instanceof ServerPlayer owner && YutaRingHelper.hasOwnedRika(owner)
						|| player.hasEffect(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
				if (!rikaOrDomain) {
					player.displayClientMessage(Component.translatable("jujutsu.message.dont_use"), true);
					// Clears the tag so the held item no longer counts as a copied-item use on
					// later presses.
					mainCopy.getOrCreateTag().putBoolean("used_item", false);
					ci.cancel();
					return;
				}
			}
		}

		// Jacob's Ladder is blocked while its base cooldown is running.
		boolean angelJacobActive = (jjc.PlayerCurseTechnique == 28.0 || jjc.PlayerCurseTechnique == 78.0
				|| jjc.PlayerCurseTechnique2 == 28.0 || jjc.PlayerCurseTechnique2 == 78.0);
		// Matches the base move name exactly, so "Extension: Jacob's Ladder - Execute" is not
		// caught by this check.
		if (angelJacobActive && selPlain.equals("Jacob's Ladder")) {
			// The stored value is set by the tail hook after an accepted Jacob's Ladder. Any
			// positive value, such as 40, blocks the press with no message.
			int cd = player.getPersistentData().getInt("jjku_angel_jacob_base_cd");
			if (cd > 0) { ci.cancel(); return; }
		}
		boolean isModuleYuji = ModuleYujiAbilitySystem.isModuleYujiActive(player);
		// castSelected returns true when it handled the name, and only then is the base cast
		// cancelled. A false result lets the checks below run.
		if (isModuleYuji && player instanceof ServerPlayer serverPlayer
				&& ModuleYujiAbilitySystem.castSelected(serverPlayer, selPlain)) {
			ci.cancel();
			return;
		}
		// Compares the raw name, with its formatting codes, against the translated cancel-domain
		// text.
		if (isModuleYuji
				&& sel.equals(net.minecraft.network.chat.Component
						.translatable("jujutsu.technique.cancel_domain").getString())) {
			player.removeEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			DomainExpansionEffectExpiresProcedure.execute(world, x, y, z, entity);
			ci.cancel();
			return;
		}

		// === ANGEL extension techniques ===
		if (jjc.PlayerCurseTechnique2 == 28.0) {
			if (selPlain.equals("Extension: Jacob's Ladder - Execute")) {
				// Any of the three effects refuses the press outright and starts no charge.
				if (player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get())
						|| player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get())
						|| player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.UNSTABLE.get())) {
					ci.cancel();
					return;
				}
				// Set up only when no charge is running, so a second press during a charge keeps
				// its tick count instead of restarting it at 0.
				if (!player.getPersistentData().getBoolean("jjku_angel_jacob_charge_active")) {
					player.getPersistentData().putBoolean("jjku_angel_jacob_charge_active", true);
					player.getPersistentData().putInt("jjku_angel_jacob_charge_ticks", 0);
				}
				ci.cancel();
				return;
			}
			if (selPlain.equals("Extension: Technique Extinguishment")) {
				AngelExtinguishmentProcedure.execute(world, x, y, z, player);
				ci.cancel();
				return;
			}
		}

		// === TSUKUMO EXTENSION ===
		// Star Rage is blocked while Overload is running.
		boolean isTsukumoExtension = addonVars.InfusedDomain
				&& (jjc.PlayerCurseTechnique == 9.0 || jjc.PlayerCurseTechnique2 == 9.0);
		// Blocked while game time is before the stored end. For example, an end of 1200 at time
		// 1100 blocks the cast, while at time 1200 it is allowed.
		if (isTsukumoExtension && selPlain.equals("Star Rage")
				&& player.level().getGameTime() < player.getPersistentData().getLong("TsukumoOverloadEnd")) {
			player.displayClientMessage(
					net.minecraft.network.chat.Component.literal("§c✖ Star Rage is blocked during Overload!"), true);
			ci.cancel();
			return;
		}

		if (isTsukumoExtension) {
			// A true result means the helper took over the press as a charge; otherwise the Takaba
			// checks and the base procedure run.
			if (TsukumoExtensionTechniqueHelper.tryStartCharge(player, selPlain)) {
				ci.cancel();
				return;
			}
		}

		// === TAKABA EXTENSION (Fanta Splash + Boogie Bomb + Doctor's Checkup + Confetti Domain) ===
		// Each one spends cursed energy, applies its cooldowns and runs its procedure.
		boolean isTakabaExtension = addonVars.InfusedDomain
				&& (jjc.PlayerCurseTechnique == 17.0 || jjc.PlayerCurseTechnique2 == 17.0);
		if (isTakabaExtension) {
			// Each move matches either with or without the "Extension: " prefix, after formatting
			// codes are removed.
			if (selPlain.equals("Extension: Fanta Splash") || selPlain.equals("Fanta Splash")) {
				if (player instanceof ServerPlayer sp) {
					double cursePower = jjc.PlayerCursePower;
					// The cost check uses the snapshot read at the start. With 120 cursed energy
					// the press is cancelled with no cost, cooldown or effect.
					if (cursePower < 150) {
						ci.cancel();
						return;
					}
					// Only COOLDOWN_TIME blocks these moves; a running COOLDOWN_TIME_COMBAT does
					// not.
					if (player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME
							.get())) {
						ci.cancel();
						return;
					}
					// Cursed energy is spent and synced to the client before the cooldowns and the
					// move are applied.
					player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, 150);
						cap.syncPlayerVariables(player);
					});
					// 8s (160t) cooldown
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 160, 0,
							false, false));
					// Each Takaba move sets the same 100-tick combat cooldown, whatever its main
					// cooldown is.
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100,
							0, false, false));
							TakabaFantaSplashProcedure.execute(sp);
				}
				ci.cancel();
				return;
			}
			// Boogie Bomb costs 250 and sets a 300-tick main cooldown, following the same steps as
			// Fanta Splash.
			if (selPlain.equals("Extension: Boogie Bomb") || selPlain.equals("Boogie Bomb")) {
				if (player instanceof ServerPlayer sp) {
					double cursePower = jjc.PlayerCursePower;
					if (cursePower < 250) {
						ci.cancel();
						return;
					}
					if (player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME
							.get())) {
						ci.cancel();
						return;
					}
					player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, 250);
						cap.syncPlayerVariables(player);
					});
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 300, 0,
							false, false));
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100,
							0, false, false));
							TakabaBoogieBombProcedure.execute(sp);
				}
				ci.cancel();
				return;
			}
			// Doctor's Checkup is the cheapest of these moves at 100 cursed energy.
			if (selPlain.equals("Extension: Doctor's Checkup") || selPlain.equals("Doctor's Checkup")) {
				if (player instanceof ServerPlayer sp) {
					double cursePower = jjc.PlayerCursePower;
					if (cursePower < 100) {
						ci.cancel();
						return;
					}
					if (player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME
							.get())) {
						ci.cancel();
						return;
					}
					player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, 100);
						cap.syncPlayerVariables(player);
					});
					// 10s (200t) cooldown
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 200, 0,
							false, false));
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100,
							0, false, false));
							TakabaCheckupProcedure.execute(sp);
				}
				ci.cancel();
				return;
			}
			// Confetti Domain has the highest cost (300) and the longest cooldown (400 ticks) of
			// the Takaba moves.
			if (selPlain.equals("Extension: Confetti Domain") || selPlain.equals("Confetti Domain")) {
				if (player instanceof ServerPlayer sp) {
					double cursePower = jjc.PlayerCursePower;
					if (cursePower < 300) {
						ci.cancel();
						return;
					}
					if (player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME
							.get())) {
						ci.cancel();
						return;
					}
					player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerCursePower = JJKURCEMath.spend(cap.PlayerCursePower, 300);
						cap.syncPlayerVariables(player);
					});
					// 20s (400t) cooldown
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 400, 0,
							false, false));
					player.addEffect(new MobEffectInstance(
							net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100,
							0, false, false));
							TakabaConfettiDomainProcedure.execute(sp);
				}
				ci.cancel();
				return;
			}
		}
	}

	/**
	 * Runs right after the base procedure calls ResetCounterProcedure, which this hook treats as
	 * the point where a cast is accepted. With require = 1 the mixin fails to apply if that call
	 * is not found.
	 */
	@Inject(
			method = "execute",
			at = @At(
					value = "INVOKE",
					target = "Lnet/mcreator/jujutsucraft/procedures/ResetCounterProcedure;execute(Lnet/minecraft/world/entity/Entity;)V",
					shift = At.Shift.AFTER
			),
			remap = false,
			require = 1
	)
	private static void jjku$markCastAccepted(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		// Client calls are skipped, so the flag and the follow-up hooks only act on the server.
		if (entity instanceof Player player && !player.level().isClientSide) {
			// Marks that the base procedure accepted the cast; read and cleared at TAIL.
			player.getPersistentData().putBoolean("jjku_cast_accepted", true);
			InvertedSpearChainItem.triggerJjcCombatAnimation(player);
			if (player instanceof ServerPlayer serverPlayer) {
				AirFollowCombat.onCastAccepted(serverPlayer);
			}
		}
	}

	/**
	 * Runs only when the base procedure reaches its end without being cancelled at HEAD. The
	 * Jacob's Ladder cooldown depends on the accepted flag, while the Inumaki cooldown does not.
	 */
	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void jjku$angelJacobCooldownAfterUse(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		if (!(entity instanceof Player player))
			return;
		if (player.level().isClientSide)
			return;
		boolean castAccepted = player.getPersistentData().getBoolean("jjku_cast_accepted");
		// Cleared right after reading, so a later press that is not accepted sees false.
		player.getPersistentData().putBoolean("jjku_cast_accepted", false);

		JujutsucraftModVariables.PlayerVariables jjc = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean angelJacobActive = (jjc.PlayerCurseTechnique == 28.0 || jjc.PlayerCurseTechnique == 78.0
				|| jjc.PlayerCurseTechnique2 == 28.0 || jjc.PlayerCurseTechnique2 == 78.0);
		String sel = jjc.PlayerSelectCurseTechniqueName;
		if (sel == null)
			sel = "";
		String selPlain = sel.replaceAll("§.", "");
		// All four conditions must hold: an Angel technique in either slot, an accepted cast, the
		// base move name, and the skill value the base procedure left in persistent data.
		if (angelJacobActive && castAccepted && selPlain.equals("Jacob's Ladder")
				&& player.getPersistentData().getDouble("skill") == 2815.0) {
			// The tick count comes from ExtensionBalance for the angel_jacobs_ladder key, with 100
			// passed along. The same count feeds the HEAD block and both effects.
			int angelCd = ExtensionBalance.cooldownTicks("angel_jacobs_ladder", 100);
			player.getPersistentData().putInt("jjku_angel_jacob_base_cd", angelCd);
			LivingEntity p = player;
			p.addEffect(new MobEffectInstance(
					net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), angelCd, 0, false,
					false));
			p.addEffect(new MobEffectInstance(
					net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), angelCd,
					0, false, false));
		}

		// === INUMAKI EXTENSION server cooldown effects ===
		// Uses the stored COOLDOWN_TICKS; Explode and Die fall back to 400 ticks.
		boolean isInumakiExtension = (jjc.PlayerCurseTechnique2 == 3.0) &&
				player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		// Only counts when Inumaki is in the second slot and the addon's InfusedDomain flag is on.
		if (!isInumakiExtension)
			return;
		double skill = player.getPersistentData().getDouble("skill");
		// A zero or negative skill value adds no cooldown.
		if (skill <= 0)
			return;
		// An existing cooldown is left as it is and never extended or replaced here.
		if (player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get())
				|| player.hasEffect(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()))
			return;
		// Rounded to whole ticks, so 59.6 becomes 60. Zero or less means no stored cooldown.
		int cooldownTicks = (int) Math.round(player.getPersistentData().getDouble("COOLDOWN_TICKS"));
		if (cooldownTicks <= 0) {
			String inumakiSel = jjc.PlayerSelectCurseTechniqueName;
			if (inumakiSel == null)
				inumakiSel = "";
			// Removes only "§e" and double quotes, so "§e\"Die\"" becomes "Die", but other colour
			// codes would stay and fail to match.
			String inumakiSelPlain = inumakiSel.replace("§e", "").replace("\"", "");
			if ("Explode".equals(inumakiSelPlain) || "Die".equals(inumakiSelPlain)) {
				cooldownTicks = 400;
			}
		}
		// The combat cooldown is capped at 100 ticks. For example, 400 gives a 100-tick combat
		// cooldown, while 60 gives 60 ticks for both effects.
		if (cooldownTicks > 0) {
			player.addEffect(new MobEffectInstance(
					net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME.get(), cooldownTicks, 0,
					false, false));
			player.addEffect(new MobEffectInstance(
					net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
					Math.min(100, cooldownTicks), 0, false, false));
		}
	}
}
