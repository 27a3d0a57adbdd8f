/*
 * Holds the add-on's persistent state at three scopes and keeps clients in step with it:
 * WorldVariables for each dimension, MapVariables once per server in the overworld's data storage,
 * and PlayerVariables as a capability attached to each real player. Server-side event handlers
 * push this state to a player on login, respawn and dimension change, and clonePlayer carries
 * player state over to the new entity when a player is cloned. Two sync messages carry the data as
 * NBT. On the client, SavedDataSyncMessage replaces the static clientSide instances and
 * PlayerVariablesSyncMessage copies each field into the local player's capability.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.procedures.LockOnCapability;
import com.fensafen.jujutsucraftaddon.util.QuestDisplaySource;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Runs on the mod event bus, so its two init methods fire during setup. One registers both sync
 * messages with the mod's packet handler; the other registers the PlayerVariables capability type.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class JujutsucraftaddonModVariables {
	/**
	 * Each registration pairs buffer with the class's FriendlyByteBuf constructor, so encoder and
	 * decoder must stay in step. SavedDataSyncMessage carries an int followed by an NBT compound;
	 * PlayerVariablesSyncMessage carries a single compound.
	 */
	@SubscribeEvent
	public static void init(FMLCommonSetupEvent event) {
		JujutsucraftaddonMod.addNetworkMessage(SavedDataSyncMessage.class, SavedDataSyncMessage::buffer, SavedDataSyncMessage::new, SavedDataSyncMessage::handler);
		JujutsucraftaddonMod.addNetworkMessage(PlayerVariablesSyncMessage.class, PlayerVariablesSyncMessage::buffer, PlayerVariablesSyncMessage::new, PlayerVariablesSyncMessage::handler);
	}

	/**
	 * PLAYER_VARIABLES_CAPABILITY only becomes usable once this registration has run, and every
	 * capability lookup in this file goes through that constant.
	 */
	@SubscribeEvent
	public static void init(RegisterCapabilitiesEvent event) {
		event.register(PlayerVariables.class);
	}

	/**
	 * No bus is named, so these handlers sit on the Forge game-event bus and receive player events
	 * rather than setup events.
	 */
	@Mod.EventBusSubscriber
	public static class EventBusVariableHandlers {
		/**
		 * Each player handler first checks that the level is not client-side, so syncs only ever
		 * go out from the server. A player without the capability gets a fresh PlayerVariables,
		 * and those initial values are what gets sent.
		 */
		@SubscribeEvent
		public static void onPlayerLoggedInSyncPlayerVariables(PlayerEvent.PlayerLoggedInEvent event) {
			if (!event.getEntity().m_9236_().m_5776_())
				event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
		}

		/**
		 * The respawned player is a new entity whose capability the client has not received yet,
		 * so the full set is sent again.
		 */
		@SubscribeEvent
		public static void onPlayerRespawnedSyncPlayerVariables(PlayerEvent.PlayerRespawnEvent event) {
			if (!event.getEntity().m_9236_().m_5776_())
				event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
		}

		/**
		 * Player variables are resent on a dimension change with the same fallback. The world data
		 * for the new dimension is sent separately by onPlayerChangedDimension below.
		 */
		@SubscribeEvent
		public static void onPlayerChangedDimensionSyncPlayerVariables(PlayerEvent.PlayerChangedDimensionEvent event) {
			if (!event.getEntity().m_9236_().m_5776_())
				event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables()).syncPlayerVariables(event.getEntity());
		}

		/**
		 * Progression, settings and stored items carry over on every clone. The combat state
		 * (active domain type, copy time left, daily quest points, the toggles that
		 * ToggleDeathPersistEvents carries over itself, meditation, shadow mode, key state and the
		 * lock-on target) carries over only when the clone is not from a death.
		 */
		@SubscribeEvent
		public static void clonePlayer(PlayerEvent.Clone event) {
			// The original entity is revived before its capability is looked up. If the lookup
			// still comes back empty, orElse supplies a fresh PlayerVariables, and the clone then
			// receives initial values for every field copied below.
			event.getOriginal().revive();
			PlayerVariables original = event.getOriginal().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
			// The writes below go into the capability attached to the new player entity. If that
			// lookup falls back to a fresh object instead, every write is lost with it.
			PlayerVariables clone = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
			// Every field from here down to SkinName3 carries over on every clone, whether the
			// player died or not. A field added to PlayerVariables but left out of this list
			// resets to its initial value when the player respawns.
			clone.IsJujutsuSorcerer = original.IsJujutsuSorcerer;
			clone.IsCursedSpirit = original.IsCursedSpirit;
			clone.IsVessel = original.IsVessel;
			clone.Subrace = original.Subrace;
			clone.Clans = original.Clans;
			clone.ClanSaveSlots = original.ClanSaveSlots;
			clone.ClanSlot1 = original.ClanSlot1;
			clone.ClanSlot2 = original.ClanSlot2;
			clone.ClanSlot3 = original.ClanSlot3;
			clone.RerollsClan = original.RerollsClan;
			clone.Trait = original.Trait;
			clone.TraitSlot1 = original.TraitSlot1;
			clone.TraitSlot2 = original.TraitSlot2;
			clone.TraitSlot3 = original.TraitSlot3;
			clone.RerollsTrait = original.RerollsTrait;
			clone.TraitCursedQueen = original.TraitCursedQueen;
			clone.TraitSwordMaster = original.TraitSwordMaster;
			clone.TraitVesselOne = original.TraitVesselOne;
			clone.Element = original.Element;
			clone.Team = original.Team;
			clone.Profession = original.Profession;
			clone.ProfessionEXP = original.ProfessionEXP;
			clone.Level = original.Level;
			clone.PVP = original.PVP;
			clone.RerollsCT = original.RerollsCT;
			clone.CTSaveSlots = original.CTSaveSlots;
			clone.CTSlot1 = original.CTSlot1;
			clone.CTSlot2 = original.CTSlot2;
			clone.CTSlot3 = original.CTSlot3;
			clone.CTSlot1Name = original.CTSlot1Name;
			clone.CTSlot2Name = original.CTSlot2Name;
			clone.CTSlot3Name = original.CTSlot3Name;
			clone.SecondAllowed = original.SecondAllowed;
			clone.SecondTechnique = original.SecondTechnique;
			clone.declaredCT = original.declaredCT;
			clone.KenjakuCT1 = original.KenjakuCT1;
			clone.KenjakuCT2 = original.KenjakuCT2;
			clone.KenjakuName = original.KenjakuName;
			clone.Copy1 = original.Copy1;
			clone.Copy2 = original.Copy2;
			clone.Copy3 = original.Copy3;
			clone.Copy4 = original.Copy4;
			clone.Mode = original.Mode;
			clone.Technique = original.Technique;
			clone.DataSixEyesOne = original.DataSixEyesOne;
			clone.Mahoraga = original.Mahoraga;
			clone.Moveset = original.Moveset;
			clone.Style = original.Style;
			// Skill tree points, node string and applied CE bonus carry over as-is, so a respawn
			// neither refunds nor reapplies them.
			clone.sp = original.sp;
			clone.skillTreeNodes = original.skillTreeNodes;
			clone.skillTreeBonusSp = original.skillTreeBonusSp;
			clone.skillTreeCeApplied = original.skillTreeCeApplied;
			clone.CursedLevel = original.CursedLevel;
			clone.cursedPoints = original.cursedPoints;
			clone.rebirthLevel = original.rebirthLevel;
			clone.oldRebirthMode = original.oldRebirthMode;
			clone.rebirthQuestProgress = original.rebirthQuestProgress;
			clone.blackflashmastery = original.blackflashmastery;
			clone.BFChance = original.BFChance;
			clone.BlackFlashBonusChance = original.BlackFlashBonusChance;
			clone.Kokusen = original.Kokusen;
			clone.Mastery = original.Mastery;
			clone.TechniqueMastery = original.TechniqueMastery;
			clone.Output = original.Output;
			clone.OutputLevel = original.OutputLevel;
			clone.CE = original.CE;
			clone.CECap = original.CECap;
			clone.CEFormer = original.CEFormer;
			clone.CEPlus = original.CEPlus;
			clone.CEPlusApplied = original.CEPlusApplied;
			clone.HPCap = original.HPCap;
			clone.HealthAttribute = original.HealthAttribute;
			clone.ArmorAttribute = original.ArmorAttribute;
			clone.DamageAttribute = original.DamageAttribute;
			clone.speedCount = original.speedCount;
			clone.SpeedValue = original.SpeedValue;
			clone.TrueSpeed = original.TrueSpeed;
			clone.UpgradeCapHP = original.UpgradeCapHP;
			clone.UpgradeCapCE = original.UpgradeCapCE;
			clone.UpgradeHpBase = original.UpgradeHpBase;
			clone.UpgradeHpReal = original.UpgradeHpReal;
			clone.UpgradeArmorBase = original.UpgradeArmorBase;
			clone.UpgradeDamageBase = original.UpgradeDamageBase;
			clone.FingerChance = original.FingerChance;
			clone.RCTCount = original.RCTCount;
			clone.RCTMastery = original.RCTMastery;
			clone.RCTRegen = original.RCTRegen;
			clone.RCTOutput = original.RCTOutput;
			clone.rctspirit = original.rctspirit;
			clone.levelrct = original.levelrct;
			clone.RadiusDomain = original.RadiusDomain;
			clone.domainStyle = original.domainStyle;
			clone.BarrierlessDomain = original.BarrierlessDomain;
			clone.BarrierlessCount = original.BarrierlessCount;
			clone.DomainCompressUnlocked = original.DomainCompressUnlocked;
			clone.DomainBarrierlessUnlocked = original.DomainBarrierlessUnlocked;
			clone.DomainBurstUnlocked = original.DomainBurstUnlocked;
			clone.SimpleDomain = original.SimpleDomain;
			clone.SimpleDomainLevel = original.SimpleDomainLevel;
			clone.DailyDomainUseCount = original.DailyDomainUseCount;
			// activeBindingVows is copied as a single string. The vow slot counts and enchain
			// fields travel with it, so a player keeps their vows across a death.
			clone.activeBindingVows = original.activeBindingVows;
			clone.extraVowSlots = original.extraVowSlots;
			clone.gradeTierMirror = original.gradeTierMirror;
			clone.Vow2 = original.Vow2;
			clone.Vow3 = original.Vow3;
			clone.Vow4 = original.Vow4;
			clone.VowPower = original.VowPower;
			clone.enchainPartner = original.enchainPartner;
			clone.enchainAsVessel = original.enchainAsVessel;
			clone.enchainDormant = original.enchainDormant;
			// awakening is an object, so this assignment shares one AwakeningData between original
			// and clone instead of copying it. The same sharing happens below for questDisplay,
			// shadowStorageNBT and each ItemStack slot.
			clone.awakening = original.awakening;
			clone.AwakeningUnlocked = original.AwakeningUnlocked;
			clone.AwakeningType = original.AwakeningType;
			clone.AwakeningMode = original.AwakeningMode;
			clone.AwakeningGauge = original.AwakeningGauge;
			clone.AwakeningStartedAt = original.AwakeningStartedAt;
			clone.AwakeningActiveUntil = original.AwakeningActiveUntil;
			clone.AwakeningCooldownUntil = original.AwakeningCooldownUntil;
			clone.AwakeningLastBlackFlashTime = original.AwakeningLastBlackFlashTime;
			clone.AwakeningStoredTargetX = original.AwakeningStoredTargetX;
			clone.AwakeningStoredTargetY = original.AwakeningStoredTargetY;
			clone.AwakeningStoredTargetZ = original.AwakeningStoredTargetZ;
			clone.AwakeningStoredTargetUntil = original.AwakeningStoredTargetUntil;
			// Quest state carries over on death as well, including deadlines and target UUID
			// strings, so a running quest is not reset by dying.
			clone.QuestActive = original.QuestActive;
			clone.Description = original.Description;
			clone.questDisplay = original.questDisplay;
			clone.random = original.random;
			clone.questV2Json = original.questV2Json;
			clone.SimpleQuest = original.SimpleQuest;
			clone.QuestOutput = original.QuestOutput;
			clone.ExtensionQuest = original.ExtensionQuest;
			clone.ExtensionQuestCooldown = original.ExtensionQuestCooldown;
			clone.GojoQuest = original.GojoQuest;
			clone.GojoQuestCooldown = original.GojoQuestCooldown;
			clone.GojoKokusenBaseline = original.GojoKokusenBaseline;
			clone.SH = original.SH;
			clone.RejectedZeninQuestComplete = original.RejectedZeninQuestComplete;
			clone.SixEyesQuestStage = original.SixEyesQuestStage;
			clone.SixEyesQuestKillsBase = original.SixEyesQuestKillsBase;
			clone.SixEyesQuestTargetUUID = original.SixEyesQuestTargetUUID;
			clone.SixEyesQuestDeadline = original.SixEyesQuestDeadline;
			clone.CursedSpiritsKilled = original.CursedSpiritsKilled;
			clone.DailyBlackFlashCount = original.DailyBlackFlashCount;
			clone.DailyBossKillCount = original.DailyBossKillCount;
			clone.RandomQuestDay = original.RandomQuestDay;
			clone.RandomQuestStage = original.RandomQuestStage;
			clone.RandomQuestType1 = original.RandomQuestType1;
			clone.RandomQuestType2 = original.RandomQuestType2;
			clone.RandomQuestTarget1 = original.RandomQuestTarget1;
			clone.RandomQuestTarget2 = original.RandomQuestTarget2;
			clone.RandomQuestStart1 = original.RandomQuestStart1;
			clone.RandomQuestStart2 = original.RandomQuestStart2;
			clone.RandomQuestReward = original.RandomQuestReward;
			clone.YujiQuestStage = original.YujiQuestStage;
			clone.YujiArcStage = original.YujiArcStage;
			clone.YujiQuestMetricBase = original.YujiQuestMetricBase;
			clone.YujiQuestTargetUUID = original.YujiQuestTargetUUID;
			clone.YujiQuestDeadline = original.YujiQuestDeadline;
			clone.YujiFistKills = original.YujiFistKills;
			clone.YujiPulseKills = original.YujiPulseKills;
			clone.YujiDivergentKills = original.YujiDivergentKills;
			clone.YujiPerfectGuards = original.YujiPerfectGuards;
			clone.YujiBlackFlashTotal = original.YujiBlackFlashTotal;
			clone.YujiBlackFlashKills = original.YujiBlackFlashKills;
			clone.YujiPiercingBloodHits = original.YujiPiercingBloodHits;
			clone.YujiSlicingExorcismUses = original.YujiSlicingExorcismUses;
			clone.YujiBloodAwakeningCompletions = original.YujiBloodAwakeningCompletions;
			clone.YujiDivergentUnlocked = original.YujiDivergentUnlocked;
			clone.YujiCeFlowUnlocked = original.YujiCeFlowUnlocked;
			clone.YujiCounterUnlocked = original.YujiCounterUnlocked;
			clone.YujiBlackFlashUnlocked = original.YujiBlackFlashUnlocked;
			clone.YujiZoneUnlocked = original.YujiZoneUnlocked;
			clone.YujiBloodUnlocked = original.YujiBloodUnlocked;
			clone.YujiHybridUnlocked = original.YujiHybridUnlocked;
			clone.YujiFullMasteryUnlocked = original.YujiFullMasteryUnlocked;
			// Client settings and colour choices follow here; they carry over on every clone so
			// that a respawn does not reset the player's interface setup.
			clone.bar = original.bar;
			clone.BGM = original.BGM;
			clone.Dash = original.Dash;
			clone.fog = original.fog;
			clone.water = original.water;
			clone.Run = original.Run;
			clone.ImpactFramesVariable = original.ImpactFramesVariable;
			clone.OstVariable = original.OstVariable;
			clone.Damage = original.Damage;
			clone.CEShield = original.CEShield;
			clone.save = original.save;
			clone.save1 = original.save1;
			clone.History = original.History;
			clone.GuiScale = original.GuiScale;
			clone.GuiTheme = original.GuiTheme;
			clone.menuAccentR = original.menuAccentR;
			clone.menuAccentG = original.menuAccentG;
			clone.menuAccentB = original.menuAccentB;
			clone.frameColorR = original.frameColorR;
			clone.frameColorG = original.frameColorG;
			clone.frameColorB = original.frameColorB;
			clone.nameColorR = original.nameColorR;
			clone.nameColorG = original.nameColorG;
			clone.nameColorB = original.nameColorB;
			clone.nameColorR2 = original.nameColorR2;
			clone.nameColorG2 = original.nameColorG2;
			clone.nameColorB2 = original.nameColorB2;
			clone.useNameGradient = original.useNameGradient;
			clone.ceColorR = original.ceColorR;
			clone.ceColorG = original.ceColorG;
			clone.ceColorB = original.ceColorB;
			clone.Timer1 = original.Timer1;
			clone.AnimationSlash = original.AnimationSlash;
			clone.AnimationDefense = original.AnimationDefense;
			clone.AnimationYuzuki = original.AnimationYuzuki;
			clone.AttackAnimation = original.AttackAnimation;
			clone.CustceneDone = original.CustceneDone;
			clone.CooldownExp = original.CooldownExp;
			clone.BrainDamage = original.BrainDamage;
			clone.Limb = original.Limb;
			clone.WorldSlash = original.WorldSlash;
			clone.friend_num = original.friend_num;
			clone.shadowStorageNBT = original.shadowStorageNBT;
			// The stack objects themselves are handed to the clone, not copies of them.
			clone.slot0 = original.slot0;
			clone.slot1 = original.slot1;
			clone.slot2 = original.slot2;
			clone.slot3 = original.slot3;
			clone.slot4 = original.slot4;
			clone.slot5 = original.slot5;
			clone.slot6 = original.slot6;
			clone.slot7 = original.slot7;
			clone.slot8 = original.slot8;
			clone.slot9 = original.slot9;
			clone.slot10 = original.slot10;
			clone.slot11 = original.slot11;
			clone.slot12 = original.slot12;
			clone.slot13 = original.slot13;
			clone.slot14 = original.slot14;
			clone.slot15 = original.slot15;
			clone.slot16 = original.slot16;
			clone.slot17 = original.slot17;
			clone.slot18 = original.slot18;
			clone.slot19 = original.slot19;
			clone.InventoryArmorySlot0 = original.InventoryArmorySlot0;
			clone.InventoryArmorySlot1 = original.InventoryArmorySlot1;
			clone.InventoryArmorySlot2 = original.InventoryArmorySlot2;
			clone.InventoryArmorySlot3 = original.InventoryArmorySlot3;
			clone.InventoryArmorySlot4 = original.InventoryArmorySlot4;
			clone.Shadow = original.Shadow;
			clone.ShadowName = original.ShadowName;
			clone.MobTexture = original.MobTexture;
			clone.MobTexture2 = original.MobTexture2;
			clone.MobTexture3 = original.MobTexture3;
			clone.SkinName1 = original.SkinName1;
			clone.SkinName2 = original.SkinName2;
			clone.SkinName3 = original.SkinName3;
			// Only a non-death clone keeps these fields, for example the clone made on returning
			// from the End. After a death they stay at the new capability's initial values, such
			// as DomainType 0 and Meditating false.
			if (!event.isWasDeath()) {
				clone.TimeLeft = original.TimeLeft;
				clone.RCTMasteryOn = original.RCTMasteryOn;
				clone.RCTOutputActive = original.RCTOutputActive;
				clone.BurnOutRCT = original.BurnOutRCT;
				clone.DomainType = original.DomainType;
				clone.InfusedDomain = original.InfusedDomain;
				clone.Points = original.Points;
				clone.Meditating = original.Meditating;
				clone.inShadowMode = original.inShadowMode;
				clone.pressed = original.pressed;
				// lockOnCapability goes through copyFrom into the clone's own instance instead of
				// being reassigned, so the clone keeps its own LockOnCapability object.
				clone.lockOnCapability.copyFrom(original.lockOnCapability);
			}
		}

		/**
		 * Sends both saved-data sets to the joining player alone: type 0 for the server-wide
		 * MapVariables and type 1 for the WorldVariables of the level the player logs in to.
		 */
		@SubscribeEvent
		public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
			if (!event.getEntity().m_9236_().m_5776_()) {
				// MapVariables.get resolves to the overworld's data storage whatever level the
				// player is in, so every login receives the same map data.
				SavedData mapdata = MapVariables.get(event.getEntity().m_9236_());
				WorldVariables worlddata = WorldVariables.get(event.getEntity().m_9236_());
				if (mapdata != null)
					JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> (ServerPlayer) event.getEntity()), new SavedDataSyncMessage(0, mapdata));
				if (worlddata != null) {
					// The mirrors of the player's level are brought up to date before they are sent.
					if (event.getEntity().m_9236_() instanceof ServerLevel level)
						worlddata.refreshGameRuleMirrors(level);
					// Type 1 marks the payload as WorldVariables. It is sent even when the refresh
					// changed nothing, so a joining player always gets the current mirrors.
					JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> (ServerPlayer) event.getEntity()), new SavedDataSyncMessage(1, worlddata));
				}
			}
		}

		/**
		 * Only the world data is resent here. MapVariables lives in the overworld and is the same
		 * in every dimension, so it needs no resend.
		 */
		@SubscribeEvent
		public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
			if (!event.getEntity().m_9236_().m_5776_()) {
				WorldVariables worlddata = WorldVariables.get(event.getEntity().m_9236_());
				if (worlddata != null) {
					// As on login, the new level's mirrors are refreshed before the data is sent.
					if (event.getEntity().m_9236_() instanceof ServerLevel level)
						worlddata.refreshGameRuleMirrors(level);
					JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> (ServerPlayer) event.getEntity()), new SavedDataSyncMessage(1, worlddata));
				}
			}
		}
	}

	/**
	 * Saved data kept per dimension: each ServerLevel stores its own copy under DATA_NAME, and a
	 * client holds the copy of its current dimension as clientSide.
	 */
	public static class WorldVariables extends SavedData {
		public static final String DATA_NAME = "jujutsucraftaddon_worldvars";
		/**
		 * The three fields mirror server-side settings for the client. refreshGameRuleMirrors
		 * recomputes them, and read and the save override store them under keys equal to their
		 * names.
		 */
		public boolean shopLocked = false;
		public boolean skillTreeLocked = false;
		public String rebirthCostMirror = "";

		/**
		 * Factory that get hands to computeIfAbsent for the case where saved data exists. It
		 * starts from a default instance and then overwrites the fields from the tag.
		 */
		public static WorldVariables load(CompoundTag tag) {
			WorldVariables data = new WorldVariables();
			data.read(tag);
			return data;
		}

		/**
		 * Used both by load and by the sync decoder. A key missing from the tag reads back as
		 * false or an empty string, so a tag without rebirthCostMirror leaves an empty mirror.
		 */
		public void read(CompoundTag nbt) {
			shopLocked = nbt.m_128471_("shopLocked");
			skillTreeLocked = nbt.m_128471_("skillTreeLocked");
			rebirthCostMirror = nbt.m_128461_("rebirthCostMirror");
		}

		/**
		 * The save override. Its keys must match the ones read looks up, or values are lost on
		 * reload and on sync, because syncing sends this same compound.
		 */
		@Override
		public CompoundTag m_7176_(CompoundTag nbt) {
			nbt.m_128379_("shopLocked", shopLocked);
			nbt.m_128379_("skillTreeLocked", skillTreeLocked);
			nbt.m_128359_("rebirthCostMirror", rebirthCostMirror);
			return nbt;
		}

		/**
		 * Copies the shop and skill tree game rules and the rebirth costs into the mirror the
		 * clients read. Returns true (and marks the data dirty) only when a value changed.
		 */
		public boolean refreshGameRuleMirrors(ServerLevel level) {
			GameRules rules = level.m_46469_();
			// The mirrors store a lock, which is the inverse of the rule. With JJKU_SHOP_ENABLED
			// true, shop becomes false, so shopLocked ends up false.
			boolean shop = !rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_SHOP_ENABLED);
			boolean skillTree = !rules.m_46207_(JujutsucraftaddonModGameRules.JJKU_SKILL_TREE_ENABLED);
			// The rebirth cost mirror is a string built by RebirthManager and compared with equals
			// below, so any textual difference counts as a change.
			String rebirthCost = RebirthManager.rebirthCostMirrorValue();
			// When none of the three values differs from the stored mirror, the method returns
			// false without marking the data dirty. refreshAllMirrors relies on that result to
			// skip the send.
			if (shop == shopLocked && skillTree == skillTreeLocked && rebirthCost.equals(rebirthCostMirror))
				return false;
			shopLocked = shop;
			skillTreeLocked = skillTree;
			rebirthCostMirror = rebirthCost;
			// Marks the saved data dirty so that the new mirror values are written on the next
			// save.
			this.m_77762_();
			return true;
		}

		/** Refreshes the mirrors of every level and sends those that changed to their players. */
		public static void refreshAllMirrors(MinecraftServer server) {
			// A null server, for example when the call comes before a server exists, returns
			// without doing anything.
			if (server == null)
				return;
			// Each dimension has its own WorldVariables, so each one is refreshed on its own. Only
			// a dimension whose mirrors changed is sent out, and only to players in that
			// dimension, through syncData.
			for (ServerLevel level : server.m_129785_()) {
				WorldVariables worldVariables = get(level);
				if (worldVariables.refreshGameRuleMirrors(level))
					worldVariables.syncData(level);
			}
		}

		/**
		 * Marks the data dirty and, on a server level only, sends the whole WorldVariables as a
		 * type 1 message to every player in this level's dimension. Called with a client level, it
		 * only marks the client copy dirty.
		 */
		public void syncData(LevelAccessor world) {
			this.m_77762_();
			if (world instanceof Level level && !level.m_5776_())
				JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.DIMENSION.with(level::m_46472_), new SavedDataSyncMessage(1, this));
		}

		/**
		 * The object get returns off the server. SavedDataSyncMessage.handler replaces it outright
		 * with each type 1 message it receives.
		 */
		static WorldVariables clientSide = new WorldVariables();

		/**
		 * On a ServerLevel, returns that level's stored data, or a default instance created on
		 * first use. Any other accessor gets the shared clientSide instance, including a
		 * server-side accessor that is not a ServerLevel.
		 */
		public static WorldVariables get(LevelAccessor world) {
			if (world instanceof ServerLevel level) {
				// computeIfAbsent calls load when saved data exists and the no-argument
				// constructor otherwise, then caches the result in the level's data storage.
				return level.m_8895_().m_164861_(e -> WorldVariables.load(e), WorldVariables::new, DATA_NAME);
			} else {
				return clientSide;
			}
		}
	}

	/**
	 * Saved data for the whole server. get always reads it from the overworld's data storage, so
	 * every dimension sees one copy; it holds a Sukuna value and the coordinates of two PVP bases.
	 */
	public static class MapVariables extends SavedData {
		public static final String DATA_NAME = "jujutsucraftaddon_mapvars";
		public double Sukuna = 0;
		public double PVPBase1X = 0;
		public double PVPBase1Y = 0;
		public double PVPBase1Z = 0;
		public double PVPBase2X = 0;
		public double PVPBase2Y = 0;
		public double PVPBase2Z = 0;

		public static MapVariables load(CompoundTag tag) {
			MapVariables data = new MapVariables();
			data.read(tag);
			return data;
		}

		/**
		 * Every field is a double, and a missing key reads back as 0, which matches the field
		 * defaults.
		 */
		public void read(CompoundTag nbt) {
			Sukuna = nbt.m_128459_("Sukuna");
			PVPBase1X = nbt.m_128459_("PVPBase1X");
			PVPBase1Y = nbt.m_128459_("PVPBase1Y");
			PVPBase1Z = nbt.m_128459_("PVPBase1Z");
			PVPBase2X = nbt.m_128459_("PVPBase2X");
			PVPBase2Y = nbt.m_128459_("PVPBase2Y");
			PVPBase2Z = nbt.m_128459_("PVPBase2Z");
		}

		/**
		 * Written under the same keys that read uses; the sync message sends this same compound.
		 */
		@Override
		public CompoundTag m_7176_(CompoundTag nbt) {
			nbt.m_128347_("Sukuna", Sukuna);
			nbt.m_128347_("PVPBase1X", PVPBase1X);
			nbt.m_128347_("PVPBase1Y", PVPBase1Y);
			nbt.m_128347_("PVPBase1Z", PVPBase1Z);
			nbt.m_128347_("PVPBase2X", PVPBase2X);
			nbt.m_128347_("PVPBase2Y", PVPBase2Y);
			nbt.m_128347_("PVPBase2Z", PVPBase2Z);
			return nbt;
		}

		/**
		 * Marks the data dirty and, on a server level, broadcasts it to every connected player as
		 * a type 0 message, because all dimensions share it.
		 */
		public void syncData(LevelAccessor world) {
			this.m_77762_();
			// A client-side level only marks its local copy dirty and sends nothing.
			if (world instanceof Level && !world.m_5776_())
				JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.ALL.noArg(), new SavedDataSyncMessage(0, this));
		}

		/**
		 * Replaced on the client by SavedDataSyncMessage.handler for each type 0 message.
		 */
		static MapVariables clientSide = new MapVariables();

		public static MapVariables get(LevelAccessor world) {
			if (world instanceof ServerLevelAccessor serverLevelAcc) {
				// Goes from the accessor to the server and from there to the overworld level, so
				// the same instance comes back whichever dimension is passed in.
				return serverLevelAcc.m_6018_().m_7654_().m_129880_(Level.f_46428_).m_8895_().m_164861_(e -> MapVariables.load(e), MapVariables::new, DATA_NAME);
			} else {
				return clientSide;
			}
		}
	}

	/**
	 * Carries one SavedData as NBT from the server to a client, tagged with which of the two
	 * classes it holds.
	 */
	public static class SavedDataSyncMessage {
		/**
		 * 0 means MapVariables. The decoder treats any other value as WorldVariables, and the
		 * senders in this file use 1 for that case.
		 */
		private final int type;
		/**
		 * Null only when the decoder received no compound; the handler then changes nothing.
		 */
		private SavedData data;

		/**
		 * Reads the type first and then the compound, in the order buffer writes them.
		 */
		public SavedDataSyncMessage(FriendlyByteBuf buffer) {
			this.type = buffer.readInt();
			CompoundTag nbt = buffer.m_130260_();
			if (nbt != null) {
				// The type alone decides which class is built and filled from the tag. A type 0
				// message carrying WorldVariables data would therefore be read back as
				// MapVariables.
				this.data = this.type == 0 ? new MapVariables() : new WorldVariables();
				if (this.data instanceof MapVariables mapVariables)
					mapVariables.read(nbt);
				else if (this.data instanceof WorldVariables worldVariables)
					worldVariables.read(nbt);
			}
		}

		/**
		 * Server-side constructor. It keeps a reference to the data object, which is turned into
		 * NBT only when buffer runs.
		 */
		public SavedDataSyncMessage(int type, SavedData data) {
			this.type = type;
			this.data = data;
		}

		/**
		 * Writes the type, then the data as one compound, in the order the decoder reads them.
		 */
		public static void buffer(SavedDataSyncMessage message, FriendlyByteBuf buffer) {
			buffer.writeInt(message.type);
			if (message.data != null)
				buffer.m_130079_(message.data.m_7176_(new CompoundTag()));
		}

		public static void handler(SavedDataSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// Applied only when the message is received on the client; a copy that reaches the
				// server is dropped. The whole clientSide object is replaced, not merged field by
				// field.
				if (!context.getDirection().getReceptionSide().isServer() && message.data != null) {
					if (message.type == 0)
						MapVariables.clientSide = (MapVariables) message.data;
					else
						WorldVariables.clientSide = (WorldVariables) message.data;
				}
			});
			context.setPacketHandled(true);
		}
	}

	/**
	 * Obtained through a CapabilityToken. It becomes usable once init(RegisterCapabilitiesEvent)
	 * has registered PlayerVariables, and the provider's getCapability answers only this exact
	 * instance.
	 */
	public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
	});

	@Mod.EventBusSubscriber
	private static class PlayerVariablesProvider implements ICapabilitySerializable<Tag> {
		/**
		 * Attaches one provider to each Player entity on either side. The ResourceLocation
		 * identifies this capability on the entity and must not clash with another capability
		 * attached under the same key.
		 */
		@SubscribeEvent
		public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
			// FakePlayer entities are excluded, so capability lookups on them come back empty and
			// the orElse fallbacks in this file apply.
			if (event.getObject() instanceof Player && !(event.getObject() instanceof FakePlayer))
				event.addCapability(new ResourceLocation("jujutsucraftaddon", "player_variables"), new PlayerVariablesProvider());
		}

		/**
		 * Each provider owns exactly one PlayerVariables, and the LazyOptional always hands out
		 * that same object. Changes made through getCapability are therefore exactly what
		 * serializeNBT saves.
		 */
		private final PlayerVariables playerVariables = new PlayerVariables();
		private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

		@Override
		public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
			// Any other capability gets an empty optional; the side argument is ignored.
			return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
		}

		/**
		 * Saving the player writes the full PlayerVariables compound. deserializeNBT restores it
		 * through readNBT, which expects a CompoundTag.
		 */
		@Override
		public Tag serializeNBT() {
			return playerVariables.writeNBT();
		}

		@Override
		public void deserializeNBT(Tag nbt) {
			playerVariables.readNBT(nbt);
		}
	}

	/**
	 * The per-player state attached as a capability. Fields hold their initial values until
	 * readNBT or a sync overwrites them. A new field has to be added to writeNBT, readNBT,
	 * clonePlayer and PlayerVariablesSyncMessage.handler, or it is not saved, not carried over, or
	 * not seen by the client.
	 */
	public static class PlayerVariables {
		public boolean IsJujutsuSorcerer = false;
		public boolean IsCursedSpirit = false;
		public boolean IsVessel = false;
		public String Subrace = "";
		public String Clans = "";
		public int ClanSaveSlots = 0;
		public String ClanSlot1 = "";
		public String ClanSlot2 = "";
		public String ClanSlot3 = "";
		public int RerollsClan = 0;
		public String Trait = "";
		public String TraitSlot1 = "";
		public String TraitSlot2 = "";
		public String TraitSlot3 = "";
		public double RerollsTrait = 0;
		public boolean TraitCursedQueen = false;
		public boolean TraitSwordMaster = false;
		public boolean TraitVesselOne = false;
		public String Element = "";
		public String Team = "";
		public String Profession = "";
		public double ProfessionEXP = 0;
		public double Level = 0;
		public boolean PVP = false;
		public int RerollsCT = 0;
		public int CTSaveSlots = 0;
		public double CTSlot1 = 0;
		public double CTSlot2 = 0;
		public double CTSlot3 = 0;
		public String CTSlot1Name = "";
		public String CTSlot2Name = "";
		public String CTSlot3Name = "";
		public boolean SecondAllowed = false;
		public double SecondTechnique = 0;
		public double declaredCT = 0;
		public double KenjakuCT1 = 0;
		public double KenjakuCT2 = 0;
		public String KenjakuName = "";
		public double Copy1 = 0;
		public double Copy2 = 0;
		public double Copy3 = 0;
		public double Copy4 = 0;
		public String Mode = "";
		/**
		 * TimeLeft is one of the fields that clonePlayer copies only when the clone is not from a
		 * death.
		 */
		public double TimeLeft = 0;
		public String Technique = "";
		public String DataSixEyesOne = "";
		public double Mahoraga = 0;
		public double Moveset = 0;
		public double Style = 0;
		public double sp = 0;
		/**
		 * skillTreeNodes, like activeBindingVows, rebirthQuestProgress and questV2Json, is held,
		 * saved and synced as a single string.
		 */
		public String skillTreeNodes = "";
		public int skillTreeBonusSp = 0;
		public int skillTreeCeApplied = 0;
		public double CursedLevel = 0;
		public int cursedPoints = 0;
		public int rebirthLevel = 0;
		public boolean oldRebirthMode = false;
		public String rebirthQuestProgress = "";
		public double blackflashmastery = 0;
		public double BFChance = 0;
		public double BlackFlashBonusChance = 0;
		public double Kokusen = 0;
		public double Mastery = 0;
		public double TechniqueMastery = 0;
		public double Output = 0;
		public double OutputLevel = 0;
		/**
		 * CE and CECap start at 100 on a new capability. readNBT, however, sets them to 0 when a
		 * tag lacks the keys, because a missing double reads back as 0.
		 */
		public double CE = 100;
		public double CECap = 100;
		public double CEFormer = 0;
		public double CEPlus = 0;
		public double CEPlusApplied = 0;
		public double HPCap = 0;
		public double HealthAttribute = 0;
		public double ArmorAttribute = 0;
		public double DamageAttribute = 0;
		public double speedCount = 0;
		public double SpeedValue = 0;
		public double TrueSpeed = 0;
		public double UpgradeCapHP = 0;
		public double UpgradeCapCE = 0;
		public double UpgradeHpBase = 0;
		public double UpgradeHpReal = 0;
		public double UpgradeArmorBase = 0;
		public double UpgradeDamageBase = 0;
		public double FingerChance = 0;
		public double RCTCount = 0;
		public double RCTMastery = 0;
		public boolean RCTMasteryOn = false;
		public double RCTRegen = 0;
		public boolean RCTOutput = false;
		public boolean RCTOutputActive = false;
		public boolean rctspirit = false;
		public double levelrct = 0;
		public boolean BurnOutRCT = false;
		/**
		 * DomainType and InfusedDomain are reset by a death clone; RadiusDomain, domainStyle and
		 * the unlock flags are not.
		 */
		public double DomainType = 0;
		public double RadiusDomain = 0;
		public double domainStyle = 0;
		public boolean BarrierlessDomain = false;
		public double BarrierlessCount = 0;
		public boolean DomainCompressUnlocked = false;
		public boolean DomainBarrierlessUnlocked = false;
		public boolean DomainBurstUnlocked = false;
		public boolean InfusedDomain = false;
		public boolean SimpleDomain = false;
		public double SimpleDomainLevel = 0;
		public double DailyDomainUseCount = 0;
		public String activeBindingVows = "";
		public int extraVowSlots = 0;
		public int gradeTierMirror = 0;
		public double Vow2 = 0;
		public double Vow3 = 0;
		public double Vow4 = 0;
		public double VowPower = 0;
		public String enchainPartner = "";
		public boolean enchainAsVessel = false;
		public boolean enchainDormant = false;
		/**
		 * Nested state saved as its own compound under "awakening". clonePlayer and the sync
		 * handler pass this object by reference.
		 */
		public AwakeningData awakening = new AwakeningData();
		public boolean AwakeningUnlocked = false;
		public double AwakeningType = 0;
		public double AwakeningMode = 0;
		public double AwakeningGauge = 0;
		public double AwakeningStartedAt = 0;
		public double AwakeningActiveUntil = 0;
		public double AwakeningCooldownUntil = 0;
		public double AwakeningLastBlackFlashTime = 0;
		public double AwakeningStoredTargetX = 0;
		public double AwakeningStoredTargetY = 0;
		public double AwakeningStoredTargetZ = 0;
		public double AwakeningStoredTargetUntil = 0;
		public String QuestActive = "";
		public String Description = "";
		/**
		 * Saved as a nested compound under "questDisplay" through its own writeNBT and readNBT.
		 */
		public QuestDisplayData questDisplay = new QuestDisplayData();
		public double random = 0;
		public String questV2Json = "";
		public double SimpleQuest = 0;
		public double QuestOutput = 0;
		public double ExtensionQuest = 0;
		public double ExtensionQuestCooldown = 0;
		public double GojoQuest = 0;
		public double GojoQuestCooldown = 0;
		public double GojoKokusenBaseline = 0;
		public double SH = 0;
		public boolean RejectedZeninQuestComplete = false;
		public double SixEyesQuestStage = 0;
		public double SixEyesQuestKillsBase = 0;
		public String SixEyesQuestTargetUUID = "";
		public double SixEyesQuestDeadline = 0;
		public double CursedSpiritsKilled = 0;
		public double DailyBlackFlashCount = 0;
		public double DailyBossKillCount = 0;
		public double RandomQuestDay = 0;
		public double RandomQuestStage = 0;
		public double RandomQuestType1 = 0;
		public double RandomQuestType2 = 0;
		public double RandomQuestTarget1 = 0;
		public double RandomQuestTarget2 = 0;
		public double RandomQuestStart1 = 0;
		public double RandomQuestStart2 = 0;
		public double RandomQuestReward = 0;
		public double Points = 0;
		public double YujiQuestStage = 0;
		public double YujiArcStage = 0;
		public double YujiQuestMetricBase = 0;
		public String YujiQuestTargetUUID = "";
		public double YujiQuestDeadline = 0;
		public double YujiFistKills = 0;
		public double YujiPulseKills = 0;
		public double YujiDivergentKills = 0;
		public double YujiPerfectGuards = 0;
		public double YujiBlackFlashTotal = 0;
		public double YujiBlackFlashKills = 0;
		public double YujiPiercingBloodHits = 0;
		public double YujiSlicingExorcismUses = 0;
		public double YujiBloodAwakeningCompletions = 0;
		public boolean YujiDivergentUnlocked = false;
		public boolean YujiCeFlowUnlocked = false;
		public boolean YujiCounterUnlocked = false;
		public boolean YujiBlackFlashUnlocked = false;
		public boolean YujiZoneUnlocked = false;
		public boolean YujiBloodUnlocked = false;
		public boolean YujiHybridUnlocked = false;
		public boolean YujiFullMasteryUnlocked = false;
		public boolean bar = false;
		public boolean BGM = false;
		public boolean Dash = false;
		public boolean fog = false;
		public double water = 0;
		public double Run = 0;
		public double ImpactFramesVariable = 0;
		public double OstVariable = 0;
		public String Damage = "";
		public double CEShield = 0;
		public boolean save = false;
		public boolean save1 = false;
		public double History = 0;
		/**
		 * GuiScale is the only float field and is saved with the float tag type. A missing key
		 * reads back as 0, not the initial 1.
		 */
		public float GuiScale = 1f;
		public int GuiTheme = 0;
		/**
		 * Colours are stored as separate int channels. The initial values here are what a player
		 * without saved data starts with, and a missing key in readNBT sets a channel to 0.
		 */
		public int menuAccentR = 255;
		public int menuAccentG = 140;
		public int menuAccentB = 0;
		public int frameColorR = 100;
		public int frameColorG = 68;
		public int frameColorB = 170;
		public int nameColorR = 255;
		public int nameColorG = 255;
		public int nameColorB = 255;
		public int nameColorR2 = 255;
		public int nameColorG2 = 170;
		public int nameColorB2 = 0;
		public boolean useNameGradient = false;
		public int ceColorR = 64;
		public int ceColorG = 224;
		public int ceColorB = 230;
		public boolean Meditating = false;
		public boolean inShadowMode = false;
		public double pressed = 0;
		public double Timer1 = 0;
		public double AnimationSlash = 0;
		public double AnimationDefense = 0;
		public double AnimationYuzuki = 0;
		public double AttackAnimation = 0;
		public double CustceneDone = 0;
		public double CooldownExp = 0;
		public double BrainDamage = 0;
		public double Limb = 0;
		public boolean WorldSlash = false;
		public double friend_num = 0;
		/**
		 * lockOnCapability does not appear in writeNBT, readNBT or the sync message, so it exists
		 * only in memory. clonePlayer carries it over through copyFrom on non-death clones.
		 */
		public LockOnCapability lockOnCapability = new LockOnCapability();
		/**
		 * Stored as a nested compound. writeNBT saves a copy of it, while readNBT takes the
		 * compound straight from the tag.
		 */
		public CompoundTag shadowStorageNBT = new CompoundTag();
		/**
		 * Each slot starts as the empty stack and is saved as its own compound, even while empty.
		 */
		public ItemStack slot0 = ItemStack.f_41583_;
		public ItemStack slot1 = ItemStack.f_41583_;
		public ItemStack slot2 = ItemStack.f_41583_;
		public ItemStack slot3 = ItemStack.f_41583_;
		public ItemStack slot4 = ItemStack.f_41583_;
		public ItemStack slot5 = ItemStack.f_41583_;
		public ItemStack slot6 = ItemStack.f_41583_;
		public ItemStack slot7 = ItemStack.f_41583_;
		public ItemStack slot8 = ItemStack.f_41583_;
		public ItemStack slot9 = ItemStack.f_41583_;
		public ItemStack slot10 = ItemStack.f_41583_;
		public ItemStack slot11 = ItemStack.f_41583_;
		public ItemStack slot12 = ItemStack.f_41583_;
		public ItemStack slot13 = ItemStack.f_41583_;
		public ItemStack slot14 = ItemStack.f_41583_;
		public ItemStack slot15 = ItemStack.f_41583_;
		public ItemStack slot16 = ItemStack.f_41583_;
		public ItemStack slot17 = ItemStack.f_41583_;
		public ItemStack slot18 = ItemStack.f_41583_;
		public ItemStack slot19 = ItemStack.f_41583_;
		public ItemStack InventoryArmorySlot0 = ItemStack.f_41583_;
		public ItemStack InventoryArmorySlot1 = ItemStack.f_41583_;
		public ItemStack InventoryArmorySlot2 = ItemStack.f_41583_;
		public ItemStack InventoryArmorySlot3 = ItemStack.f_41583_;
		public ItemStack InventoryArmorySlot4 = ItemStack.f_41583_;
		public String Shadow = "";
		public String ShadowName = "";
		public String MobTexture = "";
		public String MobTexture2 = "";
		public String MobTexture3 = "";
		public String SkinName1 = "";
		public String SkinName2 = "";
		public String SkinName3 = "";

		/**
		 * Sends the whole set to the single player it belongs to. For any entity that is not a
		 * ServerPlayer, such as a client-side player, nothing is sent.
		 */
		public void syncPlayerVariables(Entity entity) {
			if (entity instanceof ServerPlayer serverPlayer)
				JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(this));
		}

		/**
		 * Mirrors the player's max health base and current max health, armor base and attack
		 * damage base into the Upgrade fields the client's progression tab shows. Returns true
		 * when a value changed.
		 */
		public boolean mirrorUpgradeValues(Player player) {
			AttributeInstance health = player.m_21051_(Attributes.f_22276_);
			AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
			AttributeInstance damage = player.m_21051_(Attributes.f_22281_);
			// An attribute the player does not have counts as 0 instead of failing.
			double hpBase = health != null ? health.m_22115_() : 0;
			// hpReal is the current maximum health including modifiers, while hpBase is only the
			// base value. For example, a base of 20 with a +10 modifier gives hpBase 20 and hpReal
			// 30.
			double hpReal = player.m_21233_();
			double armorBase = armor != null ? armor.m_22115_() : 0;
			double damageBase = damage != null ? damage.m_22115_() : 0;
			// Exact double comparison, so any difference at all counts as a change. The method
			// only updates the fields; syncing them to the client is left to the caller.
			if (UpgradeHpBase == hpBase && UpgradeHpReal == hpReal && UpgradeArmorBase == armorBase && UpgradeDamageBase == damageBase)
				return false;
			UpgradeHpBase = hpBase;
			UpgradeHpReal = hpReal;
			UpgradeArmorBase = armorBase;
			UpgradeDamageBase = damageBase;
			return true;
		}

		/**
		 * Every field is written under a key equal to its own name, and readNBT must use the same
		 * key and a matching tag type. Int fields use the int methods, doubles the double ones,
		 * and GuiScale the float ones.
		 */
		public Tag writeNBT() {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128379_("IsJujutsuSorcerer", IsJujutsuSorcerer);
			nbt.m_128379_("IsCursedSpirit", IsCursedSpirit);
			nbt.m_128379_("IsVessel", IsVessel);
			nbt.m_128359_("Subrace", Subrace);
			nbt.m_128359_("Clans", Clans);
			nbt.m_128405_("ClanSaveSlots", ClanSaveSlots);
			nbt.m_128359_("ClanSlot1", ClanSlot1);
			nbt.m_128359_("ClanSlot2", ClanSlot2);
			nbt.m_128359_("ClanSlot3", ClanSlot3);
			nbt.m_128405_("RerollsClan", RerollsClan);
			nbt.m_128359_("Trait", Trait);
			nbt.m_128359_("TraitSlot1", TraitSlot1);
			nbt.m_128359_("TraitSlot2", TraitSlot2);
			nbt.m_128359_("TraitSlot3", TraitSlot3);
			nbt.m_128347_("RerollsTrait", RerollsTrait);
			nbt.m_128379_("TraitCursedQueen", TraitCursedQueen);
			nbt.m_128379_("TraitSwordMaster", TraitSwordMaster);
			nbt.m_128379_("TraitVesselOne", TraitVesselOne);
			nbt.m_128359_("Element", Element);
			nbt.m_128359_("Team", Team);
			nbt.m_128359_("Profession", Profession);
			nbt.m_128347_("ProfessionEXP", ProfessionEXP);
			nbt.m_128347_("Level", Level);
			nbt.m_128379_("PVP", PVP);
			nbt.m_128405_("RerollsCT", RerollsCT);
			nbt.m_128405_("CTSaveSlots", CTSaveSlots);
			nbt.m_128347_("CTSlot1", CTSlot1);
			nbt.m_128347_("CTSlot2", CTSlot2);
			nbt.m_128347_("CTSlot3", CTSlot3);
			nbt.m_128359_("CTSlot1Name", CTSlot1Name);
			nbt.m_128359_("CTSlot2Name", CTSlot2Name);
			nbt.m_128359_("CTSlot3Name", CTSlot3Name);
			nbt.m_128379_("SecondAllowed", SecondAllowed);
			nbt.m_128347_("SecondTechnique", SecondTechnique);
			nbt.m_128347_("declaredCT", declaredCT);
			nbt.m_128347_("KenjakuCT1", KenjakuCT1);
			nbt.m_128347_("KenjakuCT2", KenjakuCT2);
			nbt.m_128359_("KenjakuName", KenjakuName);
			nbt.m_128347_("Copy1", Copy1);
			nbt.m_128347_("Copy2", Copy2);
			nbt.m_128347_("Copy3", Copy3);
			nbt.m_128347_("Copy4", Copy4);
			nbt.m_128359_("Mode", Mode);
			nbt.m_128347_("TimeLeft", TimeLeft);
			nbt.m_128359_("Technique", Technique);
			nbt.m_128359_("DataSixEyesOne", DataSixEyesOne);
			nbt.m_128347_("Mahoraga", Mahoraga);
			nbt.m_128347_("Moveset", Moveset);
			nbt.m_128347_("Style", Style);
			nbt.m_128347_("sp", sp);
			nbt.m_128359_("skillTreeNodes", skillTreeNodes);
			nbt.m_128405_("skillTreeBonusSp", skillTreeBonusSp);
			nbt.m_128405_("skillTreeCeApplied", skillTreeCeApplied);
			nbt.m_128347_("CursedLevel", CursedLevel);
			nbt.m_128405_("cursedPoints", cursedPoints);
			nbt.m_128405_("rebirthLevel", rebirthLevel);
			nbt.m_128379_("oldRebirthMode", oldRebirthMode);
			nbt.m_128359_("rebirthQuestProgress", rebirthQuestProgress);
			nbt.m_128347_("blackflashmastery", blackflashmastery);
			nbt.m_128347_("BFChance", BFChance);
			nbt.m_128347_("BlackFlashBonusChance", BlackFlashBonusChance);
			nbt.m_128347_("Kokusen", Kokusen);
			nbt.m_128347_("Mastery", Mastery);
			nbt.m_128347_("TechniqueMastery", TechniqueMastery);
			nbt.m_128347_("Output", Output);
			nbt.m_128347_("OutputLevel", OutputLevel);
			nbt.m_128347_("CE", CE);
			nbt.m_128347_("CECap", CECap);
			nbt.m_128347_("CEFormer", CEFormer);
			nbt.m_128347_("CEPlus", CEPlus);
			nbt.m_128347_("CEPlusApplied", CEPlusApplied);
			nbt.m_128347_("HPCap", HPCap);
			nbt.m_128347_("HealthAttribute", HealthAttribute);
			nbt.m_128347_("ArmorAttribute", ArmorAttribute);
			nbt.m_128347_("DamageAttribute", DamageAttribute);
			nbt.m_128347_("speedCount", speedCount);
			nbt.m_128347_("SpeedValue", SpeedValue);
			nbt.m_128347_("TrueSpeed", TrueSpeed);
			nbt.m_128347_("UpgradeCapHP", UpgradeCapHP);
			nbt.m_128347_("UpgradeCapCE", UpgradeCapCE);
			nbt.m_128347_("UpgradeHpBase", UpgradeHpBase);
			nbt.m_128347_("UpgradeHpReal", UpgradeHpReal);
			nbt.m_128347_("UpgradeArmorBase", UpgradeArmorBase);
			nbt.m_128347_("UpgradeDamageBase", UpgradeDamageBase);
			nbt.m_128347_("FingerChance", FingerChance);
			nbt.m_128347_("RCTCount", RCTCount);
			nbt.m_128347_("RCTMastery", RCTMastery);
			nbt.m_128379_("RCTMasteryOn", RCTMasteryOn);
			nbt.m_128347_("RCTRegen", RCTRegen);
			nbt.m_128379_("RCTOutput", RCTOutput);
			nbt.m_128379_("RCTOutputActive", RCTOutputActive);
			nbt.m_128379_("rctspirit", rctspirit);
			nbt.m_128347_("levelrct", levelrct);
			nbt.m_128379_("BurnOutRCT", BurnOutRCT);
			nbt.m_128347_("DomainType", DomainType);
			nbt.m_128347_("RadiusDomain", RadiusDomain);
			nbt.m_128347_("domainStyle", domainStyle);
			nbt.m_128379_("BarrierlessDomain", BarrierlessDomain);
			nbt.m_128347_("BarrierlessCount", BarrierlessCount);
			nbt.m_128379_("DomainCompressUnlocked", DomainCompressUnlocked);
			nbt.m_128379_("DomainBarrierlessUnlocked", DomainBarrierlessUnlocked);
			nbt.m_128379_("DomainBurstUnlocked", DomainBurstUnlocked);
			nbt.m_128379_("InfusedDomain", InfusedDomain);
			nbt.m_128379_("SimpleDomain", SimpleDomain);
			nbt.m_128347_("SimpleDomainLevel", SimpleDomainLevel);
			nbt.m_128347_("DailyDomainUseCount", DailyDomainUseCount);
			nbt.m_128359_("activeBindingVows", activeBindingVows);
			nbt.m_128405_("extraVowSlots", extraVowSlots);
			nbt.m_128405_("gradeTierMirror", gradeTierMirror);
			nbt.m_128347_("Vow2", Vow2);
			nbt.m_128347_("Vow3", Vow3);
			nbt.m_128347_("Vow4", Vow4);
			nbt.m_128347_("VowPower", VowPower);
			nbt.m_128359_("enchainPartner", enchainPartner);
			nbt.m_128379_("enchainAsVessel", enchainAsVessel);
			nbt.m_128379_("enchainDormant", enchainDormant);
			// awakening and questDisplay are embedded as child compounds built by their own
			// writeNBT.
			nbt.m_128365_("awakening", awakening.writeNBT());
			nbt.m_128379_("AwakeningUnlocked", AwakeningUnlocked);
			nbt.m_128347_("AwakeningType", AwakeningType);
			nbt.m_128347_("AwakeningMode", AwakeningMode);
			nbt.m_128347_("AwakeningGauge", AwakeningGauge);
			nbt.m_128347_("AwakeningStartedAt", AwakeningStartedAt);
			nbt.m_128347_("AwakeningActiveUntil", AwakeningActiveUntil);
			nbt.m_128347_("AwakeningCooldownUntil", AwakeningCooldownUntil);
			nbt.m_128347_("AwakeningLastBlackFlashTime", AwakeningLastBlackFlashTime);
			nbt.m_128347_("AwakeningStoredTargetX", AwakeningStoredTargetX);
			nbt.m_128347_("AwakeningStoredTargetY", AwakeningStoredTargetY);
			nbt.m_128347_("AwakeningStoredTargetZ", AwakeningStoredTargetZ);
			nbt.m_128347_("AwakeningStoredTargetUntil", AwakeningStoredTargetUntil);
			nbt.m_128359_("QuestActive", QuestActive);
			nbt.m_128359_("Description", Description);
			nbt.m_128365_("questDisplay", questDisplay.writeNBT());
			nbt.m_128347_("random", random);
			nbt.m_128359_("questV2Json", questV2Json);
			nbt.m_128347_("SimpleQuest", SimpleQuest);
			nbt.m_128347_("QuestOutput", QuestOutput);
			nbt.m_128347_("ExtensionQuest", ExtensionQuest);
			nbt.m_128347_("ExtensionQuestCooldown", ExtensionQuestCooldown);
			nbt.m_128347_("GojoQuest", GojoQuest);
			nbt.m_128347_("GojoQuestCooldown", GojoQuestCooldown);
			nbt.m_128347_("GojoKokusenBaseline", GojoKokusenBaseline);
			nbt.m_128347_("SH", SH);
			nbt.m_128379_("RejectedZeninQuestComplete", RejectedZeninQuestComplete);
			nbt.m_128347_("SixEyesQuestStage", SixEyesQuestStage);
			nbt.m_128347_("SixEyesQuestKillsBase", SixEyesQuestKillsBase);
			nbt.m_128359_("SixEyesQuestTargetUUID", SixEyesQuestTargetUUID);
			nbt.m_128347_("SixEyesQuestDeadline", SixEyesQuestDeadline);
			nbt.m_128347_("CursedSpiritsKilled", CursedSpiritsKilled);
			nbt.m_128347_("DailyBlackFlashCount", DailyBlackFlashCount);
			nbt.m_128347_("DailyBossKillCount", DailyBossKillCount);
			nbt.m_128347_("RandomQuestDay", RandomQuestDay);
			nbt.m_128347_("RandomQuestStage", RandomQuestStage);
			nbt.m_128347_("RandomQuestType1", RandomQuestType1);
			nbt.m_128347_("RandomQuestType2", RandomQuestType2);
			nbt.m_128347_("RandomQuestTarget1", RandomQuestTarget1);
			nbt.m_128347_("RandomQuestTarget2", RandomQuestTarget2);
			nbt.m_128347_("RandomQuestStart1", RandomQuestStart1);
			nbt.m_128347_("RandomQuestStart2", RandomQuestStart2);
			nbt.m_128347_("RandomQuestReward", RandomQuestReward);
			nbt.m_128347_("Points", Points);
			nbt.m_128347_("YujiQuestStage", YujiQuestStage);
			nbt.m_128347_("YujiArcStage", YujiArcStage);
			nbt.m_128347_("YujiQuestMetricBase", YujiQuestMetricBase);
			nbt.m_128359_("YujiQuestTargetUUID", YujiQuestTargetUUID);
			nbt.m_128347_("YujiQuestDeadline", YujiQuestDeadline);
			nbt.m_128347_("YujiFistKills", YujiFistKills);
			nbt.m_128347_("YujiPulseKills", YujiPulseKills);
			nbt.m_128347_("YujiDivergentKills", YujiDivergentKills);
			nbt.m_128347_("YujiPerfectGuards", YujiPerfectGuards);
			nbt.m_128347_("YujiBlackFlashTotal", YujiBlackFlashTotal);
			nbt.m_128347_("YujiBlackFlashKills", YujiBlackFlashKills);
			nbt.m_128347_("YujiPiercingBloodHits", YujiPiercingBloodHits);
			nbt.m_128347_("YujiSlicingExorcismUses", YujiSlicingExorcismUses);
			nbt.m_128347_("YujiBloodAwakeningCompletions", YujiBloodAwakeningCompletions);
			nbt.m_128379_("YujiDivergentUnlocked", YujiDivergentUnlocked);
			nbt.m_128379_("YujiCeFlowUnlocked", YujiCeFlowUnlocked);
			nbt.m_128379_("YujiCounterUnlocked", YujiCounterUnlocked);
			nbt.m_128379_("YujiBlackFlashUnlocked", YujiBlackFlashUnlocked);
			nbt.m_128379_("YujiZoneUnlocked", YujiZoneUnlocked);
			nbt.m_128379_("YujiBloodUnlocked", YujiBloodUnlocked);
			nbt.m_128379_("YujiHybridUnlocked", YujiHybridUnlocked);
			nbt.m_128379_("YujiFullMasteryUnlocked", YujiFullMasteryUnlocked);
			nbt.m_128379_("bar", bar);
			nbt.m_128379_("BGM", BGM);
			nbt.m_128379_("Dash", Dash);
			nbt.m_128379_("fog", fog);
			nbt.m_128347_("water", water);
			nbt.m_128347_("Run", Run);
			nbt.m_128347_("ImpactFramesVariable", ImpactFramesVariable);
			nbt.m_128347_("OstVariable", OstVariable);
			nbt.m_128359_("Damage", Damage);
			nbt.m_128347_("CEShield", CEShield);
			nbt.m_128379_("save", save);
			nbt.m_128379_("save1", save1);
			nbt.m_128347_("History", History);
			// The one float write; readNBT reads it back with the float getter.
			nbt.m_128350_("GuiScale", GuiScale);
			nbt.m_128405_("GuiTheme", GuiTheme);
			nbt.m_128405_("menuAccentR", menuAccentR);
			nbt.m_128405_("menuAccentG", menuAccentG);
			nbt.m_128405_("menuAccentB", menuAccentB);
			nbt.m_128405_("frameColorR", frameColorR);
			nbt.m_128405_("frameColorG", frameColorG);
			nbt.m_128405_("frameColorB", frameColorB);
			nbt.m_128405_("nameColorR", nameColorR);
			nbt.m_128405_("nameColorG", nameColorG);
			nbt.m_128405_("nameColorB", nameColorB);
			nbt.m_128405_("nameColorR2", nameColorR2);
			nbt.m_128405_("nameColorG2", nameColorG2);
			nbt.m_128405_("nameColorB2", nameColorB2);
			nbt.m_128379_("useNameGradient", useNameGradient);
			nbt.m_128405_("ceColorR", ceColorR);
			nbt.m_128405_("ceColorG", ceColorG);
			nbt.m_128405_("ceColorB", ceColorB);
			nbt.m_128379_("Meditating", Meditating);
			nbt.m_128379_("inShadowMode", inShadowMode);
			nbt.m_128347_("pressed", pressed);
			nbt.m_128347_("Timer1", Timer1);
			nbt.m_128347_("AnimationSlash", AnimationSlash);
			nbt.m_128347_("AnimationDefense", AnimationDefense);
			nbt.m_128347_("AnimationYuzuki", AnimationYuzuki);
			nbt.m_128347_("AttackAnimation", AttackAnimation);
			nbt.m_128347_("CustceneDone", CustceneDone);
			nbt.m_128347_("CooldownExp", CooldownExp);
			nbt.m_128347_("BrainDamage", BrainDamage);
			nbt.m_128347_("Limb", Limb);
			nbt.m_128379_("WorldSlash", WorldSlash);
			nbt.m_128347_("friend_num", friend_num);
			// A copy of shadowStorageNBT is stored, so later changes to the live compound do not
			// alter the written tag.
			nbt.m_128365_("shadowStorageNBT", shadowStorageNBT.m_6426_());
			// Each stack saves itself into a new compound, so empty slots are written as well.
			nbt.m_128365_("slot0", slot0.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot1", slot1.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot2", slot2.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot3", slot3.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot4", slot4.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot5", slot5.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot6", slot6.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot7", slot7.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot8", slot8.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot9", slot9.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot10", slot10.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot11", slot11.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot12", slot12.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot13", slot13.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot14", slot14.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot15", slot15.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot16", slot16.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot17", slot17.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot18", slot18.m_41739_(new CompoundTag()));
			nbt.m_128365_("slot19", slot19.m_41739_(new CompoundTag()));
			nbt.m_128365_("InventoryArmorySlot0", InventoryArmorySlot0.m_41739_(new CompoundTag()));
			nbt.m_128365_("InventoryArmorySlot1", InventoryArmorySlot1.m_41739_(new CompoundTag()));
			nbt.m_128365_("InventoryArmorySlot2", InventoryArmorySlot2.m_41739_(new CompoundTag()));
			nbt.m_128365_("InventoryArmorySlot3", InventoryArmorySlot3.m_41739_(new CompoundTag()));
			nbt.m_128365_("InventoryArmorySlot4", InventoryArmorySlot4.m_41739_(new CompoundTag()));
			nbt.m_128359_("Shadow", Shadow);
			nbt.m_128359_("ShadowName", ShadowName);
			nbt.m_128359_("MobTexture", MobTexture);
			nbt.m_128359_("MobTexture2", MobTexture2);
			nbt.m_128359_("MobTexture3", MobTexture3);
			nbt.m_128359_("SkinName1", SkinName1);
			nbt.m_128359_("SkinName2", SkinName2);
			nbt.m_128359_("SkinName3", SkinName3);
			return nbt;
		}

		/**
		 * The tag must be a CompoundTag, as writeNBT produces; any other tag type fails at this
		 * cast. A key missing from the tag sets its field to 0, false or an empty string, not to
		 * the initial value declared above.
		 */
		public void readNBT(Tag tag) {
			CompoundTag nbt = (CompoundTag) tag;
			IsJujutsuSorcerer = nbt.m_128471_("IsJujutsuSorcerer");
			IsCursedSpirit = nbt.m_128471_("IsCursedSpirit");
			IsVessel = nbt.m_128471_("IsVessel");
			Subrace = nbt.m_128461_("Subrace");
			Clans = nbt.m_128461_("Clans");
			ClanSaveSlots = nbt.m_128451_("ClanSaveSlots");
			ClanSlot1 = nbt.m_128461_("ClanSlot1");
			ClanSlot2 = nbt.m_128461_("ClanSlot2");
			ClanSlot3 = nbt.m_128461_("ClanSlot3");
			RerollsClan = nbt.m_128451_("RerollsClan");
			Trait = nbt.m_128461_("Trait");
			TraitSlot1 = nbt.m_128461_("TraitSlot1");
			TraitSlot2 = nbt.m_128461_("TraitSlot2");
			TraitSlot3 = nbt.m_128461_("TraitSlot3");
			RerollsTrait = nbt.m_128459_("RerollsTrait");
			TraitCursedQueen = nbt.m_128471_("TraitCursedQueen");
			TraitSwordMaster = nbt.m_128471_("TraitSwordMaster");
			TraitVesselOne = nbt.m_128471_("TraitVesselOne");
			Element = nbt.m_128461_("Element");
			Team = nbt.m_128461_("Team");
			Profession = nbt.m_128461_("Profession");
			ProfessionEXP = nbt.m_128459_("ProfessionEXP");
			Level = nbt.m_128459_("Level");
			PVP = nbt.m_128471_("PVP");
			RerollsCT = nbt.m_128451_("RerollsCT");
			CTSaveSlots = nbt.m_128451_("CTSaveSlots");
			CTSlot1 = nbt.m_128459_("CTSlot1");
			CTSlot2 = nbt.m_128459_("CTSlot2");
			CTSlot3 = nbt.m_128459_("CTSlot3");
			CTSlot1Name = nbt.m_128461_("CTSlot1Name");
			CTSlot2Name = nbt.m_128461_("CTSlot2Name");
			CTSlot3Name = nbt.m_128461_("CTSlot3Name");
			SecondAllowed = nbt.m_128471_("SecondAllowed");
			SecondTechnique = nbt.m_128459_("SecondTechnique");
			declaredCT = nbt.m_128459_("declaredCT");
			KenjakuCT1 = nbt.m_128459_("KenjakuCT1");
			KenjakuCT2 = nbt.m_128459_("KenjakuCT2");
			KenjakuName = nbt.m_128461_("KenjakuName");
			Copy1 = nbt.m_128459_("Copy1");
			Copy2 = nbt.m_128459_("Copy2");
			Copy3 = nbt.m_128459_("Copy3");
			Copy4 = nbt.m_128459_("Copy4");
			Mode = nbt.m_128461_("Mode");
			TimeLeft = nbt.m_128459_("TimeLeft");
			Technique = nbt.m_128461_("Technique");
			DataSixEyesOne = nbt.m_128461_("DataSixEyesOne");
			Mahoraga = nbt.m_128459_("Mahoraga");
			Moveset = nbt.m_128459_("Moveset");
			Style = nbt.m_128459_("Style");
			sp = nbt.m_128459_("sp");
			skillTreeNodes = nbt.m_128461_("skillTreeNodes");
			skillTreeBonusSp = nbt.m_128451_("skillTreeBonusSp");
			skillTreeCeApplied = nbt.m_128451_("skillTreeCeApplied");
			CursedLevel = nbt.m_128459_("CursedLevel");
			cursedPoints = nbt.m_128451_("cursedPoints");
			rebirthLevel = nbt.m_128451_("rebirthLevel");
			oldRebirthMode = nbt.m_128471_("oldRebirthMode");
			rebirthQuestProgress = nbt.m_128461_("rebirthQuestProgress");
			blackflashmastery = nbt.m_128459_("blackflashmastery");
			BFChance = nbt.m_128459_("BFChance");
			BlackFlashBonusChance = nbt.m_128459_("BlackFlashBonusChance");
			Kokusen = nbt.m_128459_("Kokusen");
			Mastery = nbt.m_128459_("Mastery");
			TechniqueMastery = nbt.m_128459_("TechniqueMastery");
			Output = nbt.m_128459_("Output");
			OutputLevel = nbt.m_128459_("OutputLevel");
			CE = nbt.m_128459_("CE");
			CECap = nbt.m_128459_("CECap");
			CEFormer = nbt.m_128459_("CEFormer");
			CEPlus = nbt.m_128459_("CEPlus");
			CEPlusApplied = nbt.m_128459_("CEPlusApplied");
			HPCap = nbt.m_128459_("HPCap");
			HealthAttribute = nbt.m_128459_("HealthAttribute");
			ArmorAttribute = nbt.m_128459_("ArmorAttribute");
			DamageAttribute = nbt.m_128459_("DamageAttribute");
			speedCount = nbt.m_128459_("speedCount");
			SpeedValue = nbt.m_128459_("SpeedValue");
			TrueSpeed = nbt.m_128459_("TrueSpeed");
			UpgradeCapHP = nbt.m_128459_("UpgradeCapHP");
			UpgradeCapCE = nbt.m_128459_("UpgradeCapCE");
			UpgradeHpBase = nbt.m_128459_("UpgradeHpBase");
			UpgradeHpReal = nbt.m_128459_("UpgradeHpReal");
			UpgradeArmorBase = nbt.m_128459_("UpgradeArmorBase");
			UpgradeDamageBase = nbt.m_128459_("UpgradeDamageBase");
			FingerChance = nbt.m_128459_("FingerChance");
			RCTCount = nbt.m_128459_("RCTCount");
			RCTMastery = nbt.m_128459_("RCTMastery");
			RCTMasteryOn = nbt.m_128471_("RCTMasteryOn");
			RCTRegen = nbt.m_128459_("RCTRegen");
			RCTOutput = nbt.m_128471_("RCTOutput");
			RCTOutputActive = nbt.m_128471_("RCTOutputActive");
			rctspirit = nbt.m_128471_("rctspirit");
			levelrct = nbt.m_128459_("levelrct");
			BurnOutRCT = nbt.m_128471_("BurnOutRCT");
			DomainType = nbt.m_128459_("DomainType");
			RadiusDomain = nbt.m_128459_("RadiusDomain");
			domainStyle = nbt.m_128459_("domainStyle");
			BarrierlessDomain = nbt.m_128471_("BarrierlessDomain");
			BarrierlessCount = nbt.m_128459_("BarrierlessCount");
			DomainCompressUnlocked = nbt.m_128471_("DomainCompressUnlocked");
			DomainBarrierlessUnlocked = nbt.m_128471_("DomainBarrierlessUnlocked");
			DomainBurstUnlocked = nbt.m_128471_("DomainBurstUnlocked");
			InfusedDomain = nbt.m_128471_("InfusedDomain");
			SimpleDomain = nbt.m_128471_("SimpleDomain");
			SimpleDomainLevel = nbt.m_128459_("SimpleDomainLevel");
			DailyDomainUseCount = nbt.m_128459_("DailyDomainUseCount");
			activeBindingVows = nbt.m_128461_("activeBindingVows");
			extraVowSlots = nbt.m_128451_("extraVowSlots");
			gradeTierMirror = nbt.m_128451_("gradeTierMirror");
			Vow2 = nbt.m_128459_("Vow2");
			Vow3 = nbt.m_128459_("Vow3");
			Vow4 = nbt.m_128459_("Vow4");
			VowPower = nbt.m_128459_("VowPower");
			enchainPartner = nbt.m_128461_("enchainPartner");
			enchainAsVessel = nbt.m_128471_("enchainAsVessel");
			enchainDormant = nbt.m_128471_("enchainDormant");
			// A missing awakening key yields an empty compound, so every AwakeningData field drops
			// to 0, false or an empty string.
			awakening.readNBT(nbt.m_128469_("awakening"));
			AwakeningUnlocked = nbt.m_128471_("AwakeningUnlocked");
			AwakeningType = nbt.m_128459_("AwakeningType");
			AwakeningMode = nbt.m_128459_("AwakeningMode");
			AwakeningGauge = nbt.m_128459_("AwakeningGauge");
			AwakeningStartedAt = nbt.m_128459_("AwakeningStartedAt");
			AwakeningActiveUntil = nbt.m_128459_("AwakeningActiveUntil");
			AwakeningCooldownUntil = nbt.m_128459_("AwakeningCooldownUntil");
			AwakeningLastBlackFlashTime = nbt.m_128459_("AwakeningLastBlackFlashTime");
			AwakeningStoredTargetX = nbt.m_128459_("AwakeningStoredTargetX");
			AwakeningStoredTargetY = nbt.m_128459_("AwakeningStoredTargetY");
			AwakeningStoredTargetZ = nbt.m_128459_("AwakeningStoredTargetZ");
			AwakeningStoredTargetUntil = nbt.m_128459_("AwakeningStoredTargetUntil");
			QuestActive = nbt.m_128461_("QuestActive");
			Description = nbt.m_128461_("Description");
			// Handled the same way as awakening: a missing key gives an empty compound and every
			// display field drops to its type's zero value.
			questDisplay.readNBT(nbt.m_128469_("questDisplay"));
			random = nbt.m_128459_("random");
			questV2Json = nbt.m_128461_("questV2Json");
			SimpleQuest = nbt.m_128459_("SimpleQuest");
			QuestOutput = nbt.m_128459_("QuestOutput");
			ExtensionQuest = nbt.m_128459_("ExtensionQuest");
			ExtensionQuestCooldown = nbt.m_128459_("ExtensionQuestCooldown");
			GojoQuest = nbt.m_128459_("GojoQuest");
			GojoQuestCooldown = nbt.m_128459_("GojoQuestCooldown");
			GojoKokusenBaseline = nbt.m_128459_("GojoKokusenBaseline");
			SH = nbt.m_128459_("SH");
			RejectedZeninQuestComplete = nbt.m_128471_("RejectedZeninQuestComplete");
			SixEyesQuestStage = nbt.m_128459_("SixEyesQuestStage");
			SixEyesQuestKillsBase = nbt.m_128459_("SixEyesQuestKillsBase");
			SixEyesQuestTargetUUID = nbt.m_128461_("SixEyesQuestTargetUUID");
			SixEyesQuestDeadline = nbt.m_128459_("SixEyesQuestDeadline");
			CursedSpiritsKilled = nbt.m_128459_("CursedSpiritsKilled");
			DailyBlackFlashCount = nbt.m_128459_("DailyBlackFlashCount");
			DailyBossKillCount = nbt.m_128459_("DailyBossKillCount");
			RandomQuestDay = nbt.m_128459_("RandomQuestDay");
			RandomQuestStage = nbt.m_128459_("RandomQuestStage");
			RandomQuestType1 = nbt.m_128459_("RandomQuestType1");
			RandomQuestType2 = nbt.m_128459_("RandomQuestType2");
			RandomQuestTarget1 = nbt.m_128459_("RandomQuestTarget1");
			RandomQuestTarget2 = nbt.m_128459_("RandomQuestTarget2");
			RandomQuestStart1 = nbt.m_128459_("RandomQuestStart1");
			RandomQuestStart2 = nbt.m_128459_("RandomQuestStart2");
			RandomQuestReward = nbt.m_128459_("RandomQuestReward");
			Points = nbt.m_128459_("Points");
			YujiQuestStage = nbt.m_128459_("YujiQuestStage");
			YujiArcStage = nbt.m_128459_("YujiArcStage");
			YujiQuestMetricBase = nbt.m_128459_("YujiQuestMetricBase");
			YujiQuestTargetUUID = nbt.m_128461_("YujiQuestTargetUUID");
			YujiQuestDeadline = nbt.m_128459_("YujiQuestDeadline");
			YujiFistKills = nbt.m_128459_("YujiFistKills");
			YujiPulseKills = nbt.m_128459_("YujiPulseKills");
			YujiDivergentKills = nbt.m_128459_("YujiDivergentKills");
			YujiPerfectGuards = nbt.m_128459_("YujiPerfectGuards");
			YujiBlackFlashTotal = nbt.m_128459_("YujiBlackFlashTotal");
			YujiBlackFlashKills = nbt.m_128459_("YujiBlackFlashKills");
			YujiPiercingBloodHits = nbt.m_128459_("YujiPiercingBloodHits");
			YujiSlicingExorcismUses = nbt.m_128459_("YujiSlicingExorcismUses");
			YujiBloodAwakeningCompletions = nbt.m_128459_("YujiBloodAwakeningCompletions");
			YujiDivergentUnlocked = nbt.m_128471_("YujiDivergentUnlocked");
			YujiCeFlowUnlocked = nbt.m_128471_("YujiCeFlowUnlocked");
			YujiCounterUnlocked = nbt.m_128471_("YujiCounterUnlocked");
			YujiBlackFlashUnlocked = nbt.m_128471_("YujiBlackFlashUnlocked");
			YujiZoneUnlocked = nbt.m_128471_("YujiZoneUnlocked");
			YujiBloodUnlocked = nbt.m_128471_("YujiBloodUnlocked");
			YujiHybridUnlocked = nbt.m_128471_("YujiHybridUnlocked");
			YujiFullMasteryUnlocked = nbt.m_128471_("YujiFullMasteryUnlocked");
			bar = nbt.m_128471_("bar");
			BGM = nbt.m_128471_("BGM");
			Dash = nbt.m_128471_("Dash");
			fog = nbt.m_128471_("fog");
			water = nbt.m_128459_("water");
			Run = nbt.m_128459_("Run");
			ImpactFramesVariable = nbt.m_128459_("ImpactFramesVariable");
			OstVariable = nbt.m_128459_("OstVariable");
			Damage = nbt.m_128461_("Damage");
			CEShield = nbt.m_128459_("CEShield");
			save = nbt.m_128471_("save");
			save1 = nbt.m_128471_("save1");
			History = nbt.m_128459_("History");
			GuiScale = nbt.m_128457_("GuiScale");
			GuiTheme = nbt.m_128451_("GuiTheme");
			menuAccentR = nbt.m_128451_("menuAccentR");
			menuAccentG = nbt.m_128451_("menuAccentG");
			menuAccentB = nbt.m_128451_("menuAccentB");
			frameColorR = nbt.m_128451_("frameColorR");
			frameColorG = nbt.m_128451_("frameColorG");
			frameColorB = nbt.m_128451_("frameColorB");
			nameColorR = nbt.m_128451_("nameColorR");
			nameColorG = nbt.m_128451_("nameColorG");
			nameColorB = nbt.m_128451_("nameColorB");
			nameColorR2 = nbt.m_128451_("nameColorR2");
			nameColorG2 = nbt.m_128451_("nameColorG2");
			nameColorB2 = nbt.m_128451_("nameColorB2");
			useNameGradient = nbt.m_128471_("useNameGradient");
			ceColorR = nbt.m_128451_("ceColorR");
			ceColorG = nbt.m_128451_("ceColorG");
			ceColorB = nbt.m_128451_("ceColorB");
			Meditating = nbt.m_128471_("Meditating");
			inShadowMode = nbt.m_128471_("inShadowMode");
			pressed = nbt.m_128459_("pressed");
			Timer1 = nbt.m_128459_("Timer1");
			AnimationSlash = nbt.m_128459_("AnimationSlash");
			AnimationDefense = nbt.m_128459_("AnimationDefense");
			AnimationYuzuki = nbt.m_128459_("AnimationYuzuki");
			AttackAnimation = nbt.m_128459_("AttackAnimation");
			CustceneDone = nbt.m_128459_("CustceneDone");
			CooldownExp = nbt.m_128459_("CooldownExp");
			BrainDamage = nbt.m_128459_("BrainDamage");
			Limb = nbt.m_128459_("Limb");
			WorldSlash = nbt.m_128471_("WorldSlash");
			friend_num = nbt.m_128459_("friend_num");
			// The compound taken from the tag becomes the live shadowStorageNBT directly, without
			// the copy that writeNBT makes.
			shadowStorageNBT = nbt.m_128469_("shadowStorageNBT");
			// A missing slot key gives an empty compound, which loads as an empty stack.
			slot0 = ItemStack.m_41712_(nbt.m_128469_("slot0"));
			slot1 = ItemStack.m_41712_(nbt.m_128469_("slot1"));
			slot2 = ItemStack.m_41712_(nbt.m_128469_("slot2"));
			slot3 = ItemStack.m_41712_(nbt.m_128469_("slot3"));
			slot4 = ItemStack.m_41712_(nbt.m_128469_("slot4"));
			slot5 = ItemStack.m_41712_(nbt.m_128469_("slot5"));
			slot6 = ItemStack.m_41712_(nbt.m_128469_("slot6"));
			slot7 = ItemStack.m_41712_(nbt.m_128469_("slot7"));
			slot8 = ItemStack.m_41712_(nbt.m_128469_("slot8"));
			slot9 = ItemStack.m_41712_(nbt.m_128469_("slot9"));
			slot10 = ItemStack.m_41712_(nbt.m_128469_("slot10"));
			slot11 = ItemStack.m_41712_(nbt.m_128469_("slot11"));
			slot12 = ItemStack.m_41712_(nbt.m_128469_("slot12"));
			slot13 = ItemStack.m_41712_(nbt.m_128469_("slot13"));
			slot14 = ItemStack.m_41712_(nbt.m_128469_("slot14"));
			slot15 = ItemStack.m_41712_(nbt.m_128469_("slot15"));
			slot16 = ItemStack.m_41712_(nbt.m_128469_("slot16"));
			slot17 = ItemStack.m_41712_(nbt.m_128469_("slot17"));
			slot18 = ItemStack.m_41712_(nbt.m_128469_("slot18"));
			slot19 = ItemStack.m_41712_(nbt.m_128469_("slot19"));
			InventoryArmorySlot0 = ItemStack.m_41712_(nbt.m_128469_("InventoryArmorySlot0"));
			InventoryArmorySlot1 = ItemStack.m_41712_(nbt.m_128469_("InventoryArmorySlot1"));
			InventoryArmorySlot2 = ItemStack.m_41712_(nbt.m_128469_("InventoryArmorySlot2"));
			InventoryArmorySlot3 = ItemStack.m_41712_(nbt.m_128469_("InventoryArmorySlot3"));
			InventoryArmorySlot4 = ItemStack.m_41712_(nbt.m_128469_("InventoryArmorySlot4"));
			Shadow = nbt.m_128461_("Shadow");
			ShadowName = nbt.m_128461_("ShadowName");
			MobTexture = nbt.m_128461_("MobTexture");
			MobTexture2 = nbt.m_128461_("MobTexture2");
			MobTexture3 = nbt.m_128461_("MobTexture3");
			SkinName1 = nbt.m_128461_("SkinName1");
			SkinName2 = nbt.m_128461_("SkinName2");
			SkinName3 = nbt.m_128461_("SkinName3");
		}
	}

	/** The awakening state of a player, saved as one compound under "awakening". */
	public static class AwakeningData {
		/**
		 * Every field is saved by writeNBT and restored by readNBT under a key equal to its name.
		 */
		public boolean active = false;
		public String activeAwakeningId = "";
		public int selectedIndex = 0;
		public double charge = 0;
		public String phase = "";
		/**
		 * The long fields are saved and read with the long tag type, so they keep their full long
		 * value. The Awakening timers in PlayerVariables, by contrast, are doubles.
		 */
		public long phaseStartedAt = 0;
		public long activeUntilGameTime = 0;
		public long cooldownUntilGameTime = 0;
		public boolean pendingFinisher = false;
		public boolean unlockCache = false;
		/**
		 * Starts at -1, but readNBT of a compound without the key sets it to 0.
		 */
		public int blueSphereEntityId = -1;
		public long lastBlueCastUntil = 0;
		public boolean gojoMaximumOutput = false;
		public int sukunaKillStacks = 0;
		public int yukiMobsKilled = 0;
		public double yukiDamageTaken = 0;
		public int yukiBlackFlashes = 0;
		public boolean yukiOverloadUnlocked = false;
		public long yukiOverloadUntil = 0;
		public long yukiAbilityCooldownUntil = 0;
		public long yukiNoFallUntil = 0;

		/**
		 * Builds a fresh compound on each call; PlayerVariables.writeNBT nests it under
		 * "awakening".
		 */
		public CompoundTag writeNBT() {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128379_("active", active);
			nbt.m_128359_("activeAwakeningId", activeAwakeningId);
			nbt.m_128405_("selectedIndex", selectedIndex);
			nbt.m_128347_("charge", charge);
			nbt.m_128359_("phase", phase);
			nbt.m_128356_("phaseStartedAt", phaseStartedAt);
			nbt.m_128356_("activeUntilGameTime", activeUntilGameTime);
			nbt.m_128356_("cooldownUntilGameTime", cooldownUntilGameTime);
			nbt.m_128379_("pendingFinisher", pendingFinisher);
			nbt.m_128379_("unlockCache", unlockCache);
			nbt.m_128405_("blueSphereEntityId", blueSphereEntityId);
			nbt.m_128356_("lastBlueCastUntil", lastBlueCastUntil);
			nbt.m_128379_("gojoMaximumOutput", gojoMaximumOutput);
			nbt.m_128405_("sukunaKillStacks", sukunaKillStacks);
			nbt.m_128405_("yukiMobsKilled", yukiMobsKilled);
			nbt.m_128347_("yukiDamageTaken", yukiDamageTaken);
			nbt.m_128405_("yukiBlackFlashes", yukiBlackFlashes);
			nbt.m_128379_("yukiOverloadUnlocked", yukiOverloadUnlocked);
			nbt.m_128356_("yukiOverloadUntil", yukiOverloadUntil);
			nbt.m_128356_("yukiAbilityCooldownUntil", yukiAbilityCooldownUntil);
			nbt.m_128356_("yukiNoFallUntil", yukiNoFallUntil);
			return nbt;
		}

		/**
		 * Reads every field back from the keys writeNBT uses. Missing keys give 0, false or an
		 * empty string.
		 */
		public void readNBT(CompoundTag nbt) {
			active = nbt.m_128471_("active");
			activeAwakeningId = nbt.m_128461_("activeAwakeningId");
			selectedIndex = nbt.m_128451_("selectedIndex");
			charge = nbt.m_128459_("charge");
			phase = nbt.m_128461_("phase");
			phaseStartedAt = nbt.m_128454_("phaseStartedAt");
			activeUntilGameTime = nbt.m_128454_("activeUntilGameTime");
			cooldownUntilGameTime = nbt.m_128454_("cooldownUntilGameTime");
			pendingFinisher = nbt.m_128471_("pendingFinisher");
			unlockCache = nbt.m_128471_("unlockCache");
			blueSphereEntityId = nbt.m_128451_("blueSphereEntityId");
			lastBlueCastUntil = nbt.m_128454_("lastBlueCastUntil");
			gojoMaximumOutput = nbt.m_128471_("gojoMaximumOutput");
			sukunaKillStacks = nbt.m_128451_("sukunaKillStacks");
			yukiMobsKilled = nbt.m_128451_("yukiMobsKilled");
			yukiDamageTaken = nbt.m_128459_("yukiDamageTaken");
			yukiBlackFlashes = nbt.m_128451_("yukiBlackFlashes");
			yukiOverloadUnlocked = nbt.m_128471_("yukiOverloadUnlocked");
			yukiOverloadUntil = nbt.m_128454_("yukiOverloadUntil");
			yukiAbilityCooldownUntil = nbt.m_128454_("yukiAbilityCooldownUntil");
			yukiNoFallUntil = nbt.m_128454_("yukiNoFallUntil");
		}
	}

	/** What the quest display shows, saved as one compound under "questDisplay". */
	public static class QuestDisplayData {
		/**
		 * source holds the name of an enum constant as a string and starts as
		 * QuestDisplaySource.NONE's name. A compound without the key sets it to an empty string,
		 * which is not that name.
		 */
		public String source = QuestDisplaySource.NONE.name();
		public int priority = 0;
		/**
		 * progress starts at -1 but reads back as 0 when the key is missing.
		 */
		public double progress = -1;
		public String rewardHint = "";
		/**
		 * accentColor is one packed int stored with the int tag type.
		 */
		public int accentColor = 0xFF6A4A;

		public CompoundTag writeNBT() {
			CompoundTag nbt = new CompoundTag();
			nbt.m_128359_("source", source);
			nbt.m_128405_("priority", priority);
			nbt.m_128347_("progress", progress);
			nbt.m_128359_("rewardHint", rewardHint);
			nbt.m_128405_("accentColor", accentColor);
			return nbt;
		}

		/**
		 * Each field is read with the same tag type writeNBT used for it.
		 */
		public void readNBT(CompoundTag nbt) {
			source = nbt.m_128461_("source");
			priority = nbt.m_128451_("priority");
			progress = nbt.m_128459_("progress");
			rewardHint = nbt.m_128461_("rewardHint");
			accentColor = nbt.m_128451_("accentColor");
		}
	}

	/**
	 * Sends a full PlayerVariables from the server to its owning client as one compound.
	 */
	public static class PlayerVariablesSyncMessage {
		private final PlayerVariables data;

		/**
		 * Builds a fresh PlayerVariables and fills it from the received compound through readNBT.
		 */
		public PlayerVariablesSyncMessage(FriendlyByteBuf buffer) {
			this.data = new PlayerVariables();
			this.data.readNBT(buffer.m_130260_());
		}

		/**
		 * Holds the live capability object, which is turned into NBT when buffer runs.
		 */
		public PlayerVariablesSyncMessage(PlayerVariables data) {
			this.data = data;
		}

		/**
		 * writeNBT is declared to return Tag but always builds a CompoundTag, so the cast holds.
		 */
		public static void buffer(PlayerVariablesSyncMessage message, FriendlyByteBuf buffer) {
			buffer.m_130079_((CompoundTag) message.data.writeNBT());
		}

		public static void handler(PlayerVariablesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				// Only the client applies the data; a copy arriving on the server is ignored.
				if (!context.getDirection().getReceptionSide().isServer()) {
					// Targets the local player's capability. If that capability is absent, the
					// values land in a throwaway PlayerVariables and are lost.
					PlayerVariables variables = Minecraft.m_91087_().f_91074_.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
					// The values are copied field by field into the existing capability object, so
					// other code holding that object sees them. A field left out of this list is
					// never updated on the client, even though writeNBT sends it.
					variables.IsJujutsuSorcerer = message.data.IsJujutsuSorcerer;
					variables.IsCursedSpirit = message.data.IsCursedSpirit;
					variables.IsVessel = message.data.IsVessel;
					variables.Subrace = message.data.Subrace;
					variables.Clans = message.data.Clans;
					variables.ClanSaveSlots = message.data.ClanSaveSlots;
					variables.ClanSlot1 = message.data.ClanSlot1;
					variables.ClanSlot2 = message.data.ClanSlot2;
					variables.ClanSlot3 = message.data.ClanSlot3;
					variables.RerollsClan = message.data.RerollsClan;
					variables.Trait = message.data.Trait;
					variables.TraitSlot1 = message.data.TraitSlot1;
					variables.TraitSlot2 = message.data.TraitSlot2;
					variables.TraitSlot3 = message.data.TraitSlot3;
					variables.RerollsTrait = message.data.RerollsTrait;
					variables.TraitCursedQueen = message.data.TraitCursedQueen;
					variables.TraitSwordMaster = message.data.TraitSwordMaster;
					variables.TraitVesselOne = message.data.TraitVesselOne;
					variables.Element = message.data.Element;
					variables.Team = message.data.Team;
					variables.Profession = message.data.Profession;
					variables.ProfessionEXP = message.data.ProfessionEXP;
					variables.Level = message.data.Level;
					variables.PVP = message.data.PVP;
					variables.RerollsCT = message.data.RerollsCT;
					variables.CTSaveSlots = message.data.CTSaveSlots;
					variables.CTSlot1 = message.data.CTSlot1;
					variables.CTSlot2 = message.data.CTSlot2;
					variables.CTSlot3 = message.data.CTSlot3;
					variables.CTSlot1Name = message.data.CTSlot1Name;
					variables.CTSlot2Name = message.data.CTSlot2Name;
					variables.CTSlot3Name = message.data.CTSlot3Name;
					variables.SecondAllowed = message.data.SecondAllowed;
					variables.SecondTechnique = message.data.SecondTechnique;
					variables.declaredCT = message.data.declaredCT;
					variables.KenjakuCT1 = message.data.KenjakuCT1;
					variables.KenjakuCT2 = message.data.KenjakuCT2;
					variables.KenjakuName = message.data.KenjakuName;
					variables.Copy1 = message.data.Copy1;
					variables.Copy2 = message.data.Copy2;
					variables.Copy3 = message.data.Copy3;
					variables.Copy4 = message.data.Copy4;
					variables.Mode = message.data.Mode;
					variables.TimeLeft = message.data.TimeLeft;
					variables.Technique = message.data.Technique;
					variables.DataSixEyesOne = message.data.DataSixEyesOne;
					variables.Mahoraga = message.data.Mahoraga;
					variables.Moveset = message.data.Moveset;
					variables.Style = message.data.Style;
					variables.sp = message.data.sp;
					variables.skillTreeNodes = message.data.skillTreeNodes;
					variables.skillTreeBonusSp = message.data.skillTreeBonusSp;
					variables.skillTreeCeApplied = message.data.skillTreeCeApplied;
					variables.CursedLevel = message.data.CursedLevel;
					variables.cursedPoints = message.data.cursedPoints;
					variables.rebirthLevel = message.data.rebirthLevel;
					variables.oldRebirthMode = message.data.oldRebirthMode;
					variables.rebirthQuestProgress = message.data.rebirthQuestProgress;
					variables.blackflashmastery = message.data.blackflashmastery;
					variables.BFChance = message.data.BFChance;
					variables.BlackFlashBonusChance = message.data.BlackFlashBonusChance;
					variables.Kokusen = message.data.Kokusen;
					variables.Mastery = message.data.Mastery;
					variables.TechniqueMastery = message.data.TechniqueMastery;
					variables.Output = message.data.Output;
					variables.OutputLevel = message.data.OutputLevel;
					variables.CE = message.data.CE;
					variables.CECap = message.data.CECap;
					variables.CEFormer = message.data.CEFormer;
					variables.CEPlus = message.data.CEPlus;
					variables.CEPlusApplied = message.data.CEPlusApplied;
					variables.HPCap = message.data.HPCap;
					variables.HealthAttribute = message.data.HealthAttribute;
					variables.ArmorAttribute = message.data.ArmorAttribute;
					variables.DamageAttribute = message.data.DamageAttribute;
					variables.speedCount = message.data.speedCount;
					variables.SpeedValue = message.data.SpeedValue;
					variables.TrueSpeed = message.data.TrueSpeed;
					variables.UpgradeCapHP = message.data.UpgradeCapHP;
					variables.UpgradeCapCE = message.data.UpgradeCapCE;
					variables.UpgradeHpBase = message.data.UpgradeHpBase;
					variables.UpgradeHpReal = message.data.UpgradeHpReal;
					variables.UpgradeArmorBase = message.data.UpgradeArmorBase;
					variables.UpgradeDamageBase = message.data.UpgradeDamageBase;
					variables.FingerChance = message.data.FingerChance;
					variables.RCTCount = message.data.RCTCount;
					variables.RCTMastery = message.data.RCTMastery;
					variables.RCTMasteryOn = message.data.RCTMasteryOn;
					variables.RCTRegen = message.data.RCTRegen;
					variables.RCTOutput = message.data.RCTOutput;
					variables.RCTOutputActive = message.data.RCTOutputActive;
					variables.rctspirit = message.data.rctspirit;
					variables.levelrct = message.data.levelrct;
					variables.BurnOutRCT = message.data.BurnOutRCT;
					variables.DomainType = message.data.DomainType;
					variables.RadiusDomain = message.data.RadiusDomain;
					variables.domainStyle = message.data.domainStyle;
					variables.BarrierlessDomain = message.data.BarrierlessDomain;
					variables.BarrierlessCount = message.data.BarrierlessCount;
					variables.DomainCompressUnlocked = message.data.DomainCompressUnlocked;
					variables.DomainBarrierlessUnlocked = message.data.DomainBarrierlessUnlocked;
					variables.DomainBurstUnlocked = message.data.DomainBurstUnlocked;
					variables.InfusedDomain = message.data.InfusedDomain;
					variables.SimpleDomain = message.data.SimpleDomain;
					variables.SimpleDomainLevel = message.data.SimpleDomainLevel;
					variables.DailyDomainUseCount = message.data.DailyDomainUseCount;
					variables.activeBindingVows = message.data.activeBindingVows;
					variables.extraVowSlots = message.data.extraVowSlots;
					variables.gradeTierMirror = message.data.gradeTierMirror;
					variables.Vow2 = message.data.Vow2;
					variables.Vow3 = message.data.Vow3;
					variables.Vow4 = message.data.Vow4;
					variables.VowPower = message.data.VowPower;
					variables.enchainPartner = message.data.enchainPartner;
					variables.enchainAsVessel = message.data.enchainAsVessel;
					variables.enchainDormant = message.data.enchainDormant;
					// The decoded message's AwakeningData object itself is installed, replacing
					// the client's previous one. questDisplay, shadowStorageNBT and the item
					// stacks below are taken over the same way.
					variables.awakening = message.data.awakening;
					variables.AwakeningUnlocked = message.data.AwakeningUnlocked;
					variables.AwakeningType = message.data.AwakeningType;
					variables.AwakeningMode = message.data.AwakeningMode;
					variables.AwakeningGauge = message.data.AwakeningGauge;
					variables.AwakeningStartedAt = message.data.AwakeningStartedAt;
					variables.AwakeningActiveUntil = message.data.AwakeningActiveUntil;
					variables.AwakeningCooldownUntil = message.data.AwakeningCooldownUntil;
					variables.AwakeningLastBlackFlashTime = message.data.AwakeningLastBlackFlashTime;
					variables.AwakeningStoredTargetX = message.data.AwakeningStoredTargetX;
					variables.AwakeningStoredTargetY = message.data.AwakeningStoredTargetY;
					variables.AwakeningStoredTargetZ = message.data.AwakeningStoredTargetZ;
					variables.AwakeningStoredTargetUntil = message.data.AwakeningStoredTargetUntil;
					variables.QuestActive = message.data.QuestActive;
					variables.Description = message.data.Description;
					variables.questDisplay = message.data.questDisplay;
					variables.random = message.data.random;
					variables.questV2Json = message.data.questV2Json;
					variables.SimpleQuest = message.data.SimpleQuest;
					variables.QuestOutput = message.data.QuestOutput;
					variables.ExtensionQuest = message.data.ExtensionQuest;
					variables.ExtensionQuestCooldown = message.data.ExtensionQuestCooldown;
					variables.GojoQuest = message.data.GojoQuest;
					variables.GojoQuestCooldown = message.data.GojoQuestCooldown;
					variables.GojoKokusenBaseline = message.data.GojoKokusenBaseline;
					variables.SH = message.data.SH;
					variables.RejectedZeninQuestComplete = message.data.RejectedZeninQuestComplete;
					variables.SixEyesQuestStage = message.data.SixEyesQuestStage;
					variables.SixEyesQuestKillsBase = message.data.SixEyesQuestKillsBase;
					variables.SixEyesQuestTargetUUID = message.data.SixEyesQuestTargetUUID;
					variables.SixEyesQuestDeadline = message.data.SixEyesQuestDeadline;
					variables.CursedSpiritsKilled = message.data.CursedSpiritsKilled;
					variables.DailyBlackFlashCount = message.data.DailyBlackFlashCount;
					variables.DailyBossKillCount = message.data.DailyBossKillCount;
					variables.RandomQuestDay = message.data.RandomQuestDay;
					variables.RandomQuestStage = message.data.RandomQuestStage;
					variables.RandomQuestType1 = message.data.RandomQuestType1;
					variables.RandomQuestType2 = message.data.RandomQuestType2;
					variables.RandomQuestTarget1 = message.data.RandomQuestTarget1;
					variables.RandomQuestTarget2 = message.data.RandomQuestTarget2;
					variables.RandomQuestStart1 = message.data.RandomQuestStart1;
					variables.RandomQuestStart2 = message.data.RandomQuestStart2;
					variables.RandomQuestReward = message.data.RandomQuestReward;
					variables.Points = message.data.Points;
					variables.YujiQuestStage = message.data.YujiQuestStage;
					variables.YujiArcStage = message.data.YujiArcStage;
					variables.YujiQuestMetricBase = message.data.YujiQuestMetricBase;
					variables.YujiQuestTargetUUID = message.data.YujiQuestTargetUUID;
					variables.YujiQuestDeadline = message.data.YujiQuestDeadline;
					variables.YujiFistKills = message.data.YujiFistKills;
					variables.YujiPulseKills = message.data.YujiPulseKills;
					variables.YujiDivergentKills = message.data.YujiDivergentKills;
					variables.YujiPerfectGuards = message.data.YujiPerfectGuards;
					variables.YujiBlackFlashTotal = message.data.YujiBlackFlashTotal;
					variables.YujiBlackFlashKills = message.data.YujiBlackFlashKills;
					variables.YujiPiercingBloodHits = message.data.YujiPiercingBloodHits;
					variables.YujiSlicingExorcismUses = message.data.YujiSlicingExorcismUses;
					variables.YujiBloodAwakeningCompletions = message.data.YujiBloodAwakeningCompletions;
					variables.YujiDivergentUnlocked = message.data.YujiDivergentUnlocked;
					variables.YujiCeFlowUnlocked = message.data.YujiCeFlowUnlocked;
					variables.YujiCounterUnlocked = message.data.YujiCounterUnlocked;
					variables.YujiBlackFlashUnlocked = message.data.YujiBlackFlashUnlocked;
					variables.YujiZoneUnlocked = message.data.YujiZoneUnlocked;
					variables.YujiBloodUnlocked = message.data.YujiBloodUnlocked;
					variables.YujiHybridUnlocked = message.data.YujiHybridUnlocked;
					variables.YujiFullMasteryUnlocked = message.data.YujiFullMasteryUnlocked;
					variables.bar = message.data.bar;
					variables.BGM = message.data.BGM;
					variables.Dash = message.data.Dash;
					variables.fog = message.data.fog;
					variables.water = message.data.water;
					variables.Run = message.data.Run;
					variables.ImpactFramesVariable = message.data.ImpactFramesVariable;
					variables.OstVariable = message.data.OstVariable;
					variables.Damage = message.data.Damage;
					variables.CEShield = message.data.CEShield;
					variables.save = message.data.save;
					variables.save1 = message.data.save1;
					variables.History = message.data.History;
					variables.GuiScale = message.data.GuiScale;
					variables.GuiTheme = message.data.GuiTheme;
					variables.menuAccentR = message.data.menuAccentR;
					variables.menuAccentG = message.data.menuAccentG;
					variables.menuAccentB = message.data.menuAccentB;
					variables.frameColorR = message.data.frameColorR;
					variables.frameColorG = message.data.frameColorG;
					variables.frameColorB = message.data.frameColorB;
					variables.nameColorR = message.data.nameColorR;
					variables.nameColorG = message.data.nameColorG;
					variables.nameColorB = message.data.nameColorB;
					variables.nameColorR2 = message.data.nameColorR2;
					variables.nameColorG2 = message.data.nameColorG2;
					variables.nameColorB2 = message.data.nameColorB2;
					variables.useNameGradient = message.data.useNameGradient;
					variables.ceColorR = message.data.ceColorR;
					variables.ceColorG = message.data.ceColorG;
					variables.ceColorB = message.data.ceColorB;
					variables.Meditating = message.data.Meditating;
					variables.inShadowMode = message.data.inShadowMode;
					variables.pressed = message.data.pressed;
					variables.Timer1 = message.data.Timer1;
					variables.AnimationSlash = message.data.AnimationSlash;
					variables.AnimationDefense = message.data.AnimationDefense;
					variables.AnimationYuzuki = message.data.AnimationYuzuki;
					variables.AttackAnimation = message.data.AttackAnimation;
					variables.CustceneDone = message.data.CustceneDone;
					variables.CooldownExp = message.data.CooldownExp;
					variables.BrainDamage = message.data.BrainDamage;
					variables.Limb = message.data.Limb;
					variables.WorldSlash = message.data.WorldSlash;
					variables.friend_num = message.data.friend_num;
					variables.shadowStorageNBT = message.data.shadowStorageNBT;
					variables.slot0 = message.data.slot0;
					variables.slot1 = message.data.slot1;
					variables.slot2 = message.data.slot2;
					variables.slot3 = message.data.slot3;
					variables.slot4 = message.data.slot4;
					variables.slot5 = message.data.slot5;
					variables.slot6 = message.data.slot6;
					variables.slot7 = message.data.slot7;
					variables.slot8 = message.data.slot8;
					variables.slot9 = message.data.slot9;
					variables.slot10 = message.data.slot10;
					variables.slot11 = message.data.slot11;
					variables.slot12 = message.data.slot12;
					variables.slot13 = message.data.slot13;
					variables.slot14 = message.data.slot14;
					variables.slot15 = message.data.slot15;
					variables.slot16 = message.data.slot16;
					variables.slot17 = message.data.slot17;
					variables.slot18 = message.data.slot18;
					variables.slot19 = message.data.slot19;
					variables.InventoryArmorySlot0 = message.data.InventoryArmorySlot0;
					variables.InventoryArmorySlot1 = message.data.InventoryArmorySlot1;
					variables.InventoryArmorySlot2 = message.data.InventoryArmorySlot2;
					variables.InventoryArmorySlot3 = message.data.InventoryArmorySlot3;
					variables.InventoryArmorySlot4 = message.data.InventoryArmorySlot4;
					variables.Shadow = message.data.Shadow;
					variables.ShadowName = message.data.ShadowName;
					variables.MobTexture = message.data.MobTexture;
					variables.MobTexture2 = message.data.MobTexture2;
					variables.MobTexture3 = message.data.MobTexture3;
					variables.SkinName1 = message.data.SkinName1;
					variables.SkinName2 = message.data.SkinName2;
					variables.SkinName3 = message.data.SkinName3;
				}
			});
			// The packet is marked handled at once; the copy itself runs later as queued work.
			context.setPacketHandled(true);
		}
	}
}
