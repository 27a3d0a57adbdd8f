/*
 * Carries the server's whole GameChange configuration to a client: per-ability multipliers, six
 * global settings, per-DailyType enable flags and targets, custom dailies, story quest rewards and
 * named numeric values. encode writes each section as a count followed by its entries, and the
 * decoding constructor reads them back in exactly the same order, so any field added to one must
 * be added to the other at the same position. The decoder limits how many entries it keeps per
 * section but still reads every entry the count announces, so later sections stay aligned. handle
 * passes the decoded fields to GameChangeManager.applySnapshotFull on the client's main thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeData;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client. Snapshot completo de GameChange, reenviado cada vez que un
 * OP cambia algo. Solo se aplica en el lado cliente.
 *
 *  - abilities:    por id de habilidad (damage/cd/ce/charge multipliers).
 *  - dailyType*:   activado y meta por DailyType (ordinal).
 *  - customDailies: misiones diarias PERSONALIZADAS.
 *  - storyRewards: premios de las quests de historia.
 *  - values:       valores matemáticos.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class GameChangeSyncPacket {

	/**
	 * Keyed by ability id; each GameChangeData holds only the four multipliers that cross the
	 * wire, and ids longer than 64 characters cannot be written or read.
	 */
	public final Map<String, GameChangeData> abilities;
	public final float blackFlashChance;
	public final boolean antiInfinityEnabled;
	public final float sixEyesCeReduction;
	public final float sukunaFingerCePerFinger;
	public final float sukunaFingerCostMult;
	public final float ceRegenMult;
	/**
	 * Indexed by DailyType ordinal on the sending side; the receiver keeps at most 4096 entries.
	 */
	public final boolean[] dailyTypeEnabled;
	public final int[] dailyTypeTarget; // meta de misión por DailyType
	public final java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomDaily> customDailies;
	public final java.util.Map<String, com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward> storyRewards;
	public final java.util.Map<String, Double> values; // VALORES MATEMÁTICOS

	/**
	 * Stores the given references as they are; the maps, lists and arrays are not copied here, so
	 * the caller should not mutate them after building the packet.
	 */
	public GameChangeSyncPacket(Map<String, GameChangeData> abilities, float bfChance, boolean antiInf, float sixEyes,
			float fingerCe, float fingerCost, float regen, boolean[] dailyTypes, int[] dailyTargets,
			java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomDaily> customs,
			java.util.Map<String, com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward> storyR,
			java.util.Map<String, Double> values) {
		this.abilities = abilities;
		this.blackFlashChance = bfChance;
		this.antiInfinityEnabled = antiInf;
		this.sixEyesCeReduction = sixEyes;
		this.sukunaFingerCePerFinger = fingerCe;
		this.sukunaFingerCostMult = fingerCost;
		this.ceRegenMult = regen;
		this.dailyTypeEnabled = dailyTypes;
		this.dailyTypeTarget = dailyTargets;
		this.customDailies = customs;
		this.storyRewards = storyR;
		this.values = values;
	}

	/**
	 * Decoding order mirrors encode step by step; reading one field too many or too few shifts
	 * every field after it.
	 */
	public GameChangeSyncPacket(FriendlyByteBuf buf) {
		int n = buf.m_130242_();
		// Math.max guards against a negative count producing a negative initial capacity, and the
		// 4096 cap stops a huge announced count from pre-allocating a huge map.
		int abilCap = Math.max(0, Math.min(n, 4096));
		this.abilities = new HashMap<>(abilCap);
		for (int i = 0; i < n; i++) {
			String id = buf.m_130136_(64);
			GameChangeData d = new GameChangeData(id);
			d.damageMult = buf.readFloat();
			d.cooldownMult = buf.readFloat();
			d.ceCostMult = buf.readFloat();
			d.chargeTimeMult = buf.readFloat();
			// The entry is still read in full even when it is dropped, so the buffer position
			// stays correct. A duplicate id simply overwrites the earlier entry.
			if (abilities.size() < 4096) abilities.put(id, d);
		}
		this.blackFlashChance = buf.readFloat();
		this.antiInfinityEnabled = buf.readBoolean();
		this.sixEyesCeReduction = buf.readFloat();
		this.sukunaFingerCePerFinger = buf.readFloat();
		this.sukunaFingerCostMult = buf.readFloat();
		this.ceRegenMult = buf.readFloat();
		int dtLen = buf.m_130242_();
		// With dtLen = 5000 the array gets 4096 slots; the loop still reads all 5000 booleans and
		// discards the last 904.
		int dtCap = Math.max(0, Math.min(dtLen, 4096));
		this.dailyTypeEnabled = new boolean[dtCap];
		for (int i = 0; i < dtLen; i++) {
			boolean b = buf.readBoolean();
			if (i < dtCap) dailyTypeEnabled[i] = b;
		}
		int dtgLen = buf.m_130242_();
		int dtgCap = Math.max(0, Math.min(dtgLen, 4096));
		this.dailyTypeTarget = new int[dtgCap];
		for (int i = 0; i < dtgLen; i++) {
			int v = buf.readInt();
			if (i < dtgCap) dailyTypeTarget[i] = v;
		}
		int cdLen = buf.m_130242_();
		// The initial capacity is capped at 64, but the list itself may grow up to 1024 entries
		// (see the check further down).
		java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomDaily> cds = new java.util.ArrayList<>(Math.max(0, Math.min(cdLen, 64)));
		for (int i = 0; i < cdLen; i++) {
			int cp = buf.readInt();
			int xp = buf.readInt();
			int objN = buf.m_130242_();
			java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomObjective> objs = new java.util.ArrayList<>(Math.max(0, Math.min(objN, 8)));
			for (int k = 0; k < objN; k++) {
				int ty = buf.m_130242_();
				int tg = buf.readInt();
				int fl = buf.m_130242_();
				String eid = buf.m_130136_(256);
				// At most 8 objectives are kept per daily; the rest are read and discarded. Only
				// type, target, filter and entity id travel, matching the four-argument
				// constructor.
				if (objs.size() < 8) objs.add(new com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomObjective(ty, tg, fl, eid));
			}
			String cname = buf.m_130136_(64);
			int citN = buf.m_130242_();
			java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.QuestItemReward> citems = new java.util.ArrayList<>(Math.max(0, Math.min(citN, 16)));
			for (int k = 0; k < citN; k++) {
				String iid = buf.m_130136_(256);
				int cnt = buf.readInt();
				// The capacity hint is 16, but up to 64 items are kept per daily.
				if (citems.size() < 64) citems.add(new com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.QuestItemReward(iid, cnt));
			}
			// Dailies beyond the first 1024 are read in full and then dropped.
			if (cds.size() < 1024) cds.add(new com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomDaily(objs, cp, xp, cname, citems));
		}
		this.customDailies = cds;
		// The map starts with default capacity; the decoder does not pre-size it from srLen.
		int srLen = buf.m_130242_();
		java.util.Map<String, com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward> srMap = new java.util.HashMap<>();
		for (int i = 0; i < srLen; i++) {
			String qid = buf.m_130136_(128);
			int cp = buf.readInt();
			int xp = buf.readInt();
			int itN = buf.m_130242_();
			java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.QuestItemReward> items = new java.util.ArrayList<>(Math.max(0, Math.min(itN, 16)));
			for (int k = 0; k < itN; k++) {
				String iid = buf.m_130136_(256);
				int cnt = buf.readInt();
				if (items.size() < 64) items.add(new com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.QuestItemReward(iid, cnt));
			}
			// At most 512 quest ids are kept; a repeated quest id replaces the earlier reward.
			if (srMap.size() < 512) srMap.put(qid, new com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward(cp, xp, items));
		}
		this.storyRewards = srMap;
		int valLen = buf.m_130242_();
		java.util.Map<String, Double> valMap = new java.util.HashMap<>(Math.max(0, Math.min(valLen, 512)));
		for (int i = 0; i < valLen; i++) {
			String vk = buf.m_130136_(64);
			double vv = buf.readDouble();
			if (valMap.size() < 512) valMap.put(vk, vv);
		}
		this.values = valMap;
	}

	/**
	 * Null sections are written as a count of 0 and null strings as "", so the decoder never has
	 * to handle nulls. The ability map and the two daily-type arrays must not be null here,
	 * because they are dereferenced directly.
	 */
	public static void encode(GameChangeSyncPacket pkt, FriendlyByteBuf buf) {
		buf.m_130130_(pkt.abilities.size());
		for (Map.Entry<String, GameChangeData> e : pkt.abilities.entrySet()) {
			buf.m_130072_(e.getKey(), 64);
			buf.writeFloat(e.getValue().damageMult);
			buf.writeFloat(e.getValue().cooldownMult);
			buf.writeFloat(e.getValue().ceCostMult);
			buf.writeFloat(e.getValue().chargeTimeMult);
		}
		buf.writeFloat(pkt.blackFlashChance);
		buf.writeBoolean(pkt.antiInfinityEnabled);
		buf.writeFloat(pkt.sixEyesCeReduction);
		buf.writeFloat(pkt.sukunaFingerCePerFinger);
		buf.writeFloat(pkt.sukunaFingerCostMult);
		buf.writeFloat(pkt.ceRegenMult);
		// The length is written before the elements, so the receiver can size its array and read
		// exactly this many values.
		buf.m_130130_(pkt.dailyTypeEnabled.length);
		for (boolean b : pkt.dailyTypeEnabled) buf.writeBoolean(b);
		buf.m_130130_(pkt.dailyTypeTarget.length);
		for (int v : pkt.dailyTypeTarget) buf.writeInt(v);
		java.util.List<com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomDaily> cds = pkt.customDailies;
		// Each custom daily is written as cp, xp, objective count and objectives, then name, item
		// count and items; the decoder reads them in this same order.
		buf.m_130130_(cds == null ? 0 : cds.size());
		if (cds != null) for (com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomDaily c : cds) {
			buf.writeInt(c.rewardCp);
			buf.writeInt(c.rewardXp);
			int n = c.objectives == null ? 0 : c.objectives.size();
			buf.m_130130_(n);
			if (c.objectives != null) for (com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.CustomObjective co : c.objectives) {
				buf.m_130130_(co.typeOrdinal);
				buf.writeInt(co.target);
				buf.m_130130_(co.filter);
				// String length limits must match the decoder: 256 for entity and item ids, 64 for
				// names and value keys, 128 for quest ids.
				buf.m_130072_(co.entityId == null ? "" : co.entityId, 256);
			}
			buf.m_130072_(c.name == null ? "" : c.name, 64);
			int cin = c.items == null ? 0 : c.items.size();
			buf.m_130130_(cin);
			if (c.items != null) for (com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.QuestItemReward ir : c.items) {
				buf.m_130072_(ir.itemId, 256);
				buf.writeInt(ir.count);
			}
		}
		java.util.Map<String, com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward> sr = pkt.storyRewards;
		buf.m_130130_(sr == null ? 0 : sr.size());
		if (sr != null) for (java.util.Map.Entry<String, com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward> e : sr.entrySet()) {
			buf.m_130072_(e.getKey(), 128);
			com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.StoryReward v = e.getValue();
			buf.writeInt(v.cp);
			buf.writeInt(v.xp);
			int n = v.items == null ? 0 : v.items.size();
			buf.m_130130_(n);
			if (v.items != null) for (com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager.QuestItemReward ir : v.items) {
				buf.m_130072_(ir.itemId, 256);
				buf.writeInt(ir.count);
			}
		}
		java.util.Map<String, Double> vals = pkt.values;
		buf.m_130130_(vals == null ? 0 : vals.size());
		if (vals != null) for (java.util.Map.Entry<String, Double> e : vals.entrySet()) {
			buf.m_130072_(e.getKey(), 64);
			// A null value is sent as 0.0 so that each key is always followed by exactly one
			// double.
			buf.writeDouble(e.getValue() == null ? 0.0 : e.getValue());
		}
	}

	/**
	 * Has effect only when received on the client; a copy that arrives on the server is still
	 * marked handled but nothing is applied.
	 */
	public static void handle(GameChangeSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context c = ctx.get();
		// enqueueWork defers the apply to the client's main thread instead of running it on the
		// network thread that decoded the packet.
		if (c.getDirection().getReceptionSide().isClient()) {
			c.enqueueWork(() -> GameChangeManager.applySnapshotFull(pkt.abilities, pkt.blackFlashChance, pkt.antiInfinityEnabled, pkt.sixEyesCeReduction, pkt.sukunaFingerCePerFinger, pkt.sukunaFingerCostMult, pkt.ceRegenMult, pkt.dailyTypeEnabled, pkt.dailyTypeTarget, pkt.customDailies, pkt.storyRewards, pkt.values));
		}
		c.setPacketHandled(true);
	}

	/**
	 * Registered during common setup, with encode, the buffer constructor and handle as the three
	 * codec callbacks.
	 */
	@SubscribeEvent
	public static void registerMessage(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(GameChangeSyncPacket.class, GameChangeSyncPacket::encode, GameChangeSyncPacket::new, GameChangeSyncPacket::handle);
	}
}
