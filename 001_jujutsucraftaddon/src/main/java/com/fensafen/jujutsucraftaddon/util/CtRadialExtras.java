/*
 * Adds extra radial-menu actions on top of the native cursed-technique slots, all described by one
 * static table, EXTRAS. entries lists the extras a player may use right now, each with a CE cost.
 * invoke forwards a chosen extra id to the pressAction method of the AltarMessage class that the
 * extra names. legacy takes a handler name and page, runs the matching extra's action or selects a
 * native slot through CtRadialService, and ignores any pair it does not know. All three paths use
 * the same available gate, so an extra is re-checked when it is invoked or pressed, not only when
 * it is listed.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.WaveEffect;
import com.fensafen.jujutsucraftaddon.abilities.BoomerangAbility;
import com.fensafen.jujutsucraftaddon.abilities.EarthWallAbility;
import com.fensafen.jujutsucraftaddon.abilities.FireBlastAbility;
import com.fensafen.jujutsucraftaddon.abilities.WaterSurgeAbility;
import com.fensafen.jujutsucraftaddon.network.AltarMessage;
import com.fensafen.jujutsucraftaddon.network.AltarMessageAngel;
import com.fensafen.jujutsucraftaddon.network.AltarMessageGojo;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHR;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHakari;
import com.fensafen.jujutsucraftaddon.network.AltarMessageHazenoki;
import com.fensafen.jujutsucraftaddon.network.AltarMessageItadori;
import com.fensafen.jujutsucraftaddon.network.AltarMessageKashimo;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMahito;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMahoraga;
import com.fensafen.jujutsucraftaddon.network.AltarMessageMegumi;
import com.fensafen.jujutsucraftaddon.network.AltarMessageModuleYuji;
import com.fensafen.jujutsucraftaddon.network.AltarMessageNaoya;
import com.fensafen.jujutsucraftaddon.network.AltarMessageRanta;
import com.fensafen.jujutsucraftaddon.network.AltarMessageReggie;
import com.fensafen.jujutsucraftaddon.network.AltarMessageSukuna;
import com.fensafen.jujutsucraftaddon.network.AltarMessageThree;
import com.fensafen.jujutsucraftaddon.network.AltarMessageTsukumo;
import com.fensafen.jujutsucraftaddon.network.AltarMessageUraume;
import com.fensafen.jujutsucraftaddon.network.AltarMessageWukong;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.BloodHitProcedure;
import com.fensafen.jujutsucraftaddon.procedures.BloodRecoverRegen;
import com.fensafen.jujutsucraftaddon.procedures.CloneChanger;
import com.fensafen.jujutsucraftaddon.procedures.DismantleCutProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ExtensionDomainKeyOnPressedProcedure;
import com.fensafen.jujutsucraftaddon.procedures.OpenYutaStorageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SixEyesCutProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SplitSoulTojiProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SummonTodo;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.ExtensionBalance;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Non-native CT radial actions. */
public final class CtRadialExtras {
   /**
    * One radial extra: id is always handler + ":" + page, so legacy can rebuild it from those two
    * parts; ct is the active technique number the player must have; handler picks the AltarMessage
    * class used by invoke; action picks the branch in perform; name is the label shown; ability is
    * the key for cost and balance lookups, empty when there is none; physical is passed on to the
    * cost entry and to ExtensionBalance.
    */
   private record Extra(String id, int ct, String handler, int page, String action, String name,
         String ability, boolean physical) {}

   /**
    * Ids must be unique, because invoke and legacy both take the first match. An empty handler
    * gives ids such as ":3", which matches legacy("", 3).
    */
   private static final List<Extra> EXTRAS = List.of(
         new Extra(":2", 5, "", 2, "partial_rika", "Partial Rika", "yuta_rika_partial", false),
         new Extra(":3", 5, "", 3, "copy", "Copy CT", "yuta_copy", false),
         new Extra(":4", 5, "", 4, "storage", "Cursed Weapon Storage", "", false),
         new Extra("Gojo:0", 2, "Gojo", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Gojo:7", 2, "Gojo", 7, "veil", "Infinite Veil", "radial_infinite_veil", false),
         new Extra("Sukuna:0", 1, "Sukuna", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Three:4", 10, "Three", 4, "summon_todo", "Summon Ally", "radial_summon_ally", false),
         new Extra("Three:5", 10, "Three", 5, "blood_recover", "Blood Recovery", "choso_blood_recover", false),
         new Extra("Three:6", 10, "Three", 6, "blood_hit", "Blood Hit", "choso_blood_burst", false),
         new Extra("HR:0", -1, "HR", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("HR:5", -1, "HR", 5, "rct_cut", "RCT Cut", "toji_rct_cut", true),
         new Extra("HR:6", -1, "HR", 6, "split_soul", "Split Soul Katana", "toji_split_soul",
               true),
         new Extra("HR:7", -1, "HR", 7, "shockwave", "Ground Breaker", "radial_ground_breaker",
               true),
         new Extra("Mahoraga:0", 16, "Mahoraga", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Mahoraga:4", 16, "Mahoraga", 4, "shockwave", "Ground Breaker",
               "radial_ground_breaker", true),
         new Extra("Mahoraga:6", 16, "Mahoraga", 6, "defensive", "Defensive Mode",
               "radial_defensive_mode", false),
         new Extra("Mahoraga:7", 16, "Mahoraga", 7, "offensive", "Offensive Mode",
               "radial_offensive_mode", false),
         new Extra("Hakari:0", 29, "Hakari", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Hakari:4", 29, "Hakari", 4, "shockwave", "Ground Breaker",
               "radial_ground_breaker", true),
         new Extra("Kashimo:0", 7, "Kashimo", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Mahito:0", 15, "Mahito", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Itadori:0", 21, "Itadori", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Uraume:0", 24, "Uraume", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Tsukumo:8", 9, "Tsukumo", 8, "extension", "Toggle Extension", "", false),
         new Extra("Wukong:0", 100, "Wukong", 0, "aura", "CT Aura", "radial_aura", true),
         new Extra("Wukong:4", 100, "Wukong", 4, "clones", "Clone Changer", "", false),
         new Extra("Wukong:5", 100, "Wukong", 5, "earth", "Earth Wall", "radial_earth_wall",
               false),
         new Extra("Wukong:6", 100, "Wukong", 6, "fire", "Fire Blast", "radial_fire_blast",
               false),
         new Extra("Wukong:7", 100, "Wukong", 7, "water", "Water Surge", "radial_water_surge",
               false),
         new Extra("Wukong:8", 100, "Wukong", 8, "boomerang", "Boomerang", "radial_boomerang",
               true),
         new Extra("Wukong:9", 100, "Wukong", 9, "cut", "Dismantle Cut", "radial_dismantle_cut",
               false));

   /**
    * Only has static members, so it is never instantiated.
    */
   private CtRadialExtras() {}

   /**
    * Decides whether extra e is usable by player now. Every caller checks this: entries before
    * listing, and invoke and legacy again before acting, since state can change after the menu was
    * built.
    */
   private static boolean available(ServerPlayer player, Extra e) {
      // The player's active technique must equal the extra's ct exactly. For example, with active
      // CT 2 only the Gojo rows can pass, and with -1 only the HR rows can.
      if (!CtRadialService.allowed(player) || CtRadialService.activeCt(player) != e.ct)
         return false;
      // Extras with ct 100 (the Wukong rows) also need player.m_20310_(2) to be true.
      if (e.ct == 100 && !player.m_20310_(2))
         return false;
      // Every extra, for every technique, requires this advancement.
      if (!AdvancementHelper.hasAdvancement(player, "jujutsucraft:sorcerer_grade_special"))
         return false;
      // Falls back to a new default PlayerVariables when the capability is absent, so the flag
      // checks below read default values instead of failing.
      var v = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
            .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
      // Further checks that depend on the action; any action not named here passes once the checks
      // above hold.
      return switch (e.action) {
         // Copy needs both InfusedDomain and the exact mode string "Active Copy Mode". Extension,
         // further down, needs only InfusedDomain.
         case "copy" -> v.InfusedDomain && "Active Copy Mode".equals(v.Mode);
         case "veil" -> AdvancementHelper.hasAdvancement(player,
               "jujutsucraftaddon:gojo_awakening_unlock");
         case "extension" -> v.InfusedDomain;
         // Split Soul is offered only while the item from m_21205_ has this exact registry id.
         case "split_soul" -> "jujutsucraft:split_soul_katana".equals(
               RegistryIdSafety.idOf(player.m_21205_()));
         // Partial Rika is blocked while a partial cast is already running, while the player owns
         // a Rika, or until the stored lock time is reached. A missing lock key reads as 0, which
         // is not after the current time, so the cast is allowed.
         case "partial_rika" -> !CtRadialRikaCast.active(player)
               && !YutaRingHelper.hasOwnedRika(player)
               && player.getPersistentData().m_128454_("jjku_rika_lock_until") <= player
                     .m_9236_().m_46467_();
         default -> true;
      };
   }

   /**
    * Builds the extra menu entries for player, in table order, keeping only those that pass
    * available.
    */
   public static List<CtRadialEntry> entries(ServerPlayer player) {
      return EXTRAS.stream().filter(e -> available(player, e))
            .map(e -> {
               // Looks up the ability record by the extra's ability key; the cost comes from that
               // record, not from the table.
               AbilityRegistry.Ability a = AbilityRegistry.find(e.ability);
               // The cost is the ability's vanilla CE cost times the game-change multiplier for
               // the same key. For example, a base of 50 with a multiplier of 1.5 gives 75. When
               // no ability record is found, the cost is 0.
               double c = a == null ? 0.0
                     : a.vanillaCECost() * GameChangeManager.getCECostMult(e.ability);
               if (e.action.equals("rika")) c = CtRadialService.nativeSlotCost(player, 10);
               // The slot index is -1 because extras are not native slots. The extra's id is
               // carried last so a later invoke call can find it again. The fifth argument is true
               // exactly when the extra has no ability key.
               return new CtRadialEntry(-1, e.name, c, e.physical, e.ability.isEmpty(), false, 1,
                     e.id);
            }).toList();
   }

   /**
    * Handles a menu pick by its extra id. Unknown or currently unavailable ids do nothing.
    */
   public static void invoke(ServerPlayer player, String id) {
      // Linear search of the table; the first entry whose id matches wins.
      Extra e = EXTRAS.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
      // Availability is checked again here because the entry list may be stale by the time the
      // player picks.
      if (e == null || !available(player, e))
         return;
      // Forwards the press to the handler's AltarMessage class with the extra's page. Some
      // handlers here (Megumi, ModuleYuji, Angel, Reggie, Hazenoki, Ranta, Naoya) have no row in
      // EXTRAS, so invoke never reaches those branches with a valid id.
      switch (e.handler) {
         // An empty handler, used by the CT 5 rows, goes to the base AltarMessage.
         case "" -> AltarMessage.pressAction(player, e.page);
         case "Gojo" -> AltarMessageGojo.pressAction(player, e.page);
         case "Sukuna" -> AltarMessageSukuna.pressAction(player, e.page);
         case "Megumi" -> AltarMessageMegumi.pressAction(player, e.page);
         case "ModuleYuji" -> AltarMessageModuleYuji.pressAction(player, e.page);
         case "Three" -> AltarMessageThree.pressAction(player, e.page);
         case "HR" -> AltarMessageHR.pressAction(player, e.page);
         case "Mahoraga" -> AltarMessageMahoraga.pressAction(player, e.page);
         case "Hakari" -> AltarMessageHakari.pressAction(player, e.page);
         case "Kashimo" -> AltarMessageKashimo.pressAction(player, e.page);
         case "Mahito" -> AltarMessageMahito.pressAction(player, e.page);
         case "Itadori" -> AltarMessageItadori.pressAction(player, e.page);
         case "Uraume" -> AltarMessageUraume.pressAction(player, e.page);
         case "Angel" -> AltarMessageAngel.pressAction(player, e.page);
         case "Reggie" -> AltarMessageReggie.pressAction(player, e.page);
         case "Hazenoki" -> AltarMessageHazenoki.pressAction(player, e.page);
         case "Ranta" -> AltarMessageRanta.pressAction(player, e.page);
         case "Naoya" -> AltarMessageNaoya.pressAction(player, e.page);
         case "Tsukumo" -> AltarMessageTsukumo.pressAction(player, e.page);
         case "Wukong" -> AltarMessageWukong.pressAction(player, e.page);
         // Handler names not listed here do nothing.
         default -> {}
      }
   }

   /**
    * Entry point for a handler and page press. It either runs an extra or maps the pair to a
    * native slot for the matching technique.
    */
   public static void legacy(ServerPlayer p, String handler, int page) {
      // Stops at once when the radial menu is not allowed for this player, before any lookup.
      if (!CtRadialService.allowed(p))
         return;
      // Rebuilds the same handler:page form used as ids in EXTRAS. For example, handler "Gojo" and
      // page 7 give "Gojo:7".
      String key = handler + ":" + page;
      Extra e =
            EXTRAS.stream().filter(x -> x.id.equals(key)).findFirst().orElse(null);
      // Keys found in EXTRAS never reach the slot switch below, even when the extra is
      // unavailable, so an extra id shadows any native mapping with the same key.
      if (e != null) {
         if (!available(p, e))
            return;
         // Actions with no ability key, or that manage their own cost and cooldown, run directly.
         // All others run inside ExtensionBalance.runAbility with the ability key and physical
         // flag, and perform is passed in as the callback.
         if (e.ability.isEmpty() || ownsLifecycle(e.action))
            perform(p, e.action);
         else
            ExtensionBalance
                  .runAbility(p, e.ability, e.physical, () -> perform(p, e.action));
         // Without this return, an extra's key would also be looked up in the slot switch.
         return;
      }
      // Reads the active technique number once; every case below selects its slot only when this
      // matches the technique the key belongs to.
      double c = CtRadialService.activeCt(p);
      // Maps each remaining handler:page key to a native slot index. For example, "Gojo:3" with
      // active CT 2 calls selectSlot(p, 6, true), while the same key with any other active CT does
      // nothing. Several keys share a slot, such as "Gojo:3" and "Gojo:8", which both select 6.
      switch (key) {
         // Keys with an empty handler belong to technique 5, the same one as the first three rows
         // of EXTRAS.
         case ":0" -> {
            if (c == 5)
               CtRadialService.selectSlot(p, 10, true);
         }
         case ":1" -> {
            if (c == 5)
               CtRadialService.selectSlot(p, 2, true);
         }
         case ":5" -> {
            if (c == 5)
               CtRadialService.selectSlot(p, 15, true);
         }
         case "Gojo:1" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Gojo:2" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 15, true);
         }
         case "Gojo:3" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Gojo:4" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Gojo:5" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 8, true);
         }
         case "Gojo:6" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Gojo:8" -> {
            if (c == 2)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Sukuna:1" -> {
            if (c == 1)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Sukuna:2" -> {
            if (c == 1)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Sukuna:3" -> {
            if (c == 1)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Sukuna:4" -> {
            if (c == 1)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Sukuna:5" -> {
            if (c == 1)
               CtRadialService.selectSlot(p, 20, true);
         }
         // Megumi keys need active CT 6. Pages 0 to 19 map to slots that do not follow page order,
         // such as page 13 to slot 4 and page 17 to slot 33.
         case "Megumi:0" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Megumi:1" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 8, true);
         }
         case "Megumi:2" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 9, true);
         }
         case "Megumi:3" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 10, true);
         }
         case "Megumi:4" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 11, true);
         }
         case "Megumi:5" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 12, true);
         }
         case "Megumi:6" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 13, true);
         }
         case "Megumi:7" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 14, true);
         }
         case "Megumi:8" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 15, true);
         }
         case "Megumi:9" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 17, true);
         }
         case "Megumi:10" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 18, true);
         }
         case "Megumi:11" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Megumi:12" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 8, true);
         }
         case "Megumi:13" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 4, true);
         }
         case "Megumi:14" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 0, true);
         }
         case "Megumi:15" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "Megumi:16" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Megumi:17" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 33, true);
         }
         case "Megumi:18" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 37, true);
         }
         case "Megumi:19" -> {
            if (c == 6)
               CtRadialService.selectSlot(p, 30, true);
         }
         // ModuleYuji keys use pages 40 to 42 and share technique 21 with the Itadori keys below.
         case "ModuleYuji:40" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 0, true);
         }
         case "ModuleYuji:41" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "ModuleYuji:42" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Three:0" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Three:1" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Three:2" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 19, true);
         }
         case "Three:3" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 9, true);
         }
         case "Three:7" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Three:8" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 8, true);
         }
         case "Three:9" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 16, true);
         }
         case "Three:10" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 18, true);
         }
         case "Three:11" -> {
            if (c == 10)
               CtRadialService.selectSlot(p, 20, true);
         }
         // HR keys match only when activeCt returns -1, the same value used by the HR rows in
         // EXTRAS.
         case "HR:1" -> {
            if (c == -1)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "HR:2" -> {
            if (c == -1)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "HR:3" -> {
            if (c == -1)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Mahoraga:1" -> {
            if (c == 16)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "Mahoraga:2" -> {
            if (c == 16)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Mahoraga:3" -> {
            if (c == 16)
               CtRadialService.selectSlot(p, 0, true);
         }
         case "Mahoraga:5" -> {
            if (c == 16)
               CtRadialService.selectSlot(p, 19, true);
         }
         case "Hakari:1" -> {
            if (c == 29)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "Hakari:2" -> {
            if (c == 29)
               CtRadialService.selectSlot(p, 3, true);
         }
         case "Hakari:3" -> {
            if (c == 29)
               CtRadialService.selectSlot(p, 4, true);
         }
         case "Hakari:5" -> {
            if (c == 29)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Hakari:6" -> {
            if (c == 29)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Hakari:7" -> {
            if (c == 29)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Kashimo:1" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 0, true);
         }
         case "Kashimo:2" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "Kashimo:3" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Kashimo:4" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Kashimo:5" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 10, true);
         }
         case "Kashimo:6" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 15, true);
         }
         case "Kashimo:7" -> {
            if (c == 7)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Mahito:1" -> {
            if (c == 15)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Mahito:2" -> {
            if (c == 15)
               CtRadialService.selectSlot(p, 3, true);
         }
         case "Mahito:3" -> {
            if (c == 15)
               CtRadialService.selectSlot(p, 4, true);
         }
         case "Mahito:4" -> {
            if (c == 15)
               CtRadialService.selectSlot(p, 9, true);
         }
         case "Mahito:5" -> {
            if (c == 15)
               CtRadialService.selectSlot(p, 16, true);
         }
         case "Mahito:6" -> {
            if (c == 15)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Itadori:1" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 0, true);
         }
         case "Itadori:2" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "Itadori:3" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Itadori:4" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Itadori:5" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Itadori:6" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Itadori:7" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 7, true);
         }
         case "Itadori:8" -> {
            if (c == 21)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Uraume:1" -> {
            if (c == 24)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Uraume:2" -> {
            if (c == 24)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Uraume:3" -> {
            if (c == 24)
               CtRadialService.selectSlot(p, 8, true);
         }
         case "Uraume:4" -> {
            if (c == 24)
               CtRadialService.selectSlot(p, 9, true);
         }
         case "Angel:0" -> {
            if (c == 28)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Angel:1" -> {
            if (c == 28)
               CtRadialService.selectSlot(p, 6, true);
         }
         case "Reggie:0" -> {
            if (c == 44)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Reggie:1" -> {
            if (c == 44)
               CtRadialService.selectSlot(p, 10, true);
         }
         case "Reggie:2" -> {
            if (c == 44)
               CtRadialService.selectSlot(p, 11, true);
         }
         case "Reggie:3" -> {
            if (c == 44)
               CtRadialService.selectSlot(p, 15, true);
         }
         case "Reggie:4" -> {
            if (c == 44)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Reggie:5" -> {
            if (c == 44)
               CtRadialService.selectSlot(p, 9, true);
         }
         case "Hazenoki:0" -> {
            if (c == 45)
               CtRadialService.selectSlot(p, 5, true);
         }
         case "Hazenoki:1" -> {
            if (c == 45)
               CtRadialService.selectSlot(p, 10, true);
         }
         case "Hazenoki:2" -> {
            if (c == 45)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Ranta:0" -> {
            if (c == 46)
               CtRadialService.selectSlot(p, 10, true);
         }
         case "Ranta:1" -> {
            if (c == 46)
               CtRadialService.selectSlot(p, 20, true);
         }
         case "Naoya:0" -> {
            if (c == 19)
               CtRadialService.selectSlot(p, 30, true);
         }
         case "Naoya:1" -> {
            if (c == 19)
               CtRadialService.selectSlot(p, 31, true);
         }
         case "Naoya:2" -> {
            if (c == 19)
               CtRadialService.selectSlot(p, 32, true);
         }
         case "Naoya:3" -> {
            if (c == 19)
               CtRadialService.selectSlot(p, 33, true);
         }
         case "Tsukumo:0" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 22, true);
         }
         case "Tsukumo:1" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 23, true);
         }
         case "Tsukumo:2" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 24, true);
         }
         case "Tsukumo:3" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 25, true);
         }
         case "Tsukumo:4" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 26, true);
         }
         case "Tsukumo:5" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 27, true);
         }
         case "Tsukumo:7" -> {
            if (c == 9)
               CtRadialService.selectSlot(p, 29, true);
         }
         case "Wukong:1" -> {
            if (c == 100)
               CtRadialService.selectSlot(p, 1, true);
         }
         case "Wukong:2" -> {
            if (c == 100)
               CtRadialService.selectSlot(p, 2, true);
         }
         case "Wukong:3" -> {
            if (c == 100)
               CtRadialService.selectSlot(p, 0, true);
         }
         // Unknown keys, and known keys whose technique does not match, leave the player
         // unchanged.
         default -> {}
      }
   }

   /**
    * Runs the effect for one action name without checking availability or cost; callers must run
    * those checks first. The level and position are read once at the start and passed to the
    * procedures that need them.
    */
   private static void perform(ServerPlayer p, String a) {
      ServerLevel w = p.m_284548_();
      double x = p.m_20185_(), y = p.m_20186_(), z = p.m_20189_();
      switch (a) {
         // The aura sets two persistent-data markers and then applies the CURSED_TECHNIQUE effect
         // at amplifier 3. The duration defaults to 60 ticks, which is 3 seconds at 20 ticks per
         // second.
         case "aura" -> {
            // Stores -99 under "skill" and sets "PRESS_Z" to true in the player's persistent data.
            p.getPersistentData().m_128347_("skill", -99);
            p.getPersistentData().m_128379_("PRESS_Z", true);
            // The two false arguments make the effect non-ambient and hide its particles; the same
            // holds for every effect applied in this method.
            p.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                  value("radial_aura_duration", 60), 3, false, false));
         }
         case "rika" -> CtRadialService.selectSlot(p, 10, true);
         case "partial_rika" -> CtRadialRikaCast.start(p);
         case "copy" -> YutaCopyStorage.copyLooked(p);
         case "storage" -> OpenYutaStorageProcedure.execute(w, x, y, z, p);
         // Applies three vanilla effects for one shared duration, at amplifiers 3, 2 and 0. The
         // duration defaults to 200 ticks, which is 10 seconds.
         case "veil" -> {
            int t = value("radial_veil_duration", 200);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, t, 3, false, false));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, t, 2, false, false));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, t, 0, false, false));
         }
         case "summon_todo" -> SummonTodo.execute(w, x, y, z, p);
         case "blood_recover" -> BloodRecoverRegen.execute(w, x, y, z, p);
         case "blood_hit" -> BloodHitProcedure.executeRadial(w, p);
         case "rct_cut" -> SixEyesCutProcedure.execute(w, x, y, z, p);
         case "split_soul" -> SplitSoulTojiProcedure.execute(w, x, y, z, p);
         // The shockwave is centred one block below the player's feet, with a default radius of 12
         // and strength of 20, both adjustable through game-change values.
         case "shockwave" -> WaveEffect.createShockwave(w, BlockPos.m_274561_(x, y - 1, z),
               value("radial_shockwave_radius", 12), value("radial_shockwave_strength", 20), p);
         // Defensive and offensive modes read the same duration key, so changing
         // radial_mode_duration changes both. The default is 1200 ticks, which is 60 seconds.
         // Defensive applies GUARD at amplifier 3.
         case "defensive" -> p.m_7292_(
               new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(),
                     value("radial_mode_duration", 1200), 3, false, false));
         // Offensive applies ZONE at amplifier 1.
         case "offensive" -> p.m_7292_(
               new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(),
                     value("radial_mode_duration", 1200), 1, false, false));
         case "extension" -> ExtensionDomainKeyOnPressedProcedure.execute(w, p);
         case "clones" -> CloneChanger.execute(w, x, y, z, p);
         case "earth" -> EarthWallAbility.createEarthWall(p);
         case "fire" -> FireBlastAbility.createFireBlast(p);
         case "water" -> WaterSurgeAbility.createWaterSurge(p);
         case "boomerang" -> BoomerangAbility.throwBoomerang(p);
         case "cut" -> DismantleCutProcedure.execute(w, p);
         // Action names with no branch here do nothing.
         default -> {}
      }
   }

   /**
    * Lists the actions that legacy runs directly even though they have an ability key, so
    * ExtensionBalance.runAbility does not wrap them. For example, "earth" has the key
    * radial_earth_wall but still runs directly, while "boomerang" is wrapped.
    */
   private static boolean ownsLifecycle(String action) {
      return switch (action) {
         case "blood_hit", "rika", "copy", "summon_todo", "rct_cut", "split_soul", "earth",
               "fire", "water", "cut" -> true;
         default -> false;
      };
   }

   /**
    * Reads an integer game-change setting by key, passing d to GameChangeManager.getValueInt as
    * the default.
    */
   private static int value(String k, int d) {
      return GameChangeManager.getValueInt(k, d);
   }
}
