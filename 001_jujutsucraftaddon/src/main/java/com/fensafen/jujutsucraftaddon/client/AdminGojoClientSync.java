/*
 * Keeps the client's view of per-player Admin Gojo states and relays effect packets to listeners.
 * Incoming state lists either replace the whole view (snapshot) or are merged into it (updates),
 * and disabled entries are never kept. Each change swaps in a new immutable map and hands that
 * same map to every registered state receiver. Effects are wrapped once into an EffectData for
 * each effect receiver. A receiver that throws is logged and the rest still run.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.AdminGojoStateSyncMessage;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;

@OnlyIn(Dist.CLIENT)
public final class AdminGojoClientSync {
   private static final Logger LOGGER = LogUtils.getLogger();
   private static final CopyOnWriteArrayList<Consumer<AdminGojoClientSync.EffectData>> EFFECT_RECEIVERS = new CopyOnWriteArrayList<>();
   private static final CopyOnWriteArrayList<Consumer<Map<UUID, AdminGojoStateSyncMessage.PlayerState>>> STATE_RECEIVERS = new CopyOnWriteArrayList<>();
   /**
    * Volatile reference to an immutable map that is only ever replaced whole, so readers of
    * stateSnapshot() get a consistent map without locking.
    */
   private static volatile Map<UUID, AdminGojoStateSyncMessage.PlayerState> states = Map.of();

   private AdminGojoClientSync() {
   }

   public static void applyStateSnapshot(List<AdminGojoStateSyncMessage.PlayerState> snapshot) {
      Map<UUID, AdminGojoStateSyncMessage.PlayerState> replacement = new LinkedHashMap<>();
      for (AdminGojoStateSyncMessage.PlayerState state : snapshot) {
         if (!state.isDisabled()) {
            // A later entry with the same player id overwrites an earlier one; players absent from
            // the snapshot disappear from the view.
            replacement.put(state.playerId(), state);
         }
      }
      // Map.copyOf rejects null keys and values and does not keep the LinkedHashMap's insertion
      // order.
      states = Map.copyOf(replacement);
      notifyStateReceivers();
   }

   public static void applyStateUpdates(List<AdminGojoStateSyncMessage.PlayerState> updates) {
      Map<UUID, AdminGojoStateSyncMessage.PlayerState> replacement = new LinkedHashMap<>(states);
      for (AdminGojoStateSyncMessage.PlayerState state : updates) {
         if (state.isDisabled()) {
            // Merge example: view {A, B} with updates [A disabled, C] becomes {B, C}.
            replacement.remove(state.playerId());
         } else {
            replacement.put(state.playerId(), state);
         }
      }
      states = Map.copyOf(replacement);
      notifyStateReceivers();
   }

   public static Map<UUID, AdminGojoStateSyncMessage.PlayerState> stateSnapshot() {
      return states;
   }

   public static AdminGojoStateSyncMessage.PlayerState state(UUID playerId) {
      return playerId == null ? null : states.get(playerId);
   }

   public static boolean registerStateReceiver(Consumer<Map<UUID, AdminGojoStateSyncMessage.PlayerState>> receiver) {
      // Null is refused, and addIfAbsent returns false for a receiver already registered.
      return receiver != null && STATE_RECEIVERS.addIfAbsent(receiver);
   }

   private static void notifyStateReceivers() {
      // Reads the volatile field once so every receiver in this round gets the same map.
      Map<UUID, AdminGojoStateSyncMessage.PlayerState> snapshot = states;
      for (Consumer<Map<UUID, AdminGojoStateSyncMessage.PlayerState>> receiver : STATE_RECEIVERS) {
         try {
            receiver.accept(snapshot);
         } catch (Throwable failure) {
            LOGGER.error("Admin Gojo state update failed in client receiver {}", receiver.getClass().getName(), failure);
         }
      }
   }

   public static boolean registerEffectReceiver(Consumer<AdminGojoClientSync.EffectData> receiver) {
      if (receiver == null) {
         return false;
      }
      return EFFECT_RECEIVERS.addIfAbsent(receiver);
   }

   public static boolean unregisterEffectReceiver(Consumer<AdminGojoClientSync.EffectData> receiver) {
      return receiver != null && EFFECT_RECEIVERS.remove(receiver);
   }

   public static void receiveEffect(String effectId, double x, double y, double z, float radius, int color, int durationTicks) {
      AdminGojoClientSync.EffectData effect = new AdminGojoClientSync.EffectData(effectId, x, y, z, radius, color, durationTicks);
      for (Consumer<AdminGojoClientSync.EffectData> receiver : EFFECT_RECEIVERS) {
         try {
            receiver.accept(effect);
         } catch (Throwable failure) {
            // SLF4J treats the trailing Throwable in the argument array as the exception to log
            // rather than as a placeholder value.
            LOGGER.error(
               "Admin Gojo effect '{}' failed in client receiver {}",
               new Object[]{effect.effectId(), receiver.getClass().getName(), failure}
            );
         }
      }
   }

   public record EffectData(String effectId, double x, double y, double z, float radius, int color, int durationTicks) {
   }
}
