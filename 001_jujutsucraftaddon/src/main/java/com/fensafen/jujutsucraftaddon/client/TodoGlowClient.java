/*
 * Keeps the client's set of entity ids and answers membership through contains. receive replaces
 * the set wholesale. Each tick end empties it when the player or level is missing, or when a
 * non-empty set has not been refreshed within HEARTBEAT_TTL_MS.
 */
package com.fensafen.jujutsucraftaddon.client;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class TodoGlowClient {
   private static final long HEARTBEAT_TTL_MS = 1500L;
   private static Set<Integer> entityIds = Set.of();
   private static long lastUpdate;
   /**
    * Public and mutable; receive keeps it equal to entityIds.isEmpty(), so contains can skip the
    * lookup.
    */
   public static boolean EMPTY = true;

   private TodoGlowClient() {
   }

   /**
    * Duplicates collapse into one entry; an empty array clears the set and still refreshes
    * lastUpdate.
    */
   public static void receive(int[] ids) {
      Set<Integer> fresh = new HashSet<>();
      Arrays.stream(ids).forEach(fresh::add);
      entityIds = Set.copyOf(fresh);
      EMPTY = entityIds.isEmpty();
      lastUpdate = Util.m_137550_();
   }

   public static boolean contains(int entityId) {
      return !EMPTY && entityIds.contains(entityId);
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END) {
         Minecraft minecraft = Minecraft.m_91087_();
         // The timeout only applies while the set is non-empty, so a cleared set is not cleared
         // again every tick.
         if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || !EMPTY && Util.m_137550_() - lastUpdate > HEARTBEAT_TTL_MS) {
            receive(new int[0]);
         }
      }
   }
}
