package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade010Entity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CopiedCursedTechniqueRightclickedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Yuta's copy storage, kept in the Yuta Ring's item handler (30 slots).
 *
 *   19..28 copies
 *   29     Domain copy
 *
 * Hotbar bar slots 30+i map to copy slots 19+i.
 */
public final class YutaCopyStorage {
	private YutaCopyStorage() {
	}

	/** First copy slot and size. */
	public static final int FIRST_COPY = 19;
	/**
	 * Copy slots are 19..28. The last bar slot, 39, maps to slot 28, so a bar slot never reaches
	 * DOMAIN.
	 */
	public static final int COPY_SLOTS = 10;
	public static final int DOMAIN = 29;
	public static final int SIZE = 30;

	/** Hotbar bar slots 30+i mirror storage slots 19+i. */
	public static final int FIRST_BAR = 30;
	public static final int BAR_AFTER_SLOT = 7;

	/** Tag holding a copy's technique name. */
	public static final String NAME_TAG = "jjku_copy_name";
	/** Set while a technique is cast from a storage copy. */
	private static final ThreadLocal<Boolean> storageCast = ThreadLocal.withInitial(() -> false);

	public static final String ADAPT_TAG = "jjku_adapt_copy";
	private static final String PICK = "jjkuYutaDomainPick";
	private static final String PENDING = "jjkuYutaDomainPending";
	private static final String PENDING_AT = "jjkuYutaDomainPendingAt";
	private static final String PENDING_BACK = "jjkuYutaDomainPendingBack";
	/**
	 * 60 ticks is the "3 seconds" the player is told, at 20 ticks per second.
	 */
	public static final int SWITCH_DELAY_TICKS = 60;
	/**
	 * A queued swap found more than 100 ticks past its due tick is dropped. So it lands 60 to 160
	 * ticks after queuing, and only when domainCopy runs in that window.
	 */
	private static final int PENDING_MAX_AGE_TICKS = 100;
	private static final double LOOK_RANGE = 24.0;
	/** Tick of the last cast from storage on this side. */
	public static final String CLIENT_CAST_AT = "jjkuClientCastAt";

	public static boolean isCopy(ItemStack stack) {
		return !stack.m_41619_() && stack.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get();
	}

	public static boolean isAdaptCopy(ItemStack stack) {
		return isCopy(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(ADAPT_TAG);
	}

	/** A technique copy proper, weak adaptation copies excluded. */
	private static boolean isTechniqueCopy(ItemStack stack) {
		return isCopy(stack) && !isAdaptCopy(stack);
	}

	private static boolean isDomainCopy(ItemStack stack) {
		// Skills ending in 20 count as domain copies, e.g. 520. An adaptation copy has no skill
		// and reads 0, so it never counts.
		return isCopy(stack) && stack.m_41784_().m_128459_("skill") % 100 == 20;
	}

	/** A copy the casting procedures can cast: real, non-domain technique copy. */
	private static boolean isCastableCopy(ItemStack stack) {
		return isTechniqueCopy(stack) && !isDomainCopy(stack);
	}

	public static String withoutCopyPrefix(String name) {
		return name != null && name.startsWith("Copy: ") ? name.substring("Copy: ".length()) : name;
	}

	/** Whether the storage holds a weak adaptation copy. */
	public static boolean hasAdaptationCopy(Player player) {
		IItemHandler storage = storage(player);
		if (storage == null)
			return false;
		// Only open copy slots are scanned; the Domain slot refuses adaptation copies anyway.
		for (int slot = FIRST_COPY; slot < FIRST_COPY + openCopySlots(); ++slot) {
			if (isAdaptCopy(storage.getStackInSlot(slot)))
				return true;
		}
		return false;
	}

	private static boolean isMahoraga(Entity entity) {
		if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity
				|| entity instanceof CursedSpiritGrade010Entity)
			return true;
		if (!(entity instanceof Player))
			return false;
		JujutsucraftModVariables.PlayerVariables vars = entity
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// A player counts as Mahoraga with technique 16 in either slot, or with either Mahoraga
		// flag set to 1.
		return vars.PlayerCurseTechnique == 16.0 || vars.PlayerCurseTechnique2 == 16.0
				|| entity.getPersistentData().m_128459_("IsMahoraga") == 1.0
				|| entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Mahoraga == 1.0;
	}

	/** A weak copy standing in for Mahoraga's adaptation. */
	private static ItemStack adaptationCopy() {
		ItemStack copy = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
		// One durability left.
		copy.m_41721_(copy.m_41776_() - 1);
		copy.m_41784_().m_128379_(ADAPT_TAG, true);
		copy.m_41784_().m_128359_(NAME_TAG, "Mahoraga Adaptation");
		copy.m_41714_(net.minecraft.network.chat.Component.m_237113_("Mahoraga Adaptation (weak copy)"));
		return copy;
	}

	public static int openCopySlots() {
		// Clamped to 1..10: a config of 0 opens 1 slot, 15 opens 10.
		return Math.max(1, Math.min(COPY_SLOTS, ServerConfigRegistry.getInt("Misc Tuning.yuta_copy_slots")));
	}

	public static boolean allowedInSlot(int slot, ItemStack stack) {
		// The ring may never go inside its own storage.
		if (stack.m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get())
			return false;
		// Closed copy slots refuse copies. Copies already in them stay, but every scan here skips
		// them.
		if (slot >= FIRST_COPY && slot < DOMAIN)
			return isCopy(stack) && slot < FIRST_COPY + openCopySlots();
		// The Domain slot takes any non-adaptation copy, not only domain ones.
		if (slot == DOMAIN)
			return isTechniqueCopy(stack);
		// Slots 0..18 take anything but copies.
		return !isCopy(stack);
	}

	public static boolean isCopySlot(int slot) {
		return slot >= FIRST_COPY && slot <= DOMAIN;
	}

	/** The storage of the first Yuta Ring in main hand, offhand or inventory, or null. */
	@Nullable
	public static IItemHandler storage(Player player) {
		Inventory inv = player.m_150109_();
		ItemStack ring = ItemStack.f_41583_;
		// Main hand wins over offhand, offhand over inventory, and the inventory scan stops at the
		// first ring.
		if (player.m_21205_().m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
			ring = player.m_21205_();
		} else if (player.m_21206_().m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
			ring = player.m_21206_();
		} else {
			for (int i = 0; i < inv.m_6643_(); i++) {
				if (inv.m_8020_(i).m_41720_() == JujutsucraftaddonModItems.YUTA_RING.get()) {
					ring = inv.m_8020_(i);
					break;
				}
			}
		}
		if (ring.m_41619_())
			return null;
		IItemHandler handler = ring.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null);
		// A handler under 30 slots counts as no storage, so slot indices up to 29 stay in range
		// for every caller.
		return handler != null && handler.getSlots() >= SIZE ? handler : null;
	}

	/** Stores one of the copy; domain copies go to a free Domain slot first. */
	public static boolean store(Player player, ItemStack copy) {
		IItemHandler storage = storage(player);
		if (storage == null)
			return false;
		// Only a one-item copy is inserted; the caller's stack is left as it was.
		ItemStack one = copy.m_41777_();
		one.m_41764_(1);
		// A domain copy falls through to the copy slots when DOMAIN is taken. Success means the
		// whole insert was accepted.
		if (isDomainCopy(one) && storage.getStackInSlot(DOMAIN).m_41619_())
			return storage.insertItem(DOMAIN, one, false).m_41619_();
		for (int slot = FIRST_COPY; slot < FIRST_COPY + openCopySlots(); ++slot)
			if (storage.getStackInSlot(slot).m_41619_())
				return storage.insertItem(slot, one, false).m_41619_();
		return false;
	}

	/** Whether the storage already holds the given technique (skill match). */
	public static boolean contains(Player player, double skill) {
		IItemHandler storage = storage(player);
		if (storage == null)
			return false;
		for (int slot = FIRST_COPY; slot < FIRST_COPY + openCopySlots(); ++slot) {
			ItemStack stack = storage.getStackInSlot(slot);
			// Exact match on the stored double; the Domain slot is checked after the loop.
			if (isCopy(stack) && stack.m_41784_().m_128459_("skill") == skill)
				return true;
		}
		ItemStack domain = storage.getStackInSlot(DOMAIN);
		return isCopy(domain) && domain.m_41784_().m_128459_("skill") == skill;
	}

	/** The hotbar bar slots backed by a castable copy. Empty unless the
	 *  player's Rika is out. */
	public static int[] barSlots(ServerPlayer player) {
		if (!YutaRingHelper.hasOwnedRika(player))
			return new int[0];
		IItemHandler storage = storage(player);
		if (storage == null)
			return new int[0];
		java.util.List<Integer> out = new java.util.ArrayList<>();
		// Copies in slots 19 and 22 give [30, 33]; adaptation and domain copies get no bar slot.
		for (int i = 0; i < openCopySlots(); i++)
			if (isCastableCopy(storage.getStackInSlot(FIRST_COPY + i)))
				out.add(FIRST_BAR + i);
		return out.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Whether Rika has a free copy slot. */
	public static boolean hasFreeCopySlot(Player player) {
		IItemHandler storage = storage(player);
		if (storage == null)
			return false;
		for (int slot = FIRST_COPY; slot < FIRST_COPY + openCopySlots(); ++slot)
			if (storage.getStackInSlot(slot).m_41619_())
				return true;
		return false;
	}

	/** Snapshot of the castable copies; index i mirrors copy slot 19+i. */
	public static ItemStackHandler copySnapshot(Player player) {
		IItemHandler storage = storage(player);
		int open = openCopySlots();
		ItemStackHandler out = new ItemStackHandler(open);
		if (storage == null)
			return out;
		for (int i = 0; i < open; i++) {
			ItemStack stack = storage.getStackInSlot(FIRST_COPY + i);
			if (isCastableCopy(stack))
				out.setStackInSlot(i, stack.m_41777_());
		}
		return out;
	}

	/** Reselects the selected bar slot if its copy changed, or falls back to
	 *  slot 7 when the copy is gone. */
	public static void reselectIfGone(ServerPlayer player) {
		JujutsucraftModVariables.PlayerVariables jjc = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (jjc == null || !isBarSlot(jjc.PlayerSelectCurseTechnique))
			return;
		double activeTechnique = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
		// Only with technique 5 active.
		if (activeTechnique != 5.0)
			return;
		int current = (int) Math.round(jjc.PlayerSelectCurseTechnique);
		for (int slot : barSlots(player)) {
			if (slot == current) {
				ItemStack copy = copyForBarSlot(player, current);
				// A changed name or cooldown means a swap put another copy behind the same bar
				// slot, so it is selected again to refresh the shown values.
				if (!label(copy).equals(jjc.PlayerSelectCurseTechniqueName)
						|| copy.m_41784_().m_128459_("COOLDOWN_TICKS") != jjc.PlayerSelectCurseTechniqueCostOrgin)
					ExtensionTechniqueSelectionHelper.selectSlot(player, current);
				return;
			}
		}
		// The selected bar slot has no castable copy left, so selection falls back to 7.
		ExtensionTechniqueSelectionHelper.selectSlot(player, BAR_AFTER_SLOT);
	}

	/** Drops a queued domain copy swap once the player has no domain expansion. */
	public static void dropPendingOutsideDomain(ServerPlayer player) {
		if (player.getPersistentData().m_128441_(PENDING)
				&& !player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			clearPending(player.getPersistentData());
	}

	private static void clearPending(CompoundTag data) {
		data.m_128473_(PENDING);
		data.m_128473_(PENDING_AT);
		data.m_128473_(PENDING_BACK);
	}

	private static java.util.List<Integer> occupiedCopySlots(IItemHandler storage) {
		java.util.List<Integer> out = new java.util.ArrayList<>();
		for (int i = 0; i < openCopySlots(); ++i)
			if (isTechniqueCopy(storage.getStackInSlot(FIRST_COPY + i)))
				out.add(i);
		return out;
	}

	/**
	 * occupied must be non-empty. Past the last entry this wraps to the first, e.g. [0, 3, 6]
	 * after 6 gives 0.
	 */
	private static int nextSlot(java.util.List<Integer> occupied, int after) {
		for (int slot : occupied)
			if (slot > after)
				return slot;
		return occupied.get(0);
	}

	/**
	 * occupied must be non-empty. Before the first entry this wraps to the last, e.g. [0, 3, 6]
	 * before 0 gives 6.
	 */
	private static int previousSlot(java.util.List<Integer> occupied, int before) {
		for (int i = occupied.size() - 1; i >= 0; --i)
			if (occupied.get(i) < before)
				return occupied.get(i);
		return occupied.get(occupied.size() - 1);
	}

	private static void swapIntoDomain(Player player, IItemHandler storage, int copySlot, boolean back) {
		// Closed or out-of-range slots are never swapped.
		if (!(storage instanceof IItemHandlerModifiable handler)
				|| copySlot < 0 || copySlot >= openCopySlots())
			return;
		int slot = FIRST_COPY + copySlot;
		ItemStack fromCopies = handler.getStackInSlot(slot).m_41777_();
		ItemStack fromDomain = handler.getStackInSlot(DOMAIN).m_41777_();
		// Only two technique copies are swapped.
		if (!isTechniqueCopy(fromCopies) || !isTechniqueCopy(fromDomain))
			return;
		handler.setStackInSlot(slot, fromDomain);
		handler.setStackInSlot(DOMAIN, fromCopies);
		// PICK is the cursor for the next cycle. After a back swap it moves to the slot before, so
		// repeated back steps walk down with wrap.
		player.getPersistentData().m_128405_(PICK,
				back ? previousSlot(occupiedCopySlots(handler), copySlot) : copySlot);
		// The bar slot now holds the former domain copy, so the hotbar selection may be stale.
		if (player instanceof ServerPlayer serverPlayer)
			reselectIfGone(serverPlayer);
	}

	/** Replaces the domain copy with the next (or, for back, previous) copy,
	 *  skipping empty slots. With a domain expansion running the swap is
	 *  deferred 3 seconds; scrolling the same direction again moves the
	 *  pending copy further, reversing direction cancels the pending swap and
	 *  keeps the current domain copy. Outside a domain it swaps at once. */
	public static void cycleDomainCopy(ServerPlayer player, boolean back) {
		IItemHandler storage = storage(player);
		if (storage == null)
			return;
		if (!isTechniqueCopy(storage.getStackInSlot(DOMAIN))) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Put a copy in Rika's Domain slot first."), true);
			return;
		}
		java.util.List<Integer> occupied = occupiedCopySlots(storage);
		if (occupied.isEmpty()) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Rika has no other copy to swap in."), true);
			return;
		}
		CompoundTag data = player.getPersistentData();
		boolean inDomain = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		int target;
		// With a pending swap inside a domain, the same direction moves the pending target from
		// where it points, not from PICK.
		if (data.m_128441_(PENDING) && inDomain) {
			if (data.m_128471_(PENDING_BACK) != back) {
				clearPending(data);
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Domain copy stays: "
						+ withoutCopyPrefix(label(storage.getStackInSlot(DOMAIN)))), true);
				return;
			}
			target = back ? previousSlot(occupied, data.m_128451_(PENDING))
					: nextSlot(occupied, data.m_128451_(PENDING));
		} else {
			// A pending swap left from outside a domain also lands here and is dropped below. Back
			// starts at PICK itself, while forward starts after it.
			int current = data.m_128441_(PICK) ? data.m_128451_(PICK) : -1;
			target = back
					? (occupied.contains(current) ? current : occupied.get(occupied.size() - 1))
					: nextSlot(occupied, current);
		}
		// Re-queuing restarts the 60-tick delay from now.
		clearPending(data);
		String name = withoutCopyPrefix(label(storage.getStackInSlot(FIRST_COPY + target)));
		if (inDomain) {
			data.m_128405_(PENDING, target);
			data.m_128379_(PENDING_BACK, back);
			data.m_128356_(PENDING_AT, player.m_9236_().m_46467_() + SWITCH_DELAY_TICKS);
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Domain copy: " + name + " in 3 seconds"), true);
		} else {
			swapIntoDomain(player, storage, target, back);
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Domain copy: " + name), true);
		}
	}

	/** Copies the technique of the entity the player looks at into Rika's
	 *  storage; Mahoraga gives a weak adaptation copy. */
	public static void copyLooked(ServerPlayer player) {
		if (!YutaRingHelper.hasOwnedRika(player)) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Rika has to be out to copy."), true);
			return;
		}
		Entity target = lookedAt(player);
		// Only one adaptation copy is kept. With one already stored, Mahoraga goes through the
		// normal copy path below.
		if (target != null && isMahoraga(target) && !hasAdaptationCopy(player)) {
			if (storage(player) == null) {
				player.m_5661_(net.minecraft.network.chat.Component.m_237113_("You need the Yuta Ring to store copies."), true);
				return;
			}
			if (!hasFreeCopySlot(player)) {
				player.m_5661_(net.minecraft.network.chat.Component
						.m_237113_("Rika's copy slots are full. Take a copy out to make room."), true);
				return;
			}
			// Storage and free-slot checks run before runAbility, so the ability is not started
			// for a copy that cannot be stored.
			ExtensionBalance.runAbility(player, "yuta_copy", false, () -> {
				if (store(player, adaptationCopy()))
					player.m_5661_(net.minecraft.network.chat.Component
							.m_237113_("Copied: Mahoraga Adaptation"), true);
			});
			return;
		}
		double skill = target == null ? 0.0 : target.getPersistentData().m_128459_("skill");
		// No target, a skill of 100 or less, an attack flag, skill 705 and entities tagged
		// forge:no_cursed_technique all give nothing to copy.
		if (target == null || skill <= 100 || target.getPersistentData().m_128471_("attack") || skill == 705
				|| target.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_,
						new ResourceLocation("forge:no_cursed_technique")))) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Look at someone while they use a technique."), true);
			return;
		}
		// Cursed speech and Takako Uro are granted through their advancement
		// instead of a stored copy.
		String advancement = skill >= 305 && skill < 320
				? "jujutsucraft:skill_copy_cursed_speech"
				: skill == 3810 ? "jujutsucraft:skill_copy_takako_uro" : null;
		// Advancement techniques skip the duplicate, ring and slot checks, since nothing is stored
		// for them.
		if (advancement == null && contains(player, skill)) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Rika already has this copy."), true);
			return;
		}
		if (advancement == null && storage(player) == null) {
			player.m_5661_(net.minecraft.network.chat.Component.m_237113_("You need the Yuta Ring to store copies."), true);
			return;
		}
		// A domain copy can still be taken with all copy slots full while the Domain slot is
		// empty, matching store().
		boolean domainFree = skill % 100 == 20 && storage(player) != null
				&& storage(player).getStackInSlot(DOMAIN).m_41619_();
		if (advancement == null && !hasFreeCopySlot(player) && !domainFree) {
			player.m_5661_(net.minecraft.network.chat.Component
					.m_237113_("Rika's copy slots are full. Take a copy out to make room."), true);
			return;
		}
		if (advancement != null) {
			net.minecraft.advancements.Advancement adv = player.f_8924_.m_129889_()
					.m_136041_(new ResourceLocation(advancement));
			// A missing or completed advancement ends here before the ability runs.
			if (adv == null || player.m_8960_().m_135996_(adv).m_8193_()) {
				player.m_5661_(net.minecraft.network.chat.Component
						.m_237113_("Rika already has this technique."), true);
				return;
			}
		}
		Entity source = target;
		ExtensionBalance.runAbility(player, "yuta_copy", false, () -> {
			if (advancement != null) {
				// Award every criterion of the advancement.
				net.minecraft.advancements.Advancement adv = player.f_8924_.m_129889_()
						.m_136041_(new ResourceLocation(advancement));
				if (adv != null)
					for (String criteria : player.m_8960_().m_135996_(adv).m_8219_())
						player.m_8960_().m_135988_(adv, criteria);
				return;
			}
			ItemStack copy = copyOf(source, skill);
			// label() always starts with "Copy: ", so the substring cannot fail.
			if (store(player, copy))
				player.m_5661_(net.minecraft.network.chat.Component
						.m_237113_("Copied: " + label(copy).substring("Copy: ".length())), true);
			else
				player.m_5661_(net.minecraft.network.chat.Component
						.m_237113_("Rika's copy slots are full. Take a copy out to make room."), true);
		});
	}

	/** Builds a copy item of the technique the source is using. */
	private static ItemStack copyOf(Entity source, double skill) {
		ItemStack copy = new ItemStack(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get());
		// One durability left.
		copy.m_41721_(copy.m_41776_() - 1);
		CompoundTag tag = copy.m_41784_();
		tag.m_128347_("skill", skill);
		tag.m_128347_("effect", source.getPersistentData().m_128459_("effect"));
		// Twice the source's cooldown, at least 50 ticks.
		MobEffectInstance cooldown = source instanceof LivingEntity living
				? living.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()) : null;
		// E.g. a cooldown effect of 40 and a tag of 70 give 140; a source with neither gives 50.
		double castTicks = java.lang.Math.max(cooldown == null ? 0.0 : cooldown.m_19557_(),
				source.getPersistentData().m_128459_("COOLDOWN_TICKS"));
		tag.m_128347_("COOLDOWN_TICKS",
				java.lang.Math.round(java.lang.Math.max(castTicks * 2.0, 50.0)));
		// Ranged-ammo sources keep their id and max health and are named after
		// their owner when it can be found.
		Entity owner = source;
		if (source.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_,
				new ResourceLocation("forge:ranged_ammo")))) {
			tag.m_128359_("SHIKIGAMI_NAME", RegistryIdSafety.idOf(source));
			tag.m_128347_("SHIKIGAMI_HP", source instanceof LivingEntity shikigami ? shikigami.m_21233_() : -1.0);
			try {
				if (source.m_9236_() instanceof ServerLevel serverLevel) {
					Entity found = serverLevel
							.m_8791_(UUID.fromString(source.getPersistentData().m_128461_("OWNER_UUID")));
					// Only a living owner replaces the source; otherwise the copy keeps the
					// source's name.
					if (found instanceof LivingEntity)
						owner = found;
				}
			} catch (IllegalArgumentException e) {
				// No valid owner id: the source stays the owner.
			}
		}
		// With an owner found, NAME_TAG holds the source's name while the hover name shows the
		// owner's.
		tag.m_128359_(NAME_TAG, copyName(owner, skill, source));
		copy.m_41714_(net.minecraft.network.chat.Component.m_237113_(
				owner.m_5446_().getString()
						+ net.minecraft.network.chat.Component.m_237115_("jujutsu.message.cursed_technique").getString()
						+ " ("
						+ net.minecraft.network.chat.Component.m_237115_("jujutsu.overlay.cost").getString() + ": "
						+ java.lang.Math.round(tag.m_128459_("COOLDOWN_TICKS")) + ")"));
		return copy;
	}

	/** The technique entity's name when it differs from the caster, else the
	 *  caster's selected technique name when it matches the skill, else the
	 *  caster's name. */
	public static String copyName(Entity caster, double skill, @Nullable Entity techniqueEntity) {
		// A separate technique entity names the copy after itself.
		if (techniqueEntity != null && techniqueEntity != caster)
			return techniqueEntity.m_5446_().getString();
		if (caster instanceof Player p) {
			JujutsucraftModVariables.PlayerVariables v = p
					.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			// Skill is technique * 100 + selection: technique 5 with selection 20 matches skill
			// 520.
			if (v != null && (v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique) * 100
					+ v.PlayerSelectCurseTechnique == skill && v.PlayerSelectCurseTechniqueName != null
					&& !v.PlayerSelectCurseTechniqueName.isEmpty())
				return v.PlayerSelectCurseTechniqueName;
		}
		return caster.m_5446_().getString();
	}

	@Nullable
	private static Entity lookedAt(ServerPlayer player) {
		Vec3 eye = player.m_146892_();
		Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(LOOK_RANGE));
		BlockHitResult block = player.m_9236_()
				.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (block.m_6662_() != HitResult.Type.MISS)
			end = block.m_82450_();
		// The search box is the player's box stretched along the ray and grown by 1. Only living,
		// alive entities other than the player qualify.
		EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end,
				player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
				e -> e != player && e.m_6084_() && e instanceof LivingEntity, eye.m_82557_(end));
		return hit == null ? null : hit.m_82443_();
	}

	/** Casts the copy bound to a hotbar bar slot on the client. */
	public static void castOnClient(Player player, int barSlot, double x, double y, double z) {
		if (!player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
			player.getPersistentData().m_128347_("skill", 0.0);
		ItemStack copy = copyForBarSlot(player, barSlot);
		if (copy.m_41619_())
			return;
		castFromStorage(player, copy, x, y, z);
		// Remember the tick of this cast.
		player.getPersistentData().m_128405_(CLIENT_CAST_AT, player.f_19797_);
	}

	/** Casts a technique straight from a storage copy by running the copied
	 *  technique procedure with the copy briefly in the main hand. */
	public static void castFromStorage(Player player, ItemStack stored, double x, double y, double z) {
		// PRESS_Z is set before LogicStartProcedure runs and stays set if that start fails.
		player.getPersistentData().m_128379_("PRESS_Z", true);
		if (!LogicStartProcedure.execute(player)) {
			// The refusal message is sent only on the server side.
			if (!player.m_9236_().m_5776_())
				player.m_5661_(Component.m_237113_(Component.m_237115_("jujutsu.message.dont_use").getString()), true);
			return;
		}
		ItemStack held = player.m_21205_();
		// The procedure gets a one-item copy, so the stored stack is not the one held.
		ItemStack use = stored.m_41777_();
		use.m_41764_(1);
		player.m_21008_(InteractionHand.MAIN_HAND, use);
		storageCast.set(true);
		// The flag and the original main-hand item are restored even if the procedure throws.
		try {
			CopiedCursedTechniqueRightclickedProcedure.execute(player.m_9236_(), x, y, z, player, use);
		} finally {
			storageCast.set(false);
			player.m_21008_(InteractionHand.MAIN_HAND, held);
		}
	}

	/** The castable copy bound to a hotbar bar slot, or empty; bar slot 30+i
	 *  is copy slot FIRST_COPY+i. */
	public static ItemStack copyForBarSlot(Player player, int barSlot) {
		IItemHandler storage = storage(player);
		// The open-slot bound is checked only server-side. On the client any bar slot 30..39 maps
		// to 19..28.
		if (storage == null || !isBarSlot(barSlot)
				|| (!player.m_9236_().m_5776_() && (barSlot - FIRST_BAR) >= openCopySlots()))
			return ItemStack.f_41583_;
		ItemStack stack = storage.getStackInSlot(FIRST_COPY + barSlot - FIRST_BAR);
		return isCastableCopy(stack) ? stack : ItemStack.f_41583_;
	}

	/** The copy's stored name, or its hover name, with the "Copy: " prefix. */
	public static String label(ItemStack copy) {
		String name = copy.m_41784_().m_128461_(NAME_TAG);
		// The hover name is used when the copy has no stored name.
		return "Copy: " + (name.isEmpty() ? copy.m_41786_().getString() : name);
	}

	/** True while a cast from storage runs on this thread. */
	public static boolean isStorageCast() {
		return storageCast.get();
	}

	/** Whether a selection value is one of the hotbar bar slots. */
	public static boolean isBarSlot(double select) {
		// Always 30..39, whatever the configured number of open slots.
		return select >= FIRST_BAR && select < FIRST_BAR + COPY_SLOTS;
	}

	public static ItemStack domainCopy(Player player) {
		CompoundTag data = player.getPersistentData();
		IItemHandler storage = storage(player);
		// A queued swap lands once its delay has passed, unless it is stale.
		long now = player.m_9236_().m_46467_();
		// A queued swap is applied lazily here; it is cleared whether or not it lands.
		if (data.m_128441_(PENDING) && now >= data.m_128454_(PENDING_AT)) {
			boolean fresh = now - data.m_128454_(PENDING_AT) <= PENDING_MAX_AGE_TICKS;
			int target = data.m_128451_(PENDING);
			boolean back = data.m_128471_(PENDING_BACK);
			clearPending(data);
			// With no storage the queued swap is still dropped.
			if (fresh && storage != null)
				swapIntoDomain(player, storage, target, back);
		}
		if (storage == null)
			return ItemStack.f_41583_;
		ItemStack picked = storage.getStackInSlot(DOMAIN);
		return isTechniqueCopy(picked) ? picked : ItemStack.f_41583_;
	}
}
