/*
 * Drives the meditation reward loop: on each player tick, while the "Meditation" tag is set,
 * execute advances a tick counter "cnt_m" kept in the entity's persistent data. Below 1200 it
 * increments the counter, reapplies short effects, holds the entity still horizontally and shows
 * an action-bar message. At 1200 it adds 10 to the capability's sp, reports quest progress and
 * resets the counter. The key-release procedure clears the tag to end the loop.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Meditation passive tick — rewards Skill Points after 1200 ticks (1 minute).
 */
@Mod.EventBusSubscriber
public class MeditationPassiveProcedure {
	/** Each player tick while the "Meditation" tag that the Meditation button toggles is set. */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Filtering to END runs execute once per tick rather than once per phase; players without
		// the tag skip the procedure entirely.
		if (event.phase == TickEvent.Phase.END && event.player.getPersistentData().m_128471_("Meditation"))
			execute(event.player.m_9236_(), event.player);
	}

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity) {
			// The counter is a double: from 0 it reaches 1200 after 1200 increments, and the next
			// tick takes the reward branch, so one reward comes every 1201 ticks with no effects
			// applied on that tick; the counter lines carry no side check, only the lines inside
			// do.
			if (entity.getPersistentData().m_128459_("cnt_m") < 1200) {
				entity.getPersistentData().m_128347_("cnt_m",
						(entity.getPersistentData().m_128459_("cnt_m") + 1));
				// Each effect lasts 40 ticks and is renewed every tick, so they hold while
				// meditating and lapse about 40 ticks after the tag is cleared unless removed
				// earlier.
				if (entity instanceof LivingEntity _living && !_living.m_9236_().m_5776_())
					_living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 2, false, false));
				if (entity instanceof LivingEntity _livEnt && !_livEnt.m_9236_().m_5776_())
					_livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 40, 0, false, false));
				if (entity instanceof LivingEntity _livEnt && !_livEnt.m_9236_().m_5776_())
					_livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 40, 0, false, false));
				if (entity instanceof LivingEntity _livEnt && !_livEnt.m_9236_().m_5776_())
					_livEnt.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 0, false, false));
				if (entity instanceof LivingEntity _livEnt && !_livEnt.m_9236_().m_5776_())
					_livEnt.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 6, false, false));
				// Zeroes X and Z while keeping the current Y component, so the entity stays in
				// place but can still fall.
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.m_20334_(0, _entity.m_20184_().f_82480_, 0);
				if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
					_entity.f_19864_ = true;
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_(
						"\u25A0Meditating..\u25A0"), true);
			} else if (entity.getPersistentData().m_128459_("cnt_m") >= 1200) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_(
						"\u00A7a+10 Skill Points \u00A77(Meditating...)"), true);
				// Quest tracking: meditation + training
				if (entity instanceof ServerPlayer sp) {
					QuestEngine.track(sp, QuestDefs.ObjectiveType.MEDITATE, 1);
					QuestEngine.track(sp, QuestDefs.ObjectiveType.TRAINING, 1);
				}
				// Falls back to a fresh PlayerVariables when the capability is absent; ifPresent
				// below then writes nothing, so the +10 is dropped while the counter is still
				// reset.
				double _setval = (entity
						.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables())
						.sp
						+ 10);
				entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.ifPresent(capability -> {
							capability.sp = _setval;
							capability.syncPlayerVariables(entity);
						});
				entity.getPersistentData().m_128347_("cnt_m", 0);
			}
		}
	}
}
