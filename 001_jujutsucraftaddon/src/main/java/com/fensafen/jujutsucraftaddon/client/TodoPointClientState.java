/*
 * Holds the latest point views given to receive and returns that same list from points().
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.util.TodoPointManager;

import java.util.List;

public final class TodoPointClientState {
   private static List<TodoPointManager.PointView> points = List.of();

   private TodoPointClientState() {
   }

   public static void receive(List<TodoPointManager.PointView> updated) {
      // List.copyOf makes an unmodifiable copy and throws on a null list or null elements.
      points = List.copyOf(updated);
   }

   public static List<TodoPointManager.PointView> points() {
      return points;
   }
}
