/*
 * SwordMasterSwordItem is a sword with a fixed custom tier and two charged abilities that only
 * players with TraitSwordMaster can use. All state lives in the player's persistent data under
 * jjku_sm_charge_mode, jjku_sm_moon_cd, jjku_sm_dismantle_cd and jjku_sm_dismantle_cast_left.
 * m_7203_ stores the mode (sneak for dismantle, otherwise moon) unless that mode's cooldown is
 * positive. m_5929_ draws particles that grow as the charge builds. m_5551_ reads and clears the
 * mode, then fires the moon procedure or the dismantle with its area bonus. Of the cooldowns, this
 * class only sets the dismantle one, to 400 ticks.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SwordMasterEveningMoonProcedure;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class SwordMasterSwordItem extends SwordItem {
	/**
	 * Modes are stored as ints in persistent data, and 0 means no charge is pending.
	 */
	private static final int CHARGE_MODE_NONE = 0;
	private static final int CHARGE_MODE_MOON = 1;
	private static final int CHARGE_MODE_DISMANTLE = 2;

	private static final int DISMANTLE_COOLDOWN_TICKS = 400;
	/**
	 * A dismantle cast lasts 6 + round(4 × ratio) ticks, which gives 6 to 10.
	 */
	private static final int DISMANTLE_CAST_BASE_TICKS = 6;
	private static final int DISMANTLE_CAST_BONUS_TICKS = 4;
	/**
	 * Both abilities charge over the same window: a release before 8 ticks does nothing, and
	 * charging past 40 adds nothing more.
	 */
	private static final int DISMANTLE_MIN_CHARGE_TICKS = 8;
	private static final int DISMANTLE_MAX_CHARGE_TICKS = 40;
	private static final int MOON_MIN_CHARGE_TICKS = 8;
	private static final int MOON_MAX_CHARGE_TICKS = 40;

	public SwordMasterSwordItem() {
		super(new Tier() {
			public int m_6609_() {
				return 1200;
			}

			public float m_6624_() {
				return 7f;
			}

			public float m_6631_() {
				return 8f;
			}

			public int m_6604_() {
				return 3;
			}

			public int m_6601_() {
				return 18;
			}

			public Ingredient m_6282_() {
				return Ingredient.m_151265_();
			}
		}, 3, -2.2f, new Item.Properties().m_41486_());
	}

	@Override
	public void m_7373_(ItemStack itemstack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
		super.m_7373_(itemstack, level, list, flag);
		list.add(Component.m_237115_("item.jujutsucraftaddon.sword_master_sword.description_0"));
		list.add(Component.m_237115_("item.jujutsucraftaddon.sword_master_sword.description_1"));
	}

	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.BOW;
	}

	/**
	 * Both handlers subtract the remaining count from this 72000 to get the ticks charged; for
	 * example, 71980 remaining means 20 ticks.
	 */
	public int m_8105_(ItemStack stack) {
		return 72000;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		JujutsucraftaddonModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// Without the trait the use is passed on and no mode is stored.
		if (!vars.TraitSwordMaster) {
			return InteractionResultHolder.m_19098_(stack);
		}

		if (player.m_6144_()) {
			int cd = player.getPersistentData().m_128451_("jjku_sm_dismantle_cd");
			if (cd > 0)
				return InteractionResultHolder.m_19100_(stack);
			// The mode is written before m_6672_ so that the tick and release handlers can read
			// it.
			player.getPersistentData().m_128405_("jjku_sm_charge_mode", CHARGE_MODE_DISMANTLE);
			player.m_6672_(hand);
			return InteractionResultHolder.m_19096_(stack);
		}

		int moonCd = player.getPersistentData().m_128451_("jjku_sm_moon_cd");
		if (moonCd > 0)
			return InteractionResultHolder.m_19100_(stack);
		player.getPersistentData().m_128405_("jjku_sm_charge_mode", CHARGE_MODE_MOON);
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_5929_(Level world, LivingEntity living, ItemStack stack, int remainingUseDuration) {
		// Only the server side does anything here, and only for players.
		if (world.f_46443_)
			return;
		if (!(living instanceof Player player))
			return;
		int mode = player.getPersistentData().m_128451_("jjku_sm_charge_mode");
		if (mode == CHARGE_MODE_NONE)
			return;
		int usedTicks = m_8105_(stack) - remainingUseDuration;
		if (usedTicks <= 0)
			return;

		// Capping the ticks at the maximum keeps ratio at 1 or below.
		int max = mode == CHARGE_MODE_DISMANTLE ? DISMANTLE_MAX_CHARGE_TICKS : MOON_MAX_CHARGE_TICKS;
		if (usedTicks > max)
			usedTicks = max;

		// Particles are drawn every second tick. count = 3 + floor(8 × ratio), so 20 of 40 ticks
		// gives 7 for dismantle and max(1, 7/3) = 2 for moon.
		if (world instanceof ServerLevel serverLevel && usedTicks % 2 == 0) {
			double ratio = (double) usedTicks / (double) max;
			int count = 3 + (int) Math.floor(ratio * 8.0D);
			if (mode == CHARGE_MODE_DISMANTLE)
				serverLevel.m_8767_(ParticleTypes.f_123797_, player.m_20185_(),
						player.m_20186_() + 1.0D,
						player.m_20189_(), count, 0.25D, 0.35D, 0.25D, 0.01D);
			else
				serverLevel.m_8767_(ParticleTypes.f_123766_,
						player.m_20185_(), player.m_20186_() + 1.0D,
						player.m_20189_(), Math.max(1, count / 3), 0.22D, 0.3D, 0.22D, 0.0D);
		}
	}

	@Override
	public void m_5551_(ItemStack stack, Level world, LivingEntity living, int timeLeft) {
		if (world.f_46443_)
			return;
		if (!(living instanceof Player player))
			return;

		int mode = player.getPersistentData().m_128451_("jjku_sm_charge_mode");
		// The mode is cleared before any early return, so a later release with no new selection
		// does nothing.
		player.getPersistentData().m_128405_("jjku_sm_charge_mode", CHARGE_MODE_NONE);
		if (mode == CHARGE_MODE_NONE)
			return;

		JujutsucraftaddonModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// The trait is checked again at release, because it may have been lost while charging.
		if (!vars.TraitSwordMaster)
			return;

		int usedTicks = m_8105_(stack) - timeLeft;

		if (mode == CHARGE_MODE_MOON) {
			if (usedTicks < MOON_MIN_CHARGE_TICKS)
				return;
			double chargeRatio = normalizedCharge(usedTicks, MOON_MIN_CHARGE_TICKS, MOON_MAX_CHARGE_TICKS);
			SwordMasterEveningMoonProcedure.tryUse(player, chargeRatio);
			return;
		}

		// The dismantle cooldown is checked again here, because it was only checked when charging
		// began.
		int cd = player.getPersistentData().m_128451_("jjku_sm_dismantle_cd");
		if (cd > 0)
			return;
		if (usedTicks < DISMANTLE_MIN_CHARGE_TICKS)
			return;

		// For example, 24 ticks gives (24 − 8) / 32 = 0.5, so castTicks = 6 + 2 = 8.
		double chargeRatio = normalizedCharge(usedTicks, DISMANTLE_MIN_CHARGE_TICKS, DISMANTLE_MAX_CHARGE_TICKS);
		int castTicks = DISMANTLE_CAST_BASE_TICKS + (int) Math.round(DISMANTLE_CAST_BONUS_TICKS * chargeRatio);

		// cast_left is written before DismantleProcedure runs, and it is never below 1.
		player.getPersistentData().m_128405_("jjku_sm_dismantle_cast_left", Math.max(1, castTicks));
		DismantleProcedure.execute(world, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		applyChargedDismantleBonus(world, player, chargeRatio);
		// The cooldown is set last and only after a dismantle has actually fired.
		player.getPersistentData().m_128405_("jjku_sm_dismantle_cd", DISMANTLE_COOLDOWN_TICKS);
	}

	/**
	 * The ticks are clamped into [min, max] and then mapped linearly to 0..1. With 8..40, a charge
	 * of 50 ticks gives 1.0. Equal bounds return 1.0 instead of dividing by zero.
	 */
	private static double normalizedCharge(int usedTicks, int minTicks, int maxTicks) {
		int clamped = Math.max(minTicks, Math.min(maxTicks, usedTicks));
		if (maxTicks <= minTicks)
			return 1.0D;
		return (double) (clamped - minTicks) / (double) (maxTicks - minTicks);
	}

	private static void applyChargedDismantleBonus(Level world, Player player, double chargeRatio) {
		if (world.f_46443_)
			return;
		chargeRatio = Math.max(0.0D, Math.min(1.0D, chargeRatio));

		// Radius runs from 4 to 12 and damage from 8 to 42; at ratio 0.5 these are 8 and 25.
		double radius = 4.0D + (8.0D * chargeRatio);
		float bonusDamage = (float) (8.0D + (34.0D * chargeRatio));
		AABB box = new AABB(player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
				player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius);

		// The box is a cube, and the squared-distance test trims it to a sphere. The player and
		// any entity failing m_6084_ are left out.
		List<Entity> targets = world.m_6249_(player, box,
				target -> target instanceof LivingEntity le && le.m_6084_() && target != player
						&& target.m_20280_(player) <= radius * radius);
		for (Entity e : targets) {
			((LivingEntity) e).m_6469_(player.m_9236_().m_269111_().m_269075_(player), bonusDamage);
		}

		if (world instanceof ServerLevel serverLevel) {
			// The first burst uses 10 to 30 particles, the second 12 more, and both spread wider
			// as radius grows.
			int particles = 10 + (int) Math.round(20.0D * chargeRatio);
			serverLevel.m_8767_(ParticleTypes.f_123766_, player.m_20185_(), player.m_20186_() + 1.0D,
					player.m_20189_(), particles, radius * 0.16D, 0.5D, radius * 0.16D, 0.0D);
			serverLevel.m_8767_(ParticleTypes.f_123797_, player.m_20185_(),
					player.m_20186_() + 1.0D,
					player.m_20189_(), particles + 12, radius * 0.18D, 0.6D, radius * 0.18D, 0.03D);
		}
	}
}
