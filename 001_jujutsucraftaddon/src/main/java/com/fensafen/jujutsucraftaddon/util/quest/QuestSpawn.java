package com.fensafen.jujutsucraftaddon.util.quest;

import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Shared rules for quest mob spawns.
 *
 * Every quest creature is tagged with {@link #KEY} so questing can recognise
 * its own spawns.
 */
public final class QuestSpawn {
	public static final String KEY = "jjku_quest_summon";

	private QuestSpawn() {
	}

	public static boolean isQuestSummon(@Nullable Entity entity) {
		return entity != null && entity.getPersistentData().m_128471_(KEY);
	}

	/**
	 * @return a player-facing reason if a quest opponent may not spawn at
	 *         {@code pos}, else {@code null}.
	 */
	@Nullable
	public static String denyReason(ServerPlayer player, BlockPos pos) {
		var level = player.m_284548_();
		// Peaceful is checked first, so it is reported before any area rule.
		if (level.m_46791_() == Difficulty.PEACEFUL)
			return "\u00a7cQuest opponents need a difficulty above Peaceful.";
		// Both the spawn spot and the player's own position must pass.
		if (ProtectedRegionRegistry.isProtected(level, pos)
				|| ProtectedRegionRegistry.isProtected(level, player.m_20185_(), player.m_20186_(), player.m_20189_()))
			return "\u00a7cYou cannot summon inside a protected area.";
		// Foreign land is tested before any clan land so the player gets the more specific
		// message; the next check then catches the player's own claim.
		if (isForeignClanLand(player, level, pos) || isForeignClanLand(player, level, player.m_20183_()))
			return "\u00a7cYou cannot summon on another clan's land.";
		if (isClanLand(level, pos) || isClanLand(level, player.m_20183_()))
			return "\u00a7cStep outside the claim - quest opponents can't fight on clan land.";
		return null;
	}

	/** True when the spot is inside ANY clan's border. */
	private static boolean isClanLand(ServerLevel world, BlockPos pos) {
		// Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: x =
		// -1 gives chunk -1, x = 17 gives chunk 1.
		return ClanManager.getClanIdAtChunk(
				world.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4,
				pos.m_123343_() >> 4) != null;
	}

	/**
	 * True only when the spot is inside ANOTHER clan's border.
	 */
	private static boolean isForeignClanLand(ServerPlayer player, ServerLevel world, BlockPos pos) {
		String dimension = world.m_46472_().m_135782_().toString();
		String own = ClanManager.getPlayerClanId(player.m_20148_());
		String owner = ClanManager.getClanIdAtChunk(dimension,
				pos.m_123341_() >> 4, pos.m_123343_() >> 4);
		// When own is null, every claimed chunk counts as foreign.
		return owner != null && !owner.equals(own);
	}

	/**
	 * Create, tag and place one quest-owned entity of the given type. Null on
	 * spawn failure.
	 */
	@Nullable
	public static <T extends Entity> T spawn(ServerLevel world, EntityType<T> type, BlockPos pos) {
		T e = type.m_20615_(world);
		if (e == null)
			return null;
		// The tag is set before the entity is added to the world.
		e.getPersistentData().m_128379_(KEY, true);
		float yaw = Mth.m_14177_(world.f_46441_.m_188501_() * 360.0F);
		// Centred on the block, with the random yaw wrapped to -180..180.
		e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0.0F);
		if (e instanceof Mob m) {
			// Head and body take the same yaw so all facings match.
			m.f_20885_ = m.m_146908_();
			m.f_20883_ = m.m_146908_();
			ForgeEventFactory.onFinalizeSpawn(m, world, world.m_6436_(m.m_20183_()), MobSpawnType.MOB_SUMMONED,
					null, null);
			m.m_8032_();
		}
		// An entity the level refused, or whose UUID lookup finds a different entity, is removed,
		// so callers only get an entity that is in the world.
		if (!world.m_7967_(e) || world.m_8791_(e.m_20148_()) != e) {
			e.m_146870_();
			return null;
		}
		return e;
	}
}
