/*
 * Takes over the technique-selection key press of KeyChangeTechniqueOnKeyPressedProcedure for
 * particular techniques, and adjusts the result for the rest. Each HEAD handler reads the two
 * player-variable capabilities and checks the technique number; most also need InfusedDomain and
 * the extension advancement. It then works out the next selection from a slot list, picks a name,
 * cost and passive/physical flags for it, hands them to TechniqueDecideProcedure.execute and
 * cancels the base method. Small static helpers share the stepping: by value through an ordered
 * array, by position through a built list, or with nearby owned shikigami filtered out. Once a
 * HEAD handler cancels, nothing after it in the method runs, so the TAIL and RETURN handlers
 * (renames, granted effects, entering the Yuta copy bar, cost scaling) act only on presses the
 * base procedure handled itself, and the Yuta HEAD and TAIL handlers share state through the
 * jjkuYutaBarPrev persistent-data key.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.command.AdminSetCommand;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTwoStageBlueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoTwoStagePurpleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.AdminPunishmentSystem;
import com.fensafen.jujutsucraftaddon.procedures.FixPower;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBlackFlashProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiHighOutputDismantleProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiHomingSwarm;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiMultiPiercingBloodProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiRadialDismantleReleaseProcedure;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiAbilitySystem;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.mcreator.jujutsucraft.entity.DivineDogTotalityEntity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.GreatSerpentEntity;
import net.mcreator.jujutsucraft.entity.MaxElephantEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.NueEntity;
import net.mcreator.jujutsucraft.entity.PiercingOxEntity;
import net.mcreator.jujutsucraft.entity.RabbitEscapeEntity;
import net.mcreator.jujutsucraft.entity.RoundDeerEntity;
import net.mcreator.jujutsucraft.entity.TigerFuneralEntity;
import net.mcreator.jujutsucraft.entity.ToadEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every injection here targets the static execute(LevelAccessor, double, double, double, Entity)
 * of the base procedure, so each handler is static and mirrors those parameters followed by a
 * CallbackInfo.
 */
@Mixin(value = KeyChangeTechniqueOnKeyPressedProcedure.class, priority = 1000000)
public abstract class KeyChangeTechniqueOnKeyPressedProcedureMixin {
	/**
	 * Persistent-data key shared by the Yuta HEAD and TAIL handlers: the HEAD handler stores the
	 * selection the press started from, and the TAIL handler reads it, removes it, and uses it to
	 * tell whether the base cycle stepped across slot 7.
	 */
	private static final String JJKU_YUTA_BAR_PREV = "jjkuYutaBarPrev";

	// Extension techniques are gated behind the extension_technique advancement.
	private static boolean jjku$hasExtensionUnlocked(Entity entity) {
		// Only a ServerPlayer can pass; on the client side or for any other entity this returns
		// false, so the handlers gated on it leave those presses to the base procedure.
		if (entity instanceof ServerPlayer player)
			return AdvancementHelper.hasAdvancement(player, "jujutsucraftaddon:extension_technique");
		return false;
	}

	private static boolean jjku$hasSkillOpenAdvancement(Entity entity) {
		// The creative bypass is checked first, so such entities pass without the advancement.
		// Both the Sukuna slot builder and the Sukuna name lookup call this, so listing slot 7 and
		// naming it follow the same rule.
		if (AdvancementHelper.isCreativeBypass(entity)) return true;
		return AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_open");
	}

	/**
	 * Steps by value, not by array position: forward returns the first entry larger than current,
	 * backward the last entry smaller than it, and each wraps to the first or last entry when none
	 * qualifies. A current value not in the array restarts at order[0] in either direction, and an
	 * empty array returns current unchanged. With {0, 1, 2, 5, 6}, forward from 2 gives 5, forward
	 * from 6 wraps to 0, and backward from 0 wraps to 6. On an array not sorted ascending, scan
	 * order still decides which qualifying entry is found first.
	 */
	private static double jjku$advanceOrderedSlot(double current, boolean backwards, double[] order) {
		if (order.length == 0) return current;
		if (!jjku$containsSlot(order, current))
			return order[0];
		if (backwards) {
			for (int i = order.length - 1; i >= 0; --i) {
				if (order[i] < current)
					return order[i];
			}
			return order[order.length - 1];
		}
		for (double slot : order) {
			if (slot > current)
				return slot;
		}
		return order[0];
	}

	/**
	 * True when either of the two stacks returned by m_21205_ and m_21206_ is the Garuda ball
	 * item; an entity that is not a LivingEntity gives false.
	 */
	private static boolean jjku$holdingGarudaBall(Entity entity) {
		if (entity instanceof LivingEntity le) {
			Item ball = JujutsucraftModItems.GARUDA_ITEM_BALL.get();
			return le.m_21205_().m_150930_(ball) || le.m_21206_().m_150930_(ball);
		}
		return false;
	}

	/**
	 * Exact double comparison; selections are whole numbers, so a fractional value never matches
	 * and counts as absent.
	 */
	private static boolean jjku$containsSlot(double[] activeSlots, double slot) {
		for (double activeSlot : activeSlots) {
			if (activeSlot == slot)
				return true;
		}
		return false;
	}

	/**
	 * Steps by array position with wraparound, so the cycle follows the order the list was built
	 * in rather than numeric order. With {0, 1, 2, 5, 22, 23, 24, 25, 20}, forward from 25 gives
	 * 20 and backward from 0 also gives 20. When current is not in the list, the fallback call
	 * lands on activeSlots[0], because advanceOrderedSlot restarts there for any absent value.
	 */
	private static double jjku$advanceActiveSlot(double current, boolean backwards, double[] activeSlots) {
		if (activeSlots.length == 0) return current;
		for (int i = 0; i < activeSlots.length; i++) {
			if (activeSlots[i] == current) {
				// Adding length before the modulo keeps the backward index non-negative: i = 0
				// becomes length - 1, and forward from the last index becomes 0.
				int nextIndex = backwards ? ((i - 1) + activeSlots.length) % activeSlots.length : (i + 1) % activeSlots.length;
				return activeSlots[nextIndex];
			}
		}
		return jjku$advanceOrderedSlot(current, backwards, activeSlots);
	}

	/**
	 * Builds Tsukumo's extension cycle in insertion order, which advanceActiveSlot follows. Slot 4
	 * needs the Garuda item in the m_21205_ hand, 5 the Garuda ball there, 6 the skill_garuda
	 * advancement, and 32 the ball in either hand. The domain slot goes last and only when
	 * canUseDomainExpansion allows it: 21 while hasDomain, else 20. With nothing held, no
	 * advancement and no domain permission the result is {0, 1, 2, 10, 30, 31, 33, 34, 35, 36}.
	 */
	private static double[] jjku$tsukumoActiveSlots(Entity entity, boolean hasDomain) {
		List<Double> slots = new ArrayList<>();
		slots.add(0.0D);
		slots.add(1.0D);
		slots.add(2.0D);

		if (entity instanceof LivingEntity livingEntity
				&& livingEntity.m_21205_().m_150930_(JujutsucraftModItems.GARUDA_ITEM.get()))
			slots.add(4.0D);

		if (entity instanceof LivingEntity livingEntity && livingEntity.m_21205_().m_150930_(JujutsucraftModItems.GARUDA_ITEM_BALL.get()))
			slots.add(5.0D);
		if (AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_garuda"))
			slots.add(6.0D);
		slots.add(10.0D);
		slots.add(30.0D);
		slots.add(31.0D);
		// Unlike slot 5, this checks both hands, so a ball held only in the m_21206_ hand lists 32
		// but not 5.
		if (jjku$holdingGarudaBall(entity))
			slots.add(32.0D);
		slots.add(33.0D);
		slots.add(34.0D);
		slots.add(35.0D);
		slots.add(36.0D);
		if (AdvancementHelper.canUseDomainExpansion(entity))
			slots.add(hasDomain ? 21.0D : 20.0D);
		return jjku$toSlotArray(slots);
	}

	/**
	 * Fixed Nanami cycle with 7 placed after 10, so stepping by position runs 6, 10, 7, 22 rather
	 * than numeric order; the domain slot is appended by the same rule as the other builders.
	 */
	private static double[] jjku$nanamiActiveSlots(Entity entity, boolean hasDomain) {
		List<Double> slots = new ArrayList<>();
		slots.add(0.0D);
		slots.add(1.0D);
		slots.add(2.0D);
		slots.add(5.0D);
		slots.add(6.0D);
		slots.add(10.0D);
		slots.add(7.0D);
		slots.add(22.0D);
		slots.add(23.0D);
		slots.add(24.0D);
		slots.add(25.0D);
		slots.add(26.0D);
		if (AdvancementHelper.canUseDomainExpansion(entity))
			slots.add(hasDomain ? 21.0D : 20.0D);
		return jjku$toSlotArray(slots);
	}

	/**
	 * Unboxes the list into a primitive array in the same order, which the positional cycling
	 * depends on.
	 */
	private static double[] jjku$toSlotArray(List<Double> slots) {
		double[] array = new double[slots.size()];
		for (int i = 0; i < slots.size(); i++)
			array[i] = slots.get(i);
		return array;
	}

	/**
	 * Angel handler: runs when technique 28 or 78 sits in either slot and InfusedDomain is set.
	 * Instead of a slot list it steps the raw selection by one and then searches values 0 to 21
	 * for a slot that has a name here: 0 to 2, 5, 6, 15, 20 without an open domain when allowed,
	 * and 21 with one. The technique passed on is the active one chosen by SecondTechnique, even
	 * when the angel number sits in the other slot.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$angelExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		// orElse supplies a fresh default object when a capability is absent, so the checks below
		// read default values rather than failing.
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isAngel = jjcVars.PlayerCurseTechnique == 28.0 || jjcVars.PlayerCurseTechnique == 78.0
				|| jjcVars.PlayerCurseTechnique2 == 28.0 || jjcVars.PlayerCurseTechnique2 == 78.0;

		// The cancel is set first; the decision below still runs, and the base method is skipped
		// once this callback returns.
		if (addonVars.InfusedDomain && isAngel) {
			ci.cancel();

			double p_skill1 = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			double p_selectNumber = jjcVars.PlayerSelectCurseTechnique;
			// With noChangeTechnique set, the press re-evaluates the stored slot without moving
			// first; otherwise it moves one step, backward when m_6144_ is true.
			if (!jjcVars.noChangeTechnique)
				p_selectNumber += entity.m_6144_() ? -1.0D : 1.0D;

			String name = "-----";
			boolean p_passive = false;
			boolean p_physical = false;
			double cost = 0.0D;
			// The domain effect decides whether slot 20 or slot 21 can receive a name during the
			// search.
			boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

			// A matched name is reset when ChangeTechniqueTestProcedure rejects the slot. The loop
			// stops at the first named step where that test returns false, or after 25 steps.
			for (int i = 0; i < 25; i++) {
				p_passive = false;
				p_physical = false;
				if (p_selectNumber >= 0.0D && p_selectNumber <= 2.0D) {
					// Math.round(p_selectNumber + 1) turns selections 0, 1 and 2 into the keys
					// attack1, attack2 and attack3; for example 1 gives jujutsu.technique.attack2.
					// Every handler below uses the same mapping for these three slots.
					name = Component.m_237115_("jujutsu.technique.attack" + Math.round(p_selectNumber + 1.0D)).getString();
					p_physical = true;
					cost = 0.0D;
				} else if (p_selectNumber == 5.0D) {
					name = "§eExtension: Jacob's Ladder - Execute";
					cost = 600.0D;
				} else if (p_selectNumber == 6.0D) {
					name = "§eExtension: Technique Extinguishment";
					cost = 450.0D;
				} else if (p_selectNumber == 15.0D) {
					name = "§eJacob's Ladder";
					cost = 700.0D;
				} else if (p_selectNumber == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
					name = Component.m_237115_("effect.domain_expansion").getString();
					cost = 1000.0D;
				} else if (p_selectNumber == 21.0D && hasDomain) {
					name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
					p_physical = true;
					p_passive = true;
					cost = 0.0D;
				}

				if (!name.equals("-----")) {
					// For example, forward from 4 the first step gives 5; if
					// ChangeTechniqueTestProcedure returns false for 5, the press ends on slot 5
					// with cost 600, and if it returns true the name is cleared and the search
					// moves on to 6.
					if (!ChangeTechniqueTestProcedure.execute(world, x, y, z, entity, p_skill1, p_selectNumber))
						break;
					name = "-----";
				}

				// Wraps within 0 to 21: stepping below 0 jumps to 21 and above 21 jumps to 0, so
				// forward from 21 lands on 0 and backward from 0 on 21.
				p_selectNumber += entity.m_6144_() ? -1.0D : 1.0D;
				if (p_selectNumber < 0.0D)
					p_selectNumber = 21.0D;
				else if (p_selectNumber > 21.0D) {
					p_selectNumber = 0.0D;
				}
			}

			// Receives whatever the loop ended on; if no step stopped the loop, the name passed is
			// "-----".
			TechniqueDecideProcedure.execute(entity, p_passive, p_physical, cost, p_skill1, p_selectNumber, name);
		}
	}

	/**
	 * Jinichi handler (technique 22 in either slot, InfusedDomain set): the first move uses
	 * advanceOrderedSlot over orderedSlots, then a search steps by one through 0 to 21 until a
	 * slot has a name. Slots 6, 13 and 18 are listed but unnamed here, so the search passes on
	 * from them: forward from 5 moves to 6, finds nothing and stops on 7; backward from 19 moves
	 * to 18, then searches down through 17, 16 and so on until 11.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$jinichiExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isJinichi = jjcVars.PlayerCurseTechnique == 22.0 || jjcVars.PlayerCurseTechnique2 == 22.0;

		if (addonVars.InfusedDomain && isJinichi) {
			ci.cancel();

			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			// In value order, so 19 steps forward to the domain slot 20. Values above 21 have no name
			// in the search below, which wraps at 21, so a selection of 22 to 27 going forward ends on 0.
			double[] orderedSlots = new double[] {0.0D, 1.0D, 2.0D, 5.0D, 6.0D, 7.0D, 8.0D, 10.0D, 11.0D, 13.0D, 18.0D, 19.0D, 20.0D, 21.0D, 22.0D, 23.0D, 24.0D, 25.0D, 26.0D, 27.0D};
			boolean backwards = entity.m_6144_();
			double select = jjcVars.PlayerSelectCurseTechnique;
			if (!jjcVars.noChangeTechnique)
				select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);

			String name = "-----";
			boolean passive = false;
			boolean physical = false;
			double cost = 0.0D;
			boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

			// Slots 0 to 2 always carry a name, so any start from 0 to 27 reaches a named slot
			// within 22 steps of the 60 allowed.
			for (int i = 0; i < 60; i++) {
				// Each pass clears the name, flags and cost, so an unnamed candidate passes on
				// nothing to the final call.
				name = "-----";
				passive = false;
				physical = false;
				cost = 0.0D;

				if (select >= 0.0D && select <= 2.0D) {
					name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
					physical = true;
				} else if (select == 5.0D) {
					name = Component.m_237115_("jujutsu.technique.jinichi5").getString();
					cost = 120.0D;
				} else if (select == 7.0D) {
					name = Component.m_237115_("jujutsu.technique.jinichi7").getString();
					cost = 500.0D;
				} else if (select == 8.0D) {
					name = Component.m_237115_("jujutsu.technique.jinichi8").getString();
					cost = 220.0D;
				} else if (select == 10.0D) {
					name = Component.m_237115_("jujutsu.technique.jinichi10").getString();
					cost = 800.0D;
				} else if (select == 11.0D) {
					name = "§6Extension: Maximum Technique - Nuclear Fist Machinegun";
					cost = 900.0D;
				} else if (select == 19.0D) {
					name = Component.m_237115_("effect.sukuna_effect").getString();
					physical = true;
					passive = true;
				} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
					name = Component.m_237115_("effect.domain_expansion").getString();
					cost = 1000.0D;
				} else if (select == 21.0D && hasDomain) {
					name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
					physical = true;
					passive = true;
				}

				if (!"-----".equals(name))
					break;

				select += entity.m_6144_() ? -1.0D : 1.0D;
				if (select < 0.0D)
					select = 21.0D;
				else if (select > 21.0D) {
					select = 0.0D;
				}
			}

			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Ranta handler (technique 45 in either slot, InfusedDomain set): the first move steps by
	 * value through orderedSlots, then the one-step search runs as in the Jinichi handler. Only 0
	 * to 2, 5, 10, 11, 20 and 21 have names, so forward from 5 moves to 6 and searches 7, 8 and 9
	 * before stopping on 10. Because 20 and 21 are the last entries of orderedSlots, the by-value
	 * scan backward from 0 returns 21.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$rantaExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isRanta = jjcVars.PlayerCurseTechnique == 45.0 || jjcVars.PlayerCurseTechnique2 == 45.0;

		if (addonVars.InfusedDomain && isRanta) {
			ci.cancel();

			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			// Same ordering scheme as the Jinichi handler. A selection of 22 to 27 has no name below, and
			// going forward it wraps to 0.
			double[] orderedSlots = new double[] {0.0D, 1.0D, 2.0D, 5.0D, 6.0D, 8.0D, 10.0D, 11.0D, 13.0D, 18.0D, 22.0D, 23.0D, 24.0D, 25.0D, 26.0D, 27.0D, 20.0D, 21.0D};
			boolean backwards = entity.m_6144_();
			double select = jjcVars.PlayerSelectCurseTechnique;
			if (!jjcVars.noChangeTechnique)
				select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);

			String name = "-----";
			boolean passive = false;
			boolean physical = false;
			double cost = 0.0D;
			boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

			for (int i = 0; i < 60; i++) {
				name = "-----";
				passive = false;
				physical = false;
				cost = 0.0D;

				if (select >= 0.0D && select <= 2.0D) {
					name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
					physical = true;
				} else if (select == 5.0D) {
					cost = 100.0D;
					name = Component.m_237115_("item.jujutsucraft.tooth").getString();
				} else if (select == 10.0D) {
					name = Component.m_237115_("item.jujutsucraft.eye").getString();
					cost = 400.0D;
				} else if (select == 11.0D) {
					name = "§cExtension: Hunter Dash";
					cost = 220.0D;
				} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
					name = "Domain Expansion: Ranta Zenin";
					cost = 1250.0D;
				} else if (select == 21.0D && hasDomain) {
					name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
					physical = true;
					passive = true;
				}

				if (!"-----".equals(name))
					break;

				select += entity.m_6144_() ? -1.0D : 1.0D;
				if (select < 0.0D)
					select = 21.0D;
				else if (select > 21.0D) {
					select = 0.0D;
				}
			}

			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Projection handler (technique 19 in either slot, InfusedDomain set): moves the raw selection
	 * by one like the Angel handler, then searches up to 32 steps for a named slot. Named slots
	 * are 0 to 2, 5, 7, 10 to 14, 17 and the domain pair, so backward from 17 first moves to 16,
	 * then searches 15 and stops on 14.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$projectionExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isProjection = jjcVars.PlayerCurseTechnique == 19.0 || jjcVars.PlayerCurseTechnique2 == 19.0;

		if (addonVars.InfusedDomain && isProjection) {
			ci.cancel();

			double p_skill1 = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			double p_selectNumber = jjcVars.PlayerSelectCurseTechnique;
			if (!jjcVars.noChangeTechnique)
				p_selectNumber += entity.m_6144_() ? -1.0D : 1.0D;

			String name = "-----";
			boolean p_passive = false;
			boolean p_physical = false;
			double cost = 0.0D;
			boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));

			for (int i = 0; i < 32; i++) {
				name = "-----";
				p_passive = false;
				p_physical = false;
				cost = 0.0D;

				if (p_selectNumber >= 0.0D && p_selectNumber <= 2.0D) {
					name = Component.m_237115_("jujutsu.technique.attack" + Math.round(p_selectNumber + 1.0D)).getString();
					p_physical = true;
				} else if (p_selectNumber == 5.0D) {
					name = Component.m_237115_("effect.projection_sorcery").getString();
					p_passive = true;
					cost = 40.0D;
				} else if (p_selectNumber == 7.0D) {
					name = Component.m_237115_("jujutsu.technique.top_speed").getString();
					cost = 300.0D;
				} else if (p_selectNumber == 10.0D) {
					name = Component.m_237115_("jujutsu.technique.air_explode").getString();
					cost = 125.0D;
				} else if (p_selectNumber == 11.0D) {
					name = "§eFrame Impact";
					cost = 160.0D;
				} else if (p_selectNumber == 12.0D) {
					name = "§eFrame Dash";
					cost = 220.0D;
				} else if (p_selectNumber == 13.0D) {
					name = "§e24 Frame Barrage";
					cost = 360.0D;
				} else if (p_selectNumber == 14.0D) {
					name = "§6Limitless Acceleration";
					cost = 300.0D;
				} else if (p_selectNumber == 17.0D) {
					name = "§eBack Push Punch";
					cost = 180.0D;
				} else if (p_selectNumber == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
					name = Component.m_237115_("entity.jujutsucraft.entity_time_cell_moon_palace").getString();
					cost = 1250.0D;
				} else if (p_selectNumber == 21.0D && hasDomain) {
					name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
					p_physical = true;
					p_passive = true;
				}

				if (!"-----".equals(name))
					break;

				p_selectNumber += entity.m_6144_() ? -1.0D : 1.0D;
				if (p_selectNumber < 0.0D)
					p_selectNumber = 21.0D;
				else if (p_selectNumber > 21.0D) {
					p_selectNumber = 0.0D;
				}
			}

			TechniqueDecideProcedure.execute(entity, p_passive, p_physical, cost, p_skill1, p_selectNumber, name);
		}
	}

	/**
	 * Module Yuji handler: gated only on ModuleYujiAbilitySystem.isModuleYujiActive, not on a
	 * technique number or InfusedDomain, and whenever that check passes it cancels the base
	 * procedure. The list is the 13 fixed slots plus 21 while the domain effect is present, or 20
	 * when there is none and canUseDomainExpansion allows it. Stepping is by position, so forward
	 * from 18 goes to 20 or 21 when listed, else to 31.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$moduleYujiSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isModuleYuji = ModuleYujiAbilitySystem.isModuleYujiActive(entity);

		if (!isModuleYuji)
			return;

		double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
		boolean hasDomain = entity instanceof LivingEntity domainHolder && domainHolder.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
		List<Double> slotList = new ArrayList<>(List.of(0.0D, 1.0D, 2.0D, 5.0D, 6.0D, 8.0D, 13.0D, 18.0D, 31.0D, 32.0D, 33.0D, 35.0D, 36.0D));
		if (hasDomain)
			slotList.add(21.0D);
		if (!hasDomain && AdvancementHelper.canUseDomainExpansion(entity))
			slotList.add(20.0D);
		// Sorting by value puts the domain slot between 18 and 31 and makes the positional cycle
		// run in numeric order.
		slotList.sort(Double::compareTo);
		double[] orderedSlots = new double[slotList.size()];
		for (int i = 0; i < slotList.size(); i++)
			orderedSlots[i] = slotList.get(i);
		boolean backwards = entity.m_6144_();
		double select = jjcVars.PlayerSelectCurseTechnique;
		// A stored selection outside the list resets to 0 even when noChangeTechnique is set;
		// otherwise the selection moves one position unless noChangeTechnique holds it in place.
		if (!jjku$containsSlot(orderedSlots, select))
			select = 0.0D;
		else if (!jjcVars.noChangeTechnique)
			select = jjku$advanceActiveSlot(select, backwards, orderedSlots);
		boolean known = false;
		for (double slot : orderedSlots) {
			if (select == slot) {
				known = true;
				break;
			}
		}
		if (!known)
			select = 0.0D;

		String name = "-----";
		boolean passive = false;
		boolean physical = false;
		double cost = 0.0D;

		// Every slot the list can hold has a branch below, so the first pass names it; the bound
		// of length + 1 passes limits any further stepping to one full lap.
		for (int i = 0; i <= orderedSlots.length; i++) {
			name = "-----";
			passive = false;
			physical = false;
			cost = 0.0D;

			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 5.0D) {
				name = "Divergent Fist";
				cost = 50.0D;
				physical = true;
			} else if (select == 6.0D) {
				name = "4 Consecutive Attacks";
				cost = 100.0D;
				physical = true;
			} else if (select == 8.0D) {
				name = "Dismantle";
				cost = 200.0D;
			} else if (select == 13.0D) {
				name = Component.m_237115_("advancements.skill_piercing_blood.title").getString();
				cost = 200.0D;
			} else if (select == 18.0D) {
				name = "Deep Concentration";
				cost = 1000.0D;
				physical = true;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 31.0D) {
				name = "Piercing Blood: Homing Streams";
				// Costs for slots 31 to 36 come from each procedure's configuredCeCost rather than
				// constants, so they follow whatever those procedures report.
				cost = ModuleYujiMultiPiercingBloodProcedure.configuredCeCost();
			} else if (select == 32.0D) {
				name = "Piercing Blood: Homing Swarm";
				cost = ModuleYujiHomingSwarm.configuredCeCost();
			} else if (select == 33.0D) {
				name = "High-Output Dismantle";
				cost = ModuleYujiHighOutputDismantleProcedure.configuredCeCost();
			} else if (select == 35.0D) {
				physical = true;
				name = "Black Flash";
				cost = ModuleYujiBlackFlashProcedure.configuredCeCost();
			} else if (select == 36.0D) {
				name = "Dismantle: Radial Release";
				cost = ModuleYujiRadialDismantleReleaseProcedure.configuredCeCost();
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				cost = 0.0D;
			}

			if (!"-----".equals(name))
				break;

			select = jjku$advanceActiveSlot(select, backwards, orderedSlots);
		}

		TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		// Cancelling after the decision still stops the base method, since the cancel takes effect
		// when this callback returns.
		ci.cancel();
	}

	/**
	 * Takaba handler (technique 17 in either slot, InfusedDomain and the extension advancement):
	 * picks one of three fixed lists by domain state and cycles by position, so the extension
	 * slots 22 to 25 sit between 5 and the domain slot. Forward from 25 goes to 21 or 20 when
	 * listed, else wraps to 0. There is no search loop; the chosen slot is looked up once.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$takabaExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isTakaba = jjcVars.PlayerCurseTechnique == 17.0 || jjcVars.PlayerCurseTechnique2 == 17.0;

		if (addonVars.InfusedDomain && isTakaba && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();

			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			// Without an active domain, 20 is listed only when canUseDomainExpansion allows it.
			double[] activeSlots = hasDomain
					? new double[] {0.0D, 1.0D, 2.0D, 5.0D, 22.0D, 23.0D, 24.0D, 25.0D, 21.0D}
					: AdvancementHelper.canUseDomainExpansion(entity)
							? new double[] {0.0D, 1.0D, 2.0D, 5.0D, 22.0D, 23.0D, 24.0D, 25.0D, 20.0D}
							: new double[] {0.0D, 1.0D, 2.0D, 5.0D, 22.0D, 23.0D, 24.0D, 25.0D};
			boolean backwards = entity.m_6144_();
			double select = jjcVars.PlayerSelectCurseTechnique;
			// With noChangeTechnique, a listed selection is kept and an unlisted one falls back to
			// the first entry, 0; jjku$standardSelect applies the same rule for the later
			// handlers.
			if (!jjcVars.noChangeTechnique)
				select = jjku$advanceActiveSlot(select, backwards, activeSlots);
			else if (!jjku$containsSlot(activeSlots, select))
				select = activeSlots[0];

			String name = "-----";
			boolean passive = false;
			boolean physical = false;
			double cost = 0.0D;

			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 5.0D) {
				name = Component.m_237115_("effect.comedian").getString();
				cost = 100.0D;
			} else if (select == 22.0D) {
				name = "§bExtension: Fanta Splash";
				cost = 150.0D;
			} else if (select == 23.0D) {
				name = "§bExtension: Boogie Bomb";
				cost = 250.0D;
			} else if (select == 24.0D) {
				name = "§bExtension: Doctor's Checkup";
				cost = 100.0D;
			} else if (select == 25.0D) {
				name = "§bExtension: Confetti Domain";
				cost = 300.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}

			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$nanamiSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;

		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isNanami = jjcVars.PlayerCurseTechnique == 13.0 || jjcVars.PlayerCurseTechnique2 == 13.0;
		if (!isNanami) return;

		JujutsucraftaddonModVariables.PlayerVariables nanamiAddonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		boolean nanamiExtension = nanamiAddonVars.InfusedDomain;

		// Selection is left to the base procedure in both cases.
		if (nanamiExtension && jjku$hasExtensionUnlocked(entity)) {
			return;
		}
	}

	/**
	 * Sukuna extension cycle in insertion order: 7 needs skill_open or the creative bypass, and 11
	 * to 13 are listed only while SUKUNA_EFFECT is active. With neither, permission for a domain
	 * and no domain open, the list is {0, 1, 2, 5, 6, 30, 31, 33, 20}; forward from 6 then goes to
	 * 30 and backward from 0 to 20.
	 */
	private static double[] jjku$sukunaActiveSlots(Entity entity, boolean hasDomain) {
		List<Double> slots = new ArrayList<>();
		slots.add(0.0D);
		slots.add(1.0D);
		slots.add(2.0D);
		slots.add(5.0D);
		slots.add(6.0D);
		if (jjku$hasSkillOpenAdvancement(entity))
				slots.add(7.0D);
		if (entity instanceof LivingEntity jjku$liv
				&& jjku$liv.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
			slots.add(11.0D);
			slots.add(12.0D);
			slots.add(13.0D);
		}
		slots.add(30.0D);
		slots.add(31.0D);
		slots.add(33.0D);
		if (AdvancementHelper.canUseDomainExpansion(entity))
			slots.add(hasDomain ? 21.0D : 20.0D);
		return jjku$toSlotArray(slots);
	}

	/**
	 * Sukuna handler: unlike the handlers that accept the number in either slot, this checks only
	 * the active technique chosen by SecondTechnique for 1, then needs InfusedDomain and the
	 * extension advancement. Selection follows the positional rules of the Takaba handler over
	 * jjku$sukunaActiveSlots, and each slot that list can hold has a branch below.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$sukunaExtensionSelection(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isSukuna = (jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique) == 1.0D;
		if (!isSukuna)
			return;
		JujutsucraftaddonModVariables.PlayerVariables sukunaAddonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		boolean sukunaExtension = sukunaAddonVars.InfusedDomain;
		if (sukunaExtension && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();

			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			double[] activeSlots = jjku$sukunaActiveSlots(entity, hasDomain);
			boolean backwards = entity.m_6144_();
			double select = jjcVars.PlayerSelectCurseTechnique;
			if (!jjcVars.noChangeTechnique)
				select = jjku$advanceActiveSlot(select, backwards, activeSlots);
			else if (!jjku$containsSlot(activeSlots, select))
				select = activeSlots[0];

			String name = "-----";
			boolean passive = false;
			boolean physical = false;
			double cost = 0.0D;

			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 5.0D) {
				name = Component.m_237115_("jujutsu.technique.dismantle").getString();
				cost = 50.0D;
			} else if (select == 6.0D) {
				name = Component.m_237115_("jujutsu.technique.cleave").getString();
				cost = 75.0D;
			} else if (select == 7.0D && jjku$hasSkillOpenAdvancement(entity)) {
				name = Component.m_237115_("jujutsu.technique.open").getString();
				cost = 80.0D;
			} else if (select == 11.0D) {
				name = "Dismantle Combo I";
				physical = true;
				cost = 100.0D;
			} else if (select == 12.0D) {
				name = "Dismantle Combo II";
				physical = true;
				cost = 100.0D;
			} else if (select == 13.0D) {
				name = "Dismantle Combo III";
				physical = true;
				cost = 100.0D;
			} else if (select == 30.0D) {
				name = "§c§lCleave Rush";
				physical = true;
				cost = 120.0D;
			} else if (select == 31.0D) {
				name = "§c§lClose-Range Dismantle";
				cost = 150.0D;
			} else if (select == 33.0D) {
				name = "§c§lDismantle Net";
				cost = 200.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("jujutsu.technique.malevolent_shrine").getString();
				cost = 1000.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Megumi handler (active technique 6, InfusedDomain, extension advancement): builds the fixed
	 * cycle with the optional domain slot, then removes slots whose shikigami is already out near
	 * the player. Stepping runs by position through the unfiltered list and repeats until it lands
	 * on a slot that survived the filter, so the full cycle order is kept while summoned shikigami
	 * are skipped.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$megumiExtensionSelection(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isMegumi = (jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique) == 6.0D;
		if (addonVars.InfusedDomain && isMegumi && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			boolean canDomain = AdvancementHelper.canUseDomainExpansion(entity);
			// The domain slot is appended only when domain expansion is available:
			// 21 (cancel) while a domain is open, otherwise 20.
			double[] activeSlots;
			if (hasDomain) {
				activeSlots = canDomain
						? new double[]{0, 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 30, 33, 37, 21}
						: new double[]{0, 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 30, 33, 37};
			} else {
				activeSlots = canDomain
						? new double[]{0, 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 30, 33, 37, 20}
						: new double[]{0, 1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 30, 33, 37};
			}
			// The unfiltered list is kept for stepping, because a current slot that was filtered
			// out has no position in the filtered list.
			double[] preFilterSlots = activeSlots;
			activeSlots = jjku$filterActiveShikigamiSlots(world, entity, activeSlots);
			boolean backwards = entity.m_6144_();
			double select = jjcVars.PlayerSelectCurseTechnique;
			if (!jjcVars.noChangeTechnique) {
				// The loop ends because 0, 1 and 2 map to no shikigami class and are never
				// removed. For example, with Nue out, forward from 7 gives 8, which is filtered,
				// then 9; a selection outside the full list restarts at 0.
				do
					select = jjku$advanceActiveSlot(select, backwards, preFilterSlots);
				while (!jjku$containsSlot(activeSlots, select));
			} else if (!jjku$containsSlot(activeSlots, select)) {
				// A held selection whose shikigami is now out moves forward to the next available
				// slot in full-list order, whatever m_6144_ returns.
				select = jjku$nextAvailableAfter(select, preFilterSlots, activeSlots);
			}
			String name = "-----";
			boolean passive = false;
			boolean physical = false;
			double cost = 0.0D;
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.cancel").getString();
				passive = true;
				physical = true;
				cost = 0.0D;
			} else if (select >= 7.0D && select <= 18.0D) {
				// Slots 7 to 18 map to shikigami names through the rounded index; 16 has no case
				// and falls to the default.
				int idx = (int) Math.round(select);
				switch (idx) {
					case 7 -> {
						name = Component.m_237115_("entity.jujutsucraft.divine_dog_totality").getString();
						cost = 400.0D;
					}
					case 8 -> {
						// Slots 8 and 11 read m_6144_ again, so the same slot gets a different
						// name and cost when it is true: 8 gives the nue_totality key at 500
						// instead of nue at 250, and 11 the choso3 key at 200 instead of
						// max_elephant at 750.
						if (entity.m_6144_()) {
							name = Component.m_237115_("entity.jujutsucraft.nue_totality").getString();
							cost = 500.0D;
						} else {
							name = Component.m_237115_("entity.jujutsucraft.nue").getString();
							cost = 250.0D;
						}
					}
					case 9 -> {
						name = Component.m_237115_("entity.jujutsucraft.great_serpent").getString();
						cost = 300.0D;
					}
					case 10 -> {
						name = Component.m_237115_("entity.jujutsucraft.toad").getString();
						cost = 150.0D;
					}
					case 11 -> {
						if (entity.m_6144_()) {
							name = Component.m_237115_("jujutsu.technique.choso3").getString();
							cost = 200.0D;
						} else {
							name = Component.m_237115_("entity.jujutsucraft.max_elephant").getString();
							cost = 750.0D;
						}
					}
					case 12 -> {
						name = Component.m_237115_("entity.jujutsucraft.rabbit_escape").getString();
						cost = 125.0D;
					}
					case 13 -> {
						name = Component.m_237115_("entity.jujutsucraft.round_deer").getString();
						cost = 600.0D;
					}
					case 14 -> {
						name = Component.m_237115_("entity.jujutsucraft.piercing_ox").getString();
						cost = 400.0D;
					}
					case 15 -> {
						name = Component.m_237115_("entity.jujutsucraft.tiger_funeral").getString();
						cost = 400.0D;
					}
					case 17 -> {
						name = Component.m_237115_("entity.jujutsucraft.merged_beast_agito").getString();
						cost = 600.0D;
					}
					case 18 -> {
						name = Component.m_237115_("entity.jujutsucraft.eight_handled_sword_divergent_sila_divine_general_mahoraga").getString();
						cost = 1000.0D;
					}
					default -> name = "-----";
				}
			} else if (select == 30.0D) {
				name = "§2§lShadow Transport";
				cost = 200.0D;
			} else if (select == 33.0D) {
				name = "§2§lShadow Stalk";
				cost = 150.0D;
			} else if (select == 37.0D) {
				name = "§2§lShadow Jutsu";
				cost = 200.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Mahito handler (technique 15 in either slot, InfusedDomain, extension advancement): builds
	 * the cycle in insertion order and steps by position. Without any of the gated advancements
	 * and outside giant or tiny mode, the cycle runs 0 to 7, then 11, 12, 13, then the domain slot
	 * when allowed, so forward from 7 goes to 11.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$mahitoExtensionSelection(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		boolean isMahito = jjcVars.PlayerCurseTechnique == 15.0D || jjcVars.PlayerCurseTechnique2 == 15.0D;
		if (addonVars.InfusedDomain && isMahito && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			boolean canDomain = AdvancementHelper.canUseDomainExpansion(entity);
			boolean hasSoulMulti = AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_soul_multiplicity");
			// Slot 10 needs both the soul multiplicity and the polymorphic soul isomer
			// advancements.
			boolean hasPolymorphic = hasSoulMulti && AdvancementHelper.hasAdvancement(entity,
					"jujutsucraft:skill_polymorphic_soul_isomer");
			boolean hasInstantSpirit = AdvancementHelper.hasAdvancement(entity,
					"jujutsucraft:skill_instant_spirit_bodyof_distorted_killing");
			boolean hasSlashAttack = AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_blood_wave");
			// Advancement-gated slots are only listed once their advancement is unlocked.
			java.util.List<Double> slotList = new java.util.ArrayList<>();
			slotList.add(0.0D);
			slotList.add(1.0D);
			slotList.add(2.0D);
			slotList.add(3.0D);
			slotList.add(4.0D);
			slotList.add(5.0D);
			slotList.add(6.0D);
			slotList.add(7.0D);
			if (hasSoulMulti) {
				slotList.add(8.0D);
				slotList.add(9.0D);
			}
			if (hasPolymorphic)
				slotList.add(10.0D);
			if (hasInstantSpirit)
				slotList.add(15.0D);
			if (hasSlashAttack)
				slotList.add(16.0D);
			// Extension-exclusive transfiguration abilities, always selectable.
			slotList.add(11.0D);
			slotList.add(12.0D);
			slotList.add(13.0D);
			// Slot 14 is listed only while the jjku_mahito_giant or jjku_mahito_tiny persistent
			// number is exactly 1.
			boolean inGiantMode = entity.getPersistentData().m_128459_("jjku_mahito_giant") == 1.0D;
			boolean inTinyMode = entity.getPersistentData().m_128459_("jjku_mahito_tiny") == 1.0D;
			if (inGiantMode || inTinyMode)
				slotList.add(14.0D);
			if (canDomain)
				slotList.add(hasDomain ? 21.0D : 20.0D);
			double[] activeSlots = new double[slotList.size()];
			for (int i = 0; i < slotList.size(); i++)
				activeSlots[i] = slotList.get(i);
			boolean backwards = entity.m_6144_();
			double select = jjcVars.PlayerSelectCurseTechnique;
			if (!jjcVars.noChangeTechnique)
				select = jjku$advanceActiveSlot(select, backwards, activeSlots);
			else if (!jjku$containsSlot(activeSlots, select))
				select = activeSlots[0];
			String name = "-----";
			boolean passive = false;
			boolean physical = false;
			double cost = 0.0D;
			// Each slot the list can hold has a branch here, including 20 and 21 under the same
			// conditions used to list them, so a listed selection always gets a name.
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 3.0D) {
				name = Component.m_237115_("jujutsu.technique.attack6").getString();
				physical = true;
				cost = 50.0D;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.attack7").getString();
				physical = true;
				cost = 50.0D;
			} else if (select == 5.0D) {
				name = Component.m_237115_("jujutsu.technique.idle_transfiguration").getString();
				cost = 100.0D;
			} else if (select == 6.0D) {
				name = Component.m_237115_("entity.jujutsucraft.entity_mahito_hand_3").getString();
				cost = 100.0D;
			} else if (select == 7.0D) {
				name = Component.m_237115_("jujutsu.technique.mahito7").getString();
				cost = 25.0D;
			} else if (select == 8.0D) {
				name = Component.m_237115_("jujutsu.technique.mahito_soul_multiplicity").getString()
						+ Component.m_237115_("jujutsu.technique.mahito_body_repel1").getString();
				cost = 150.0D;
			} else if (select == 9.0D) {
				name = Component.m_237115_("jujutsu.technique.mahito_soul_multiplicity").getString()
						+ Component.m_237115_("jujutsu.technique.mahito_body_repel2").getString();
				cost = 300.0D;
			} else if (select == 10.0D) {
				name = Component.m_237115_("jujutsu.technique.mahito_soul_multiplicity").getString()
						+ Component.m_237115_("entity.jujutsucraft.polymorphic_soul_isomer").getString();
				cost = 200.0D;
			} else if (select == 11.0D) {
				name = Component.m_237115_("jjku.mahito.clone_gun").getString();
				cost = 200.0D;
			} else if (select == 12.0D) {
				name = Component.m_237115_("jjku.mahito.instant_giant").getString();
				cost = 200.0D;
			} else if (select == 13.0D) {
				name = Component.m_237115_("jjku.mahito.tiny_form").getString();
				cost = 150.0D;
			} else if (select == 14.0D) {
				name = Component.m_237115_("jjku.mahito.restore_size").getString();
				cost = 50.0D;
			} else if (select == 15.0D) {
				name = Component.m_237115_("jujutsu.technique.mahito_idel_mutation").getString()
						+ Component.m_237115_("effect.instant_spirit_bodyof_distorted_killing_effect").getString();
				cost = 500.0D;
			} else if (select == 16.0D) {
				name = Component.m_237115_("jujutsu.technique.attack8").getString();
				physical = true;
				cost = 200.0D;
			} else if (select == 20.0D && !hasDomain && canDomain) {
				name = Component.m_237115_("jujutsu.technique.mahito_domain").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Runs after the base procedure finishes a press that no HEAD handler cancelled. FixPower runs
	 * first, then checks grant lasting effects and rewrite the selection name left by the base
	 * procedure. Each rewrite reads the capability afresh, so a later check sees an earlier
	 * rename.
	 */
	@Inject(method = "execute", at = @At("TAIL"), cancellable = true, remap = false)
	private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null) {
			ci.cancel();
			return;
		}
		FixPower.execute(world, entity);
		// Technique2 2 with clan Gojo and the JJKU_OVERPOWERED_STUFF rule grants GOJO_IMBUED_POWER
		// at amplifier 1 with duration -1, only when it is missing and only where m_5776_ on the
		// entity's level is false. The Sukuna branch does the same for technique2 1, clan Sukuna
		// and SUKUNA_POWERS.
		if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 2.0D) {
			if ((!(entity instanceof LivingEntity gojoLiving)
					|| !gojoLiving.m_21023_(JujutsucraftaddonModMobEffects.GOJO_IMBUED_POWER.get()))
					&& entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Gojo")
					&& world.m_6106_().m_5470_()
							.m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF)
					&& entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
				target.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.GOJO_IMBUED_POWER.get(), -1, 1,
						false, false));
		} else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 1.0D
				&& (!(entity instanceof LivingEntity sukunaLiving)
						|| !sukunaLiving.m_21023_(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get()))
				&& entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Sukuna")
				&& world.m_6106_().m_5470_()
						.m_46207_(JujutsucraftaddonModGameRules.JJKU_OVERPOWERED_STUFF)
				&& entity instanceof LivingEntity target && !target.m_9236_().m_5776_()) {
			target.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.SUKUNA_POWERS.get(), -1, 1, false, false));
		}
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		String selName = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName;
		// A null name is treated as empty, so the equals check on the next line cannot throw.
		if (selName == null)
			selName = "";
		// With TraitCursedQueen, an attack2 selection is renamed to the rika4 text; since this
		// runs first, the attack2 clone renames further on cannot match for that player.
		if (selName.equals(Component.m_237115_("jujutsu.technique.attack2").getString()) && addonVars.TraitCursedQueen)
			entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.ifPresent(cap -> {
						cap.PlayerSelectCurseTechniqueName = Component.m_237115_("jujutsu.technique.rika4").getString();
						cap.syncPlayerVariables(entity);
					});
		String curSel = jjcVars.PlayerSelectCurseTechniqueName;
		if (curSel == null)
			curSel = "";

		// Only a ServerPlayer with subrace Death Painting, clan Itadori and both the soul_research
		// and enchained advancements gets dismantle renamed to the dialoguesoul1 text and cleave
		// to dialoguesoul2.
		if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Subrace.equals("Death Painting")
				&& entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Itadori")
				&& entity instanceof ServerPlayer soulPlayer
				&& AdvancementHelper.hasAdvancement(soulPlayer, "jujutsucraftaddon:soul_research")
				&& AdvancementHelper.hasAdvancement(soulPlayer, "jujutsucraftaddon:enchained")) {
			if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
					.equals(Component.m_237115_("jujutsu.technique.dismantle").getString())) {
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.PlayerSelectCurseTechniqueName = Component.m_237115_("dialoguesoul1").getString();
					cap.syncPlayerVariables(entity);
				});
			} else if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
					.equals(Component.m_237115_("jujutsu.technique.cleave").getString())) {
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.PlayerSelectCurseTechniqueName = Component.m_237115_("dialoguesoul2").getString();
					cap.syncPlayerVariables(entity);
				});
			}
		}

		// For clan Itadori outside Module Yuji, with technique 21 in either slot, selections 22 to
		// 25 get fixed names; the selection number itself is left as the base procedure set it.
		if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Clans.equals("Itadori")
				&& !ModuleYujiAbilitySystem.isModuleYujiActive(entity)) {
			double selectNum = jjcVars.PlayerSelectCurseTechnique;
			if (jjcVars.PlayerCurseTechnique2 == 21.0D || jjcVars.PlayerCurseTechnique == 21.0D) {
				if (selectNum == 22.0D) {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerSelectCurseTechniqueName = "Soul Dismantle";
						cap.syncPlayerVariables(entity);
					});
				} else if (selectNum == 23.0D) {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerSelectCurseTechniqueName = "Soul Cleave";
						cap.syncPlayerVariables(entity);
					});
				} else if (selectNum == 24.0D) {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerSelectCurseTechniqueName = "Soul Cleave: SpiderWeb";
						cap.syncPlayerVariables(entity);
					});
				} else if (selectNum == 25.0D) {
					entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
						cap.PlayerSelectCurseTechniqueName = "Domain Expansion: Itadori Shrine";
						cap.syncPlayerVariables(entity);
					});
				}
			}
		}

		// InfusedDomain users without the CursedQueen or SwordMaster traits whose selection is
		// attack2 get a clone name chosen by technique2: 15 Mahito Clone, 24 Ice Clone, 23 Bug
		// Clones.
		if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain
				&& !addonVars.TraitCursedQueen && !addonVars.TraitSwordMaster
				&& entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerSelectCurseTechniqueName
						.equals(Component.m_237115_("jujutsu.technique.attack2").getString())) {
			if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 15.0D)
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.PlayerSelectCurseTechniqueName = "Mahito Clone";
					cap.syncPlayerVariables(entity);
				});
			if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 24.0D)
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.PlayerSelectCurseTechniqueName = "Ice Clone";
					cap.syncPlayerVariables(entity);
				});
			if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 23.0D)
				entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
					cap.PlayerSelectCurseTechniqueName = "Bug Clones";
					cap.syncPlayerVariables(entity);
				});
		}

		// OVERTIME for technique2 13 is granted when the world is not a Level or m_46461_ is
		// false, for 8400 ticks (7 minutes at 20 ticks per second) at amplifier 2, and only when
		// it is missing.
		if ((!(world instanceof Level lvl) || !lvl.m_46461_())
				&& entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == 13.0D
				&& (!(entity instanceof LivingEntity overtimeLiving) || !overtimeLiving.m_21023_(JujutsucraftaddonModMobEffects.OVERTIME.get()))
				&& entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
			target.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.OVERTIME.get(), 8400, 2, false, false));
		// Technique2 -1 gets MobEffects.f_19605_ at amplifier 2 with duration -1 if missing.
		// Otherwise a cursed spirit that is not a curse user (CursedSpirit 1, CurseUser 0) gets it
		// while the JJKU_CURSED_SPIRIT_RCT rule is off, at amplifier 3 for the Disaster Curses
		// subrace and 2 for the rest.
		if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 == -1.0D) {
			if ((!(entity instanceof LivingEntity effectLiving) || !effectLiving.m_21023_(MobEffects.f_19605_))
					&& entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
				target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
		} else if (entity.getPersistentData().m_128459_("CursedSpirit") == 1.0D
				&& entity.getPersistentData().m_128459_("CurseUser") == 0.0D
				&& !world.m_6106_().m_5470_()
						.m_46207_(JujutsucraftaddonModGameRules.JJKU_CURSED_SPIRIT_RCT)) {
			if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Subrace.equals("Disaster Curses")) {
				if ((!(entity instanceof LivingEntity effectLiving) || !effectLiving.m_21023_(MobEffects.f_19605_))
						&& entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
					target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 3, false, false));
			} else if ((!(entity instanceof LivingEntity curseLiving) || !curseLiving.m_21023_(MobEffects.f_19605_)) && entity instanceof LivingEntity target && !target.m_9236_().m_5776_())
				target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, 2, false, false));
		}
	}

	// Yuta copy-bar selection: while a copy slot is selected, cycling steps through the stored copies
	// instead of the base procedure's slots.
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$yutaCopySelectionHead(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// On the client the base cycle is skipped while technique 5 has a copy-bar slot selected;
		// a missing capability skips the check, and nothing else is done client-side.
		if (entity instanceof Player cp && cp.m_9236_().m_5776_()) {
			// Client side: skip the base procedure while a copy slot is selected.
			JujutsucraftModVariables.PlayerVariables cv = cp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			if (cv != null && (cv.SecondTechnique ? cv.PlayerCurseTechnique2 : cv.PlayerCurseTechnique) == 5.0D
					&& YutaCopyStorage.isBarSlot(cv.PlayerSelectCurseTechnique))
				ci.cancel();
			return;
		}
		if (!(entity instanceof ServerPlayer sp))
			return;
		sp.getPersistentData().m_128473_(JJKU_YUTA_BAR_PREV); // never leak a marker from an earlier press
		JujutsucraftModVariables.PlayerVariables jjc = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (jjc == null)
			return;
		// pSkill is the active technique chosen by SecondTechnique; the copy bar applies only when
		// it is 5.
		double pSkill = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
		if (pSkill != 5.0D)
			return;
		double cur = jjc.PlayerSelectCurseTechnique;
		boolean inCopies = YutaCopyStorage.isBarSlot(cur);
		boolean back = sp.m_6144_();
		// copies holds the bar slot numbers of the stored copies; at is the index of the rounded
		// current selection among them, or -1 when that copy is gone.
		int[] copies = YutaCopyStorage.barSlots(sp);
		int at = jjku$indexOf(copies, (int) Math.round(cur));
		if (jjc.noChangeTechnique) { // re-decide the current selection without cycling
			// The selected copy still exists, so it is decided again and the base procedure is
			// skipped.
			if (inCopies && at >= 0) {
				jjku$decideYutaCopy(sp, pSkill, copies[at]);
				ci.cancel();
			} else if (inCopies) {
				jjc.PlayerSelectCurseTechnique = 7.0D; // selected copy no longer exists
			}
			return;
		}
		// Inside the bar the press moves between copies by index, and stepping past either end
		// leaves the bar.
		if (inCopies) {
			int next = -1;
			if (at < 0) {
				// selected copy no longer exists: continue from the nearest one in the cycling direction
				int c = (int) Math.round(cur);
				for (int i = 0; i < copies.length; i++)
					if (!back && copies[i] > c) { next = i; break; }
					else if (back && copies[i] < c)
						next = i;
			} else {
				// At index 0 going backward this is -1, and at the last index going forward it
				// equals copies.length; both fall through to leaving the bar.
				next = at + (back ? -1 : 1);
			}
			if (next >= 0 && next < copies.length) {
				jjku$decideYutaCopy(sp, pSkill, copies[next]);
				ci.cancel();
				return;
			}
			// Leaving the bar: hand the selection back to the base procedure's cycle.
			jjc.PlayerSelectCurseTechnique = 7 + (back ? 1 : 0);
			return;
		}
		// Outside the bar, the starting selection is stored only when copies exist, so the TAIL
		// handler can detect a crossing of slot 7.
		if (copies.length > 0)
			sp.getPersistentData().m_128347_(JJKU_YUTA_BAR_PREV, cur);
	}

	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void jjku$yutaCopySelectionTail(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// Acts only when the HEAD handler stored a starting selection during this press; the
		// marker is removed before any further check so it cannot carry into a later press.
		if (!(entity instanceof ServerPlayer sp) || !sp.getPersistentData().m_128441_(JJKU_YUTA_BAR_PREV))
			return;
		double prev = sp.getPersistentData().m_128459_(JJKU_YUTA_BAR_PREV);
		sp.getPersistentData().m_128473_(JJKU_YUTA_BAR_PREV);
		JujutsucraftModVariables.PlayerVariables jjc = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (jjc == null)
			return;
		double pSkill = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
		if (pSkill != 5.0D)
			return; // technique changed during the press
		// back is read again from m_6144_ and taken as the direction the base cycle moved during
		// this press.
		boolean back = sp.m_6144_();
		double now = jjc.PlayerSelectCurseTechnique;
		int ins = 7;
		// Crossing means the base cycle passed position 7. Forward: prev at most 7 and now above 7
		// or wrapped below prev, e.g. prev 6, now 8. Backward: prev above 7 and now at most 7 or
		// wrapped above prev, e.g. prev 8, now 7. Prev 10 to now 11 is no crossing.
		boolean crossed = back ? (prev > ins && (now <= ins || now > prev)) : (prev <= ins && (now > ins || now < prev));
		if (!crossed)
			return; // selection did not pass the copy bar
		int[] copies = YutaCopyStorage.barSlots(sp);
		if (copies.length == 0)
			return;
		// Entering the bar replaces the base result: forward lands on the first copy, backward on
		// the last.
		jjku$decideYutaCopy(sp, pSkill, back ? copies[copies.length - 1] : copies[0]);
	}

	/**
	 * An empty stack from the storage means no copy for that slot, so nothing is decided.
	 * Otherwise the copy is decided as a non-passive, non-physical slot whose cost argument is the
	 * COOLDOWN_TICKS number from the tag returned by m_41784_, named by YutaCopyStorage.label.
	 */
	private static void jjku$decideYutaCopy(ServerPlayer sp, double pSkill, int barSlot) {
		ItemStack copy = YutaCopyStorage.copyForBarSlot(sp, barSlot);
		if (copy.m_41619_())
			return;
		TechniqueDecideProcedure.execute(sp, false, false, copy.m_41784_().m_128459_("COOLDOWN_TICKS"), pSkill, barSlot, YutaCopyStorage.label(copy));
	}

	/**
	 * Index of the first equal element, or -1 when absent.
	 */
	private static int jjku$indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	/**
	 * Scales the selected cost after the base procedure returns; presses cancelled by a HEAD
	 * handler never reach this point, so their costs are not scaled here.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
			at = @At("RETURN"), remap = false)
	private static void modifyCurseTechniqueCost(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo cir) {
		if (entity instanceof LivingEntity livingEntity) {
			livingEntity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.ifPresent(cap -> {
					double newCost;
					// With SUKUNA_EFFECT the cost becomes round(cost × level / 10), so 200 at
					// level 5 becomes 100. SIX_EYES then applies the same rule to that result, so
					// both stack: 200 with Sukuna level 5 and Six Eyes level 20 gives 100, then
					// 200.
					if (livingEntity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
						newCost = Math.round(cap.PlayerSelectCurseTechniqueCost * JujutsucraftaddonModGameRules.getSukunaLevel(world) / 10.0);
						cap.PlayerSelectCurseTechniqueCost = newCost;
						cap.syncPlayerVariables(entity);
					}
					if (livingEntity.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
						newCost = Math.round(cap.PlayerSelectCurseTechniqueCost * JujutsucraftaddonModGameRules.getSixEyesLevel(world) / 10.0);
						cap.PlayerSelectCurseTechniqueCost = newCost;
						cap.syncPlayerVariables(entity);
					}
				});
		}
	}

	/**
	 * Admin Gojo handler: takes over whenever the active technique equals
	 * AdminGojoCommand.ADMIN_GOJO_CT, with no InfusedDomain or advancement gate. Slots step by
	 * value through {1, 2, 3, 8, 9, 10, 11, 12, 21}; 0 is not listed, so a start outside the list
	 * moves to 1. Slot 21 is named only while the domain effect is present, so forward from 12
	 * without it lands on 21, finds no name and steps on to 1.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$adminGojoSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null) return;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		double activeCT = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
		if (activeCT != AdminGojoCommand.ADMIN_GOJO_CT) return;
		// Players without admin permission are reported and punished instead of selecting.
		if (entity instanceof ServerPlayer sp
				&& !AdminGojoPermissions.canUse(sp)) {
			// The permission check applies only to ServerPlayer instances; any other entity skips
			// it and selects normally.
			AdminPunishmentSystem.reportAndPunish(sp);
			ci.cancel();
			return;
		}
		double[] orderedSlots = new double[] {1.0D, 2.0D, 3.0D, 8.0D, 9.0D, 10.0D, 11.0D, 12.0D, 21.0D};
		boolean backwards = entity.m_6144_();
		double select = jjcVars.PlayerSelectCurseTechnique;
		if (!jjcVars.noChangeTechnique)
			select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
		String name = "-----";
		boolean passive = false;
		boolean physical = false;
		double cost = 0.0D;
		boolean hasDomain = entity instanceof LivingEntity living && living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
		// Each pass either names the slot or steps by value; length + 1 passes cover one full lap
		// of the list.
		for (int i = 0; i <= orderedSlots.length; i++) {
			name = "-----"; passive = false; physical = false; cost = 0.0D;
			if (select == 1.0D) { name = Component.m_237115_("jujutsu.technique.attack1").getString(); physical = true; }
			else if (select == 2.0D) { name = Component.m_237115_("jujutsu.technique.attack2").getString(); physical = true; }
			else if (select == 3.0D) { name = Component.m_237115_("jujutsu.technique.attack3").getString(); physical = true; }
			else if (select == 8.0D) { name = Component.m_237115_("jujutsu.technique.unlimited_void").getString(); }
			else if (select == 9.0D) {
				name = Component.m_237115_("jujutsu.technique.infinity").getString();
				passive = true;
				cost = AdminGojoCanonicalAbilitiesProcedure.infinityActivationCost();
			}
			else if (select == 10.0D) { name = Component.m_237115_("jujutsu.technique.blue").getString(); cost = AdminGojoTwoStageBlueProcedure.effectiveStageOneCost(); }
			else if (select == 11.0D) { name = "Cursed Technique Reversal: Red"; cost = AdminGojoCanonicalAbilitiesProcedure.effectiveMaximumRedCost(0.0D); }
			else if (select == 12.0D) { name = "Hollow Purple"; cost = AdminGojoTwoStagePurpleProcedure.effectiveBarCost(); }
			else if (select == 21.0D && hasDomain) { name = Component.m_237115_("jujutsu.technique.cancel_domain").getString(); physical = true; passive = true; }
			if (!"-----".equals(name)) break;
			select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
		}
		TechniqueDecideProcedure.execute(entity, passive, physical, cost, activeCT, select, name);
		// Writes the local cost into both cost fields and syncs; because this handler cancels, the
		// RETURN cost scaling never applies to it.
		jjcVars.PlayerSelectCurseTechniqueCost = cost;
		jjcVars.PlayerSelectCurseTechniqueCostOrgin = cost;
		jjcVars.syncPlayerVariables(entity);
		ci.cancel();
	}

	/**
	 * Admin Set handler: takes over when the active technique equals AdminSetCommand.ADMIN_SET_CT,
	 * with no permission check in this handler. Slots 0 to 6 all have names, so the first pass
	 * stops; forward from 6 wraps to 0 and backward from 0 to 6.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$adminSetSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null) return;
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		double activeCT = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
		if (activeCT != AdminSetCommand.ADMIN_SET_CT) return;
		double[] orderedSlots = new double[] {0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0};
		boolean backwards = entity.m_6144_();
		double select = jjcVars.PlayerSelectCurseTechnique;
		if (!jjcVars.noChangeTechnique)
			select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
		String name = "-----";
		boolean passive = false;
		boolean physical = false;
		double cost = 0.0D;
		for (int i = 0; i <= orderedSlots.length; i++) {
			name = "-----"; passive = false; physical = false; cost = 0.0D;
			if (select == 0.0D) { name = "§6✦ Teleport Strike"; physical = true; }
			else if (select == 1.0D) { name = "§c✦ CE Bomb"; cost = 100.0D; }
			else if (select == 2.0D) { name = "§b✦ Time Freeze"; cost = 150.0D; }
			else if (select == 3.0D) { name = "§a✦ Heal Zone"; cost = 50.0D; }
			else if (select == 4.0D) { name = "§5✦ Void Slash"; cost = 200.0D; }
			else if (select == 5.0D) { name = "§4✦ Entity Nuke"; cost = 500.0D; }
			else if (select == 6.0D) { name = "§3✦ Barrier Shield"; cost = 100.0D; }
			if (!"-----".equals(name)) break;
			select = jjku$advanceOrderedSlot(select, backwards, orderedSlots);
		}
		TechniqueDecideProcedure.execute(entity, passive, physical, cost, activeCT, select, name);
		ci.cancel();
	}

	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void tailDebug(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null) return;
	}

	/**
	 * Walks forward from prevSelect along the full cycle, wrapping, and returns the first value
	 * also present in filtered. An empty filtered list returns prevSelect unchanged, and a
	 * prevSelect absent from the full cycle returns filtered[0]. With Nue and Great Serpent out (8
	 * and 9 filtered), prev 8 gives 10; the last step revisits prevSelect itself, and filtered[0]
	 * is the final fallback.
	 */
	private static double jjku$nextAvailableAfter(double prevSelect, double[] originalCycle, double[] filtered) {
		if (filtered.length == 0) return prevSelect;
		int prevIdx = -1;
		for (int i = 0; i < originalCycle.length; i++) {
			if (originalCycle[i] == prevSelect) { prevIdx = i; break; }
		}
		if (prevIdx == -1) return filtered[0];
		for (int step = 1; step <= originalCycle.length; step++) {
			int idx = (prevIdx + step) % originalCycle.length;
			double candidate = originalCycle[idx];
			for (double s : filtered) {
				if (s == candidate) return candidate;
			}
		}
		return filtered[0];
	}

	/**
	 * Maps Megumi's slot numbers to the shikigami entity classes the filter looks for; any other
	 * slot, including 0 to 4, 16 and the extension slots, gives null and is never filtered.
	 */
	private static Class<? extends Entity> jjku$shikigamiClassForSlot(int slot) {
		return switch (slot) {
			case 7  -> DivineDogTotalityEntity.class;
			case 8  -> NueEntity.class;
			case 9  -> GreatSerpentEntity.class;
			case 10 -> ToadEntity.class;
			case 11 -> MaxElephantEntity.class;
			case 12 -> RabbitEscapeEntity.class;
			case 13 -> RoundDeerEntity.class;
			case 14 -> PiercingOxEntity.class;
			case 15 -> TigerFuneralEntity.class;
			case 17 -> MergedBeastAgitoEntity.class;
			case 18 -> EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class;
			default -> null;
		};
	}

	/**
	 * Removes slots whose shikigami class has an owned entity near the caller; outside a
	 * ServerLevel the list is returned as is. Ownership is a match between an entity's OWNER_UUID
	 * persistent string and the caller's m_20148_ value as text. Classes are compared exactly, so
	 * a subclass instance does not remove its parent's slot, and when nothing is removed the
	 * original array is returned.
	 */
	private static double[] jjku$filterActiveShikigamiSlots(LevelAccessor world, Entity entity, double[] slots) {
		if (entity == null || !(world instanceof ServerLevel sl)) return slots;
		// Fast path: skip the 200-block scan unless one of the shikigami slots is in the list
		boolean anyShikigamiSlot = false;
		for (double s : slots) {
			if (jjku$shikigamiClassForSlot((int) Math.round(s)) != null) { anyShikigamiSlot = true; break; }
		}
		if (!anyShikigamiSlot) return slots;
		String ownerStr = entity.m_20148_().toString();
		AABB box = entity.m_20191_().m_82400_(200.0);
		Set<Class<?>> activeTypes = new HashSet<>();
		for (Entity e : sl.m_6443_(Entity.class, box,
				owned -> ownerStr.equals(owned.getPersistentData().m_128461_("OWNER_UUID")))) {
			activeTypes.add(e.getClass());
		}
		if (activeTypes.isEmpty()) return slots;
		List<Double> kept = new ArrayList<>(slots.length);
		for (double s : slots) {
			Class<? extends Entity> sk = jjku$shikigamiClassForSlot((int) Math.round(s));
			if (sk == null || !activeTypes.contains(sk)) kept.add(s);
		}
		if (kept.size() == slots.length) return slots;
		double[] out = new double[kept.size()];
		for (int i = 0; i < kept.size(); i++) out[i] = kept.get(i);
		return out;
	}

	private static double jjku$standardSelect(double current, boolean noChange, boolean backwards, double[] slots) {
		if (!noChange)
			return jjku$advanceActiveSlot(current, backwards, slots);
		if (!jjku$containsSlot(slots, current))
			return slots[0];
		return current;
	}

	/**
	 * Tsukumo handler (technique 9 in either slot, InfusedDomain, extension advancement): selects
	 * over jjku$tsukumoActiveSlots with jjku$standardSelect and looks the result up once. Each
	 * slot that list can produce has a case, so a listed selection always gets a name.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$tsukumoExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 9.0 && jjcVars.PlayerCurseTechnique2 != 9.0)
			return;
		if (addonVars.InfusedDomain && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			double[] activeSlots = jjku$tsukumoActiveSlots(entity, hasDomain);
			double select = jjku$standardSelect(jjcVars.PlayerSelectCurseTechnique, jjcVars.noChangeTechnique, entity.m_6144_(), activeSlots);
			String name = "-----";
			boolean physical = false;
			boolean passive = false;
			double cost = 0.0D;
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.attack7").getString();
				physical = true;
			} else {
				// Slots from 5 up are matched on the rounded number; cases 20 and 21 repeat the
				// domain conditions used when the list was built.
				switch ((int) Math.round(select)) {
					case 5 -> {
						name = Component.m_237115_("jujutsu.technique.shoot").getString();
						cost = 500.0D;
					}
					case 6 -> {
						name = Component.m_237115_("entity.jujutsucraft.garuda").getString();
						cost = 75.0D;
					}
					case 10 -> {
						name = Component.m_237115_("effect.star_rage").getString();
						cost = 0.0D;
						passive = true;
					}
					case 20 -> {
						if (!hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
							name = Component.m_237115_("effect.domain_expansion").getString();
							cost = 1250.0D;
						}
					}
					case 21 -> {
						if (hasDomain) {
							name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
							physical = true;
							passive = true;
						}
					}
					case 30 -> {
						name = "§e§lMass Punch";
						cost = 200.0D;
					}
					case 31 -> {
						name = "§e§lGaruda Strike";
						cost = 140.0D;
					}
					case 32 -> {
						name = "§e§lGaruda Cannonball";
						cost = 1000.0D;
					}
					case 33 -> {
						name = "§e§lGround Breaker";
						cost = 300.0D;
					}
					case 34 -> {
						name = "§e§lMassless Dash";
						cost = 150.0D;
					}
					case 35 -> {
						name = "§e§lInfinite Mass";
						cost = 500.0D;
					}
					case 36 -> {
						name = "§e§lGravitational Collapse";
						cost = 700.0D;
					}
				}
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Choso handler (technique 10 in either slot, InfusedDomain, extension advancement): slots 6
	 * to 9 each need their own skill advancement, 30 is always listed, and the domain slot is
	 * appended after 30. With only skill_piercing_blood, no open domain and permission to open
	 * one, the cycle is {0, 1, 2, 4, 5, 7, 30, 20}.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$chosoExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 10.0 && jjcVars.PlayerCurseTechnique2 != 10.0)
			return;
		if (addonVars.InfusedDomain && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			boolean has_convergence = AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_convergence");
			boolean has_piercing = AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_piercing_blood");
			boolean has_supernova = AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_supernova");
			boolean has_flowing = AdvancementHelper.hasAdvancement(entity, "jujutsucraft:skill_flowing_red_scale");
			List<Double> slotList = new ArrayList<>();
			slotList.add(0.0D);
			slotList.add(1.0D);
			slotList.add(2.0D);
			slotList.add(4.0D);
			slotList.add(5.0D);
			if (has_convergence)
				slotList.add(6.0D);
			if (has_piercing)
				slotList.add(7.0D);
			if (has_supernova)
				slotList.add(8.0D);
			if (has_flowing)
				slotList.add(9.0D);
			slotList.add(30.0D);
			// Without an active domain, 20 is added only when canUseDomainExpansion allows it.
			if (hasDomain || AdvancementHelper.canUseDomainExpansion(entity))
				slotList.add(hasDomain ? 21.0D : 20.0D);
			double[] activeSlots = new double[slotList.size()];
			for (int i = 0; i < slotList.size(); i++)
				activeSlots[i] = slotList.get(i);
			double select = jjku$standardSelect(jjcVars.PlayerSelectCurseTechnique, jjcVars.noChangeTechnique, entity.m_6144_(), activeSlots);
			String name = "-----";
			boolean physical = false;
			boolean passive = false;
			double cost = 0.0D;
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.cancel").getString();
				passive = true;
				physical = true;
			} else if (select == 5.0D) {
				name = Component.m_237115_("jujutsu.technique.choso1").getString();
				cost = 50.0D;
			} else if (select == 6.0D) {
				name = Component.m_237115_("jujutsu.technique.choso2").getString();
				cost = 100.0D;
			} else if (select == 7.0D) {
				name = Component.m_237115_("jujutsu.technique.choso3").getString();
				cost = 200.0D;
			} else if (select == 8.0D) {
				name = Component.m_237115_("jujutsu.technique.choso4").getString();
				cost = 300.0D;
			} else if (select == 9.0D) {
				name = Component.m_237115_("jujutsu.technique.choso5").getString();
				cost = 500.0D;
			} else if (select == 30.0D) {
				name = "§4§lBlood Senketsu";
				cost = 250.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Higuruma handler (technique 25 in either slot, InfusedDomain, extension advancement): one of
	 * three fixed lists by domain state, a first move by jjku$standardSelect, then a single
	 * lookup. Forward from 30 goes to the domain slot when listed, else wraps to 0.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$higurumaExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 25.0 && jjcVars.PlayerCurseTechnique2 != 25.0)
			return;
		if (addonVars.InfusedDomain && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			double[] activeSlots = hasDomain
					? new double[] {0.0D, 1.0D, 2.0D, 4.0D, 5.0D, 30.0D, 21.0D}
					: AdvancementHelper.canUseDomainExpansion(entity)
							? new double[] {0.0D, 1.0D, 2.0D, 4.0D, 5.0D, 30.0D, 20.0D}
							: new double[] {0.0D, 1.0D, 2.0D, 4.0D, 5.0D, 30.0D};
			double select = jjku$standardSelect(jjcVars.PlayerSelectCurseTechnique, jjcVars.noChangeTechnique, entity.m_6144_(), activeSlots);
			String name = "-----";
			boolean physical = false;
			boolean passive = false;
			double cost = 0.0D;
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.cancel").getString();
				passive = true;
				physical = true;
			} else if (select == 30.0D) {
				name = "§6§lConfiscation";
				cost = 300.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$yorozuExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 20.0 && jjcVars.PlayerCurseTechnique2 != 20.0)
			return;
		if (addonVars.InfusedDomain && jjku$hasExtensionUnlocked(entity))
			return;
	}

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$todoExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 20.0 && jjcVars.PlayerCurseTechnique2 != 20.0)
			return;
		if (addonVars.InfusedDomain && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			double[] activeSlots = hasDomain
					? new double[] {0.0D, 1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 15.0D, 30.0D, 31.0D, 32.0D, 21.0D}
					: AdvancementHelper.canUseDomainExpansion(entity)
							? new double[] {0.0D, 1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 15.0D, 30.0D, 31.0D, 32.0D, 20.0D}
							: new double[] {0.0D, 1.0D, 2.0D, 3.0D, 4.0D, 5.0D, 6.0D, 7.0D, 15.0D, 30.0D, 31.0D, 32.0D};
			double select = jjku$standardSelect(jjcVars.PlayerSelectCurseTechnique, jjcVars.noChangeTechnique, entity.m_6144_(), activeSlots);
			String name = "-----";
			boolean physical = false;
			boolean passive = false;
			double cost = 0.0D;
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 3.0D) {
				name = Component.m_237115_("jujutsu.technique.attack7").getString();
				physical = true;
				cost = 50.0D;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.attack4").getString();
				physical = true;
				cost = 50.0D;
			} else if (select == 5.0D) {
				name = Component.m_237115_("jujutsu.technique.boogie_woogie").getString();
				passive = true;
				cost = 10.0D;
			} else if (select == 6.0D) {
				name = Component.m_237115_("jujutsu.technique.todo_lariat").getString();
				physical = true;
				cost = 100.0D;
			} else if (select == 7.0D) {
				name = Component.m_237115_("jujutsu.technique.attack9").getString();
				physical = true;
				cost = 100.0D;
			} else if (select == 15.0D) {
				name = Component.m_237115_("jujutsu.technique.todo_ultra").getString();
				physical = true;
				cost = 600.0D;
			} else if (select == 30.0D) {
				name = "§b§lSwap with your Vow";
			} else if (select == 31.0D) {
				name = "§b§lFake Clap";
				cost = 40.0D;
			} else if (select == 32.0D) {
				name = "§b§lMulti-Swap";
				cost = 150.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}

	/**
	 * Uraume handler (technique 24 in either slot, InfusedDomain, extension advancement): same
	 * lists and stepping as the Higuruma handler, with slot 30 named for frost at cost 280.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jjku$uraumeExtensionSelection(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null)
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		if (jjcVars.PlayerCurseTechnique != 24.0 && jjcVars.PlayerCurseTechnique2 != 24.0)
			return;
		if (addonVars.InfusedDomain && jjku$hasExtensionUnlocked(entity)) {
			ci.cancel();
			double pSkill = jjcVars.SecondTechnique ? jjcVars.PlayerCurseTechnique2 : jjcVars.PlayerCurseTechnique;
			boolean hasDomain = entity instanceof LivingEntity living
					&& living.m_21023_(Objects.requireNonNull(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
			double[] activeSlots = hasDomain
					? new double[] {0.0D, 1.0D, 2.0D, 4.0D, 5.0D, 30.0D, 21.0D}
					: AdvancementHelper.canUseDomainExpansion(entity)
							? new double[] {0.0D, 1.0D, 2.0D, 4.0D, 5.0D, 30.0D, 20.0D}
							: new double[] {0.0D, 1.0D, 2.0D, 4.0D, 5.0D, 30.0D};
			double select = jjku$standardSelect(jjcVars.PlayerSelectCurseTechnique, jjcVars.noChangeTechnique, entity.m_6144_(), activeSlots);
			String name = "-----";
			boolean physical = false;
			boolean passive = false;
			double cost = 0.0D;
			if (select >= 0.0D && select <= 2.0D) {
				name = Component.m_237115_("jujutsu.technique.attack" + Math.round(select + 1.0D)).getString();
				physical = true;
			} else if (select == 4.0D) {
				name = Component.m_237115_("jujutsu.technique.cancel").getString();
				passive = true;
				physical = true;
			} else if (select == 30.0D) {
				name = "§b§lUraume Frost";
				cost = 280.0D;
			} else if (select == 20.0D && !hasDomain && AdvancementHelper.canUseDomainExpansion(entity)) {
				name = Component.m_237115_("effect.domain_expansion").getString();
				cost = 1250.0D;
			} else if (select == 21.0D && hasDomain) {
				name = Component.m_237115_("jujutsu.technique.cancel_domain").getString();
				physical = true;
				passive = true;
			}
			TechniqueDecideProcedure.execute(entity, passive, physical, cost, pSkill, select, name);
		}
	}
}
