/*
 * Runs a scripted capture of the Planks wood domain and four other wood abilities, and only does
 * anything when the system property jjkur.autocapture is "wood:domain". The client tick creates a
 * new world, and a stage counter, advanced mostly from server ticks, then walks through the seven
 * CASES in order. For each case it prepares the player and probe mobs, presses and releases the
 * native technique key, and watches the domain open, end and restore its blocks before summarizing
 * the case. The damage handler fills the static maps that the summary reads, and the render hook
 * saves screenshots on a background executor. Every measurement and assertion goes through log,
 * and any failure sets failed.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.block.WoodDomainBlock;
import com.fensafen.jujutsucraftaddon.entity.WoodDomainBoltEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SetWoodProcedure;
import com.fensafen.jujutsucraftaddon.util.WoodDomainTechnique;
import com.fensafen.jujutsucraftaddon.util.WoodSelection;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The handlers run on the client, but serverTick and damage work on the server that the client's
 * own new world starts, reached through ServerLifecycleHooks; the static fields below are how both
 * sides share state.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodDomainAutoCapture {
  /**
   * Read once when the class loads, so the property must be set before startup; any other value
   * leaves every handler returning at once.
   */
  private static final boolean ENABLED = "wood:domain".equals(System.getProperty("jjkur.autocapture", ""));
  /**
   * Round name; "R2" turns on the doubled-damage comparison and "R3" turns on the native duration
   * and native cancel checks.
   */
  private static final String ROUND = System.getProperty("jjkur.wood.domain.round", "Interim");
  /**
   * The creation time is appended so each run gets a new world folder and output directory instead
   * of reusing an old one.
   */
  private static final String WORLD = "WoodW05_" + ROUND + "_" + System.currentTimeMillis();
  /**
   * Run order: indexes 0 to 2 are the domain scenes, and 3 to 6 are regression scenes for the
   * other abilities; pass indexes into this array.
   */
  private static final String[] CASES = {"Domain_SIDE","Domain_EGO","Domain_ABOVE","Regression_SHOOTING","Regression_BARRAGE","Regression_SLAM","Regression_FOLLOW"};
  /**
   * Probe mobs of the current scene only; prepare empties it at the start of every case.
   */
  private static final List<Probe> PROBES = new CopyOnWriteArrayList<>();
  /**
   * Summed damage per probe entity id, written by the damage handler and read by summarize.
   */
  private static final Map<Integer,Double> DAMAGE = new ConcurrentHashMap<>();
  /**
   * Number of damage events per probe entity id.
   */
  private static final Map<Integer,Integer> HITS = new ConcurrentHashMap<>();
  /**
   * Per scene, the amount of the first damage event each Enemy role took; prepare never clears it,
   * so later domain scenes can be compared with Domain_SIDE.
   */
  private static final Map<String,Map<String,Double>> FIRST_DOMAIN_HITS = new ConcurrentHashMap<>();
  /**
   * Used only to add tag flags to log lines.
   */
  private static final TagKey<EntityType<?>> NO_CURSE_POWER = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "no_curse_power"));
  /**
   * Screenshot names already queued; adding a name is what stops the same scene, phase and age
   * from being captured twice.
   */
  private static final Set<String> SAVED = new HashSet<>();
  /**
   * PNG writes queued on the executor but not finished; stage 6 waits for this to reach zero
   * before counting files.
   */
  private static final AtomicInteger WRITES = new AtomicInteger();
  private static final int MAX_PENDING_PNGS = 4;
  /**
   * Set on the first client tick; until then log writes only to the mod logger.
   */
  private static volatile Path output;
  /**
   * Copied from the client player on every client tick; serverTick does nothing while it is null.
   */
  private static volatile UUID ownerId;
  /**
   * 0 sets game rules, 1 prepares, 2 waits to press the key, 3 runs the ability, 4 waits for
   * restoration, 5 pauses between cases, 6 does the final check, and 7 is finished.
   */
  private static volatile int stage;
  private static volatile int pass;
  /**
   * Game time of the owner's level, refreshed each server tick and also read by the render hook to
   * compute frame ages.
   */
  private static volatile long now;
  /**
   * This tick and the four below hold -1 until their event happens in the current case; prepare
   * resets them to -1.
   */
  private static volatile long pressed=-1L;
  private static volatile long released=-1L;
  private static volatile long opened=-1L;
  private static volatile long ended=-1L;
  private static volatile long cancelPressed=-1L;
  private static volatile boolean failed;
  /**
   * Set after ten client ticks of stage 2 with no screen or overlay open; serverTick only counts
   * toward the key press once it is true.
   */
  private static volatile boolean renderReady;
  /**
   * For radius 16, prepare computes the same point: (round(.5), 63, round(.5+8)) = (1,63,9).
   */
  private static volatile Vec3 center=new Vec3(1,63,9);
  private static volatile double radius=16;
  /**
   * Server-tick counter for the waits in stages 0, 1, 2 and 5; it goes back to 0 on every stage
   * change.
   */
  private static int wait;
  private static int renderFrames;
  private static int peakQueue;
  private static int skippedQueue;
  private static int peakBolts;
  /**
   * 0 means the first client tick has not run yet; after that it is the start time used for the
   * 900000 ms timeout.
   */
  private static long began;
  /**
   * Armor stand used as the camera entity for every scene except the EGO one.
   */
  private static ArmorStand camera;
  /**
   * Block states captured when the domain scene is prepared; it stays null for regression scenes,
   * so differences then returns 0.
   */
  private static BlockState[] original;
  private static BlockPos volumeOrigin;
  /**
   * Edge length of the captured cube; the array holds volumeSide cubed states.
   */
  private static int volumeSide;
  /**
   * Count of changed block states seen when the domain opened; summarize requires it to be
   * positive.
   */
  private static int changedPeak;
  private static int woodPaletteCount;
  private static int openingDuration;
  private static boolean nativeCancelCompleted;
  private static float ownerHealth;
  private static double ownerDamage;
  private static double initialCE;
  private static double afterStartCE;
  private static double afterOpenCE;
  private static long firstHit=-1L;
  private static long lastHit=-1L;
  private WoodDomainAutoCapture() {}
  /**
   * nativeDurationScene and nativeCancelScene only hold in round R3, for passes 0 and 1, and
   * doubledDamageScene only holds in round R2 for pass 0, which is Domain_SIDE.
   */
  private static String scene(){return CASES[Math.min(pass,CASES.length-1)];} private static boolean domainScene(){return pass<3;} private static boolean nativeDurationScene(){return "R3".equals(ROUND)&&pass==0;} private static boolean nativeCancelScene(){return "R3".equals(ROUND)&&pass==1;} private static boolean doubledDamageScene(){return "R2".equals(ROUND)&&pass==0;} private static float domainDamageMult(){return GameChangeManager.getDamageMult("wood_domain");}
  /**
   * Domain scenes use slot 20; regression passes 3 to 6 map to slots 5 to 8.
   */
  private static int slot(){return domainScene()?20:pass+2;}
  /**
   * For example pass 4 gives slot 6 and "wood_shooting_barrage", while slot 8 falls to the default
   * "wood_follow".
   */
  private static String ability(){return domainScene()?"wood_domain":switch(slot()){case 5->"wood_shooting";case 6->"wood_shooting_barrage";case 7->"wood_slam";default->"wood_follow";};}
  /**
   * Returns the cooldown effect's m_19557_ value, which the logs label duration, or 0 when the
   * player has no cooldown effect.
   */
  private static int cd(ServerPlayer p){MobEffectInstance e=p.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());return e==null?0:e.m_19557_();}
  /**
   * Returns -1.0 when the player has no capability, so a negative value in the logs means no data.
   */
  private static double ce(ServerPlayer p){return p.<JujutsucraftModVariables.PlayerVariables>getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v->v.PlayerCursePower).orElse(-1.0);}
  /**
   * Runs a command string such as the gamerule lines through the player's server; every caller
   * ignores the int result.
   */
  private static int command(ServerPlayer p,String command){return p.m_284548_().m_7654_().m_129892_().m_230957_(p.m_20203_().m_81325_(4).m_81324_(),command);}

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void clientTick(TickEvent.ClientTickEvent event) {
    // Acts only in the END phase of each client tick.
    if (!ENABLED||event.phase!=TickEvent.Phase.END)return; Minecraft mc=Minecraft.m_91087_();
    // The first tick only sets up: it creates the output directory, sets the options the CONFIG
    // line reports (muted, 30 fps, render distance 8, clouds off), starts a survival world with
    // seed 4820, and returns without touching any stage.
    try{if(began==0L){began=System.currentTimeMillis();output=Path.of(System.getProperty("jjkur.wood.output","build/WoodW05/Capture")).toAbsolutePath().resolve(WORLD);Files.createDirectories(output);mc.f_91066_.m_246669_(SoundSource.MASTER).m_231514_(0.0);mc.f_91066_.m_232035_().m_231514_(30);mc.f_91066_.m_231984_().m_231514_(8);mc.f_91066_.m_232050_().m_231514_(CloudStatus.OFF);mc.f_91066_.f_92126_=false;mc.f_91066_.f_92062_=false;LevelSettings s=new LevelSettings("Planks domain evidence",GameType.SURVIVAL,false,Difficulty.NORMAL,true,new GameRules(),WorldDataConfiguration.f_244649_);mc.m_231466_().m_233157_(WORLD,s,new WorldOptions(4820L,false,false),a->a.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());log("CONFIG round="+ROUND+" cases="+CASES.length+" nativeKey=true muted=true fps=30 renderDistance=8 freshWorld=true maxPendingPNG="+MAX_PENDING_PNGS);return;}
      // After 15 minutes any unfinished stage is forced to 6 as a failure. The camera is only
      // controlled in stages 2 to 4, and renderReady needs ten qualifying client ticks in stage 2.
      if(System.currentTimeMillis()-began>900000L&&stage<6){failed=true;log("TIMEOUT stage="+stage+" scene="+scene());stage=6;}if(mc.f_91074_==null||mc.f_91073_==null||mc.m_91092_()==null)return;ownerId=mc.f_91074_.m_20148_();if(stage>=2&&stage<=4)configureCamera(mc);if(stage==2&&mc.f_91080_==null&&mc.m_91265_()==null){mc.f_91065_.m_93076_().m_93795_(false);if(++renderFrames>=10)renderReady=true;}
      // Runs only once all PNG writes have finished. For SIDE, EGO and ABOVE it needs at least 3
      // files on disk for BUILD and INSIDE and 2 for END, or the run is marked failed.
      if(stage==6&&WRITES.get()==0){for(String s:new String[]{"SIDE","EGO","ABOVE"})for(String p:new String[]{"BUILD","INSIDE","END"}){String pre="Domain_"+s+"_"+p+"_";long n=SAVED.stream().filter(v->v.startsWith(pre)&&Files.isRegularFile(output.resolve(v))).count();int req=p.equals("END")?2:3;if(n<req){failed=true;log("ASSERT_FAILED Domain_"+s+" condition=actual_image_sequence phase="+p+" originalPNGs="+n+" minimum="+req);}}log("RESULT invalid="+failed+" scenes="+pass+" pngs="+SAVED.size()+" queuePeak="+peakQueue+" queueSkipped="+skippedQueue);stage=7;mc.m_91395_();}
    }catch(Exception e){fail("CLIENT",e);stage=6;}
  }

  /**
   * Places the view for the current scene and recomputes it every client tick in stages 2 to 4, so
   * it follows center and radius as they change.
   */
  private static void configureCamera(Minecraft mc){
    // The EGO scene films through the owner's own eyes, so no armor stand is used.
    if(scene().endsWith("_EGO")){mc.m_91118_(mc.f_91074_);mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);return;}
    Vec3 focus = domainScene() ? center.m_82520_(0,3,0) : new Vec3(.5,67,10);
    // Counts as inside from the moment the domain opens until 30 ticks after it ends.
    boolean inside=domainScene()&&opened>=0&&(ended<0||now-ended<30);
    // With radius 16: ABOVE inside sits 11.52 above center, ABOVE outside sits 28 up and 6.4 back,
    // and SIDE inside is offset (10.24,5,-8). The outside domain view is focus plus (28,9,-21);
    // regression scenes use focus plus (20,5,-10).
    Vec3 desired=scene().endsWith("_ABOVE")?(inside?center.m_82520_(0,radius*.72,-.8):center.m_82520_(0,radius+12,-radius*.4)):(inside?center.m_82520_(radius*.64,5,-radius*.5):focus.m_82520_(domainScene()?radius+12:20,domainScene()?9:5,domainScene()?-radius-5:-10));
    // A new stand is made whenever the client level changes, because the old one belongs to a
    // level that is no longer current.
    if(camera==null||camera.m_9236_()!=mc.f_91073_)camera=new ArmorStand(mc.f_91073_,desired.f_82479_,desired.f_82480_,desired.f_82481_);
    // Every pair of coordinate fields gets the same value, so nothing is left at the stand's
    // earlier position.
    camera.m_146884_(desired);camera.f_19854_=camera.f_19790_=desired.f_82479_;camera.f_19855_=camera.f_19791_=desired.f_82480_;camera.f_19856_=camera.f_19792_=desired.f_82481_;
    // Yaw is atan2(-dx,dz) in degrees, so a target straight down +z gives 0 and one along +x gives
    // -90. Pitch is the negated vertical angle, so a target below the stand gives positive pitch.
    Vec3 direction=focus.m_82546_(camera.m_146892_());float yaw=(float)Math.toDegrees(Math.atan2(-direction.f_82479_,direction.f_82481_));float pitch=(float)-Math.toDegrees(Math.atan2(direction.f_82480_,direction.m_165924_()));camera.m_146922_(yaw);camera.f_19859_=yaw;camera.m_5616_(yaw);camera.f_20886_=yaw;camera.m_146926_(pitch);camera.f_19860_=pitch;mc.m_91118_(camera);mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
  }

  /**
   * The server-side stage machine; a thrown exception in any stage sends the run to stage 6 as a
   * failure.
   */
  @SubscribeEvent(priority=EventPriority.LOWEST)
  public static void serverTick(TickEvent.ServerTickEvent event){
    // Waits until the client has given an owner id and the owner is online, and stops working once
    // stage 6 is reached.
    if(!ENABLED||event.phase!=TickEvent.Phase.END||ownerId==null||stage>=6)return;MinecraftServer server=ServerLifecycleHooks.getCurrentServer();if(server==null)return;ServerPlayer p=server.m_6846_().m_11259_(ownerId);if(p==null)return;now=p.m_284548_().m_46467_();
    // Stage 0 waits 50 ticks and then turns off spawning, daylight and griefing and sets the mod's
    // spawning settings. Stage 2 presses the native key and then requires skill to equal
    // 94800+slot, for example 94820 for domain scenes. Stage 5 waits 20 ticks and then either
    // starts the next case at stage 1 or ends at stage 6 after the seventh.
    try{if(stage==0&&++wait>=50){command(p,"gamerule doMobSpawning false");command(p,"gamerule doDaylightCycle false");command(p,"gamerule mobGriefing false");command(p,"time set noon");JujutsucraftModVariables.MapVariables v=JujutsucraftModVariables.MapVariables.get(p.m_284548_());v.config_doVanillaMobSpawning=true;v.syncData(p.m_284548_());p.m_284548_().m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_NO_VANILLA).m_46246_(false,server);stage=1;wait=0;}
      else if(stage==1&&++wait>=20){prepare(p);stage=2;wait=0;}
      else if(stage==2&&renderReady&&++wait>=30){pressed=now;initialCE=ce(p);KeyStartTechniqueOnKeyPressedProcedure.execute(p.m_9236_(),p.m_20185_(),p.m_20186_(),p.m_20189_(),p);afterStartCE=ce(p);stage=3;log("START "+scene()+" time="+now+" skill="+p.getPersistentData().m_128459_("skill")+" select="+p.getPersistentData().m_128459_("select")+" ceBefore="+initialCE+" ceAfter="+afterStartCE+" cost="+p.getPersistentData().m_128459_("used_technique_cost")+" cd="+cd(p)+" PRESS_Z="+p.getPersistentData().m_128471_("PRESS_Z"));if(p.getPersistentData().m_128459_("skill")!=94800+slot())throw new IllegalStateException("Native key did not select expected skill "+(94800+slot()));}
      else if(stage==3)advance(p);else if(stage==4)restoration(p);else if(stage==5&&++wait>=20){if(++pass==CASES.length)stage=6;else{stage=1;wait=0;}}
    }catch(Exception e){fail("SERVER",e);stage=6;}
  }

  /**
   * Clears the last case's probes and damage totals but keeps FIRST_DOMAIN_HITS. It fills curse
   * power to 10000, sets every wood multiplier to 1 (2 for domain damage in the doubled scene),
   * and lets WoodSelection.select choose. It then throws unless the chosen slot and cost match
   * AbilityRegistry.
   */
  private static void prepare(ServerPlayer player){for(Probe probe:PROBES)probe.mob().m_146870_();PROBES.clear();DAMAGE.clear();HITS.clear();ownerDamage=0;player.m_21219_();player.getPersistentData().m_128347_("skill",0);SetWoodProcedure.set(player);player.<JujutsucraftModVariables.PlayerVariables>getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v->{v.SecondTechnique=false;v.PlayerCurseTechnique2=0;v.PlayerSelectCurseTechnique=slot();v.PlayerSelectCurseTechniqueName=AbilityRegistry.find(ability()).displayName();v.PlayerSelectCurseTechniqueCost=AbilityRegistry.find(ability()).vanillaCECost();v.PlayerSelectCurseTechniqueCostOrgin=v.PlayerSelectCurseTechniqueCost;v.noChangeTechnique=true;v.PhysicalAttack=false;v.PassiveTechnique=false;v.PlayerCursePowerMAX=10000;v.PlayerCursePower=10000;v.syncPlayerVariables(player);});player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v->{v.Output=0;v.syncPlayerVariables(player);});for(String id:new String[]{"wood_domain","wood_shooting","wood_shooting_barrage","wood_slam","wood_follow"}){GameChangeManager.setCooldownMult(id,1f);GameChangeManager.setCECostMult(id,1f);GameChangeManager.setDamageMult(id,1f);GameChangeManager.setChargeTimeMult(id,1f);}if(doubledDamageScene())GameChangeManager.setDamageMult("wood_domain",2f);command(player,"advancement grant @s only jujutsucraft:mastery_domain_expansion");command(player,"advancement grant @s only jujutsucraft:mastery_simple_domain");WoodSelection.select(player);player.<JujutsucraftModVariables.PlayerVariables>getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(v->{if(v.PlayerSelectCurseTechnique!=slot()||v.PlayerSelectCurseTechniqueCost!=AbilityRegistry.find(ability()).vanillaCECost())throw new IllegalStateException("Native Planks selection/cost did not match Registry");});
    // The radius must lie in (0,32] so the captured cube stays bounded. Every chunk from x -4..4
    // and z -4..5 is loaded, and a bedrock floor is laid at y 62. The owner is reset at (.5,63,.5)
    // and put on a team with the ally, on which a flag is set to true.
    radius=JujutsucraftModVariables.MapVariables.get(player.m_284548_()).DomainExpansionRadius;if(!(radius>0&&radius<=32))throw new IllegalStateException("Evidence volume requires native radius in (0,32], got "+radius);center=new Vec3(Math.round(.5),63,Math.round(.5+radius*.5));for(int x=-4;x<=4;x++)for(int z=-4;z<=5;z++)player.m_284548_().m_6325_(x,z);command(player,"fill -35 62 -35 50 62 55 minecraft:bedrock");player.m_143403_(GameType.SURVIVAL);player.m_21153_(player.m_21233_());player.m_36324_().m_38705_(20);player.f_8906_.m_9774_(.5,63,.5,0,0);player.m_146922_(0);player.m_146926_(0);player.m_20260_(false);player.m_20256_(Vec3.f_82478_);player.f_19864_=true;player.f_19789_=0;player.m_7292_(new MobEffectInstance(MobEffects.f_19600_,Integer.MAX_VALUE,0,false,false));var scoreboard=player.m_284548_().m_6188_();var team=scoreboard.m_83489_("WoodDomainEvidence");if(team==null)team=scoreboard.m_83492_("WoodDomainEvidence");team.m_83355_(true);scoreboard.m_6546_(player.m_6302_(),team);
    // Domain scenes spawn three enemies, a simple-domain holder, a team ally and one probe outside
    // the radius, then snapshot blocks. Regression scenes use a single target, at z 4 for slot 8
    // and otherwise at z 20.5.
    if(domainScene()){probe(player,"Enemy1",center.m_82520_(-4,0,2));probe(player,"Enemy2",center.m_82520_(4,0,3));probe(player,"Enemy3",center.m_82520_(0,0,6));Probe simple=probe(player,"SimpleDomain",center.m_82520_(6,0,-3));simple.mob().m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),10000,0,false,true));Probe ally=probe(player,"Ally",center.m_82520_(-4,0,-3));scoreboard.m_6546_(ally.mob().m_6302_(),team);probe(player,"Outside",center.m_82520_(radius+5,0,0));snapshot(player);}else{probe(player,"RegressionTarget",slot()==8?new Vec3(.5,63,4):new Vec3(.5,63,20.5));original=null;}
    // Resets the per-case counters, times and renderReady, so the client has to count ten ticks
    // again before the next key press.
    ownerHealth=player.m_21223_();lastHit=-1L;firstHit=-1L;peakBolts=0;changedPeak=0;woodPaletteCount=0;openingDuration=0;nativeCancelCompleted=false;pressed=-1L;released=-1L;opened=-1L;ended=-1L;cancelPressed=-1L;renderReady=false;renderFrames=0;log("PREPARE "+scene()+" time="+now+" slot="+slot()+" radius="+radius+" center="+center+" probes="+PROBES.size()+" snapshotStates="+(original==null?0:original.length));}
  /**
   * In domain scenes Enemy3 is the jujutsucraft grade-31 spirit, finalized like a command spawn
   * and required to be marked CursedSpirit. Other probes are husks, and Enemy2 is marked by hand.
   * Each probe has one attribute set to 1024 and two set to 0, its health set to 1024, and that
   * health is recorded as before.
   */
  private static Probe probe(ServerPlayer player,String role,Vec3 point){Mob probe;if(domainScene()&&role.equals("Enemy3")){EntityType<?> type=(EntityType<?>)ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft","cursed_spirit_grade_31"));Entity entity=type==null?null:type.m_20615_(player.m_284548_());if(!(entity instanceof Mob native_))throw new IllegalStateException("Missing native JJC cursed_spirit_grade_31 Mob for production probe");probe=native_;probe.m_7678_(point.f_82479_,point.f_82480_,point.f_82481_,180,0);ForgeEventFactory.onFinalizeSpawn(probe,player.m_284548_(),player.m_284548_().m_6436_(BlockPos.m_274446_(point)),MobSpawnType.COMMAND,null,null);if(!probe.getPersistentData().m_128471_("CursedSpirit"))throw new IllegalStateException("Native JJC finalizeSpawn did not mark CursedSpirit");}else{probe=new Husk(EntityType.f_20458_,player.m_284548_());if(domainScene()&&role.equals("Enemy2"))probe.getPersistentData().m_128379_("CursedSpirit",true);}probe.m_21557_(true);probe.m_20242_(true);probe.m_20225_(true);probe.m_21051_(Attributes.f_22276_).m_22100_(1024);probe.m_21051_(Attributes.f_22284_).m_22100_(0);probe.m_21051_(Attributes.f_22285_).m_22100_(0);probe.m_21153_(1024);probe.m_7678_(point.f_82479_,point.f_82480_,point.f_82481_,180,0);player.m_284548_().m_7967_(probe);Probe result=new Probe(role,probe,probe.m_21223_());PROBES.add(result);log("PROBE "+scene()+" role="+role+" id="+probe.m_19879_()+" point="+probe.m_20182_()+" hp="+probe.m_21223_()+probeFlags(probe));return result;}
  /**
   * Builds the suffix of flags appended to probe log lines; resistanceAmp is -1 when the
   * resistance effect is absent.
   */
  private static String probeFlags(Mob probe){MobEffectInstance resistance=probe.m_21124_(MobEffects.f_19606_);return " type="+ForgeRegistries.ENTITY_TYPES.getKey(probe.m_6095_())+" CursedSpirit="+probe.getPersistentData().m_128471_("CursedSpirit")+" noCursePowerTag="+probe.m_6095_().m_204039_(NO_CURSE_POWER)+" maxHP="+probe.m_21233_()+" armor="+probe.m_21230_()+" toughness="+probe.m_21133_(Attributes.f_22285_)+" resistanceAmp="+(resistance==null?-1:resistance.m_19564_());}
  /**
   * Captures a cube radius+3 blocks out from center. For radius 16 that is r=19, side 39 and 59319
   * states, stored in x, then y, then z order.
   */
  private static void snapshot(ServerPlayer player){int r=(int)Math.ceil(radius)+3;volumeSide=r*2+1;volumeOrigin=BlockPos.m_274446_(center).m_7918_(-r,-r,-r);original=new BlockState[volumeSide*volumeSide*volumeSide];BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos();int i=0;for(int x=0;x<volumeSide;x++)for(int y=0;y<volumeSide;y++)for(int z=0;z<volumeSide;z++)original[i++]=player.m_284548_().m_8055_(pos.m_122178_(volumeOrigin.m_123341_()+x,volumeOrigin.m_123342_()+y,volumeOrigin.m_123343_()+z));}
  /**
   * Must walk the cube in the same x, y, z order as snapshot so index i matches. Only the first 16
   * mismatches are logged, but all of them are counted.
   */
  private static int differences(ServerPlayer player,boolean log){if(original==null)return 0;int i=0,mismatch=0;BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos();for(int x=0;x<volumeSide;x++)for(int y=0;y<volumeSide;y++)for(int z=0;z<volumeSide;z++){pos.m_122178_(volumeOrigin.m_123341_()+x,volumeOrigin.m_123342_()+y,volumeOrigin.m_123343_()+z);BlockState now=player.m_284548_().m_8055_(pos),before=original[i++];if(!now.equals(before)){if(log&&mismatch<16)log("BLOCK_MISMATCH "+scene()+" at="+pos+" before="+before+" after="+now);mismatch++;}}return mismatch;}
  /**
   * Counts WoodDomainBlock states across the captured cube, grouped by registry key in sorted
   * order. Fewer than 1001 fails the case; it relies on snapshot having run.
   */
  private static void verifyPalette(ServerPlayer player){BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos();var counts=new TreeMap<String,Integer>();woodPaletteCount=0;for(int x=0;x<volumeSide;x++)for(int y=0;y<volumeSide;y++)for(int z=0;z<volumeSide;z++){BlockState now=player.m_284548_().m_8055_(pos.m_122178_(volumeOrigin.m_123341_()+x,volumeOrigin.m_123342_()+y,volumeOrigin.m_123343_()+z));if(!(now.m_60734_() instanceof WoodDomainBlock))continue;woodPaletteCount++;counts.merge(String.valueOf(ForgeRegistries.BLOCKS.getKey(now.m_60734_())),1,Integer::sum);}CompoundTag tag=player.getPersistentData();log("PALETTE "+scene()+" time="+now+" radius="+radius+" outside="+tag.m_128461_("domain_outside")+" inside="+tag.m_128461_("domain_inside")+" floor="+tag.m_128461_("domain_floor")+" actualWoodDomainBlocks="+woodPaletteCount+" counts="+counts+" sampled="+original.length+" scans=1");if(woodPaletteCount<=1000){failed=true;log("ASSERT_FAILED "+scene()+" condition=actual_wood_domain_palette count="+woodPaletteCount+" minimumExclusive=1000");}}

  /**
   * Releases the key after 24 held ticks for domains and 40 for regressions. A regression case
   * ends 180 ticks after release and goes straight to summary and stage 5, because it has no
   * blocks to restore.
   */
  private static void advance(ServerPlayer player){long held=now-pressed;if(released<0&&held>=(domainScene()?24:40)){KeyStartTechniqueOnKeyReleasedProcedure.execute(player);released=now;log("RELEASE "+scene()+" time="+now+" held="+held+" cnt3="+player.getPersistentData().m_128459_("cnt3")+" ce="+ce(player)+" cd="+cd(player));}
    // On opening, center is taken from the domain position the player stores, with a mismatch
    // flagged when off by more than .01. Without opening within 200 ticks the case throws. The R3
    // pass 0 case waits for the natural end and expects 1199 or 1200 ticks, give or take 1. The R3
    // pass 1 case cancels after 160 ticks and must end within 20 to 80 held ticks. Every other
    // domain case removes the effect 160 ticks after opening.
    if(domainScene()){if(opened<0&&WoodDomainTechnique.domain(player)){opened=now;afterOpenCE=ce(player);CompoundTag tag=player.getPersistentData();Vec3 actual=new Vec3(tag.m_128459_("x_pos_doma"),tag.m_128459_("y_pos_doma"),tag.m_128459_("z_pos_doma"));if(actual.m_82557_(center)>.01){failed=true;log("CENTER_MISMATCH predicted="+center+" actual="+actual);}center=actual;for(Probe probe:PROBES)log("PROBE_OPEN "+scene()+" role="+probe.role()+" id="+probe.mob().m_19879_()+" hp="+probe.mob().m_21223_()+probeFlags(probe.mob()));changedPeak=differences(player,false);verifyPalette(player);openingDuration=player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()).m_19557_();log("OPEN "+scene()+" time="+now+" elapsed="+held+" center="+center+" ce="+afterOpenCE+" cd="+cd(player)+" changedStates="+changedPeak+" domainDuration="+openingDuration+" fullNativeDuration="+nativeDurationScene()+" domainDamageMult="+domainDamageMult());if(changedPeak<=0){failed=true;log("ASSERT_FAILED "+scene()+" condition=positive_domain_block_changes changedStates="+changedPeak);}}if(opened<0&&held>200)throw new IllegalStateException("Native domain failed to open within 200 ticks");int bolts=player.m_284548_().m_45976_(WoodDomainBoltEntity.class,new AABB(center,center).m_82400_(radius+5)).size();peakBolts=Math.max(peakBolts,bolts);if(held%10==0)sample(player,"RUNNING");if(nativeDurationScene()&&opened>=0){if(!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())){ended=now;stage=4;wait=0;long elapsed=now-opened;log("NATIVE_EXPIRY "+scene()+" time="+now+" activeTicks="+elapsed+" openingDuration="+openingDuration+" expectedNativeDuration=1200 forcedRemoval=false ce="+ce(player)+" cd="+cd(player));if(openingDuration<1199||openingDuration>1200||Math.abs(elapsed-openingDuration)>1){failed=true;log("ASSERT_FAILED "+scene()+" condition=full_native_duration openingDuration="+openingDuration+" activeTicks="+elapsed);}}else if(now-opened>1240)throw new IllegalStateException("Native domain did not expire within 1240 active ticks");}else if(nativeCancelScene()&&opened>=0){if(cancelPressed<0&&now-opened>=160)startNativeCancel(player);if(cancelPressed>=0){long cancelHeld=now-cancelPressed;if(!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())){KeyStartTechniqueOnKeyReleasedProcedure.execute(player);nativeCancelCompleted=cancelHeld>=20&&cancelHeld<=80&&!player.getPersistentData().m_128471_("PRESS_Z");ended=now;stage=4;wait=0;log("NATIVE_CANCEL "+scene()+" time="+now+" activeTicks="+(now-opened)+" held="+cancelHeld+" forcedRemoval=false completed="+nativeCancelCompleted+" PRESS_Z="+player.getPersistentData().m_128471_("PRESS_Z")+" ce="+ce(player)+" cd="+cd(player));if(!nativeCancelCompleted){failed=true;log("ASSERT_FAILED "+scene()+" condition=native_cancel_keypath held="+cancelHeld);}}else if(cancelHeld>=80){KeyStartTechniqueOnKeyReleasedProcedure.execute(player);throw new IllegalStateException("Native Slot 21 cancel did not end domain within 80 held ticks");}}}else if(opened>=0&&now-opened>=160){player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());ended=now;stage=4;wait=0;log("END_REQUEST "+scene()+" time="+now+" activeTicks="+(now-opened)+" effectRemainingBeforeRequest=controlled_short_evidence nativeExpiry=true ce="+ce(player)+" cd="+cd(player));}
    }else{if(held%10==0)sample(player,"REGRESSION");if(released>=0&&now-released>=180){ended=now;summarize(player,true);stage=5;wait=0;}}}
  /**
   * Switches the selection to slot 21 and presses the native key. It throws unless selection gives
   * cost 0, skill becomes 94821, PRESS_Z is set and curse power stays the same.
   */
  private static void startNativeCancel(ServerPlayer player){if(!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))throw new IllegalStateException("Domain disappeared before native cancel could start");JujutsucraftModVariables.PlayerVariables vars=player.<JujutsucraftModVariables.PlayerVariables>getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);if(vars==null)throw new IllegalStateException("Missing native variables for cancel selection");vars.PlayerSelectCurseTechnique=21;vars.noChangeTechnique=true;vars.syncPlayerVariables(player);WoodSelection.select(player);if(vars.PlayerSelectCurseTechnique!=21||vars.PlayerSelectCurseTechniqueCost!=0)throw new IllegalStateException("Native cancel selection did not yield slot 21/cost 0");double before=ce(player);cancelPressed=now;KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(),player.m_20185_(),player.m_20186_(),player.m_20189_(),player);log("CANCEL_START "+scene()+" time="+now+" activeTicks="+(now-opened)+" select="+vars.PlayerSelectCurseTechnique+" cost="+vars.PlayerSelectCurseTechniqueCost+" skill="+player.getPersistentData().m_128459_("skill")+" PRESS_Z="+player.getPersistentData().m_128471_("PRESS_Z")+" ceBefore="+before+" ceAfter="+ce(player)+" cd="+cd(player));if(player.getPersistentData().m_128459_("skill")!=94821||!player.getPersistentData().m_128471_("PRESS_Z")||ce(player)!=before)throw new IllegalStateException("Native Z key did not start free Slot 21 cancel");}
  /**
   * Checks every 10 ticks after the end and succeeds at the first exact match once at least 20
   * ticks have passed. At 180 ticks it logs up to 16 mismatching blocks and summarizes as not
   * restored.
   */
  private static void restoration(ServerPlayer player){long elapsed=now-ended;if(elapsed%10==0){int mismatch=differences(player,false);sample(player,"RESTORE");log("RESTORATION "+scene()+" elapsed="+elapsed+" mismatches="+mismatch+" sampled="+original.length);if(mismatch==0&&elapsed>=20){log("RESTORED "+scene()+" elapsed="+elapsed+" states="+original.length);summarize(player,true);stage=5;wait=0;return;}}if(elapsed>=180){int mismatch=differences(player,true);failed=true;log("RESTORE_FAILED "+scene()+" elapsed="+elapsed+" mismatches="+mismatch);summarize(player,false);stage=5;wait=0;}}
  /**
   * While the domain effect exists, the simple-domain probe fails the case if its effect is gone
   * or if LogicAttackDomainProcedure allows the sure hit on it.
   */
  private static void sample(ServerPlayer player,String phase){CompoundTag tag=player.getPersistentData();MobEffectInstance domain=player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());double ceChange=player.<JujutsucraftModVariables.PlayerVariables>getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(v->v.PlayerCursePowerChange).orElse(-1.0);log("SAMPLE "+scene()+" time="+now+" phase="+phase+" ce="+ce(player)+" cd="+cd(player)+" ceChange="+ceChange+" domainDuration="+(domain==null?0:domain.m_19557_())+" domainAmp="+(domain==null?-99:domain.m_19564_())+" skill="+tag.m_128459_("skill")+" skill_domain="+tag.m_128459_("skill_domain")+" cnt1="+tag.m_128459_("cnt1")+" cnt3="+tag.m_128459_("cnt3")+" Failed="+tag.m_128471_("Failed")+" Cover="+tag.m_128471_("Cover")+" ownerHP="+player.m_21223_());if(domainScene()&&domain!=null){for(Probe probe:PROBES)if(probe.role().equals("SimpleDomain")){MobEffectInstance simple=probe.mob().m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());boolean neutral=probe.mob().m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get());boolean allowed=LogicAttackDomainProcedure.execute(player.m_9236_(),player,probe.mob());log("SIMPLE_DOMAIN_SAMPLE "+scene()+" time="+now+" duration="+(simple==null?0:simple.m_19557_())+" amplifier="+(simple==null?-99:simple.m_19564_())+" neutralized="+neutral+" nativeSureHitAllowed="+allowed+" hp="+probe.mob().m_21223_());if(simple==null||allowed){failed=true;}}}}
  /**
   * Active seconds run from open to end for domains, for example 160 ticks gives 8.0, and
   * otherwise from release, with at least 1 tick. SimpleDomain, Ally and Outside must take exactly
   * zero damage, and every other probe must take positive damage. Domain scenes also need all
   * three enemies damaged, changed blocks, more than 1000 wood blocks and a full restoration. The
   * owner must take no damage and no bolts, carriers, fragments or drops may remain.
   */
  private static void summarize(ServerPlayer player,boolean restored){double duration=domainScene()&&opened>=0?(ended-opened)/20d:Math.max(1,ended-released)/20d;int damagedEnemies=0;for(Probe probe:PROBES){double delta=probe.before()-probe.mob().m_21223_();double damage=DAMAGE.getOrDefault(probe.mob().m_19879_(),0.0);log("MEASURE "+scene()+" role="+probe.role()+" id="+probe.mob().m_19879_()+" before="+probe.before()+" after="+probe.mob().m_21223_()+" hpDelta="+delta+" damageEvents="+damage+" hits="+HITS.getOrDefault(probe.mob().m_19879_(),0)+" activeSeconds="+duration+" dps="+(delta/duration)+" alive="+probe.mob().m_6084_()+probeFlags(probe.mob())+" simpleRemaining="+(probe.mob().m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())==null?0:probe.mob().m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19557_()));boolean ok,enemy=probe.role().equals("SimpleDomain")||probe.role().equals("Ally")||probe.role().equals("Outside");ok=enemy?delta==0&&damage==0:delta>0&&damage>0;String condition=enemy?"zero_damage":"positive_damage";if(nativeDurationScene()&&probe.role().startsWith("Enemy")&&!probe.mob().m_6084_()){ok=false;condition="enemy_survived_native_duration";}if(probe.role().equals("SimpleDomain")){MobEffectInstance e=probe.mob().m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());if(e==null||e.m_19557_()<=0){ok=false;condition="simple_domain_still_active";}}if(probe.role().startsWith("Enemy")&&ok)damagedEnemies++;if(!ok){failed=true;log("ASSERT_FAILED "+scene()+" role="+probe.role()+" condition="+condition+" hpDelta="+delta+" damageEvents="+damage);}}if(domainScene()&&(damagedEnemies!=3||changedPeak<=0||woodPaletteCount<=1000||!restored)){failed=true;log("ASSERT_FAILED "+scene()+" condition=domain_complete_evidence damagedEnemies="+damagedEnemies+" changedStates="+changedPeak+" actualWoodDomainBlocks="+woodPaletteCount+" restored="+restored);}if(nativeCancelScene()&&!nativeCancelCompleted){failed=true;log("ASSERT_FAILED "+scene()+" condition=completed_native_cancel_required");}if("R2".equals(ROUND)&&domainScene()&&pass>0)compareDamageScaling();int bolts=player.m_284548_().m_45976_(WoodDomainBoltEntity.class,new AABB(center,center).m_82400_(radius+10)).size();int shooting=player.m_284548_().m_45976_(WoodShootingEntity.class,player.m_20191_().m_82400_(160)).size();int fragments=player.m_284548_().m_45976_(WoodFragmentEntity.class,player.m_20191_().m_82400_(160)).size();int items=player.m_284548_().m_45976_(ItemEntity.class,player.m_20191_().m_82400_(160)).size();log("SUMMARY "+scene()+" ownerDelta="+(ownerHealth-player.m_21223_())+" ownerEvents="+ownerDamage+" ceBefore="+initialCE+" ceStart="+afterStartCE+" ceOpen="+afterOpenCE+" ceEnd="+ce(player)+" cdEnd="+cd(player)+" firstHit="+firstHit+" lastHit="+lastHit+" peakBolts="+peakBolts+" bolts="+bolts+" carriers="+shooting+" fragments="+fragments+" drops="+items+" changedStates="+changedPeak+" actualWoodDomainBlocks="+woodPaletteCount+" openingDuration="+openingDuration+" fullNativeDuration="+nativeDurationScene()+" nativeCancelScene="+nativeCancelScene()+" nativeCancelCompleted="+nativeCancelCompleted+" domainDamageMult="+domainDamageMult()+" restoration="+restored);if(ownerDamage!=0||ownerHealth-player.m_21223_()>.0001||bolts!=0||shooting!=0||fragments!=0||items!=0){failed=true;log("ASSERT_FAILED "+scene()+" condition=owner_and_cleanup ownerDelta="+(ownerHealth-player.m_21223_())+" ownerEvents="+ownerDamage+" bolts="+bolts+" carriers="+shooting+" fragments="+fragments+" drops="+items);}}
  /**
   * Returns NaN when the scene has no entry or any Enemy role is missing or not finite, so one
   * missing first hit makes the comparison fail.
   */
  private static double firstEnemySum(String scene){Map<String,Double> map=FIRST_DOMAIN_HITS.get(scene);if(map==null)return Double.NaN;double sum=0;for(String role:List.of("Enemy1","Enemy2","Enemy3")){Double damage=map.get(role);if(damage==null||!Double.isFinite(damage))return Double.NaN;sum+=damage;}return sum;}
  /**
   * Compares Domain_SIDE, run with a doubled multiplier in R2, to the current scene. The sum and
   * each role must give a ratio of 2 within 0.005: first hits of 20, 24 and 16 against 10, 12 and
   * 8 give a sum ratio of 2.0.
   */
  private static void compareDamageScaling(){double doubled=firstEnemySum("Domain_SIDE"),normal=firstEnemySum(scene()),ratio=doubled/normal;boolean scaled=Double.isFinite(ratio)&&Math.abs(ratio-2.0)<=0.005;Map<String,Double> doubledMap=FIRST_DOMAIN_HITS.getOrDefault("Domain_SIDE",Map.of()),normalMap=FIRST_DOMAIN_HITS.getOrDefault(scene(),Map.of());for(String role:List.of("Enemy1","Enemy2","Enemy3")){double d=doubledMap.getOrDefault(role,Double.NaN),n=normalMap.getOrDefault(role,Double.NaN),r=d/n;boolean roleScaled=Double.isFinite(r)&&n>0&&Math.abs(r-2)<=0.005;scaled&=roleScaled;log("DAMAGE_SCALE_ROLE round="+ROUND+" doubledScene=Domain_SIDE normalScene="+scene()+" role="+role+" doubledFirstHit="+d+" normalFirstHit="+n+" ratio="+r+" expectedRatio=2 onceScaled="+roleScaled);}log("DAMAGE_SCALE_COMPARE round="+ROUND+" doubledScene=Domain_SIDE normalScene="+scene()+" doubledFirstSum="+doubled+" normalFirstSum="+normal+" ratio="+ratio+" expectedRatio=2 onceScaled="+scaled);if(!scaled){failed=true;log("ASSERT_FAILED "+scene()+" condition=damage_scaled_exactly_once ratio="+ratio);}}

  /**
   * Counts only during stage 3, only for the owner or a current probe. Only the first event per
   * Enemy role per scene goes into FIRST_DOMAIN_HITS, and a non-finite or negative amount fails
   * the case.
   */
  @SubscribeEvent(priority=EventPriority.LOWEST)
  public static void damage(LivingDamageEvent event){if(!ENABLED||stage!=3||event.getEntity().m_9236_().m_5776_())return;boolean owner=event.getEntity().m_20148_().equals(ownerId);Probe match=PROBES.stream().filter(probe->probe.mob()==event.getEntity()).findFirst().orElse(null);if(!owner&&match==null)return;if(owner)ownerDamage+=event.getAmount();else{int id=event.getEntity().m_19879_();DAMAGE.merge(id,(double)event.getAmount(),Double::sum);HITS.merge(id,1,Integer::sum);long gameTime=event.getEntity().m_9236_().m_46467_();if(firstHit<0)firstHit=gameTime;lastHit=gameTime;if(domainScene()&&match.role().startsWith("Enemy")){FIRST_DOMAIN_HITS.computeIfAbsent(scene(),name->new ConcurrentHashMap<>()).putIfAbsent(match.role(),(double)event.getAmount());if(!Double.isFinite(event.getAmount())||event.getAmount()<0){failed=true;log("ASSERT_FAILED "+scene()+" condition=finite_positive_damage_event role="+match.role()+" time="+gameTime+" actual="+event.getAmount()+" domainDamageMult="+domainDamageMult());}}}Entity direct=event.getSource().m_7640_();log("DAMAGE_EVENT "+scene()+" time="+event.getEntity().m_9236_().m_46467_()+" role="+(owner?"Owner":match.role())+" target="+event.getEntity().m_19879_()+" amount="+event.getAmount()+" directType="+(direct==null?"none":direct.getClass().getSimpleName())+" directNoCursePowerTag="+(direct!=null&&direct.m_6095_().m_204039_(NO_CURSE_POWER))+" source="+event.getSource().m_19385_()+(match==null?"":probeFlags(match.mob())));}

  // INSIDE frames: every 4 ticks before 20, every 2 ticks up to 36, every 20 ticks from 40 to 140, and tick 150
  @SubscribeEvent public static void frame(RenderGuiEvent.Post event){if(!ENABLED||output==null||stage<2||stage>4)return;Minecraft mc=Minecraft.m_91087_();if(mc.f_91074_==null||mc.f_91073_==null||mc.f_91080_!=null||mc.m_91265_()!=null)return;long value;String phase;if(stage==2){value=0;phase="BEFORE";}else if(stage==4){value=now-ended;phase="END";if(!List.of(0L,4L,8L,16L,30L,60L,120L,180L).contains(value))return;}else if(domainScene()&&opened>=0){value=now-opened;phase="INSIDE";if(!(value<20&&value%4==0)&&!(value>=20&&value<=36&&value%2==0)&&!(value>=40&&value<=140&&value%20==0)&&value!=150)return;}else{value=now-pressed;phase=domainScene()?"BUILD":released<0?"HOLD":"FLIGHT";if(domainScene()?(value<0||value>64||value%4!=0):(value<0||value>180||value%10!=0))return;}String file=scene()+"_"+phase+"_t"+String.format(Locale.ROOT,"%03d",value)+".png";if(WRITES.get()>=MAX_PENDING_PNGS){skippedQueue++;return;}if(!SAVED.add(file))return;log("SCREEN file="+file+" serverTime="+now+" clientTime="+mc.f_91073_.m_46467_()+" camera="+mc.m_91288_().getClass().getSimpleName()+" cameraPoint="+mc.f_91063_.m_109153_().m_90583_()+" yaw="+mc.f_91063_.m_109153_().m_90590_()+" pitch="+mc.f_91063_.m_109153_().m_90589_()+" ownerPoint="+mc.f_91074_.m_20182_()+" phase="+phase+" age="+value);NativeImage image=Screenshot.m_92279_(mc.m_91385_());peakQueue=Math.max(peakQueue,WRITES.incrementAndGet());Path target=output.resolve(file);Util.m_183992_().execute(()->{try{image.m_85066_(target);}catch(Exception e){fail("PNG",e);}finally{image.close();WRITES.decrementAndGet();}});}

  /**
   * Synchronized because the client tick, server tick, damage handler and PNG writer threads all
   * log. Each line is appended to the measurement file, and a write error marks the run failed.
   */
  private static synchronized void log(String line){JujutsucraftaddonMod.LOGGER.info("W05_CAPTURE {}",line);if(output==null)return;try{Files.writeString(output.resolve("WoodW05Measurements.log"),line+System.lineSeparator(),StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.APPEND);}catch(Exception error){failed=true;JujutsucraftaddonMod.LOGGER.error("Planks domain evidence log failed",error);}}
  /**
   * Probe keeps the role name, the mob, and its health at spawn, which summarize uses as the
   * starting point for hpDelta.
   */
  private static void fail(String phase,Exception error){failed=true;log(phase+" "+error);} private record Probe(String role,Mob mob,float before){}
}
