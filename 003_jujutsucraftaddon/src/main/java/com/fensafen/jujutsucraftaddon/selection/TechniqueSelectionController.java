/*
 * Turns a selection-screen button press, or a random roll, into an applied technique for a player.
 * handleButton and handleRandom look up or draw a catalog entry. They then either store it as a
 * second technique or apply it as the primary one by sending it to the procedure that matches its
 * kind. Both paths return true only when the selection went through. A random roll removes one
 * random-changer item only after it succeeds.
 */
package com.fensafen.jujutsucraftaddon.selection;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueUnlockPolicy;
import com.fensafen.jujutsucraftaddon.procedures.RandomizedSelectionProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SecondTechniqueSupport;
import com.fensafen.jujutsucraftaddon.procedures.SelectCustomTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SelectWukongProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SelectZeusProcedure;
import com.fensafen.jujutsucraftaddon.util.JjkuPermissionUtil;

import java.util.HashMap;
import java.util.List;

import net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage;
import net.mcreator.jujutsucraft.network.SelectTechniqueButtonMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TechniqueSelectionController {
	private TechniqueSelectionController() {
	}

	public static boolean handleButton(Player player, int x, int y, int z, int buttonId, boolean selectSecond) {
		TechniqueSelectionCatalog.Entry entry = TechniqueSelectionCatalog.getByButtonId(buttonId);
		if (entry == null)
			return false;

		// The permission check comes after the catalog lookup, so an unknown button id returns
		// false before any permission check is made.
		if (JjkuPermissionUtil.rejectTechniqueList(player)) {
			return false;
		}

		// requireAdmin is false here because the permission check has already run above.
		return selectSecond
				? storeSecondTechnique(player, entry)
				: applyPrimarySelection(player, x, y, z, entry, false);
	}

	public static boolean handleRandom(Player player, int x, int y, int z, boolean selectSecond) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return false;
		}

		// Custom-policy entries stay in the pool only when canUse allows them with its last
		// argument false. Every other entry is always eligible, so the pool is empty only when the
		// catalog itself is empty.
		List<TechniqueSelectionCatalog.Entry> pool = TechniqueSelectionCatalog.entries().stream()
				.filter(entry -> !entry.usesCustomUnlockPolicy() || CustomTechniqueUnlockPolicy.canUse(serverPlayer, entry.techniqueId(), false))
				.toList();
		if (pool.isEmpty()) {
			return false;
		}

		// Every eligible entry has the same chance of being picked, using the player's own random
		// source.
		TechniqueSelectionCatalog.Entry entry = pool.get(serverPlayer.getRandom().nextInt(pool.size()));

		// handleRandom never calls rejectTechniqueList itself. The selection runs inside
		// runAsInternalTechniqueSelection instead.
		boolean handled = JjkuPermissionUtil.runAsInternalTechniqueSelection(() -> selectSecond
				? storeSecondTechnique(serverPlayer, entry)
				: applyPrimarySelection(serverPlayer, x, y, z, entry, false));
		if (!handled) {
			return false;
		}

		// The item is consumed only after the selection succeeded, so a rejected roll keeps it.
		removeRandomChanger(serverPlayer);

		// Only primary picks with a technique id below 100 run the randomized-selection procedure.
		// Second-technique picks never run it, and neither do addon ids such as Wukong's 100.
		if (!selectSecond && entry.techniqueId() < 100) {
			RandomizedSelectionProcedure.execute(serverPlayer);
		}
		return true;
	}

	private static boolean applyPrimarySelection(Player player, int x, int y, int z, TechniqueSelectionCatalog.Entry entry, boolean requireAdmin) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return false;
		}

		// Runs only when requireAdmin is true, which neither caller shown here passes.
		if (requireAdmin && JjkuPermissionUtil.rejectTechniqueList(serverPlayer)) {
			return false;
		}

		// Custom-policy entries are checked again here with canUse's last argument true, even
		// after handleRandom already filtered them with false.
		if (entry.usesCustomUnlockPolicy() && !CustomTechniqueUnlockPolicy.canUse(serverPlayer, entry.techniqueId(), true)) {
			return false;
		}

		Level world = serverPlayer.level();
		// Only the two BASE kinds use actionId. ADDON_CUSTOM passes the technique id instead, and
		// Wukong and Zeus need neither.
		switch (entry.kind()) {
			case BASE_PAGE_ONE -> SelectTechniqueButtonMessage.handleButtonAction(serverPlayer, entry.actionId(), x, y, z, new HashMap<>());
			case BASE_PAGE_TWO -> SelectTechnique2ButtonMessage.handleButtonAction(serverPlayer, entry.actionId(), x, y, z, new HashMap<>());
			case ADDON_WUKONG -> SelectWukongProcedure.execute(world, x, y, z, serverPlayer, new HashMap<>());
			case ADDON_ZEUS -> SelectZeusProcedure.execute(world, x, y, z, serverPlayer, new HashMap<>());
			case ADDON_CUSTOM -> SelectCustomTechniqueProcedure.execute(world, x, y, z, serverPlayer, new HashMap<>(), entry.techniqueId());
			default -> {
				return false;
			}
		}

		return true;
	}

	private static boolean storeSecondTechnique(Player player, TechniqueSelectionCatalog.Entry entry) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return false;
		}

		boolean stored = SecondTechniqueSupport.storeSecondTechnique(
				serverPlayer,
				entry.techniqueId(),
				entry.displayName(),
				entry.usesCustomUnlockPolicy());
		// The screen is closed only on success, so after a failed store the menu stays open.
		if (stored) {
			serverPlayer.closeContainer();
		}
		return stored;
	}

	private static void removeRandomChanger(Player player) {
		if (player == null) {
			return;
		}

		ItemStack stackToRemove = new ItemStack(JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get());
		// A maximum count of 1 removes at most one matching item, searching the inventory plus the
		// player's crafting grid. Having none is not an error.
		player.getInventory().clearOrCountMatchingItems(item -> stackToRemove.getItem() == item.getItem(), 1, player.inventoryMenu.getCraftSlots());
	}
}
