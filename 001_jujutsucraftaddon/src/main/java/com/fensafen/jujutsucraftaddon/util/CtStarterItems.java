/*
 * Gives a player the starter items and advancements that go with a numeric cursed-technique id.
 * The two-argument grant runs the full flow with paid-only advancements included. The full flow
 * does nothing when the player is null or on the client side. It first backs up the inventory and
 * clears every stack carrying the distribution flag. Then it gives freshly flagged stacks from the
 * item table and runs the advancement pass. That pass turns the id into advancement ids, drops
 * paid-only ones unless allowed, and drops any whose mapped game rule is on.
 * grantOwnTechniqueAdvancements reuses the pass without paid-only ids after its own ownership
 * checks.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.events.MasteryAdvancementGuard;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ProcedureSafety;
import com.fensafen.jujutsucraftaddon.util.admin.InventoryBackupStore;

import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.RegistryObject;

/** Gives starter gear for a cursed technique, stamping each item with the {@code DistributionItem}
 *  NBT so a later grant can strip it again, and grants the technique's advancements. */
public final class CtStarterItems {
	/**
	 * Key of the boolean NBT flag that marks a stack as handed out here; the removal pass clears
	 * only stacks where this flag reads true.
	 */
	private static final String TAG_DISTRIBUTION = "DistributionItem";

	/** Advancements that are only granted when paid-only grants are allowed. */
	private static final Set<String> PAID_ONLY = Set.of(
			"jujutsucraft:reward_weapons",
			"jujutsucraft:mastery_domain_expansion",
			"jujutsucraft:mastery_simple_domain");

	/**
	 * Private so the class is used only through its static methods.
	 */
	private CtStarterItems() {
	}

	/** Grants starter gear for {@code ctType} together with all of its advancements. */
	public static void grant(Player player, double ctType) {
		// Passing true makes paid-only ids eligible too, though the game-rule filter still applies
		// to each one.
		grant(player, ctType, true);
	}

	/** Grants starter gear for {@code ctType}, then its advancements; paid-only ones only when
	 *  {@code includePaidOnly} is set. Does nothing on the client. */
	public static void grant(Player player, double ctType, boolean includePaidOnly) {
		// Item and advancement changes happen only for a server-side world; a null player is also
		// ignored.
		if (player == null || player.m_9236_().m_5776_()) {
			return;
		}
		// Old items are stripped before new ones are given, so the stacks stamped below survive
		// this call. This runs even when the new id has no items, e.g. id 25 clears the previous
		// gear and gives nothing.
		removeOldDistributionItems(player);
		// The double id is cast to int, which truncates toward zero: 2.9 becomes 2 and -0.5
		// becomes 0. Any id without a table entry yields an empty array.
		for (ItemStack stack : itemsFor((int) ctType)) {
			// Creates the stack's tag if it has none and sets the flag, so the next grant's
			// removal pass finds this stack.
			stack.m_41784_().m_128379_(TAG_DISTRIBUTION, true);
			// Forge's helper inserts into the inventory and drops whatever does not fit into the
			// world near the player.
			ItemHandlerHelper.giveItemToPlayer(player, stack);
		}
		// Runs after the items and regardless of whether any were given.
		grantSelectAdvancements(player, ctType, includePaidOnly);
	}

	/**
	 * Grants the advancements listed for {@code ctType} to a server player, skipping paid-only ones
	 * unless {@code includePaidOnly} is set.
	 */
	public static void grantSelectAdvancements(Player player, double ctType, boolean includePaidOnly) {
		// A Player that is not a ServerPlayer gets no advancements.
		if (!(player instanceof ServerPlayer sp)) {
			return;
		}
		// Uses the same int truncation as the item table, so a double id maps to the same entry in
		// both.
		for (String id : selectAdvancementsFor((int) ctType)) {
			// Example: id 31 with includePaidOnly false skips mastery_simple_domain and grants
			// only the two new_shadow_style ids; ids 27, 29 and -1 then grant nothing.
			if (!includePaidOnly && PAID_ONLY.contains(id)) {
				continue;
			}
			// An advancement whose GameRule is switched on is not granted here.
			GameRules.Key<GameRules.BooleanValue> rule =
					MasteryAdvancementGuard.ruleFor(new ResourceLocation(id));
			// A null rule means no game rule is tied to the id, so the grant goes ahead.
			if (rule != null && sp.m_9236_().m_46469_().m_46207_(rule)) {
				continue;
			}
			// The actual grant is delegated; this loop only decides which ids reach it.
			ProcedureSafety.grantAdvancement(sp, id);
		}
	}

	/**
	 * Grants the non-paid advancements of a technique the player held as their own. Nothing is granted
	 * under Manifestation, after a Yuta copy, or when the technique is one of a Kenjaku's stored ones.
	 */
	public static void grantOwnTechniqueAdvancements(ServerPlayer sp, double lostCtType) {
		// The copy flag is read from persistent NBT, and an absent key reads as false, so players
		// who never copied pass this check.
		if (sp.m_21023_(JujutsucraftaddonModMobEffects.MANIFESTATION.get())
				|| sp.getPersistentData().m_128471_("YutaCTCopied")) {
			return;
		}
		// A technique a Kenjaku holds in her stored slots is not her own.
		boolean stolenAsKenjaku = lostCtType > 0 && sp.getCapability(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(addon -> "Kenjaku".equals(addon.Clans)
						&& (lostCtType == addon.KenjakuCT1 || lostCtType == addon.KenjakuCT2))
				.orElse(false);
		// The lostCtType > 0 test skips the capability lookup for zero or negative ids. A missing
		// capability counts as not stolen. The ids are compared as exact doubles: with Clans
		// "Kenjaku" and KenjakuCT1 = 2.0, a lostCtType of 2.0 returns here.
		if (stolenAsKenjaku) {
			return;
		}

		// False keeps paid-only ids out. A lost id 2 grants skill_gojo, while a lost id 27 grants
		// nothing because its only entry is paid-only.
		grantSelectAdvancements(sp, lostCtType, false);
	}

	/**
	 * Ids without a case, such as 3 or 7, return an empty array, so they grant no advancements
	 * even though some have starter items.
	 */
	private static String[] selectAdvancementsFor(int ctType) {
		return switch (ctType) {
			case 1 -> new String[]{"jujutsucraft:skill_sukuna"};
			case 2 -> new String[]{"jujutsucraft:skill_gojo"};
			case 4 -> new String[]{"jujutsucraft:skill_jogo"};
			case 5 -> new String[]{"jujutsucraft:skill_copy"};
			case 6 -> new String[]{"jujutsucraft:skill_ten_shadows_technique",
					"jujutsucraft:skill_divine_dogs"};
			case 8 -> new String[]{"jujutsucraft:skill_dagon"};
			case 9 -> new String[]{"jujutsucraft:skill_tsukumo"};
			case 10 -> new String[]{"jujutsucraft:skill_blood_manipulation"};
			case 11 -> new String[]{"jujutsucraft:skill_black_bird_manipulation"};
			case 13 -> new String[]{"jujutsucraft:skill_nanami"};
			case 14 -> new String[]{"jujutsucraft:skill_hanami"};
			case 15 -> new String[]{"jujutsucraft:observation_of_the_soul",
					"jujutsucraft:skill_mahito"};
			case 18 -> new String[]{"jujutsucraft:skill_geto"};
			case 19 -> new String[]{"jujutsucraft:skill_naoya"};
			case 24 -> new String[]{"jujutsucraft:skill_uraume"};
			// Ids 27 and 29 both map only to this paid-only advancement.
			case 27 -> new String[]{"jujutsucraft:mastery_domain_expansion"};
			case 29 -> new String[]{"jujutsucraft:mastery_domain_expansion"};
			case 31 -> new String[]{"jujutsucraft:mastery_simple_domain",
					"jujutsucraft:skill_new_shadow_style",
					"jujutsucraft:skill_new_shadow_style_lv_1"};
			case 48 -> new String[]{"jujutsucraft:skill_dabura"};
			// The only entry for -1 is paid-only, so it is granted only when paid-only grants are
			// allowed.
			case -1 -> new String[]{"jujutsucraft:reward_weapons"};
			default -> new String[0];
		};
	}

	/** Backs up the inventory, then strips every previously distributed item. */
	private static void removeOldDistributionItems(Player player) {
		// The backup runs before any slot is cleared, so the distributed items are still in the
		// inventory when it is taken.
		InventoryBackupStore.backup(player, "CT_START_ITEMS");
		Inventory inv = player.m_150109_();
		// The vanilla inventory's container size covers the main slots, armour and offhand, so
		// worn starter gear is stripped too.
		for (int i = 0; i < inv.m_6643_(); i++) {
			ItemStack st = inv.m_8020_(i);
			// Empty slots have nothing to check and are passed over.
			if (st.m_41619_()) {
				continue;
			}
			CompoundTag tag = st.m_41783_();
			// Stacks with no tag, or a tag without the flag, are kept, so only items stamped by
			// grant are removed. The whole stack is cleared whatever its count, e.g. all 16 nails
			// at once.
			if (tag != null && tag.m_128471_(TAG_DISTRIBUTION)) {
				inv.m_6836_(i, ItemStack.f_41583_);
			}
		}
	}

	/**
	 * Builds a new stack of one from the registry entry; the entry must already be registered when
	 * this runs.
	 */
	private static ItemStack st(RegistryObject<? extends Item> item) {
		return new ItemStack(item.get());
	}

	/**
	 * Same as above with an explicit count, used for the nail stack.
	 */
	private static ItemStack st(RegistryObject<? extends Item> item, int count) {
		return new ItemStack(item.get(), count);
	}

	/** Starter items for each CT id. */
	private static ItemStack[] itemsFor(int ctType) {
		// Each call builds new stacks, so no array or stack is shared between grants. Ids without
		// a case, such as 0, 25 or 35, give nothing.
		return switch (ctType) {
			case -1 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS),
					st(JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE),
					st(JujutsucraftModItems.GLASSES_MAKI_LEGGINGS), st(JujutsucraftModItems.UNIFORM_GOJO_BOOTS)};
			case 1 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_SUKUNA_FUSHIGURO_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS), st(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS)};
			case 2 -> new ItemStack[]{st(JujutsucraftModItems.BLINDFOLD_BANDAGE_HELMET),
					st(JujutsucraftModItems.SUNGLASSES_HELMET),
					st(JujutsucraftModItems.UNIFORM_GOJO_HELMET),
					st(JujutsucraftModItems.UNIFORM_GOJO_CHESTPLATE),
					st(JujutsucraftModItems.UNIFORM_GOJO_LEGGINGS),
					st(JujutsucraftModItems.UNIFORM_GOJO_BOOTS)};
			case 3 -> new ItemStack[]{st(JujutsucraftModItems.UNIFORM_NORMAL_HELMET),
					st(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE),
					st(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS),
					st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 4 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_JOGO_HELMET),
					st(JujutsucraftModItems.CLOTHES_JOGO_CHESTPLATE),
					st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 5 -> new ItemStack[]{st(JujutsucraftModItems.SWORD_OKKOTSU_YUTA),
					st(JujutsucraftModItems.UNIFORM_OKKOTSU_CHESTPLATE),
					st(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS), st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 6 -> new ItemStack[]{st(JujutsucraftModItems.HAIR_FUSHIGURO_MEGUMI_HELMET),
					st(JujutsucraftModItems.SWORD_BLACK)};
			case 7 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_HELMET),
					st(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_LEGGINGS),
					st(JujutsucraftModItems.CLOTHES_KASHIMO_HAJIME_BOOTS), st(JujutsucraftModItems.NYOI_STAFF)};
			case 8 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_DAGON_HELMET),
					st(JujutsucraftModItems.CLOTHES_DAGON_CHESTPLATE)};
			case 9 -> new ItemStack[]{st(JujutsucraftModItems.GARUDA_ITEM)};
			case 10 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_CHOSO_HELMET),
					st(JujutsucraftModItems.CLOTHES_CHOSO_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_FUSHIGURO_TOJI_LEGGINGS),
					st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 11 -> new ItemStack[]{st(JujutsucraftModItems.MEI_MEI_AXE)};
			case 12 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_ISHIGORI_HELMET),
					st(JujutsucraftModItems.CLOTHES_ISHIGORI_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_ISHIGORI_LEGGINGS), st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 13 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_NANAMI_HELMET),
					st(JujutsucraftModItems.CLOTHES_NANAMI_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_NANAMI_LEGGINGS), st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS),
					st(JujutsucraftModItems.WEAPON_NANAMI), st(JujutsucraftModItems.CURSED_TECHNIQUE_STARTER)};
			case 14 -> new ItemStack[]{st(JujutsucraftModItems.HANAMI_EYE_HELMET),
					st(JujutsucraftModItems.HANAMI_HAND), st(JujutsucraftModItems.CLOTHES_TODO_AOI_LEGGINGS)};
			case 15 -> new ItemStack[]{st(JujutsucraftModItems.MAHITO_HAND_1),
					st(JujutsucraftModItems.MAHITO_HAND_2)};
			case 16 -> new ItemStack[]{st(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET),
					st(JujutsucraftModItems.SWORD_OF_EXTERMINATION),
					st(JujutsucraftModItems.CLOTHES_ZENIN_2_LEGGINGS)};
			case 17 -> new ItemStack[]{st(JujutsucraftModItems.COSTUME_TAKABA_CHESTPLATE),
					st(JujutsucraftModItems.COSTUME_TAKABA_LEGGINGS), st(JujutsucraftModItems.COSTUME_TAKABA_BOOTS)};
			case 18 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_GETO_HELMET),
					st(JujutsucraftModItems.CLOTHES_GETO_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_GETO_LEGGINGS), st(JujutsucraftModItems.CLOTHES_GETO_BOOTS)};
			case 19 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_ZENIN_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS), st(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS),
					st(JujutsucraftModItems.KNIFE), st(JujutsucraftModItems.CURSED_TECHNIQUE_STARTER)};
			case 20 -> new ItemStack[]{st(JujutsucraftModItems.MUSCULAR_BODY_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_TODO_AOI_LEGGINGS), st(JujutsucraftModItems.UNIFORM_GOJO_BOOTS),
					st(JujutsucraftModItems.PENDANT_TODO_AOI), st(JujutsucraftModItems.CURSED_TECHNIQUE_STARTER)};
			case 21 -> new ItemStack[]{st(JujutsucraftModItems.UNIFORM_ITADORI_CHESTPLATE),
					st(JujutsucraftModItems.UNIFORM_ITADORI_LEGGINGS), st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 22 -> new ItemStack[]{st(JujutsucraftModItems.MUSCULAR_BODY_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_ZENIN_2_LEGGINGS), st(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS)};
			case 23 -> new ItemStack[]{st(JujutsucraftModItems.KUROURUSHI_BODY_HELMET),
					st(JujutsucraftModItems.KUROURUSHI_BODY_CHESTPLATE),
					st(JujutsucraftModItems.KUROURUSHI_BODY_LEGGINGS), st(JujutsucraftModItems.FESTER_LIFE_BLADE)};
			case 24 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_URAUME_HELMET),
					st(JujutsucraftModItems.CLOTHES_URAUME_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_URAUME_LEGGINGS), st(JujutsucraftModItems.CLOTHES_URAUME_BOOTS)};
			case 26 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_ZENIN_2_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_ZENIN_2_LEGGINGS), st(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS),
					st(JujutsucraftModItems.SWORD_OGI)};
			case 27 -> new ItemStack[]{st(JujutsucraftModItems.GAVEL),
					st(JujutsucraftModItems.UNIFORM_HIGURUMA_CHESTPLATE),
					st(JujutsucraftModItems.UNIFORM_HIGURUMA_LEGGINGS), st(JujutsucraftModItems.UNIFORM_GOJO_BOOTS)};
			case 28 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_ANGEL_HELMET),
					st(JujutsucraftModItems.CLOTHES_ANGEL_CHESTPLATE)};
			case 29 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_HELMET),
					st(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_LEGGINGS),
					st(JujutsucraftModItems.CLOTHES_HAKARI_KINJI_BOOTS)};
			case 30 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_MIGUEL_HELMET),
					st(JujutsucraftModItems.CLOTHES_MIGUEL_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_MIGUEL_LEGGINGS), st(JujutsucraftModItems.CLOTHES_MIGUEL_BOOTS)};
			case 31 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_KUSAKABE_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_KUSAKABE_LEGGINGS), st(JujutsucraftModItems.SWORD_KUSAKABE),
					st(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS)};
			case 32 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_ZENIN_2_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_ZENIN_2_LEGGINGS), st(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS)};
			case 33 -> new ItemStack[]{st(JujutsucraftModItems.ITEM_DOLL)};
			// The nails come as one stack of 16 next to a single hammer.
			case 34 -> new ItemStack[]{st(JujutsucraftModItems.NAIL, 16), st(JujutsucraftModItems.HAMMER)};
			case 36 -> new ItemStack[]{st(JujutsucraftModItems.BROOM), st(JujutsucraftModItems.CLOTHES_NISHIMIYA_HELMET)};
			case 38 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_URO_HELMET),
					st(JujutsucraftModItems.CLOTHES_URO_CHESTPLATE)};
			case 39 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_YOROZU_CHESTPLATE)};
			case 40 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_INO_TAKUMA_1_HELMET),
					st(JujutsucraftModItems.CLOTHES_INO_TAKUMA_1_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_INO_TAKUMA_1_LEGGINGS),
					st(JujutsucraftModItems.CLOTHES_INO_TAKUMA_1_BOOTS)};
			case 44 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_REGGIE_STAR_CHESTPLATE)};
			case 46 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_ZENIN_2_CHESTPLATE),
					st(JujutsucraftModItems.CLOTHES_ZENIN_2_LEGGINGS), st(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS)};
			case 48 -> new ItemStack[]{st(JujutsucraftModItems.CLOTHES_DABURA_KARABA_HELMET)};
			// Unknown or fractional-truncated ids land here and give an empty list, leaving only
			// the earlier removal pass in effect.
			default -> new ItemStack[0];
		};
	}
}
