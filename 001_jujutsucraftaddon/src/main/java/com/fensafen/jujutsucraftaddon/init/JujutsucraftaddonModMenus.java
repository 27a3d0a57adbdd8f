/*
 * Holds a DeferredRegister of menu types under the mod id and one RegistryObject per menu, each
 * built from its menu class constructor through IForgeMenuType.create, which lets the server send
 * an extra data buffer when it opens the menu. Nothing is registered while the fields initialise:
 * each supplier runs only once REGISTRY has been registered on the mod event bus and the menu
 * registry event fires, and only then does each RegistryObject resolve to its MenuType. Calling
 * get on one of these fields before that point fails, so code that opens a menu must run after
 * registration.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.world.inventory.CTChangerMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.ClanChangeMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.CursedEnergySelectorMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.ElementsMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.EnchantYorozuMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.EvidenceGUIMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.GojoTrainMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.KenjakuBodySwapMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.KoganeUIMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.MegumiShadowStorageMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.NewTabMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.ProfessionGUIMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest10Menu;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest11Menu;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest13Menu;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest6Menu;
import com.fensafen.jujutsucraftaddon.world.inventory.Quest7Menu;
import com.fensafen.jujutsucraftaddon.world.inventory.RaceChangeMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.SkillTreeMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.SkillTreeSPMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.StorageArmoryMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.StoryModeCharacterMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.TestrMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.TraitChangeMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.WorldSkillMenu;
import com.fensafen.jujutsucraftaddon.world.inventory.YutaStorageMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu type registry. The screens for these menus are bound on the client in
 * JujutsucraftaddonModScreens.
 */
public class JujutsucraftaddonModMenus {
	/**
	 * Every entry below goes through this one register, so all ids share the mod's namespace, and
	 * registering the same id twice throws while the class initialises.
	 */
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.MENU_TYPES, JujutsucraftaddonMod.MODID);
	/**
	 * The string is the registry path, so the full id is the mod id followed by clan_change; the
	 * constructor reference must match IForgeMenuType's factory shape of window id, player
	 * inventory and extra data buffer, or the line does not compile.
	 */
	public static final RegistryObject<MenuType<ClanChangeMenu>> CLAN_CHANGE = REGISTRY.register("clan_change", () -> IForgeMenuType.create(ClanChangeMenu::new));
	public static final RegistryObject<MenuType<CTChangerMenu>> CT_CHANGER = REGISTRY.register("ct_changer", () -> IForgeMenuType.create(CTChangerMenu::new));
	public static final RegistryObject<MenuType<CursedEnergySelectorMenu>> CURSED_ENERGY_SELECTOR = REGISTRY.register("cursed_energy_selector", () -> IForgeMenuType.create(CursedEnergySelectorMenu::new));
	public static final RegistryObject<MenuType<ElementsMenu>> ELEMENTS = REGISTRY.register("elements", () -> IForgeMenuType.create(ElementsMenu::new));
	public static final RegistryObject<MenuType<EnchantYorozuMenu>> ENCHANT_YOROZU = REGISTRY.register("enchant_yorozu", () -> IForgeMenuType.create(EnchantYorozuMenu::new));
	public static final RegistryObject<MenuType<EvidenceGUIMenu>> EVIDENCE_GUI = REGISTRY.register("evidence_gui", () -> IForgeMenuType.create(EvidenceGUIMenu::new));
	public static final RegistryObject<MenuType<GojoTrainMenu>> GOJO_TRAIN = REGISTRY.register("gojo_train", () -> IForgeMenuType.create(GojoTrainMenu::new));
	public static final RegistryObject<MenuType<KenjakuBodySwapMenu>> KENJAKU_BODY_SWAP = REGISTRY.register("kenjaku_body_swap", () -> IForgeMenuType.create(KenjakuBodySwapMenu::new));
	public static final RegistryObject<MenuType<KoganeUIMenu>> KOGANE_UI = REGISTRY.register("kogane_ui", () -> IForgeMenuType.create(KoganeUIMenu::new));
	/**
	 * Ids are lowercase with underscores, as resource locations require; an id with an uppercase
	 * letter would be rejected when it is turned into a resource location.
	 */
	public static final RegistryObject<MenuType<MegumiShadowStorageMenu>> MEGUMI_SHADOW_STORAGE = REGISTRY.register("megumi_shadow_storage", () -> IForgeMenuType.create(MegumiShadowStorageMenu::new));
	public static final RegistryObject<MenuType<NewTabMenu>> NEW_TAB = REGISTRY.register("new_tab", () -> IForgeMenuType.create(NewTabMenu::new));
	public static final RegistryObject<MenuType<ProfessionGUIMenu>> PROFESSION_GUI = REGISTRY.register("profession_gui", () -> IForgeMenuType.create(ProfessionGUIMenu::new));
	/**
	 * Quest menus exist only for the numbers 6, 7, 10, 11 and 13, each as its own menu type with
	 * its own id, so a quest without an entry here has no menu type of its own.
	 */
	public static final RegistryObject<MenuType<Quest6Menu>> QUEST_6 = REGISTRY.register("quest_6", () -> IForgeMenuType.create(Quest6Menu::new));
	public static final RegistryObject<MenuType<Quest7Menu>> QUEST_7 = REGISTRY.register("quest_7", () -> IForgeMenuType.create(Quest7Menu::new));
	public static final RegistryObject<MenuType<Quest10Menu>> QUEST_10 = REGISTRY.register("quest_10", () -> IForgeMenuType.create(Quest10Menu::new));
	public static final RegistryObject<MenuType<Quest11Menu>> QUEST_11 = REGISTRY.register("quest_11", () -> IForgeMenuType.create(Quest11Menu::new));
	public static final RegistryObject<MenuType<Quest13Menu>> QUEST_13 = REGISTRY.register("quest_13", () -> IForgeMenuType.create(Quest13Menu::new));
	public static final RegistryObject<MenuType<RaceChangeMenu>> RACE_CHANGE = REGISTRY.register("race_change", () -> IForgeMenuType.create(RaceChangeMenu::new));
	public static final RegistryObject<MenuType<SkillTreeMenu>> SKILL_TREE = REGISTRY.register("skill_tree", () -> IForgeMenuType.create(SkillTreeMenu::new));
	public static final RegistryObject<MenuType<SkillTreeSPMenu>> SKILL_TREE_SP = REGISTRY.register("skill_tree_sp", () -> IForgeMenuType.create(SkillTreeSPMenu::new));
	public static final RegistryObject<MenuType<StorageArmoryMenu>> STORAGE_ARMORY = REGISTRY.register("storage_armory", () -> IForgeMenuType.create(StorageArmoryMenu::new));
	public static final RegistryObject<MenuType<StoryModeCharacterMenu>> STORY_MODE_CHARACTER = REGISTRY.register("story_mode_character", () -> IForgeMenuType.create(StoryModeCharacterMenu::new));
	public static final RegistryObject<MenuType<TestrMenu>> TESTR = REGISTRY.register("testr", () -> IForgeMenuType.create(TestrMenu::new));
	public static final RegistryObject<MenuType<TraitChangeMenu>> TRAIT_CHANGE = REGISTRY.register("trait_change", () -> IForgeMenuType.create(TraitChangeMenu::new));
	public static final RegistryObject<MenuType<WorldSkillMenu>> WORLD_SKILL = REGISTRY.register("world_skill", () -> IForgeMenuType.create(WorldSkillMenu::new));
	/**
	 * Each of these suppliers builds a new MenuType when the registry event runs, and that
	 * instance is the one every later get on the field returns.
	 */
	public static final RegistryObject<MenuType<YutaStorageMenu>> YUTA_STORAGE = REGISTRY.register("yuta_storage", () -> IForgeMenuType.create(YutaStorageMenu::new));
}
