/*
 * Keeps a short-lived pairing from one entity to a target in the selector's persistent data, as
 * the target's UUID string, an expiry game tick and an optional point UUID. mark writes these
 * keys. getMarked resolves the target on the server level and wipes all three keys when the mark
 * has expired, is malformed, or points to an entity that is missing, dead or the selector itself.
 * Data stays in place until clear runs or a lookup fails.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class TodoPairSelection {
   public static final String TARGET_KEY = "jjku_todo_pair_target";
   public static final String UNTIL_KEY = "jjku_todo_pair_until";
   public static final String POINT_KEY = "jjku_todo_pair_point";
   /**
    * At the standard 20 ticks per second, 600 ticks is 30 seconds.
    */
   public static final long DURATION_TICKS = 600L;

   private TodoPairSelection() {
   }

   public static void mark(Entity selector, Entity target) {
      mark(selector, target, null);
   }

   /**
    * If either entity is null nothing is written and any old mark stays. Re-marking overwrites the
    * target and restarts the window.
    */
   public static void mark(Entity selector, Entity target, UUID pointId) {
      if (selector != null && target != null) {
         selector.getPersistentData().m_128359_("jjku_todo_pair_target", target.m_20149_());
         // A mark set at tick 1000 is valid through tick 1600 and is dropped at 1601, because the
         // check uses strict >.
         selector.getPersistentData().m_128356_("jjku_todo_pair_until", selector.m_9236_().m_46467_() + DURATION_TICKS);
         if (pointId == null) {
            // Removing the key stops an earlier pairing's point from carrying over to the new
            // target.
            selector.getPersistentData().m_128473_("jjku_todo_pair_point");
         } else {
            selector.getPersistentData().m_128362_("jjku_todo_pair_point", pointId);
         }
      }
   }

   public static Entity getMarked(Entity selector) {
      // On a client level this returns null without touching the stored data.
      if (selector != null && selector.m_9236_() instanceof ServerLevel serverLevel) {
         String uuid = selector.getPersistentData().m_128461_("jjku_todo_pair_target");
         if (uuid.isEmpty()) {
            return null;
         } else if (selector.m_9236_().m_46467_() > selector.getPersistentData().m_128454_("jjku_todo_pair_until")) {
            clear(selector);
            return null;
         } else {
            Entity target;
            try {
               // The lookup only finds entities loaded in this server level, so an unloaded target
               // clears the mark below.
               target = serverLevel.m_8791_(UUID.fromString(uuid));
            } catch (IllegalArgumentException malformed) {
               clear(selector);
               return null;
            }

            if (target != null && target.m_6084_() && target != selector) {
               return target;
            } else {
               clear(selector);
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * This calls getMarked, so checking can clear a stale mark as a side effect.
    */
   public static boolean hasMark(Entity selector) {
      return getMarked(selector) != null;
   }

   public static UUID getMarkedPointId(Entity selector) {
      // The point is read without any expiry or target check; unreadable point data is removed and
      // null is returned.
      if (selector != null && selector.getPersistentData().m_128403_("jjku_todo_pair_point")) {
         try {
            return selector.getPersistentData().m_128342_("jjku_todo_pair_point");
         } catch (IllegalArgumentException malformed) {
            selector.getPersistentData().m_128473_("jjku_todo_pair_point");
         }
      }

      return null;
   }

   public static void clear(Entity selector) {
      if (selector != null) {
         selector.getPersistentData().m_128473_("jjku_todo_pair_target");
         selector.getPersistentData().m_128473_("jjku_todo_pair_until");
         selector.getPersistentData().m_128473_("jjku_todo_pair_point");
      }
   }
}
