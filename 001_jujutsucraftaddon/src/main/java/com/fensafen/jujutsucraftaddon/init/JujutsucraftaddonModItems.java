package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.item.Artifact2Item;
import com.fensafen.jujutsucraftaddon.item.Artifact3Item;
import com.fensafen.jujutsucraftaddon.item.Artifact4Item;
import com.fensafen.jujutsucraftaddon.item.Artifact5Item;
import com.fensafen.jujutsucraftaddon.item.ArtifactItem;
import com.fensafen.jujutsucraftaddon.item.CellphoneItem;
import com.fensafen.jujutsucraftaddon.item.ClanChangerItem;
import com.fensafen.jujutsucraftaddon.item.ClonerItem;
import com.fensafen.jujutsucraftaddon.item.CursedPowerLevelScrollItem;
import com.fensafen.jujutsucraftaddon.item.CursedWombItem;
import com.fensafen.jujutsucraftaddon.item.DisplayCTNumberItem;
import com.fensafen.jujutsucraftaddon.item.DisplayDomainItem;
import com.fensafen.jujutsucraftaddon.item.DisplaySkillItem;
import com.fensafen.jujutsucraftaddon.item.EaEnumaElishItem;
import com.fensafen.jujutsucraftaddon.item.ElementRestItem;
import com.fensafen.jujutsucraftaddon.item.FamousGradeRecommendationItem;
import com.fensafen.jujutsucraftaddon.item.HealthScrollItem;
import com.fensafen.jujutsucraftaddon.item.InvertedSpearChainItem;
import com.fensafen.jujutsucraftaddon.item.ItemDomainSizeSetItem;
import com.fensafen.jujutsucraftaddon.item.KenjakuBallItem;
import com.fensafen.jujutsucraftaddon.item.KimonoBlackItem;
import com.fensafen.jujutsucraftaddon.item.KimonoWhiteItem;
import com.fensafen.jujutsucraftaddon.item.KoganePointsItem;
import com.fensafen.jujutsucraftaddon.item.KokusenScrollItem;
import com.fensafen.jujutsucraftaddon.item.LockItem;
import com.fensafen.jujutsucraftaddon.item.MobTamerItem;
import com.fensafen.jujutsucraftaddon.item.ModernEraSorcererItem;
import com.fensafen.jujutsucraftaddon.item.MythicCTChangerItem;
import com.fensafen.jujutsucraftaddon.item.MythicClanChangerItem;
import com.fensafen.jujutsucraftaddon.item.NuhUhItem;
import com.fensafen.jujutsucraftaddon.item.PrisonRealmItem;
import com.fensafen.jujutsucraftaddon.item.ProfessionItem;
import com.fensafen.jujutsucraftaddon.item.RaceChangerItem;
import com.fensafen.jujutsucraftaddon.item.RandomCTChangerItem;
import com.fensafen.jujutsucraftaddon.item.ReverseLevelScrollItem;
import com.fensafen.jujutsucraftaddon.item.SacredExcaliburItem;
import com.fensafen.jujutsucraftaddon.item.SimpleDomainScrollItem;
import com.fensafen.jujutsucraftaddon.item.SpecialGrade1RecommendationItem;
import com.fensafen.jujutsucraftaddon.item.StrongestOfHistoryRecommendationItem;
import com.fensafen.jujutsucraftaddon.item.SungJinWooItem;
import com.fensafen.jujutsucraftaddon.item.SwordMasterSwordItem;
import com.fensafen.jujutsucraftaddon.item.SwordOkkotsuTwoItem;
import com.fensafen.jujutsucraftaddon.item.TaggingItem;
import com.fensafen.jujutsucraftaddon.item.TengenItem;
import com.fensafen.jujutsucraftaddon.item.TraitRecommendationItem;
import com.fensafen.jujutsucraftaddon.item.TrueWukongStaffItem;
import com.fensafen.jujutsucraftaddon.item.VibraslapItem;
import com.fensafen.jujutsucraftaddon.item.VowSlotTalismanItem;
import com.fensafen.jujutsucraftaddon.item.YutaRingItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Item registry. The registry name of each entry is the lower-case field name; the ids that other
 * code looks up by string (for example "jujutsucraftaddon:artifact_2" in the quest reward pools)
 * follow the same rule.
 */
public class JujutsucraftaddonModItems {
	public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, JujutsucraftaddonMod.MODID);
	public static final RegistryObject<Item> ARTIFACT = REGISTRY.register("artifact", () -> new ArtifactItem());
	public static final RegistryObject<Item> ARTIFACT_2 = REGISTRY.register("artifact_2", () -> new Artifact2Item());
	public static final RegistryObject<Item> ARTIFACT_3 = REGISTRY.register("artifact_3", () -> new Artifact3Item());
	public static final RegistryObject<Item> ARTIFACT_4 = REGISTRY.register("artifact_4", () -> new Artifact4Item());
	public static final RegistryObject<Item> ARTIFACT_5 = REGISTRY.register("artifact_5", () -> new Artifact5Item());
	public static final RegistryObject<Item> CELLPHONE = REGISTRY.register("cellphone", () -> new CellphoneItem());
	public static final RegistryObject<Item> CLAN_CHANGER = REGISTRY.register("clan_changer", () -> new ClanChangerItem());
	public static final RegistryObject<Item> CLONER = REGISTRY.register("cloner", () -> new ClonerItem());
	public static final RegistryObject<Item> CURSED_FRAGMENT = REGISTRY.register("cursed_fragment", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> CURSED_POWER_LEVEL_SCROLL = REGISTRY.register("cursed_power_level_scroll", () -> new CursedPowerLevelScrollItem());
	public static final RegistryObject<Item> CURSED_WOMB = REGISTRY.register("cursed_womb", () -> new CursedWombItem());
	public static final RegistryObject<Item> DISPLAY_CT_NUMBER = REGISTRY.register("display_ct_number", () -> new DisplayCTNumberItem());
	public static final RegistryObject<Item> DISPLAY_DOMAIN = REGISTRY.register("display_domain", () -> new DisplayDomainItem());
	public static final RegistryObject<Item> DISPLAY_SKILL = REGISTRY.register("display_skill", () -> new DisplaySkillItem());
	public static final RegistryObject<Item> EA_ENUMA_ELISH = REGISTRY.register("ea_enuma_elish", () -> new EaEnumaElishItem());
	public static final RegistryObject<Item> ELEMENT_REST = REGISTRY.register("element_rest", () -> new ElementRestItem());
	public static final RegistryObject<Item> FAMOUS_GRADE_RECOMMENDATION = REGISTRY.register("famous_grade_recommendation", () -> new FamousGradeRecommendationItem());
	public static final RegistryObject<Item> FINGER = REGISTRY.register("finger", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> HEALTH_SCROLL = REGISTRY.register("health_scroll", () -> new HealthScrollItem());
	public static final RegistryObject<Item> INVERTED_SPEAR_CHAIN = REGISTRY.register("inverted_spear_chain", () -> new InvertedSpearChainItem());
	public static final RegistryObject<Item> ITEM_DOMAIN_SIZE_SET = REGISTRY.register("item_domain_size_set", () -> new ItemDomainSizeSetItem());
	public static final RegistryObject<Item> JUJUTSU_COIN = REGISTRY.register("jujutsu_coin", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> KENJAKU_BALL = REGISTRY.register("kenjaku_ball", () -> new KenjakuBallItem());
	public static final RegistryObject<Item> KIMONO_BLACK_CHESTPLATE = REGISTRY.register("kimono_black_chestplate", () -> new KimonoBlackItem.Chestplate());
	public static final RegistryObject<Item> KIMONO_BLACK_LEGGINGS = REGISTRY.register("kimono_black_leggings", () -> new KimonoBlackItem.Leggings());
	public static final RegistryObject<Item> KIMONO_WHITE_CHESTPLATE = REGISTRY.register("kimono_white_chestplate", () -> new KimonoWhiteItem.Chestplate());
	public static final RegistryObject<Item> KIMONO_WHITE_LEGGINGS = REGISTRY.register("kimono_white_leggings", () -> new KimonoWhiteItem.Leggings());
	public static final RegistryObject<Item> KOGANE_POINTS = REGISTRY.register("kogane_points", () -> new KoganePointsItem());
	public static final RegistryObject<Item> KOKUSEN_SCROLL = REGISTRY.register("kokusen_scroll", () -> new KokusenScrollItem());
	public static final RegistryObject<Item> LOCK_ITEM = REGISTRY.register("lock_item", () -> new LockItem());
	public static final RegistryObject<Item> MOB_TAMER = REGISTRY.register("mob_tamer", () -> new MobTamerItem());
	public static final RegistryObject<Item> MODERN_ERA_SORCERER = REGISTRY.register("modern_era_sorcerer", () -> new ModernEraSorcererItem());
	public static final RegistryObject<Item> MYTHIC_CLAN_CHANGER = REGISTRY.register("mythic_clan_changer", () -> new MythicClanChangerItem());
	public static final RegistryObject<Item> MYTHIC_CT_CHANGER = REGISTRY.register("mythic_ct_changer", () -> new MythicCTChangerItem());
	public static final RegistryObject<Item> NUH_UH = REGISTRY.register("nuh_uh", () -> new NuhUhItem());
	public static final RegistryObject<Item> PRISON_REALM = REGISTRY.register("prison_realm", () -> new PrisonRealmItem());
	public static final RegistryObject<Item> PROFESSION = REGISTRY.register("profession", () -> new ProfessionItem());
	public static final RegistryObject<Item> RACE_CHANGER = REGISTRY.register("race_changer", () -> new RaceChangerItem());
	public static final RegistryObject<Item> RANDOM_CT_CHANGER = REGISTRY.register("random_ct_changer", () -> new RandomCTChangerItem());
	public static final RegistryObject<Item> REVERSE_LEVEL_SCROLL = REGISTRY.register("reverse_level_scroll", () -> new ReverseLevelScrollItem());
	public static final RegistryObject<Item> SACRED_EXCALIBUR = REGISTRY.register("sacred_excalibur", () -> new SacredExcaliburItem());
	public static final RegistryObject<Item> SIMPLE_DOMAIN_SCROLL = REGISTRY.register("simple_domain_scroll", () -> new SimpleDomainScrollItem());
	public static final RegistryObject<Item> SPECIAL_GRADE_1_RECOMMENDATION = REGISTRY.register("special_grade_1_recommendation", () -> new SpecialGrade1RecommendationItem());
	public static final RegistryObject<Item> STRONGEST_OF_HISTORY_RECOMMENDATION = REGISTRY.register("strongest_of_history_recommendation", () -> new StrongestOfHistoryRecommendationItem());
	public static final RegistryObject<Item> SUKUNA_ARMOR_THREE_CHESTPLATE = REGISTRY.register("sukuna_armor_three_chestplate", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> SUKUNA_ARMOR_THREE_HELMET = REGISTRY.register("sukuna_armor_three_helmet", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> SUNG_JIN_WOO_CHESTPLATE = REGISTRY.register("sung_jin_woo_chestplate", () -> new SungJinWooItem.Chestplate());
	public static final RegistryObject<Item> SUNG_JIN_WOO_LEGGINGS = REGISTRY.register("sung_jin_woo_leggings", () -> new SungJinWooItem.Leggings());
	public static final RegistryObject<Item> SWORD_JIN_WOO = REGISTRY.register("sword_jin_woo", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> SWORD_JIN_WOO_TWO = REGISTRY.register("sword_jin_woo_two", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> SWORD_MASTER_SWORD = REGISTRY.register("sword_master_sword", () -> new SwordMasterSwordItem());
	public static final RegistryObject<Item> SWORD_OKKOTSU = REGISTRY.register("sword_okkotsu", () -> new Item(new Item.Properties()));
	public static final RegistryObject<Item> SWORD_OKKOTSU_TWO = REGISTRY.register("sword_okkotsu_two", () -> new SwordOkkotsuTwoItem());
	public static final RegistryObject<Item> TAGGING = REGISTRY.register("tagging", () -> new TaggingItem());
	public static final RegistryObject<Item> TENGEN = REGISTRY.register("tengen", () -> new TengenItem());
	public static final RegistryObject<Item> TRAIT_RECOMMENDATION = REGISTRY.register("trait_recommendation", () -> new TraitRecommendationItem());
	public static final RegistryObject<Item> TRUE_WUKONG_STAFF = REGISTRY.register("true_wukong_staff", () -> new TrueWukongStaffItem());
	public static final RegistryObject<Item> VIBRASLAP = REGISTRY.register("vibraslap", () -> new VibraslapItem());
	public static final RegistryObject<Item> VOW_SLOT_TALISMAN = REGISTRY.register("vow_slot_talisman", () -> new VowSlotTalismanItem());
	public static final RegistryObject<Item> YUTA_RING = REGISTRY.register("yuta_ring", () -> new YutaRingItem());
	// Players place the claim anchor, so its block has an item form.
	public static final RegistryObject<Item> CLAIM_ANCHOR = block(JujutsucraftaddonModBlocks.CLAIM_ANCHOR);

	private static RegistryObject<Item> block(RegistryObject<Block> block) {
		return REGISTRY.register(block.getId().m_135815_(), () -> new BlockItem(block.get(), new Item.Properties()));
	}
}
