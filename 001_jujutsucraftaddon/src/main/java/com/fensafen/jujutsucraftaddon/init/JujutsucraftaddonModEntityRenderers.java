/*
 * Binds each addon entity type, plus one base-mod type, to the factory the client uses to create
 * its renderer. This happens when Forge posts the RegisterRenderers event on the mod bus. Most
 * lines pass a renderer constructor reference. The dungeon bosses all share DungeonBossRenderer.
 * Nine bosses get a lambda that builds TechniqueBossRenderer with a texture file name. The final
 * call redirects the base mod's GARUDA type to an addon renderer.
 */
package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.client.renderer.BlackHoleChargingRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.BlackHoleLensRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.Blackhole3dRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.BossArenaVisualRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.BossCleaveVisualRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.BossDebrisRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.BossSeveredArmRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.BossTechniqueProjectileRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.CloneRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.DarknessBossRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.EmbeddedWeaponRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.FakeClonesRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.FakePurpleClonesRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.GarudaReplacedRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.GiantShockwaveRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.GilgameshGateRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.MirrorCloneRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiBloodNeedleRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiBloodShieldRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiDebrisRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiHighOutputSlashRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiNpcRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiSwarmRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ModuleYujiVisualRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.PlanksSteveRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.PrisonRealmSealRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ShadowProgenyRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SpaceRissGarudaRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SpaceRissRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SukunaCloseDismantleRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SukunaDismantleNetRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SukunaDismantleSlashRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SukunaHeianBossRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.SukunaNetDismantleRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.TechniqueBossRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.TengenBossRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.ThrownHitenRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.TrainingSpiritRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.TsukumoShockwaveRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.TsukumoStrikeGarudaRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.UroSkySurfaceRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.WoodDomainBoltRenderer;
import com.fensafen.jujutsucraftaddon.client.renderer.dungeon.DungeonBossRenderer;
import com.fensafen.jujutsucraftaddon.entity.AshMenagerieBossEntity;
import com.fensafen.jujutsucraftaddon.entity.CarrionRequiemBossEntity;
import com.fensafen.jujutsucraftaddon.entity.CatacombMoldBossEntity;
import com.fensafen.jujutsucraftaddon.entity.GallowsWeaveBossEntity;
import com.fensafen.jujutsucraftaddon.entity.GilgameshBossEntity;
import com.fensafen.jujutsucraftaddon.entity.IdolOfHungerBossEntity;
import com.fensafen.jujutsucraftaddon.entity.SharinganBossEntity;
import com.fensafen.jujutsucraftaddon.entity.UdyrBossEntity;
import com.fensafen.jujutsucraftaddon.entity.ZeusBossEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entity renderers (client, mod bus). The Wood technique types are registered by client.WoodClient. The special-grade
 * bosses without a renderer of their own share TechniqueBossRenderer, one texture each, named after the boss's id.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class JujutsucraftaddonModEntityRenderers {
	/**
	 * Forge finds this static method through the class annotation. Because the annotation is
	 * limited to Dist.CLIENT, it is subscribed only on the client, and a dedicated server never
	 * loads the renderer classes named here. It only registers factories; no renderer object
	 * exists until the client builds its renderers.
	 */
	@SubscribeEvent
	public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Each RegistryObject.get() needs its entity type to be registered already, or it throws.
		// Entity types are registered before this client event is posted. The three black hole
		// types each get a renderer of their own.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BLACKHOLE_3D.get(), Blackhole3dRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BLACKHOLE_LENS.get(), BlackHoleLensRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BLACK_HOLE_CHARGING.get(), BlackHoleChargingRenderer::new);
		// The five boss helper types, from arena visual to technique projectile, each map to a
		// renderer class with the matching name.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BOSS_ARENA_VISUAL.get(), BossArenaVisualRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BOSS_CLEAVE_VISUAL.get(), BossCleaveVisualRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BOSS_DEBRIS.get(), BossDebrisRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BOSS_SEVERED_ARM.get(), BossSeveredArmRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.BOSS_TECHNIQUE_PROJECTILE.get(), BossTechniqueProjectileRenderer::new);
		// CLONE is bound here. The other two clone types appear further down as FAKE_CLONES and
		// PURPLE_CLONES, each with its own renderer class.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.CLONE.get(), CloneRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DARKNESS_BOSS.get(), DarknessBossRenderer::new);
		// The nineteen dungeon types through DUNGEON_YUTA all use DungeonBossRenderer::new. A new
		// dungeon boss type needs a line of its own here, or the client has no renderer for it.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_CHOSO.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_DAGON.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_GETO.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_HAKARI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_HANAMI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_KUSAKABE.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_LARUE.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_MAHITO.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_MAKI_ZENIN.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_MEGUMI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_MEI_MEI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_NANAMI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_ROZETSU.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_SUKUNA.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_SUKUNA_NO_SHIRT.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_TODO.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_YUJI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_YUKI.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.DUNGEON_YUTA.get(), DungeonBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.FAKE_CLONES.get(), FakeClonesRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.GIANT_SHOCKWAVE.get(), GiantShockwaveRenderer::new);
		// The type and renderer names differ here: GILGAMESH_EMBEDDED_WEAPON is drawn by
		// EmbeddedWeaponRenderer.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.GILGAMESH_EMBEDDED_WEAPON.get(), EmbeddedWeaponRenderer::new);
		// GILGAMESH_GATE is a separate type from GILGAMESH_BOSS, which is bound near the end
		// through TechniqueBossRenderer.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.GILGAMESH_GATE.get(), GilgameshGateRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MIRROR_CLONE.get(), MirrorCloneRenderer::new);
		// Seven MODULE_YUJI types follow. The NPC itself goes to ModuleYujiNpcRenderer, whose name
		// adds Npc; the other six match their type names.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI.get(), ModuleYujiNpcRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI_BLOOD_NEEDLE.get(), ModuleYujiBloodNeedleRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI_BLOOD_SHIELD.get(), ModuleYujiBloodShieldRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI_DEBRIS.get(), ModuleYujiDebrisRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI_HIGH_OUTPUT_SLASH.get(), ModuleYujiHighOutputSlashRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI_SWARM.get(), ModuleYujiSwarmRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.MODULE_YUJI_VISUAL.get(), ModuleYujiVisualRenderer::new);
		// PLANKS_STEVE and PRISON_REALM_SEAL each have a dedicated renderer.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.PLANKS_STEVE.get(), PlanksSteveRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.PRISON_REALM_SEAL.get(), PrisonRealmSealRenderer::new);
		// The field name PURPLE_CLONES lacks the Fake prefix that its renderer,
		// FakePurpleClonesRenderer, has, so search by the renderer name when tracing it.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.PURPLE_CLONES.get(), FakePurpleClonesRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SHADOW_PROGENY.get(), ShadowProgenyRenderer::new);
		// SPACE_RISS and SPACE_RISS_GARUDA are separate types with separate renderers, and so are
		// TSUKUMO_SHOCKWAVE and TSUKUMO_STRIKE_GARUDA further down.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SPACE_RISS.get(), SpaceRissRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SPACE_RISS_GARUDA.get(), SpaceRissGarudaRenderer::new);
		// SUKUNA_DISMANTLE_NET and SUKUNA_NET_DISMANTLE are two distinct types. Each is bound to
		// the renderer whose words run in the same order, so take care not to swap them.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SUKUNA_CLOSE_DISMANTLE.get(), SukunaCloseDismantleRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SUKUNA_DISMANTLE_NET.get(), SukunaDismantleNetRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SUKUNA_DISMANTLE_SLASH.get(), SukunaDismantleSlashRenderer::new);
		// The Heian boss has its own renderer, unlike the nine bosses registered through lambdas
		// below.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SUKUNA_HEIAN_BOSS.get(), SukunaHeianBossRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SUKUNA_NET_DISMANTLE.get(), SukunaNetDismantleRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.TENGEN_BOSS.get(), TengenBossRenderer::new);
		// THROWN_HITEN, TRAINING_SPIRIT and the Tsukumo shockwave each map one to one to a
		// renderer with the matching name.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.THROWN_HITEN.get(), ThrownHitenRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.TRAINING_SPIRIT.get(), TrainingSpiritRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.TSUKUMO_SHOCKWAVE.get(), TsukumoShockwaveRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.TSUKUMO_STRIKE_GARUDA.get(), TsukumoStrikeGarudaRenderer::new);
		// URO_SKY_SURFACE and WOOD_DOMAIN_BOLT each map one to one to a renderer with the matching
		// name.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.URO_SKY_SURFACE.get(), UroSkySurfaceRenderer::new);
		event.registerEntityRenderer(JujutsucraftaddonModEntities.WOOD_DOMAIN_BOLT.get(), WoodDomainBoltRenderer::new);
		// Each lambda receives the renderer context and names its entity class as
		// TechniqueBossRenderer's type argument. The string is the boss id plus .png:
		// ASH_MENAGERIE_BOSS, with the id ash_menagerie_boss, passes ash_menagerie_boss.png.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.ASH_MENAGERIE_BOSS.get(), context -> new TechniqueBossRenderer<AshMenagerieBossEntity>(context, "ash_menagerie_boss.png"));
		event.registerEntityRenderer(JujutsucraftaddonModEntities.CARRION_REQUIEM_BOSS.get(), context -> new TechniqueBossRenderer<CarrionRequiemBossEntity>(context, "carrion_requiem_boss.png"));
		event.registerEntityRenderer(JujutsucraftaddonModEntities.CATACOMB_MOLD_BOSS.get(), context -> new TechniqueBossRenderer<CatacombMoldBossEntity>(context, "catacomb_mold_boss.png"));
		event.registerEntityRenderer(JujutsucraftaddonModEntities.GALLOWS_WEAVE_BOSS.get(), context -> new TechniqueBossRenderer<GallowsWeaveBossEntity>(context, "gallows_weave_boss.png"));
		// GILGAMESH_BOSS passes gilgamesh_boss.png; the related gate and embedded weapon types
		// keep their own renderers above.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.GILGAMESH_BOSS.get(), context -> new TechniqueBossRenderer<GilgameshBossEntity>(context, "gilgamesh_boss.png"));
		event.registerEntityRenderer(JujutsucraftaddonModEntities.IDOL_OF_HUNGER_BOSS.get(), context -> new TechniqueBossRenderer<IdolOfHungerBossEntity>(context, "idol_of_hunger_boss.png"));
		// The same pattern holds for the last three: sharingan_boss.png, udyr_boss.png and
		// zeus_boss.png, one texture file per boss type.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.SHARINGAN_BOSS.get(), context -> new TechniqueBossRenderer<SharinganBossEntity>(context, "sharingan_boss.png"));
		event.registerEntityRenderer(JujutsucraftaddonModEntities.UDYR_BOSS.get(), context -> new TechniqueBossRenderer<UdyrBossEntity>(context, "udyr_boss.png"));
		// A boss added to this group needs both a lambda here and a texture file whose name
		// matches its id.
		event.registerEntityRenderer(JujutsucraftaddonModEntities.ZEUS_BOSS.get(), context -> new TechniqueBossRenderer<ZeusBossEntity>(context, "zeus_boss.png"));
		// The base mod's Garuda is drawn by the addon's replacement (animated by TsukumoGarudaStrikeProcedure).
		event.registerEntityRenderer(JujutsucraftModEntities.GARUDA.get(), GarudaReplacedRenderer::new);
	}
}
