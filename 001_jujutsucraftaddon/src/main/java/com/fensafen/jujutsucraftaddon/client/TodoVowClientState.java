/*
 * Stores the partner name from receive, turning null into an empty string, so hasPartner is true
 * only for a non-empty name.
 */
package com.fensafen.jujutsucraftaddon.client;

public final class TodoVowClientState {
   private static String partnerName = "";

   private TodoVowClientState() {
   }

   public static void receive(String updatedPartnerName) {
      partnerName = updatedPartnerName == null ? "" : updatedPartnerName;
   }

   public static boolean hasPartner() {
      return !partnerName.isEmpty();
   }

   public static String partnerName() {
      return partnerName;
   }
}
