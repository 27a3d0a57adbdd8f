package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonChosoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonDagonEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonGetoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonGojoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonHakariEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonHanamiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonKusakabeEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonLarueEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMahitoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMakiZeninEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMegumiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMeiMeiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonNanamiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonRozetsuEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonSukunaEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonSukunaNoShirtEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonTodoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonTojiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonYujiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonYukiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonYutaEntity;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Dungeon boss-kill credit and advancement grants.
 *
 * <h3>Behavior on boss death</h3>
 * <ul>
 *   <li>Track KILL_BOSS and SURVIVE_EVENT quest progress for the killer.</li>
 *   <li>Grant the per-boss advancement via a direct {@link PlayerAdvancements} grant.</li>
 *   <li>Record the boss in the killer's persistent unique-kill set. When that set
 *       reaches {@value #DUNGEON_MASTER_THRESHOLD} bosses, grant the
 *       {@code dungeon_master} advancement to the same killer.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class DungeonCompletionEvents {

	/** Per-player unique-kill set, persisted as a ListTag of String ids. */
	private static final String KILLS_TAG = "jjku_dungeon_kills";

	/** Dungeon Master fires when a single player has killed this many distinct Dungeon bosses. */
	private static final int DUNGEON_MASTER_THRESHOLD = 5;

	/**
	 * Granted once the killer's unique-kill set holds DUNGEON_MASTER_THRESHOLD bosses.
	 */
	private static final ResourceLocation DUNGEON_MASTER_ID =
			new ResourceLocation("jujutsucraftaddon", "dungeon_master");

	/** entity class → boss key used in advancement ids and quest tags. */
	private static final Map<Class<? extends Entity>, String> BOSS_KEYS;

	static {
		// Lookup uses getClass(), so only these exact classes match; a subclass needs its own
		// entry. Each key also forms the defeated_<key>_dungeon advancement id and is what the
		// kill set stores, so renaming a key orphans kills already saved under the old name.
		Map<Class<? extends Entity>, String> m = new LinkedHashMap<>();
		m.put(DungeonKusakabeEntity.class, "kusakabe");
		m.put(DungeonNanamiEntity.class, "nanami");
		m.put(DungeonMeiMeiEntity.class, "mei_mei");
		m.put(DungeonLarueEntity.class, "larue");
		m.put(DungeonTodoEntity.class, "todo");
		m.put(DungeonYukiEntity.class, "yuki");
		m.put(DungeonChosoEntity.class, "choso");
		m.put(DungeonRozetsuEntity.class, "rozetsu");
		m.put(DungeonMahitoEntity.class, "mahito");
		m.put(DungeonDagonEntity.class, "dagon");
		m.put(DungeonHanamiEntity.class, "hanami");
		m.put(DungeonSukunaNoShirtEntity.class, "sukuna_no_shirt");
		m.put(DungeonMegumiEntity.class, "megumi");
		m.put(DungeonGetoEntity.class, "geto");
		m.put(DungeonGojoEntity.class, "gojo");
		m.put(DungeonSukunaEntity.class, "sukuna");
		m.put(DungeonTojiEntity.class, "toji");
		m.put(DungeonYujiEntity.class, "yuji");
		m.put(DungeonYutaEntity.class, "yuta");
		m.put(DungeonHakariEntity.class, "hakari");
		m.put(DungeonMakiZeninEntity.class, "maki_zenin");
		BOSS_KEYS = Collections.unmodifiableMap(m);
	}

	/* ─── Boss-death listener ──────────────────────────────────────────── */

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onBossDeath(LivingDeathEvent event) {
		// LOW priority lets other listeners act first. Because receiveCanceled is not set, a death
		// cancelled by an earlier listener gives no credit.
		try {
			handleBossDeath(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error(
					"JJKUR handler DungeonCompletionEvents.onBossDeath failed (crash prevented)", t);
		}
	}

	private static void handleBossDeath(LivingDeathEvent event) {
		Entity dying = event.getEntity();
		if (dying == null || dying.m_9236_().m_5776_())
			return; // server-side only
		// Story summons give no dungeon credit even when their class is a registered boss.
		if (StorySummons.isStorySummon(dying))
			return;

		String bossKey = BOSS_KEYS.get(dying.getClass());
		if (bossKey == null)
			return; // not one of our registered bosses — silently ignore

		// Credit the direct killer, or else the player owning the killing entity.
		ServerPlayer killer;
		// A direct ServerPlayer source wins. Otherwise the owner is resolved, and a kill with no
		// server-player owner credits no one.
		if (event.getSource().m_7639_() instanceof ServerPlayer p) {
			killer = p;
		} else {
			Player owner = KillCreditUtil.resolveOwnerPlayer(event.getEntity());
			if (!(owner instanceof ServerPlayer sp)) return;
			killer = sp;
		}

		// Quest progress: tag the kill with "any", the boss key and the entity's registry id.
		Set<String> bossTags = new HashSet<>();
		// "any" lets a quest count every dungeon boss; the key and the registry id each let it
		// match one specific boss.
		bossTags.add("any");
		bossTags.add(bossKey);
		// Add raw entity registry id as the canonical tag
		net.minecraft.resources.ResourceLocation bossEntityKey =
				net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(dying.m_6095_());
		if (bossEntityKey != null) bossTags.add(bossEntityKey.toString());
		QuestEngine.track(killer, QuestDefs.ObjectiveType.KILL_BOSS, 1, bossTags);
		// Every credited boss kill also counts once toward SURVIVE_EVENT.
		QuestEngine.track(killer, QuestDefs.ObjectiveType.SURVIVE_EVENT, 1);

		// 1) per-boss advancement (always).
		ResourceLocation perBossId = new ResourceLocation("jujutsucraftaddon",
				"defeated_" + bossKey + "_dungeon");
		// Runs on repeat kills too; the helper returns at once when the advancement is already
		// done.
		grantAdvancementById(killer, perBossId);

		// 2) per-player unique-kill tracking. Each boss is credited once per killer.
		Set<String> killsSet = readKillSet(killer);
		// add returns false for a boss already recorded, so a repeat kill neither rewrites the tag
		// nor logs.
		boolean isNewBoss = killsSet.add(bossKey);
		if (isNewBoss) {
			writeKillSet(killer, killsSet);
			JujutsucraftaddonMod.LOGGER.info("[JJKUR] {} defeated Dungeon {} (unique kill #{}/{} toward Dungeon Master)",
					killer.m_36316_().getName(), bossKey, killsSet.size(), DUNGEON_MASTER_THRESHOLD);
		}

		// 3) Dungeon Master — fires if THIS player has now hit the unique-kill threshold.
		if (killsSet.size() >= DUNGEON_MASTER_THRESHOLD) {
			// Checked on every kill, not only new ones, so a player already at the threshold still
			// gets it later if the advancement was not loaded at the time.
			grantAdvancementById(killer, DUNGEON_MASTER_ID);
		}
	}

	/* ─── persistence helpers — per-player kill set ───────────────────── */

	/** Read the persistent unique-kill set from the player's persistent data. */
	private static Set<String> readKillSet(ServerPlayer player) {
		// LinkedHashSet keeps the stored order, so writing back keeps earlier bosses first with
		// new ones appended.
		Set<String> result = new LinkedHashSet<>();
		// A missing tag, or one stored as a different type, yields an empty set.
		if (player.getPersistentData().m_128425_(KILLS_TAG, Tag.TAG_LIST)) {
			ListTag list = player.getPersistentData().m_128437_(KILLS_TAG, Tag.TAG_STRING);
			for (int i = 0; i < list.size(); i++) {
				result.add(list.m_128778_(i));
			}
		}
		return result;
	}

	/** Write the persistent unique-kill set back to the player's persistent data. */
	private static void writeKillSet(ServerPlayer player, Set<String> set) {
		ListTag list = new ListTag();
		for (String key : set) {
			list.add(StringTag.m_129297_(key));
		}
		// Replaces the whole list, so the tag holds exactly what the set held.
		player.getPersistentData().m_128365_(KILLS_TAG, list);
	}

	/* ─── advancement helper — direct PlayerAdvancements grant ─────────── */

	/**
	 * Direct PlayerAdvancements grant by id: awards every remaining criterion.
	 * If the advancement is not loaded, a warning is logged and nothing is granted.
	 */
	private static void grantAdvancementById(ServerPlayer player, ResourceLocation id) {
		Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
		if (adv == null) {
			JujutsucraftaddonMod.LOGGER.warn("[JJKUR] Advancement {} not found — JSON missing or malformed.", id);
			return;
		}
		PlayerAdvancements progress = player.m_8960_();
		AdvancementProgress ap = progress.m_135996_(adv);
		// Returning when already done is what makes repeated calls for the same player harmless.
		if (ap.m_8193_()) {
			return; // already granted
		}
		for (String criterion : ap.m_8219_()) {
			progress.m_135988_(adv, criterion);
		}
	}

}
