/*
 * Runs a fake clap ability on the server. It finds living entities with cursed energy around the
 * point the caster is looking at. It plays a clap sound and particles at that point and swings the
 * caster's main arm. It then marks each victim as distracted. execute returns true only when at
 * least one victim was affected. Range and cooldown are tunable values with defaults. forceGuard
 * records when the distraction ends and who caused it, under the public key constants.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.AwakeningTargetFilter;
import com.fensafen.jujutsucraftaddon.util.JJKURCursedEnergy;
import com.fensafen.jujutsucraftaddon.util.JJKURTargeting;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class TodoFakeClapProcedure {
	public static final int GUARD_TICKS = 30;
	public static final String DISTRACT_UNTIL_KEY = "jjku_todo_fakeclap_until";
	public static final String DISTRACT_BY_KEY = "jjku_todo_fakeclap_by";

	private static final int SLOWDOWN_AMPLIFIER = 2;
	private static final int PARTICLE_COUNT = 30;

	public static boolean execute(Entity entity, LevelAccessor world) {
		// On the client side nothing happens, so the effects and persistent data change only on
		// the server.
		if (entity == null || entity.m_9236_().m_5776_())
			return false;
		if (!(entity.m_9236_() instanceof ServerLevel serverLevel))
			return false;
		try {
			Vec3 point = JJKURTargeting.lookedAtPoint(entity, TodoSwapHelper.normalRange());
			// A null point means nothing was found within the normal swap range, so the ability
			// does not fire.
			if (point == null)
				return false;

			// The search box has zero size at the point and grows by the range on every side, so
			// the default of 12 gives a 24-block cube. The caster and dead entities are excluded.
			// The enemy filter applies only when the caster is a player.
			List<LivingEntity> victims = serverLevel.m_6443_(LivingEntity.class, new AABB(point, point).m_82400_(fakeClapRange()),
				candidate -> candidate != entity && candidate.m_6084_()
					&& JJKURCursedEnergy.hasCursedEnergy(candidate)
					&& (!(entity instanceof Player caster) || AwakeningTargetFilter.isValidEnemyTarget(caster, candidate)));
			if (victims.isEmpty())
				return false;
			playFakeClap(serverLevel, point);
			if (entity instanceof LivingEntity living)
				living.m_21011_(InteractionHand.MAIN_HAND, true);
			for (LivingEntity victim : victims)
				forceGuard(victim, entity);
			if (entity instanceof Player player)
				player.m_5661_(Component.m_237110_("jujutsucraftaddon.todo.fake_clap.hit", victims.size()), true);
			return true;
		} catch (Exception e) {
			JujutsucraftaddonMod.LOGGER.error("TodoFakeClapProcedure failed", e);
			return false;
		}
	}

	public static double fakeClapRange() {
		// The configured integer is widened to double for use as the box inflation.
		return GameChangeManager.getValueInt("todo_fakeclap_range", 12);
	}

	public static int fakeClapCooldown() {
		return GameChangeManager.getValueInt("todo_fakeclap_cd", 320);
	}

	private static void playFakeClap(ServerLevel level, Vec3 point) {
		SoundEvent clap = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraft:clap"));
		// If the main mod's clap sound is not registered, the addon's own clap is tried. If
		// neither exists, only the particles appear.
		if (clap == null)
			clap = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("jujutsucraftaddon:clap"));
		if (clap != null)
			level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, clap, SoundSource.PLAYERS, 1.0F, 1.0F);
		level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_BLUE.get(), point.f_82479_, point.f_82480_, point.f_82481_, PARTICLE_COUNT, 0.4, 0.4, 0.4, 0.02);
	}

	// Marks the victim as distracted for GUARD_TICKS; non-player victims also lose their target and get slowed.
	private static void forceGuard(LivingEntity victim, Entity caster) {
		// The end time is absolute game time, so at game time 1000 the victim is distracted until
		// 1030.
		victim.getPersistentData().m_128356_(DISTRACT_UNTIL_KEY, victim.m_9236_().m_46467_() + GUARD_TICKS);
		// The caster's UUID is stored as a string.
		victim.getPersistentData().m_128359_(DISTRACT_BY_KEY, caster.m_20149_());
		if (victim instanceof Player)
			return;
		if (victim instanceof Mob mob)
			mob.m_6710_(null);
		victim.m_5810_();
		// Slowness with amplifier 2 is level III and lasts the same 30 ticks as the marker.
		victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, GUARD_TICKS, SLOWDOWN_AMPLIFIER, false, true, true));
	}
}
