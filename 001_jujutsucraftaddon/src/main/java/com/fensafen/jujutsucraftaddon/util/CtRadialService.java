/*
 * Builds the list of technique entries for a server player's radial menu, sends it to that
 * player's client under a request number, and applies the one they later pick. `open` collects the
 * entries and stores them in a per-player `Session` together with the request number, active
 * technique, second-technique flag and sneak state. `select` acts only if all of those still match
 * and the pick was one of the stored entries. It then runs the selection while the player's sneak
 * flag is temporarily set to the value saved in the session. Slot picks go through `selectSlot`,
 * which rolls the variables back if the slot did not take.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.RadialEntriesMessage;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

public final class CtRadialService {
	public static final int MAX_STEPS = 64;
	/**
	 * Holds at most one session per player; each `open` replaces the previous one, and weak keys
	 * let a player's entry go once the player object is no longer referenced.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

	private CtRadialService() {
	}

	public static JujutsucraftModVariables.PlayerVariables variables(ServerPlayer player) {
		// When the capability is absent this returns a new default object, so anything written to
		// it is not stored on the player.
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	public static double activeCt(ServerPlayer player) {
		var vars = variables(player);
		// The second technique counts as the active one only while `SecondTechnique` is set.
		return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
	}

	public static boolean allowed(ServerPlayer player) {
		if (player == null || !player.m_6084_() || player.m_5833_() || !player.m_9236_().m_46749_(player.m_20183_()))
			return false;
		var addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		double ct = activeCt(player);
		// Techniques 0 and -99 and non-finite values are refused, and technique 100 passes only if
		// `m_20310_(2)` also holds.
		return ct != 0 && ct != -99 && Double.isFinite(ct) && (ct != 100 || player.m_20310_(2)) && !"Kenjaku".equals(addon.Clans)
				&& !player.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get());
	}

	public static List<CtRadialEntry> entries(ServerPlayer player, boolean sneaking) {
		if (!allowed(player))
			return List.of();
		// Selection starts at slot 0 with `noChangeTechnique` set; that flag is cleared once the
		// first entry has been produced.
		var state = new CtRadialCatalog.State(player, sneaking);
		state.vars.PlayerSelectCurseTechnique = 0;
		state.vars.noChangeTechnique = true;
		List<CtRadialEntry> entries = CtRadialCycle.collect(() -> {
			// The name is reset to the "-----" marker before each advance, so an advance that
			// names no technique yields null instead of repeating the last name.
			state.vars.PlayerSelectCurseTechniqueName = "-----";
			CtRadialCatalog.advance(player, state);
			JujutsucraftModVariables.PlayerVariables vars = state.vars;
			int slot = (int) vars.PlayerSelectCurseTechnique;
			if ("-----".equals(vars.PlayerSelectCurseTechniqueName))
				return null;
			var entry = new CtRadialEntry(slot, vars.PlayerSelectCurseTechniqueName, vars.PlayerSelectCurseTechniqueCost, vars.PhysicalAttack,
					vars.PassiveTechnique, selectOnly(player, slot), 0, "");
			vars.noChangeTechnique = false;
			return entry;
		}, CtRadialEntry::slot);
		if (activeCt(player) == 5) {
			// Copied techniques are inserted next to the base slots (<= 7), in cycle order
			int[] bar = YutaCopyStorage.barSlots(player);
			int insertAt = 0;
			// When sneaking, copies go before the first entry after index 0 whose slot is <= 7, or
			// at the end if none. Example: slots [10,3,12] give index 1.
			if (sneaking) {
				insertAt = entries.size();
				for (int i = 1; i < entries.size(); i++)
					if (entries.get(i).slot() <= 7) {
						insertAt = i;
						break;
					}
			} else {
				// Otherwise copies go after the last entry whose slot is <= 7. Example: slots
				// [1,2,10,11] give index 2.
				for (int i = 0; i < entries.size(); i++)
					if (entries.get(i).slot() <= 7)
						insertAt = i + 1;
			}
			for (int k = 0; k < bar.length; k++) {
				// The bar is walked in reverse when sneaking, and `insertAt++` keeps the copies in
				// one block.
				int barSlot = bar[sneaking ? bar.length - 1 - k : k];
				ItemStack copy = YutaCopyStorage.copyForBarSlot(player, barSlot);
				// For a copied technique the cost field carries the copy's `COOLDOWN_TICKS` tag
				// value.
				entries.add(insertAt++, new CtRadialEntry(barSlot, YutaCopyStorage.label(copy), copy.m_41784_().m_128459_("COOLDOWN_TICKS"), false, false,
						false, 0, ""));
			}
		}
		// Extra entries always come after every technique entry, and the returned list is
		// unmodifiable.
		entries.addAll(CtRadialExtras.entries(player));
		return List.copyOf(entries);
	}

	public static boolean selectOnly(ServerPlayer player, int slot) {
		double ct = activeCt(player);
		boolean extension = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).map(v -> v.InfusedDomain).orElse(false);
		// When this is true, picking the slot only selects it and never casts; see `selectSlot`.
		return ModuleYujiAbilitySystem.isModuleYujiActive(player) || ct == 100 || (ct == 6 && extension && slot >= 30) || (ct == 9 && extension && slot >= 22);
	}

	public static void open(ServerPlayer player, int request, boolean sneaking) {
		List<CtRadialEntry> entries = entries(player, sneaking);
		var vars = variables(player);
		SESSIONS.put(player, new Session(request, activeCt(player), vars.SecondTechnique, sneaking, entries));
		// The client also receives the slot that is currently selected.
		JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new RadialEntriesMessage(request, (int) vars.PlayerSelectCurseTechnique, entries));
	}

	/**
	 * Returns the slot's cost only if one `advance` starting at that slot leaves the selection on
	 * it, otherwise 0.
	 */
	static double nativeSlotCost(ServerPlayer player, int slot) {
		var state = new CtRadialCatalog.State(player, player.m_6144_());
		state.vars.PlayerSelectCurseTechnique = slot;
		state.vars.noChangeTechnique = true;
		CtRadialCatalog.advance(player, state);
		return state.vars.PlayerSelectCurseTechnique == slot ? state.vars.PlayerSelectCurseTechniqueCost : 0;
	}

	public static void select(ServerPlayer player, int request, int kind, int slot, String extraId, boolean cast) {
		Session session = SESSIONS.get(player);
		// Stale picks are dropped: a newer `open`, a changed technique, or a toggled second
		// technique all invalidate the session.
		if (!allowed(player) || session == null || session.request != request || session.ct != activeCt(player)
				|| session.second != variables(player).SecondTechnique)
			return;
		// Kind 0 entries are matched by slot and all other kinds by `extraId`. Any kind other than
		// 0 or 1 passes this check but then does nothing.
		boolean offered = session.entries.stream().anyMatch(e -> e.kind() == kind && (kind == 0 ? e.slot() == slot : e.extraId().equals(extraId)));
		if (!offered)
			return;
		boolean originalSneak = player.m_6144_();
		try {
			// The finally block restores the real sneak flag even if the selection throws.
			player.m_20260_(session.sneaking);
			if (kind == 1) {
				if (cast)
					CtRadialExtras.invoke(player, extraId);
			} else if (kind == 0) {
				selectSlot(player, slot, cast);
			}
		} finally {
			player.m_20260_(originalSneak);
		}
	}

	public static void selectSlot(ServerPlayer player, int slot, boolean cast) {
		if (!allowed(player))
			return;
		var vars = variables(player);
		// A snapshot taken before the helper runs, so a failed selection can be undone completely.
		Tag original = vars.writeNBT();
		ExtensionTechniqueSelectionHelper.selectSlot(player, slot);
		// Selection did not land on the requested slot: restore the previous state
		if (vars.PlayerSelectCurseTechnique != slot) {
			vars.readNBT(original);
			// Syncing after the restore keeps the client from keeping values from the failed
			// attempt.
			vars.syncPlayerVariables(player);
			return;
		}
		if (cast && !selectOnly(player, slot))
			KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
	}

	private record Session(int request, double ct, boolean second, boolean sneaking, List<CtRadialEntry> entries) {
	}
}
