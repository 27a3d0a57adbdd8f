/*
 * The join handler reads three persistent-data keys as one record and acts once per record: it
 * re-applies the effect when the record is pending, then deletes the keys so later joins find
 * nothing.
 */
package com.fensafen.jujutsucraftaddon.events;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When a living entity joins a server level, restores a pending Infinity effect recorded in legacy persistent-data keys
 * (if it is not already active), then clears those keys.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class ISOHBypassInfinityHandler {

   private ISOHBypassInfinityHandler() {}

   static final String LEGACY_TICK = "jjku_isoh_bypass_tick";

   static final String LEGACY_DURATION = "jjku_isoh_inf_dur";

   static final String LEGACY_AMPLIFIER = "jjku_isoh_inf_amp";

   @SubscribeEvent
   public static void onEntityJoin(EntityJoinLevelEvent event) {
      if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity target)) {
         return;
      }
      CompoundTag tag = target.getPersistentData();
      // Most joins carry none of the keys and stop here after three lookups.
      if (!tag.m_128441_(LEGACY_TICK) && !tag.m_128441_(LEGACY_DURATION) && !tag.m_128441_(LEGACY_AMPLIFIER)) {
         return;
      }
      MobEffect infinity = JujutsucraftModMobEffects.INFINITY_EFFECT.get();
      // Absent keys read as 0, so a missing tick or duration leaves nothing pending; a duration of
      // -1 still counts as pending.
      int dur = tag.m_128451_(LEGACY_DURATION);
      boolean pending = tag.m_128451_(LEGACY_TICK) > 0 && (dur > 0 || dur == -1);
      // An active Infinity effect is left as is, not overwritten by the stored values.
      if (pending && !target.m_21023_(infinity)) {
         target.m_7292_(new MobEffectInstance(infinity, dur, tag.m_128451_(LEGACY_AMPLIFIER), false, false));
      }
      // The keys are cleared even when nothing was applied, so a stale record is discarded rather
      // than retried.
      tag.m_128473_(LEGACY_TICK);
      tag.m_128473_(LEGACY_DURATION);
      tag.m_128473_(LEGACY_AMPLIFIER);
   }
}
