/*
 * Registers a client-side screen factory for each of the addon's menu types, so that when the game
 * opens one of these menus on the client, the matching screen class is built to display it. The
 * registrations run once, during client setup, and must be in place before any of these menus
 * opens on the client. A menu type left out of this list has no screen to show.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.client.gui.CTChangerScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ClanChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.CursedEnergySelectorScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ElementsScreen;
import com.fensafen.jujutsucraftaddon.client.gui.EnchantYorozuScreen;
import com.fensafen.jujutsucraftaddon.client.gui.EvidenceGUIScreen;
import com.fensafen.jujutsucraftaddon.client.gui.GojoTrainScreen;
import com.fensafen.jujutsucraftaddon.client.gui.KenjakuBodySwapScreen;
import com.fensafen.jujutsucraftaddon.client.gui.KoganeUIScreen;
import com.fensafen.jujutsucraftaddon.client.gui.MegumiShadowStorageScreen;
import com.fensafen.jujutsucraftaddon.client.gui.NewTabScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ProfessionGUIScreen;
import com.fensafen.jujutsucraftaddon.client.gui.Quest13Screen;
import com.fensafen.jujutsucraftaddon.client.gui.Quest6Screen;
import com.fensafen.jujutsucraftaddon.client.gui.Quest7Screen;
import com.fensafen.jujutsucraftaddon.client.gui.RaceChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.SkillTreeSPScreen;
import com.fensafen.jujutsucraftaddon.client.gui.SkillTreeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.StorageArmoryScreen;
import com.fensafen.jujutsucraftaddon.client.gui.StoryModeCharacterScreen;
import com.fensafen.jujutsucraftaddon.client.gui.TestrScreen;
import com.fensafen.jujutsucraftaddon.client.gui.TraitChangeScreen;
import com.fensafen.jujutsucraftaddon.client.gui.WorldSkillScreen;
import com.fensafen.jujutsucraftaddon.client.gui.YutaStorageScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Subscribed on the mod event bus and only on the physical client, so a dedicated server never
 * loads these screen classes.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class JujutsucraftaddonModScreens {
	/**
	 * Called by the mod loader when the client setup phase starts; registry events fire before
	 * this phase, so each get() below resolves to an already registered menu type.
	 */
	@SubscribeEvent
	public static void clientLoad(FMLClientSetupEvent event) {
		// Setup handlers may run off the main thread, and the screen table is a plain shared map,
		// so all registrations are deferred to the main thread through enqueueWork.
		event.enqueueWork(() -> {
			// Each call binds one menu type to a screen constructor reference; registering the
			// same menu type twice throws, so each type must appear only once in this list.
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.EVIDENCE_GUI.get(), EvidenceGUIScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.RACE_CHANGE.get(), RaceChangeScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.YUTA_STORAGE.get(), YutaStorageScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.STORAGE_ARMORY.get(), StorageArmoryScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.CLAN_CHANGE.get(), ClanChangeScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.TESTR.get(), TestrScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.WORLD_SKILL.get(), WorldSkillScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.CT_CHANGER.get(), CTChangerScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.KENJAKU_BODY_SWAP.get(), KenjakuBodySwapScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.KOGANE_UI.get(), KoganeUIScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.CURSED_ENERGY_SELECTOR.get(), CursedEnergySelectorScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.PROFESSION_GUI.get(), ProfessionGUIScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.ELEMENTS.get(), ElementsScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.SKILL_TREE.get(), SkillTreeScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.SKILL_TREE_SP.get(), SkillTreeSPScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.GOJO_TRAIN.get(), GojoTrainScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.ENCHANT_YOROZU.get(), EnchantYorozuScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.NEW_TAB.get(), NewTabScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.QUEST_6.get(), Quest6Screen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.QUEST_7.get(), Quest7Screen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.QUEST_13.get(), Quest13Screen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.STORY_MODE_CHARACTER.get(), StoryModeCharacterScreen::new);
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.TRAIT_CHANGE.get(), TraitChangeScreen::new);

			// Order does not matter: each registration is independent, and this last one is bound
			// the same way as the others.
			MenuScreens.m_96206_(JujutsucraftaddonModMenus.MEGUMI_SHADOW_STORAGE.get(), MegumiShadowStorageScreen::new);
		});
	}
}
