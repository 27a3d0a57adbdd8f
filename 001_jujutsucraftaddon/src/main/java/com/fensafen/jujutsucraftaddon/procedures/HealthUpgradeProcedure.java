/*
 * Trades SP for one point of base max health: the SP check comes first and plays the hurt sound on
 * failure, then the max-health attribute is looked up, then the HP cap from HpCapEvents is
 * compared with the current base value. Only when all pass is the base raised, the SP charged,
 * HealthAttribute recorded and the level-up sound played.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.events.HpCapEvents;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Upgrade page, Health: 100 SP for +1 base max health, up to the HP cap (jjkuHPCap).
 */
public class HealthUpgradeProcedure {
	/**
	 * Price of one upgrade, also quoted in the shortage message; changing it here does not update
	 * that text.
	 */
	private static final double COST = 100.0;

	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null)
			return;
		// SP is read once here and reused for the charge, so the new balance is this value minus
		// COST.
		double sp = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).sp;
		if (sp < COST) {
			playFail(world, x, y, z);
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("You Need 100 SP for Health Upgrade!"), false);
			return;
		}
		if (!(entity instanceof LivingEntity _living) || !_living.m_21204_().m_22171_(Attributes.f_22276_)) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Max Health Attribute not found."), false);
			return;
		}
		AttributeInstance att = _living.m_21051_(Attributes.f_22276_);
		if (att == null)
			return;
		// The cap comes from the level's game rules through HpCapEvents.cap.
		double max = HpCapEvents.cap(entity.m_9236_().m_46469_());
		double cur = att.m_22115_();
		// Reaching the cap returns before any SP is charged.
		if (cur >= max) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Health is already at Max (" + (int) max + ")."), false);
			return;
		}
		// The step is clamped to the cap, yet the full COST is charged: with a cap of 40 and a
		// base of 39.5, the base becomes 40 for 100 SP.
		double next = Math.min(max, cur + 1.0);
		att.m_22100_(next);
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.sp = sp - COST;
			// HealthAttribute keeps a copy of the new base value in the addon variables next to
			// the SP change.
			cap.HealthAttribute = next;
			cap.syncPlayerVariables(entity);
		});
		playSuccess(world, x, y, z);
		if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
			_player.m_5661_(Component.m_237113_("Upgraded Health Attribute!"), false);
	}

	private static void playSuccess(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level))
			return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.levelup")), SoundSource.NEUTRAL, 1, 1, false);
		}
	}

	/**
	 * Played only for the SP shortage; the missing-attribute and at-cap returns are silent apart
	 * from chat.
	 */
	private static void playFail(LevelAccessor world, double x, double y, double z) {
		if (!(world instanceof Level level))
			return;
		if (!level.m_5776_()) {
			level.m_5594_(null, BlockPos.m_274561_(x, y, z), ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1);
		} else {
			level.m_7785_(x, y, z, ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.player.hurt")), SoundSource.NEUTRAL, 1, 1, false);
		}
	}
}
