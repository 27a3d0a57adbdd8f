/*
 * Adds explanatory lines to the hover tooltips of a fixed set of items from the base mod and the
 * addon. The Forge tooltip handler passes the event's stack and its live tooltip list to a private
 * worker. A public two-argument overload lets other code run the same logic without an event. The
 * worker compares the stack's item against each registered item in a separate if, so the order of
 * the blocks sets the order in which lines are added.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class RenderFingerToolTipEvent {
	/**
	 * Tooltips are built on the client only, so this handler is stripped from dedicated servers.
	 */
	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void onItemTooltip(ItemTooltipEvent event) {
		execute(event, event.getItemStack(), event.getToolTip());
	}

	/**
	 * Passes a null event, which is harmless because the worker never reads it.
	 */
	public static void execute(ItemStack itemstack, List<Component> tooltip) {
		execute(null, itemstack, tooltip);
	}

	private static void execute(@Nullable Event event, ItemStack itemstack, List<Component> tooltip) {
		// Only the tooltip list is null-checked, so callers must still pass a non-null stack.
		if (tooltip == null)
			return;
		// These two lines are inserted at indexes 1 and 2, right below the item name at index 0,
		// ahead of any other lines. List.add(index) needs index <= size, so a tooltip of one line
		// grows to three, but an empty list would throw on add(1).
		if (itemstack.m_41720_() == (JujutsucraftModItems.HITEN.get()).m_5456_()) {
			tooltip.add(1, Component.m_237113_("[Sukuna Clan+CT] M1 hits can trigger a true-damage slash. Cooldown: 20s"));
			tooltip.add(2, Component.m_237113_("[Sukuna Clan+CT] Right click grants short flight for 5 seconds"));
		}
		// Unlike the block above, these lines are appended after whatever the tooltip already
		// holds, in the order written.
		if (itemstack.m_41720_() == (JujutsucraftModItems.SUKUNA_FINGER.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Info] Only the first finger eaten has the possession chance"));
			tooltip.add(Component.m_237113_("[Info] Creative mode ignores the chance and CT rules"));
			tooltip.add(Component.m_237113_("[Info] Sukuna can take over your body when you eat it"));
			tooltip.add(Component.m_237113_("[Info] Survival use is limited to Itadori, Sukuna and Megumi routes"));
			tooltip.add(Component.m_237113_("[Chance] Normal: 10%"));
			tooltip.add(Component.m_237113_("[Chance] Itadori clan: 25%"));
			tooltip.add(Component.m_237113_("[Chance] Sukuna clan: 50%"));
			tooltip.add(Component.m_237113_("[Chance] Fallen One trait: 100%"));
			tooltip.add(Component.m_237113_("[Important Info] You can disable takeover in gamerule jjkuSukunaPossession"));
			tooltip.add(Component.m_237113_("[Important Info] Sukuna can also take over nearby players"));
		}
		if (itemstack.m_41720_() == (JujutsucraftModItems.ITEM_MASTER_SIX_EYES.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Info] Creative-only item"));
		}
		// This check compares the item with the registry object's get() value directly, without
		// going through m_5456_ as the other checks do.
		if (itemstack.m_41720_() == JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get()) {
			tooltip.add(Component.m_237113_("[Info] Visual Effects mod is still recommended for the best experience"));
			tooltip.add(Component.m_237113_("[Important Info] Review keybinds before using it"));
		}
		// The rest of the checks match the addon's own items and use the same append-at-end
		// pattern.
		if (itemstack.m_41720_() == (JujutsucraftaddonModItems.TRAIT_RECOMMENDATION.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Info] Consumes 1 item and always grants 1 trait"));
			tooltip.add(Component.m_237113_("[Info] Use the Trait Codex to bank strong rolls in the 3 storage slots"));
			tooltip.add(Component.m_237113_("[Info] Re-open Combat Systems after equipping to review the new passive"));
		}
		if (itemstack.m_41720_() == (JujutsucraftaddonModItems.CELLPHONE.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Important Info] Check keybinds and open the JJK Menu tabs"));
			tooltip.add(Component.m_237113_("[Important Info] History routes now live inside the main JJK Menu tabs"));
			tooltip.add(Component.m_237113_("[Important Info] Gojo and Sukuna history still require the correct clan and base CT"));
			tooltip.add(Component.m_237113_("[Important Info] Utility Systems controls fog, impact frames and HUD presentation"));
			tooltip.add(Component.m_237113_("[Important Info] Combat Systems explains Black Flash, domains, vows and traits"));
			tooltip.add(Component.m_237113_("[Important Info] Clan Codex, Trait Codex and Reroll Shop centralize rerolls and storage"));
		}
		if (itemstack.m_41720_() == (JujutsucraftaddonModItems.RACE_CHANGER.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Important Info] Changes your race. There are 3 route types."));
			tooltip.add(Component.m_237113_("[Race] Sorcerer: can learn Output, RCT Mastery, RCT Burnout and Simple Domain"));
			tooltip.add(Component.m_237113_("[Race] Cursed Spirit: regen, more resistance and lower cooldowns"));
			tooltip.add(Component.m_237113_("[Race] Vessel: higher potential and stronger attribute growth"));
		}
		if (itemstack.m_41720_() == (JujutsucraftaddonModItems.CLAN_CHANGER.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Important Info] Rates are configurable in the clan-rate config files"));
			tooltip.add(Component.m_237113_("[Important Info] Clans can add Black Flash odds, progression bonuses and unique buffs"));
			tooltip.add(Component.m_237113_("[Important Info] Good clans can be stored in the 3 codex slots and equipped later"));
		}
		if (itemstack.m_41720_() == (JujutsucraftaddonModItems.RANDOM_CT_CHANGER.get()).m_5456_()) {
			tooltip.add(Component.m_237113_("[Important Info] Rates are configurable in the CT config files"));
			tooltip.add(Component.m_237113_("[Important Info] Use with gamerule jjkuRandomCT when servers want CTs to stay random"));
		}
	}
}
