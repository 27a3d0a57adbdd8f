/*
 * Handles a dismantle projectile hitting a block on a server level. When the mob-griefing rule
 * allows it, the code steps along the projectile's facing and clears a short column of blocks at
 * each step. Whatever the rule says, it then runs the dismantle particle command at the passed
 * entity, refreshes fatigue on that entity and removes the projectile.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class DismantleProjectileHitsBlockProcedure {
	/**
	 * Returns the effect's current amplifier, or 0 when the effect is absent, so the fatigue
	 * refresh below keeps its level instead of dropping it.
	 */
	private static int getEffectAmplifier(LivingEntity livingEntity, MobEffect effect) {
		MobEffectInstance effectInstance = livingEntity.m_21124_(Objects.requireNonNull(effect));
		return effectInstance != null ? effectInstance.m_19564_() : 0;
	}

	public static void execute(LevelAccessor world, Entity entity, Entity immediatesourceentity) {
		if (entity == null || immediatesourceentity == null)
			return;

		if (world instanceof ServerLevel serverLevel) {
			// A source that is not a projectile ends the call before any carving, particle, effect
			// or removal.
			if (!(immediatesourceentity instanceof Projectile))
				return;

			boolean canGrief = serverLevel.m_6106_().m_5470_().m_46207_(Objects.requireNonNull(GameRules.f_46132_));
			if (canGrief) {

				Vec3 currentPos = new Vec3(immediatesourceentity.m_146903_(), immediatesourceentity.m_146904_(), immediatesourceentity.m_146907_());
				Level level = immediatesourceentity.m_9236_();

				int forwardRange = 30;

				for (int i = 0; i < forwardRange; i++) {
					// Adding 90 degrees to the yaw turns it into a cos/sin heading: yaw 0 gives
					// cos 0 and sin 1, so step i moves i blocks along +z. Because i runs from 0 to
					// 29, the path reaches 29 blocks out.
					double radians = Math.toRadians((immediatesourceentity.m_146908_() + 90.0f));
					double xOffset = Math.cos(radians) * i;
					double zOffset = Math.sin(radians) * i;

					Vec3 nextPos = currentPos.m_82520_(xOffset, 0, zOffset);

					// The +1 on x and z is added before the int cast, which truncates toward zero,
					// so x 4.7 becomes block 5 and x -0.5 becomes block 0.
					BlockPos blockPos = new BlockPos((int) (nextPos.f_82479_ + 1), (int) nextPos.f_82480_, (int) (nextPos.f_82481_ + 1));

					// Each step clears the block at that height and the two blocks below it.
					for (int yOffset = 0; yOffset <= 2; yOffset++) {
						BlockPos posToCheck = Objects.requireNonNull(blockPos).m_6625_(yOffset);
						BlockState blockState = level.m_8055_(Objects.requireNonNull(posToCheck));
						Block block = blockState.m_60734_();

						// Two block types are kept. Every other block is removed without moving
						// pieces and raises level event 2001 with its state id.
						if (block != Blocks.f_50752_ && block != Blocks.f_50375_) {
							level.m_7471_(posToCheck, false);

							level.m_46796_(2001, posToCheck, Block.m_49956_(blockState));
						}
					}
				}
			}

			Entity anchor = (entity != immediatesourceentity) ? entity : immediatesourceentity;
			Entity cmdSource = immediatesourceentity;
			if (!cmdSource.m_9236_().m_5776_() && cmdSource.m_9236_() instanceof ServerLevel cmdLevel) {
				double px = anchor.m_20185_();
				// The particle sits at half the entity's height, so a 1.8-tall entity standing at
				// y 64 gives y 64.9.
				double py = anchor.m_20186_() + anchor.m_20206_() * 0.5;
				double pz = anchor.m_20189_();
				cmdLevel.m_7654_().m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, new Vec3(px, py, pz), cmdSource.m_20155_(), cmdLevel, 4, cmdSource.m_7755_().getString(),
						cmdSource.m_5446_(), cmdLevel.m_7654_(), cmdSource), ("particle jjkueffects:dismantle " + px + " " + py + " " + pz + " 0 0 0 1 1 force"));
			}

			if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
				_entity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftModMobEffects.FATIGUE.get()), 20, getEffectAmplifier(_entity, JujutsucraftModMobEffects.FATIGUE.get()), false, false));

			if (!immediatesourceentity.m_9236_().m_5776_())
				immediatesourceentity.m_146870_();
		}
	}
}
