/*
 * Fills two overlay strings on the viewing entity with details about the living entity it is
 * looking at. getLookCenter ray-casts up to 20 blocks along the view. getTarget picks the other
 * living entity nearest to the point that ray reaches. execute builds a power line and a
 * name-plus-technique line from that target, then writes both into the viewer's addon capability
 * and syncs it. When there is no target, clearOverlay blanks both strings instead.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class DisplaySixEyes1Procedure {

	/**
	 * Gives the effect's amplifier, or 0 when the effect is missing, so an absent effect and an
	 * amplifier-0 effect look the same on the overlay.
	 */
	private static int getEffectAmplifier(LivingEntity entity, MobEffect effect) {
		MobEffectInstance inst = entity.m_21124_(Objects.requireNonNull(effect));
		return inst != null ? inst.m_19564_() : 0;
	}

	private static Vec3 getLookCenter(Entity entity) {
		Vec3 start = Objects.requireNonNull(entity.m_20299_(1.0F));
		Vec3 look = Objects.requireNonNull(entity.m_20252_(1.0F));
		Vec3 end = Objects.requireNonNull(start.m_82549_(Objects.requireNonNull(look.m_82490_(20.0D))));
		// The clip stops at the first block hit on visual shapes and ignores fluids. On a miss its
		// location is the 20-block end point, so the returned point never lies past that distance.
		BlockHitResult hit = entity.m_9236_().m_45547_(new ClipContext(
				start, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
		return Objects.requireNonNull(hit.m_82450_());
	}

	private static LivingEntity getTarget(LevelAccessor world, Entity entity) {
		Vec3 look = Objects.requireNonNull(getLookCenter(entity));
		// The box is 4 wide on each axis and centred on the look point, so it reaches 2 blocks out
		// on every side.
		AABB box = Objects.requireNonNull(AABB.m_165882_(look, 4.0D, 4.0D, 4.0D));
		// Drops the viewer itself and sorts by squared distance to the look point, so the first
		// entry is the entity closest to where the view lands, not closest to the viewer.
		List<LivingEntity> list = world.m_6443_(LivingEntity.class, box, e -> e != entity)
				.stream()
				.sorted(Comparator.comparingDouble(e -> e.m_20238_(look)))
				.toList();
		return list.isEmpty() ? null : list.get(0);
	}

	private static void clearOverlay(Entity e) {
		e.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			// Returning early when both strings are already empty avoids a sync on every call
			// while nothing is targeted.
			if (cap.DataSixEyesOne.isEmpty() && cap.Technique.isEmpty())
				return;
			cap.DataSixEyesOne = "";
			cap.Technique = "";
			cap.syncPlayerVariables(e);
		});
	}

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		LivingEntity target = getTarget(world, entity);
		if (target == null) {
			clearOverlay(entity);
			return;
		}
		int amp = getEffectAmplifier(target, Objects.requireNonNull(MobEffects.f_19600_));
		String data = "Power: " + amp;
		String technique;
		if (target instanceof Player) {
			// Players show their selected technique name from the base mod's capability. The name
			// falls back to "Unknown" when the capability is absent or the name is empty.
			technique = target.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null)
					.map(cap -> cap.PlayerSelectCurseTechniqueName).orElse("");
			technique = technique.isEmpty() ? "Unknown" : technique;
		} else {
			double skill = target.getPersistentData().m_128459_("skill");
			// getDouble gives 0 for a missing "skill" key. The "##.##" pattern keeps at most two
			// decimals and drops trailing zeros, so 3.14159 becomes "Skill: 3.14" and 5.0 becomes
			// "Skill: 5".
			technique = "Skill: " + new DecimalFormat("##.##").format(skill);
		}
		String datatechnique = target.m_5446_().getString() + " Technique: " + technique;

		// Writes and syncs on every call that finds a target, even when the strings have not
		// changed.
		entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.DataSixEyesOne = data;
			cap.Technique = datatechnique;
			cap.syncPlayerVariables(entity);
		});
	}
}
