/*
 * Periodically tries to place one randomly chosen technique boss on the surface, 48 to 88 blocks
 * from a randomly chosen player in each level. onServerTick filters ticks by phase and interval,
 * then calls attemptSpawn once per level. attemptSpawn runs its level, chance, player and
 * nearby-boss checks, then samples up to eight ring positions, with pickBossType supplying the
 * entity type. All randomness comes from each level's f_46441_ source, and no state is kept
 * between calls.
 */
package com.fensafen.jujutsucraftaddon.spawn;

import com.fensafen.jujutsucraftaddon.entity.SpecialGradeTechniqueBossEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.protection.JjkuSpawnProtectionService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class CustomTechniqueBossSpawnEvents {
	/**
	 * A check every 300 ticks with an 8% pass rate gives one real attempt per 3750 ticks per level
	 * on average (300 / 0.08).
	 */
	private static final int ATTEMPT_INTERVAL_TICKS = 300;
	private static final float ATTEMPT_CHANCE = 0.08F;
	private static final double MIN_DISTANCE = 48.0D;
	private static final double MAX_DISTANCE = 88.0D;
	private static final double NEARBY_CAP_RADIUS = 192.0D;
	/**
	 * With a cap of 1, any SpecialGradeTechniqueBossEntity found by the 192-block query around the
	 * chosen player stops the attempt.
	 */
	private static final int MAX_NEARBY_BOSSES = 1;

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase passes, so each server tick is handled at most once.
		if (event.phase != TickEvent.Phase.END || event.getServer() == null)
			return;
		// The counter must be a multiple of 300: at 600 the attempt runs, at 601 it is skipped.
		if (event.getServer().m_129921_() % ATTEMPT_INTERVAL_TICKS != 0)
			return;
		for (ServerLevel level : event.getServer().m_129785_())
			attemptSpawn(level);
	}

	private static void attemptSpawn(ServerLevel level) {
		if (level.m_46791_() == Difficulty.PEACEFUL)
			return;
		if (level.m_6907_().isEmpty())
			return;
		// Any draw above ATTEMPT_CHANCE (0.08) ends the attempt here, before any player filtering
		// is done.
		if (level.f_46441_.m_188501_() > ATTEMPT_CHANCE)
			return;
		// The earlier empty check covers only the unfiltered list, so a level holding only
		// excluded players is caught by the second check.
		List<ServerPlayer> players = level.m_6907_().stream().filter(player -> !player.m_7500_() && !player.m_5833_()).toList();
		if (players.isEmpty())
			return;
		// The position ring, the boss cap and the boss's target all refer to this one player.
		ServerPlayer anchor = players.get(level.f_46441_.m_188503_(players.size()));
		if (level.m_45976_(SpecialGradeTechniqueBossEntity.class, anchor.m_20191_().m_82400_(NEARBY_CAP_RADIUS)).size() >= MAX_NEARBY_BOSSES)
			return;

		// If none of the eight positions passes, nothing spawns until a later interval.
		for (int attempt = 0; attempt < 8; attempt++) {
			double angle = level.f_46441_.m_188500_() * ((float) Math.PI * 2.0F);
			// For example, an angle of 0 and a radius of 60 give x = floor(anchor x + 60) and z =
			// floor(anchor z).
			double radius = Mth.m_216263_(level.f_46441_, MIN_DISTANCE, MAX_DISTANCE);
			int x = Mth.m_14107_(anchor.m_20185_() + Math.cos(angle) * radius);
			int z = Mth.m_14107_(anchor.m_20189_() + Math.sin(angle) * radius);
			// The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so the anchor's Y
			// serves only as a placeholder.
			BlockPos spawnPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, anchor.m_20183_().m_123342_(), z));
			if (!level.m_6857_().m_61937_(spawnPos))
				continue;
			// This distance is squared and includes height, hence MIN_DISTANCE². It still rejects
			// points where flooring or the surface height leaves the spot closer than 48 blocks.
			if (spawnPos.m_123331_(anchor.m_20183_()) < MIN_DISTANCE * MIN_DISTANCE)
				continue;
			if (JjkuSpawnProtectionService.isProtected(level, spawnPos))
				continue;
			// Both the spot and the block below it must hold no fluid, and the block below must
			// pass the UP face check.
			if (!level.m_6425_(spawnPos).m_76178_())
				continue;
			if (!level.m_6425_(spawnPos.m_7495_()).m_76178_())
				continue;
			if (!level.m_8055_(spawnPos.m_7495_()).m_60783_(level, spawnPos.m_7495_(), Direction.UP))
				continue;

			// The type is picked only after a position passes, so rejected positions never create
			// an entity.
			EntityType<? extends SpecialGradeTechniqueBossEntity> bossType = pickBossType(level);
			SpecialGradeTechniqueBossEntity boss = bossType.m_20615_(level);
			// A null entity ends the whole attempt instead of trying the next position.
			if (boss == null)
				return;
			boss.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
			// At this point the boss has not been added to the level, so a rejected one is passed
			// to m_146870_ and the loop moves on.
			if (!level.m_45786_(boss) || !boss.m_6914_(level)) {
				boss.m_146870_();
				continue;
			}
			if (!JjkuSpawnAreaService.allowsSpawn(level, spawnPos, boss)) {
				boss.m_146870_();
				continue;
			}
			// Initialised as NATURAL before m_7967_ adds it; it is then aimed at the anchor and 24
			// particles appear one block above its feet.
			boss.m_6518_(level, level.m_6436_(spawnPos), MobSpawnType.NATURAL, null, null);
			level.m_7967_(boss);
			boss.m_6710_(anchor);
			level.m_8767_(ParticleTypes.f_123789_, boss.m_20185_(), boss.m_20186_() + 1.0D, boss.m_20189_(), 24, 0.6D, 1.0D, 0.6D, 0.02D);
			// Returning here limits each attempt to one boss.
			return;
		}
	}

	/**
	 * Uniform pick from eleven types, each with a 1/11 chance; the list is rebuilt on every call.
	 */
	private static EntityType<? extends SpecialGradeTechniqueBossEntity> pickBossType(ServerLevel level) {
		List<EntityType<? extends SpecialGradeTechniqueBossEntity>> types = List.of(
			JujutsucraftaddonModEntities.DARKNESS_BOSS.get(),
			JujutsucraftaddonModEntities.TENGEN_BOSS.get(),
			JujutsucraftaddonModEntities.GILGAMESH_BOSS.get(),
			JujutsucraftaddonModEntities.ZEUS_BOSS.get(),
			JujutsucraftaddonModEntities.CARRION_REQUIEM_BOSS.get(),
			JujutsucraftaddonModEntities.GALLOWS_WEAVE_BOSS.get(),
			JujutsucraftaddonModEntities.CATACOMB_MOLD_BOSS.get(),
			JujutsucraftaddonModEntities.IDOL_OF_HUNGER_BOSS.get(),
			JujutsucraftaddonModEntities.ASH_MENAGERIE_BOSS.get(),
			JujutsucraftaddonModEntities.UDYR_BOSS.get(),
			JujutsucraftaddonModEntities.SHARINGAN_BOSS.get()
		);
		return types.get(level.f_46441_.m_188503_(types.size()));
	}
}
