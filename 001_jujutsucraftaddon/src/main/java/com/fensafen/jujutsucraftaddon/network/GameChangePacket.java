package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server. Un cambio ATÓMICO para la pantalla de GameChange.
 * No partimos de un snapshot completo; enviamos solo lo que se editó y el servidor lo aplica.
 *
 * field 0..3   → multiplicador de la habilidad `abilityId`:
 *                  0=damage, 1=cooldown, 2=ceCost, 3=chargeTime.
 * field 4..9   → ajustes globales (value): 4=black flash, 5=anti-infinito (value > 0.5),
 *                6=reducción de CE de Six Eyes, 7=CE por dedo de Sukuna, 8=coste por dedo,
 *                9=regeneración de CE.
 * field 22     → fija la meta de un dailyType: abilityId = id de la quest, value = meta.
 * field 23     → añade una misión diaria PERSONALIZADA:
 *                abilityId = "cp;xp;type,target[,filter[,entityId]]|...;nombre;ID,cant|ID,cant"
 *                (nombre e items opcionales).
 * field 24     → elimina la misión personalizada value.
 * field 30     → setea el premio (cp;xp) de una quest de historia: abilityId =
 *                "questId|cp|xp" (value ignorado).
 * field 31     → añade un item al premio de una quest: abilityId = "questId|itemId|count".
 * field 32     → quita un item por índice: abilityId = "questId|index".
 * field 33     → limpia el premio de una quest: abilityId = questId.
 * field 40     → añade una misión SERVIDOR: abilityId = payload de parseServerQuestPayload.
 * field 41     → elimina la misión servidor value.
 * field 42     → reemplaza una misión servidor: mismo payload con oldId al final.
 * field 50     → fija un VALOR MATEMÁTICO: abilityId = nombre, value = n.
 * field 51     → borra un VALOR MATEMÁTICO: abilityId = nombre.
 * field 99     → reset total.
 * Cualquier otro field → activa/desactiva el DailyType de ordinal (field - 10) según value > 0.5.
 *
 * Solo OPs (nivel 2) o el owner del mundo pueden enviar esto.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class GameChangePacket {

	/**
	 * Upper bound on abilityId length, used by both encode and the buffer constructor so the two
	 * sides agree. Quest payloads for fields 23, 40 and 42 travel in this one string and must fit.
	 */
	private static final int MAX_ABILITY_LEN = 8192;

	public final int field;
	public final String abilityId;
	public final float value;

	public GameChangePacket(int field, String abilityId, float value) {
		this.field = field;
		// Null becomes "" so encode always has a string to write and the split calls in handle
		// never see null.
		this.abilityId = abilityId == null ? "" : abilityId;
		this.value = value;
	}

	/**
	 * Reads in the same order encode writes: field, abilityId, value.
	 */
	public GameChangePacket(FriendlyByteBuf buf) {
		this.field = buf.m_130242_();
		this.abilityId = buf.m_130136_(MAX_ABILITY_LEN);
		this.value = buf.readFloat();
	}

	public static void encode(GameChangePacket pkt, FriendlyByteBuf buf) {
		buf.m_130130_(pkt.field);
		buf.m_130072_(pkt.abilityId, MAX_ABILITY_LEN);
		buf.writeFloat(pkt.value);
	}

	/** Servidor: aplica el cambio puntual y vuelve a sincronizar a todos. */
	public static void handle(GameChangePacket pkt, Supplier<NetworkEvent.Context> ctx) {
		// The work is queued, so the permission check and every GameChangeManager call run inside
		// the queued task, not on the network thread.
		ctx.get().enqueueWork(() -> {
			ServerPlayer sp = ctx.get().getSender();
			// Without a sending player there is nobody to check permissions for, so nothing is
			// applied or resynced.
			if (sp == null)
				return;
			// OPs por permiso estándar, o el OWNER del mundo (aunque no sea OP).
			boolean isOwner = sp.m_20194_() != null && sp.m_20194_().m_7779_(sp.m_36316_());
			// A sender who is neither OP level 2 nor owner is dropped silently. Nothing changes
			// and the resync below is skipped too.
			if (!sp.m_20310_(2) && !isOwner)
				return;

			// Every accepted packet ends with a full resync to all players, even when the payload
			// failed to parse or the field matched nothing.
			switch (pkt.field) {
				case 0 -> GameChangeManager.setDamageMult(pkt.abilityId, pkt.value);
				case 1 -> GameChangeManager.setCooldownMult(pkt.abilityId, pkt.value);
				case 2 -> GameChangeManager.setCECostMult(pkt.abilityId, pkt.value);
				case 3 -> GameChangeManager.setChargeTimeMult(pkt.abilityId, pkt.value);
				case 4 -> GameChangeManager.setBlackFlashChance(pkt.value);
				// The float works as a flag: 1.0 turns it on, 0.0 turns it off.
				case 5 -> GameChangeManager.setAntiInfinityEnabled(pkt.value > 0.5f);
				case 6 -> GameChangeManager.setSixEyesCeReduction(pkt.value);
				case 7 -> GameChangeManager.setSukunaFingerCePerFinger(pkt.value);
				case 8 -> GameChangeManager.setSukunaFingerCostMult(pkt.value);
				case 9 -> GameChangeManager.setCeRegenMult(pkt.value);
				// An unknown quest id is ignored. The target is rounded, so 4.6 becomes 5.
				case 22 -> {
					com.fensafen.jujutsucraftaddon.util.gamechange.DailyType dt = com.fensafen.jujutsucraftaddon.util.gamechange.DailyType
							.fromQuestId(pkt.abilityId);
					if (dt != null)
						GameChangeManager.setDailyTypeTarget(dt, Math.round(pkt.value));
				}
				// A NumberFormatException anywhere in the payload drops the whole quest. Example:
				// "10;20;1,5|2,3,1,minecraft:zombie;Boss;minecraft:diamond,3" gives cp 10, xp 20,
				// two objectives, name "Boss" and 3 diamonds.
				case 23 -> {
					try {
						// The -1 limit keeps trailing empty parts, so "10;20;1,5;;" still yields 5
						// parts and an empty name.
						String[] s = pkt.abilityId.split(";", -1);
						if (s.length >= 3) {
							int cp = Integer.parseInt(s[0].trim());
							int xp = Integer.parseInt(s[1].trim());
							java.util.List<GameChangeManager.CustomObjective> objs = new java.util.ArrayList<>();
							for (String spec : s[2].split("\\|")) {
								if (spec.trim().isEmpty())
									continue;
								String[] tp = spec.split(",", -1);
								// An objective needs at least type and target. Shorter specs are
								// skipped without failing the quest.
								if (tp.length < 2)
									continue;
								// Filter defaults to 0 and entityId to "" when they are absent.
								int fl = tp.length >= 3 ? Integer.parseInt(tp[2].trim()) : 0;
								String eid = tp.length >= 4 ? tp[3].trim() : "";
								objs.add(new GameChangeManager.CustomObjective(
										Integer.parseInt(tp[0].trim()), Integer.parseInt(tp[1].trim()), fl, eid));
							}
							String name = s.length >= 4 ? s[3] : "";
							java.util.List<GameChangeManager.QuestItemReward> items = new java.util.ArrayList<>();
							if (s.length >= 5 && !s[4].trim().isEmpty()) {
								for (String it : s[4].split("\\|")) {
									if (it.trim().isEmpty())
										continue;
									// Splitting at the last comma leaves any earlier commas in the
									// item id. Entries with no comma, or a comma at index 0, are
									// skipped.
									int comma = it.lastIndexOf(',');
									if (comma > 0)
										items.add(new GameChangeManager.QuestItemReward(it.substring(0, comma), Integer
												.parseInt(it.substring(comma + 1).trim())));
								}
							}
							GameChangeManager.addCustomDaily(objs, cp, xp, name, items);
						}
					} catch (NumberFormatException ignored) {
					}
				}
				// Value is rounded to pick the custom daily: 2.4 selects 2.
				case 24 -> GameChangeManager.removeCustomDaily(Math.round(pkt.value));
				case 30 -> {
					// The limit of 3 leaves any extra '|' in the xp part. "q|5|7|x" then fails
					// parsing and is ignored.
					String[] p = pkt.abilityId.split("\\|", 3);
					if (p.length == 3) {
						try {
							GameChangeManager.setStoryRewardCpXp(p[0], Integer.parseInt(p[1].trim()),
									Integer.parseInt(p[2].trim()));
						} catch (NumberFormatException ignored) {
						}
					}
				}
				case 31 -> {
					String[] p = pkt.abilityId.split("\\|", 3);
					if (p.length == 3) {
						try {
							GameChangeManager.addStoryRewardItem(p[0], p[1].trim(), Integer.parseInt(p[2].trim()));
						} catch (NumberFormatException ignored) {
						}
					}
				}
				case 32 -> {
					// The limit of 2 leaves any extra '|' in the index part, where it fails
					// parsing.
					String[] p = pkt.abilityId.split("\\|", 2);
					if (p.length == 2) {
						try {
							GameChangeManager.removeStoryRewardItem(p[0], Integer.parseInt(p[1].trim()));
						} catch (NumberFormatException ignored) {
						}
					}
				}
				case 33 -> GameChangeManager.clearStoryReward(pkt.abilityId);
				// A null result (fewer than 5 parts or no objectives) and bad numbers are both
				// ignored.
				case 40 -> {
					try {
						ParsedServerQuest p = parseServerQuestPayload(pkt.abilityId);
						if (p != null)
							GameChangeManager.addServerQuest(p.objectives(), p.title(), p.sp(), p.cp(),
									p.adv(), p.items(), p.rep(), p.desc());
					} catch (NumberFormatException ignored) {
					}
				}
				case 41 -> GameChangeManager.removeServerQuest(Math.round(pkt.value));
				// oldId is the 9th payload part. If the payload has no 9th part it is "".
				case 42 -> {
					try {
						ParsedServerQuest p = parseServerQuestPayload(pkt.abilityId);
						if (p != null)
							GameChangeManager.replaceServerQuest(p.oldId(), p.objectives(), p.title(),
									p.sp(), p.cp(), p.adv(), p.items(), p.rep(), p.desc());
					} catch (NumberFormatException ignored) {
					}
				}
				case 50 -> GameChangeManager.setValue(pkt.abilityId, pkt.value);
				case 51 -> GameChangeManager.resetValue(pkt.abilityId);
				case 99 -> GameChangeManager.resetAll();
				// Explicit cases above take precedence, so only unlisted fields reach here. Field
				// 10 maps to ordinal 0 and field 11 to ordinal 1. Out-of-range ordinals are
				// ignored.
				default -> {
					int idx = pkt.field - 10;
					if (idx >= 0 && idx < com.fensafen.jujutsucraftaddon.util.gamechange.DailyType.VALUES.length) {
						GameChangeManager.setDailyTypeEnabled(
								com.fensafen.jujutsucraftaddon.util.gamechange.DailyType.VALUES[idx], pkt.value > 0.5f);
					}
				}
			}
			// Re-sync a todos para que el resto vea el cambio.
			for (ServerPlayer all : sp.m_20194_().m_6846_().m_11314_())
				GameChangeManager.syncToPlayer(all);
		});
		// Marked handled right away. The queued work runs afterwards.
		ctx.get().setPacketHandled(true);
	}

	/**
	 * Registered during common setup so both sides know the message.
	 */
	@SubscribeEvent
	public static void register(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(GameChangePacket.class, GameChangePacket::encode,
				GameChangePacket::new, GameChangePacket::handle);
	}

	/** Payload de misión servidor parseado:
	 *  "objetivos;sp;cp;adv;rep[;título[;items[;desc[;oldId]]]]".
	 *  Objetivos "tipo,meta,filtro,entityId,nbt" separados por '|';
	 *  items "ID,cant" separados por '|'. rep = "1" para repetible. */
	private record ParsedServerQuest(List<GameChangeManager.CustomObjective> objectives, String title, int sp,
			int cp, String adv, List<GameChangeManager.QuestItemReward> items, boolean rep, String desc,
			String oldId) {}

	/**
	 * Returns null when there are fewer than 5 parts or no objectives. Throws
	 * NumberFormatException on bad numbers, which callers catch. Example:
	 * "1,10|3,5,0,minecraft:zombie;100;50;;1;Title" gives two objectives, sp 100, cp 50, adv "",
	 * repeatable, title "Title".
	 */
	private static ParsedServerQuest parseServerQuestPayload(String payload) {
		String[] s = payload.split(";", -1);
		if (s.length < 5)
			return null;
		List<GameChangeManager.CustomObjective> objectives = new ArrayList<>();
		for (String objStr : s[0].split("\\|")) {
			if (objStr.trim().isEmpty())
				continue;
			String[] op = objStr.split(",", -1);
			// op[0] always exists because blank specs were skipped. Target defaults to 1, filter
			// to 0, entityId and nbt to "".
			int ty = Integer.parseInt(op[0].trim());
			int tg = op.length > 1 ? Integer.parseInt(op[1].trim()) : 1;
			int fl = op.length > 2 ? Integer.parseInt(op[2].trim()) : 0;
			String eid = op.length > 3 ? op[3].trim() : "";
			String nbt = op.length > 4 ? op[4].trim() : "";
			objectives.add(new GameChangeManager.CustomObjective(ty, tg, fl, eid, nbt));
		}
		if (objectives.isEmpty())
			return null;
		int qsp = Integer.parseInt(s[1].trim());
		int qcp = Integer.parseInt(s[2].trim());
		String adv = s[3].trim();
		// Only "1" after trimming means repeatable. "true" or "2" do not.
		boolean rep = "1".equals(s[4].trim());
		// Title, description and oldId keep their spaces, unlike adv, which is trimmed.
		String title = s.length >= 6 ? s[5] : "";
		String desc = s.length >= 8 ? s[7] : "";
		String oldId = s.length >= 9 ? s[8] : "";
		java.util.List<GameChangeManager.QuestItemReward> items = new java.util.ArrayList<>();
		if (s.length >= 7 && !s[6].trim().isEmpty()) {
			for (String it : s[6].split("\\|")) {
				if (it.trim().isEmpty())
					continue;
				int comma = it.lastIndexOf(',');
				if (comma > 0)
					items.add(new GameChangeManager.QuestItemReward(it.substring(0, comma),
							Integer.parseInt(it.substring(comma + 1).trim())));
			}
		}
		return new ParsedServerQuest(objectives, title, qsp, qcp, adv, items, rep, desc, oldId);
	}
}
