package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.CEFixProcedure;
import com.fensafen.jujutsucraftaddon.util.JjkuAuditLog;
import com.fensafen.jujutsucraftaddon.util.SukunaFingerChance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * jjkuHPCap enforcement via a dedicated UUID MULTIPLY_TOTAL max-health modifier, plus a one-time reset of the gamerule
 * and a one-time SP refund for stored base health above the hard maximum.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class HpCapEvents {

   public static final int HARD_MAX = 300;
   /** Clamp range for the gamerule value. */
   private static final int MIN_CAP = 20;
   private static final int CAP_CEILING = 1024;
   /**
    * Fixed UUID so the same cap modifier can be found, compared and replaced on every tick, and
    * skipped by uncapped().
    */
   private static final UUID CAP_ID = UUID.fromString("d3c00004-0000-4000-8000-000000000004");
   private static final String REFUND_MARK = "jjku_hpcap300_refund_done";
   private static final double SP_PER_HP = 100.0;
   private static final double MAX_REFUND_HP = 100000.0;
   private static final String LEGACY_CAP_MARK = "jjku_hpcap_v921.done";

   private HpCapEvents() {}

   // ---- one-time maintenance on server start ----

   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void onServerStarted(ServerStartedEvent event) {
      // One-time reset of jjkuHPCap values above HARD_MAX, remembered by a marker file in serverconfig.
      MinecraftServer server = event.getServer();
      // The marker file lives in serverconfig under the world folder. If it exists the reset
      // already ran. If writing it fails, the reset runs again next start, which only lowers
      // values still above HARD_MAX.
      Path done = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve(LEGACY_CAP_MARK);
      if (Files.exists(done)) {
         return;
      }
      for (ServerLevel level : server.m_129785_()) {
         GameRules.IntegerValue rule = level.m_46469_().m_46170_(JujutsucraftaddonModGameRules.JJKU_HP_CAP);
         if (rule.m_46288_() > HARD_MAX) {
            JujutsucraftaddonMod.LOGGER.warn("[JJKU HP cap] {}: jjkuHPCap {} -> {} (one-time 9.3 reset, it never worked above 300 before)",
                  level.m_46472_().m_135782_(), rule.m_46288_(), HARD_MAX);
            rule.m_151489_(HARD_MAX, server);
         }
      }
      try {
         Files.createDirectories(done.getParent());
         Files.writeString(done, "jjkuHPCap legacy reset done (9.3)\n");
      } catch (IOException e) {
         JujutsucraftaddonMod.LOGGER.warn("[JJKU HP cap] could not write {}: {}", done, e.getMessage());
      }
   }

   // ---- core enforcement ----

   /** Gamerule cap clamped to MIN_CAP..CAP_CEILING. */
   public static int cap(GameRules rules) {
      // Example: a gamerule of 5 gives 20 and 5000 gives 1024. The ceiling is above HARD_MAX, so a
      // value raised after the one-time reset still applies up to 1024.
      return Mth.m_14045_(rules.m_46215_(JujutsucraftaddonModGameRules.JJKU_HP_CAP), MIN_CAP, CAP_CEILING);
   }

   /** True once the player's base or uncapped max health reaches the gamerule cap. */
   public static boolean reached(Player player) {
      AttributeInstance max = player.m_21051_(Attributes.f_22276_);
      if (max == null) {
         return false;
      }
      int cap = cap(player.m_9236_().m_46469_());
      // The 1e-6 tolerance lets rounding error count as reached, e.g. 299.9999995 against a cap of
      // 300.
      return max.m_22115_() >= cap || uncapped(max) >= cap - 1e-6;
   }

   /** The player's real (uncapped) max health without the cap modifier. */
   public static double realMaxHealth(Player player) {
      AttributeInstance max = player.m_21051_(Attributes.f_22276_);
      return max == null ? 0D : uncapped(max);
   }

   /** Enforces the cap at the end of every server player tick. */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
      // END phase and LOWEST priority let the cap see max-health changes made earlier in the same
      // tick. Client players are ignored.
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         enforce(player);
      }
   }

   /** Effect removed: drop the cap modifier so the next enforce recomputes it. */
   @SubscribeEvent
   public static void onEffectRemove(MobEffectEvent.Remove event) {
      if (event.getEffect() == MobEffects.f_19616_) {
         releaseCap(event.getEntity());
      }
   }

   /** Effect expired: drop the cap modifier so the next enforce recomputes it. */
   @SubscribeEvent
   public static void onEffectExpired(MobEffectEvent.Expired event) {
      if (event.getEffectInstance() != null && event.getEffectInstance().m_19544_() == MobEffects.f_19616_) {
         releaseCap(event.getEntity());
      }
   }

   /** An existing instance of the effect was replaced: drop the cap modifier so the next enforce recomputes it. */
   @SubscribeEvent
   public static void onEffectAdded(MobEffectEvent.Added event) {
      // Only a replacement of an existing instance is handled. A first application is caught by
      // enforce once max health exceeds the cap.
      if (event.getOldEffectInstance() != null && event.getEffectInstance().m_19544_() == MobEffects.f_19616_) {
         releaseCap(event.getEntity());
      }
   }

   /** Removes the cap modifier from a server player. */
   private static void releaseCap(LivingEntity entity) {
      // Only server players ever receive the modifier from enforce.
      if (!(entity instanceof ServerPlayer)) {
         return;
      }
      AttributeInstance max = entity.m_21051_(Attributes.f_22276_);
      if (max != null) {
         max.m_22120_(CAP_ID);
      }
   }

   /** Applies the one-time HP refund on login. */
   @SubscribeEvent
   public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         refundOnce(player);
      }
   }

   /** Public: full apply of the HP cap; cached caps and the finger chance are refreshed every 100 ticks. */
   public static void enforce(ServerPlayer player) {
      // Mirror the upgrade values every tick, syncing only when something changed.
      player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
         if (cap.mirrorUpgradeValues(player)) {
            cap.syncPlayerVariables(player);
         }
      });
      // Every 100 ticks: refresh the cached HP/CE caps and finger chance, syncing only when a value changed, then run the CE fix.
      if (player.f_19797_ % 100 == 0) {
         GameRules rules = player.m_9236_().m_46469_();
         double cap = HpCapEvents.cap(rules);
         double ce = CEFixProcedure.ceCap(player);
         player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            double nextChance = SukunaFingerChance.next(player);
            // Nothing changed: skip both the write and the sync.
            if (vars.UpgradeCapHP == cap && vars.UpgradeCapCE == ce && vars.FingerChance == nextChance) {
               return;
            }
            vars.FingerChance = nextChance;
            // A changed HP cap also resets HPCap, with the shop HP bonus added back in.
            if (vars.UpgradeCapHP != cap) {
               // A missing shop key reads as 0. Example: cap 300 with 40 shop HP gives HPCap 340.
               vars.HPCap = cap + player.getPersistentData().m_128451_("jjku_shop_hp");
            }
            vars.UpgradeCapHP = cap;
            vars.UpgradeCapCE = ce;
            vars.syncPlayerVariables(player);
         });
         // Runs on every 100th tick, even when no cached value changed.
         CEFixProcedure.execute(player.m_9236_(), player);
      }
      AttributeInstance attr = player.m_21051_(Attributes.f_22276_);
      if (attr == null) {
         return;
      }
      int cap = cap(player.m_9236_().m_46469_());
      AttributeModifier existing = attr.m_22111_(CAP_ID);
      // No modifier and max health within the cap: nothing to undo or add.
      if (existing == null && player.m_21233_() <= cap) {
         return;
      }
      double base = uncapped(attr);
      // Example: uncapped 400, cap 300 gives -0.25, and 400 × 0.75 = 300. This works because
      // uncapped() already includes every other MULTIPLY_TOTAL modifier.
      double mult = base > cap ? cap / base - 1D : 0D;
      // Same value as the current modifier: leave it, so it is not re-added every tick.
      if (existing != null && Math.abs(existing.m_22218_() - mult) < 1e-9) {
         return;
      }
      if (existing != null) {
         // The old modifier is removed first so its UUID is free for the new value.
         attr.m_22120_(CAP_ID);
      }
      // A multiplier of 0 means base is within the cap, so the removal above is all that is
      // needed.
      if (mult < 0D) {
         attr.m_22118_(new AttributeModifier(CAP_ID, "jjku_hp_cap", mult, AttributeModifier.Operation.MULTIPLY_TOTAL));
      }
      // Keeps current health from staying above the lowered maximum.
      if (player.m_21223_() > player.m_21233_()) {
         player.m_21153_(player.m_21233_());
      }
   }

   /** Max health computed like the vanilla attribute pipeline, skipping our own cap modifier. */
   private static double uncapped(AttributeInstance attr) {
      // Same order as the attribute's own calculation. Example: base 20, +10 addition, +0.5
      // multiply-base, +0.2 multiply-total gives 30, then 45, then 54.
      double d0 = attr.m_22115_();
      for (AttributeModifier mod : attr.m_22104_(AttributeModifier.Operation.ADDITION)) {
         d0 += mod.m_22218_();
      }
      double d1 = d0;
      for (AttributeModifier mod : attr.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
         d1 += d0 * mod.m_22218_();
      }
      for (AttributeModifier mod : attr.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
         if (!CAP_ID.equals(mod.m_22209_())) {
            d1 *= 1D + mod.m_22218_();
         }
      }
      return d1;
   }

   /** One-time SP refund for stored base max health above HARD_MAX, flagged in the persisted player data. */
   private static void refundOnce(ServerPlayer player) {
      CompoundTag root = player.getPersistentData();
      // A missing or non-compound entry is replaced with an empty compound.
      if (!root.m_128425_("PlayerPersisted", Tag.TAG_COMPOUND)) {
         root.m_128365_("PlayerPersisted", new CompoundTag());
      }
      CompoundTag persisted = root.m_128469_("PlayerPersisted");
      if (persisted.m_128471_(REFUND_MARK)) {
         return;
      }
      player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
         // The mark is set before the checks, so a player within the limit is never examined
         // again. Without the capability no mark is set and the next login retries.
         persisted.m_128379_(REFUND_MARK, true);
         double stored = vars.HealthAttribute;
         if (!Double.isFinite(stored) || stored <= HARD_MAX) {
            return;
         }
         // Example: stored 437.8 gives 137 HP and 13,700 SP. The refund is at most 100,000 HP,
         // i.e. 10,000,000 SP.
         double hp = Math.min(Math.floor(stored - HARD_MAX), MAX_REFUND_HP);
         double refund = hp * SP_PER_HP;
         vars.sp += refund;
         vars.HealthAttribute = HARD_MAX;
         vars.syncPlayerVariables(player);
         AttributeInstance max = player.m_21051_(Attributes.f_22276_);
         // Only lowers the live base value. A base at or below 300 is left alone.
         if (max != null && max.m_22115_() > HARD_MAX) {
            max.m_22100_(HARD_MAX);
         }
         player.m_5661_(Component.m_237113_("Your max health was capped at 300 HP. Refunded " + (long) refund + " SP."), false);
         String detail = "base max HP " + stored + " -> 300, refunded " + (long) refund + " SP (" + (long) hp + " HP x 100)";
         JujutsucraftaddonMod.LOGGER.info("[JJKU HP cap] {}: {}", player.m_36316_().getName(), detail);
         JjkuAuditLog.log(JjkuAuditLog.Category.PROGRESS, player, "HP_CAP_REFUND", detail);
      });
   }

}
