package com.fensafen.jujutsucraftaddon.bindingvow;

import com.fensafen.jujutsucraftaddon.bindingvow.vows.HeavenlyRestrictionVow;
import com.fensafen.jujutsucraftaddon.bindingvow.vows.RevealingHandVow;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.HeavenlyRestrictionRaceGuard;
import com.fensafen.jujutsucraftaddon.util.SorcererGradeUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Access to a player's active vows.
 *
 * The set lives in the {@code activeBindingVows} capability field as a comma-joined string
 * (in insertion order). This helper wraps the parse/serialize of that string.
 */
public final class BindingVowManager {

	private BindingVowManager() {
	}

	// ── Read ────────────────────────────────────────────────────────────────
	/** The set of active vow ids for the player, in insertion order. */
	public static Set<String> active(Player player) {
		// Each call parses fresh into a new set. Callers may mutate it, but changes persist only
		// through writeList.
		return parse(rawList(player));
	}

	/** True if {@code vowId} is currently active on the player (stackable vows: stack level above 0). */
	public static boolean has(Player player, String vowId) {
		if (vowId == null || vowId.isEmpty()) return false;
		BindingVow vow = BindingVowRegistry.get(vowId);
		// For a stackable vow, the comma list is ignored and the stack level decides.
		if (vow != null && vow.isStackable())
			return vow.getStackLevel(player) > 0;
		return active(player).contains(vowId);
	}

	// ── Write ───────────────────────────────────────────────────────────────
	/**
	 * Toggle a vow on/off with validation (conflicts, required advancement, slot limit, grade, race, CT).
	 * Activating calls {@link BindingVow#applyOnActivate}; deactivating calls
	 * {@link BindingVow#applyOnDeactivate}. Persists via the capability sync. Returns true if the vow was
	 * sworn, stacked or released, false if it was refused. The "swap_with_your_vow" id is intercepted
	 * and never persisted.
	 */
	public static boolean toggle(ServerPlayer player, String vowId) {
		if ("swap_with_your_vow".equals(vowId)) {
			player.m_213846_(Component.m_237113_("[Vow] Choose a partner in the Swap with your Vow menu.")
					.m_130940_(ChatFormatting.YELLOW));
			return false;
		}

		BindingVow vow = BindingVowRegistry.get(vowId);
		if (vow == null) {
			player.m_213846_(Component.m_237113_("[Vow] Unknown vow: " + vowId).m_130940_(ChatFormatting.RED));
			return false;
		}

		// Stackable vows bypass every gate (conflict, advancement, slots, grade, race, CT) and
		// cannot be released here. The level shown assumes applyOnActivate raised it by one.
		if (vow.isStackable()) {
			int current = vow.getStackLevel(player);
			if (current >= vow.getMaxStack()) {
				player.m_213846_(Component.m_237113_("[Vow] Max reached: ")
						.m_130940_(ChatFormatting.YELLOW).m_7220_(vow.displayName()));
				return false;
			}
			vow.applyOnActivate(player);
			player.m_213846_(Component.m_237113_("[Vow] Stacked: ")
					.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
					.m_7220_(vow.displayName())
					.m_7220_(Component.m_237113_(" (Lvl " + (current + 1) + "/" + vow.getMaxStack() + ")")));
			return true;
		}

		Set<String> current = active(player);

		if (current.contains(vowId)) {
			current.remove(vowId);
			// Same order on release: has() still returns true inside applyOnDeactivate.
			vow.applyOnDeactivate(player);
			writeList(player, current);
			player.m_213846_(Component.m_237113_("[Vow] Released: ").m_130940_(ChatFormatting.GRAY)
					.m_7220_(vow.displayName()));
			return true;
		}

		// ── Gate for activation ──
		// 1) no active conflict (either direction), 2) required advancement, 3) counted slot free,
		// 4) grade met, 5) race, 6) CT compatible, 7) no native Heavenly Restriction.
		for (String otherId : current) {
			// Ids missing from the registry are ignored by the conflict check.
			BindingVow other = BindingVowRegistry.get(otherId);
			if (other != null && (vow.conflictsWith(otherId) || other.conflictsWith(vowId))) {
				player.m_213846_(Component.m_237113_("[Vow] Conflicts with active ")
						.m_130940_(ChatFormatting.RED).m_7220_(other.displayName()));
				return false;
			}
		}
		String requiredAdvancement = vow.requiredAdvancement();
		if (requiredAdvancement != null && !AdvancementHelper.hasAdvancement(player, requiredAdvancement)) {
			player.m_5661_(Component.m_237113_("This vow is still sealed. Complete its trial first.")
					.m_130940_(ChatFormatting.RED), true);
			return false;
		}
		if (vow.countsAgainstSlots()) {
			int used = countedSlots(current);
			int max = maxSlots(player);
			if (used >= max) {
				player.m_213846_(Component.m_237113_("No free vow slot. (" + used + "/" + max + ")")
						.m_130940_(ChatFormatting.RED));
				return false;
			}
		}
		if (SorcererGradeUtil.getGradeTier(player) < vow.minGradeTier()) {
			player.m_213846_(Component.m_237113_("Requires Grade " + gradeLabel(vow.minGradeTier()) + ".")
					.m_130940_(ChatFormatting.RED));
			return false;
		}
		// ── Race / technique-dependent gates ──
		if ("heavenly_restriction".equals(vowId)
				&& HeavenlyRestrictionRaceGuard.isCursedSpiritRace(player)) {
			player.m_5661_(Component.m_237113_("Cursed Spirits cannot swear Heavenly Restriction.")
					.m_130940_(ChatFormatting.RED), true);
			return false;
		}
		// The live CT is rounded half-up before the set lookup: 2.5 becomes 3.
		int ct = (int) Math.round(RevealingHandVow.liveCT(player));
		if (!isTechniqueCompatible(vow, ct)) {
			player.m_213846_(Component.m_237113_("Incompatible with your cursed technique.")
					.m_130940_(ChatFormatting.RED));
			return false;
		}
		// Players who already have Heavenly Restriction natively cannot swear it.
		if ("heavenly_restriction".equals(vowId)
				&& HeavenlyRestrictionVow.hasNativeTrait(player)) {
			player.m_5661_(Component.m_237113_("You already have Heavenly Restriction by birth.")
					.m_130940_(ChatFormatting.RED), true);
			return false;
		}

		// ── Commit activation ──
		current.add(vowId);
		vow.applyOnActivate(player);
		writeList(player, current);
		player.m_213846_(Component.m_237113_("[Vow] Sworn: ")
				.m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD).m_7220_(vow.displayName()));
		return true;
	}

	/** Re-apply every active vow's effects - called on login and respawn. */
	public static void reapplyAll(ServerPlayer player) {
		// Ids missing from the registry are skipped but left in the list. CT compatibility is not
		// re-checked here.
		for (String id : active(player)) {
			BindingVow vow = BindingVowRegistry.get(id);
			if (vow != null) vow.applyOnActivate(player);
		}
	}

	/** Drive every active vow's per-tick {@link BindingVow#tick} hook. */
	public static void tickAll(ServerPlayer player) {
		for (String id : active(player)) {
			BindingVow vow = BindingVowRegistry.get(id);
			if (vow != null) vow.tick(player);
		}
	}

	/** Number of slot-counting vows in the set (countsAgainstSlots() == true). */
	public static int countedSlots(Set<String> activeIds) {
		int used = 0;
		for (String id : activeIds) {
			BindingVow vow = BindingVowRegistry.get(id);
			// Unknown ids do not take a slot.
			if (vow != null && vow.countsAgainstSlots()) used++;
		}
		return used;
	}

	/** Max simultaneous slot-counting vows for the player: 1 plus the capability's {@code extraVowSlots}. */
	public static int maxSlots(Player player) {
		// Example: extraVowSlots 2 gives 3 slots. Without the capability, the limit is 1.
		return 1 + player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.extraVowSlots).orElse(0);
	}

	/**
	 * True when the vow may be active on technique-id {@code ct}: the CT is whitelisted (or there is no
	 * whitelist) and not blocked.
	 */
	public static boolean isTechniqueCompatible(BindingVow vow, int ct) {
		return (vow.allowedCTs().isEmpty() || vow.allowedCTs().contains(ct))
				&& !vow.blockedCTs().contains(ct);
	}

	/** Display label for a grade tier (0-6). */
	public static String gradeLabel(int tier) {
		// Out-of-range tiers are clamped: -1 shows "IV" and 9 shows "Special".
		return switch (Math.max(0, Math.min(6, tier))) {
			case 1 -> "III";
			case 2 -> "II Semi";
			case 3 -> "II";
			case 4 -> "I Semi";
			case 5 -> "I";
			case 6 -> "Special";
			default -> "IV";
		};
	}

	// ── CT-change hook ──────────────────────────────────────────────────────
	/**
	 * Scan the active set for vows incompatible with the current CT, or a sworn Heavenly Restriction
	 * held by a player who has it natively, and break them. Notifies only on actual invalidation.
	 */
	public static void breakIncompatibleVows(ServerPlayer player) {
		int ct = (int) Math.round(RevealingHandVow.liveCT(player));
		boolean nativeHrTrait = HeavenlyRestrictionVow.hasNativeTrait(player);
		Set<String> current = active(player);
		boolean changed = false;
		// Iterate over a copy, because current is modified inside the loop.
		for (String id : Set.copyOf(current)) {
			BindingVow vow = BindingVowRegistry.get(id);
			// Stackable vows are skipped.
			if (vow == null || vow.isStackable()) continue;
			String reason;
			if (!isTechniqueCompatible(vow, ct))
				reason = "Your vow was broken: incompatible technique.";
			else if (nativeHrTrait && "heavenly_restriction".equals(id))
				reason = "Your vow was broken: you already have Heavenly Restriction by birth.";
			else
				continue;
			current.remove(id);
			vow.applyOnDeactivate(player);
			player.m_213846_(Component.m_237113_(reason).m_130940_(ChatFormatting.RED));
			changed = true;
		}
		// The list is written and synced only when something broke, not on every 40-tick scan.
		if (changed)
			writeList(player, current);
	}

	// ── Serialize helpers ───────────────────────────────────────────────────
	private static String rawList(Player player) {
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> cap.activeBindingVows == null ? "" : cap.activeBindingVows)
				.orElse("");
	}

	private static Set<String> parse(String raw) {
		if (raw == null || raw.isEmpty()) return new LinkedHashSet<>();
		Set<String> set = new LinkedHashSet<>();
		// Blank segments are dropped and duplicates collapse. "a,,b ,a" parses to [a, b].
		for (String s : raw.split(",")) {
			String t = s.trim();
			if (!t.isEmpty()) set.add(t);
		}
		return set;
	}

	private static void writeList(ServerPlayer player, Set<String> set) {
		// An id containing a comma would come back as two ids on the next parse.
		String joined = String.join(",", set);
		// If the capability is absent, nothing is stored.
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
			cap.activeBindingVows = joined;
			cap.syncPlayerVariables(player);
		});
	}
}
