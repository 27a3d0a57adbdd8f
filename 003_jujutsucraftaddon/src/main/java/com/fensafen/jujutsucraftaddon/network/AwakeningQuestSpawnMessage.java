/*
 * Client-to-server request that picks one of five quest actions by an integer id, plus a quest key
 * that only action 3 reads. The handler moves to the server thread and calls handleButtonAction.
 * Actions 0 and 1 are gated by requirement checks that read both the addon's and the base mod's
 * player capabilities and tell the player what is lacking. Action 4 answers with a
 * CharacterStoryQuestSyncDataMessage holding the catalog built for that player, and any unknown id
 * is only logged.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.JujutsucraftaddonModNetworkHandler;
import com.fensafen.jujutsucraftaddon.procedures.AwakeningQuestSpawnProcedure;
import com.fensafen.jujutsucraftaddon.procedures.ExtensionQuestButtonProcedure;
import com.fensafen.jujutsucraftaddon.procedures.SpawnJogoatProcedure;
import com.fensafen.jujutsucraftaddon.story.CharacterStoryQuestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class AwakeningQuestSpawnMessage {
   private final int actionId;
   /**
    * Each constructor substitutes an empty string when no key is given, and the encoder does the
    * same.
    */
   private final String questKey;

   public AwakeningQuestSpawnMessage(FriendlyByteBuf buffer) {
      this.actionId = buffer.readInt();
      // The key is read only when bytes remain after the int, so a payload holding just the action
      // id still decodes, with an empty key. The bound of 128 matches the one used in buffer.
      this.questKey = buffer.readableBytes() > 0 ? buffer.m_130136_(128) : "";
   }

   public AwakeningQuestSpawnMessage(int actionId) {
      this.actionId = actionId;
      this.questKey = "";
   }

   public AwakeningQuestSpawnMessage(int actionId, String questKey) {
      this.actionId = actionId;
      this.questKey = questKey == null ? "" : questKey;
   }

   public static void buffer(AwakeningQuestSpawnMessage message, FriendlyByteBuf buffer) {
      buffer.writeInt(message.actionId);
      // A key is always written, empty when absent, so the decoder's readable-bytes test finds one
      // in every message this class encodes.
      buffer.m_130072_(message.questKey == null ? "" : message.questKey, 128);
   }

   public static void handler(AwakeningQuestSpawnMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         if (!context.getDirection().getReceptionSide().isServer()) {
            return;
         } else {
            Player entity = context.getSender();
            if (entity != null) {
               handleButtonAction(entity, message.actionId, message.questKey);
            }

         }
      });
      context.setPacketHandled(true);
   }

   public static void handleButtonAction(Player entity, int actionId) {
      handleButtonAction(entity, actionId, "");
   }

   /**
    * Action 0 starts the Gojo awakening and action 1 spawns the Sukuna encounter at the player's
    * coordinates, each only if its check passes. Action 2 runs the extension quest, 3 starts the
    * encounter mapped to questKey, and 4 sends the catalog back. For example, actionId 4 from a
    * ServerPlayer sends one sync message addressed to that player alone, while actionId 7 logs a
    * warning and changes nothing.
    */
   public static void handleButtonAction(Player entity, int actionId, String questKey) {
      if (entity != null && !entity.m_9236_().m_5776_()) {
         if (actionId == 0) {
            if (!canStartGojoAwakening(entity)) return;
            AwakeningQuestSpawnProcedure.execute(entity.m_9236_(), entity);
         } else if (actionId == 1) {
            if (!canStartSukunaAwakening(entity)) return;
            SpawnJogoatProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
         } else if (actionId == 2) {
            ExtensionQuestButtonProcedure.execute(entity.m_9236_(), entity);
         } else if (actionId == 3) {
            CharacterStoryQuestManager.startEncounterForQuestKey(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity, questKey);
         } else if (actionId == 4) {
            // The catalog reply needs a ServerPlayer both to build the data and to address the
            // packet, so any other Player gets no reply.
            if (entity instanceof ServerPlayer serverPlayer) {
               JujutsucraftaddonModNetworkHandler.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new CharacterStoryQuestSyncDataMessage(CharacterStoryQuestManager.createCatalogData(serverPlayer)));
            }
         } else {
            JujutsucraftaddonMod.LOGGER.warn("Ignoring unknown AwakeningQuestSpawn actionId={}", actionId);
         }
      }

   }

   /**
    * Returns false and messages the player when the quest is already finished or a requirement is
    * unmet. When the level check at the top fails, it returns true without reading any variable. A
    * missing capability falls back to a fresh default variables object instead of failing.
    */
   private static boolean canStartGojoAwakening(Player player) {
      if (player != null && !player.m_9236_().m_5776_()) {
         JujutsucraftaddonModVariables.PlayerVariables addonVars = (JujutsucraftaddonModVariables.PlayerVariables)player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
         JujutsucraftModVariables.PlayerVariables jjcVars = (JujutsucraftModVariables.PlayerVariables)player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
         // A GojoQuest value of 4 or more counts as finished. Below that, all three requirements
         // are gathered before replying, so one message names every gap: no Six Eyes and a
         // different clan gives both entries, joined by a comma.
         if (addonVars.GojoQuest >= 4.0D) {
            player.m_5661_(Component.m_237113_("Gojo Awakening ja esta concluida."), false);
            return false;
         } else {
            // Technique id 2 counts in either the primary or the secondary slot.
            boolean hasGojoCt = jjcVars.PlayerCurseTechnique == 2.0D || jjcVars.PlayerCurseTechnique2 == 2.0D;
            boolean hasSixEyes = player.m_21023_((MobEffect)JujutsucraftModMobEffects.SIX_EYES.get());
            boolean gojoClan = "Gojo".equals(addonVars.Clans);
            List<String> missing = new ArrayList<>();
            if (!hasGojoCt) missing.add("CT Gojo equipada");
            if (!hasSixEyes) missing.add("efeito Six Eyes ativo");
            if (!gojoClan) missing.add("clan Gojo");
            if (!missing.isEmpty()) {
               player.m_5661_(Component.m_237113_("Falta para Gojo Awakening: " + String.join(", ", missing)), false);
               return false;
            } else {
               return true;
            }
         }
      } else {
         return true;
      }
   }

   /**
    * Same shape as the Gojo check, with SH at 7 or above treated as complete and two requirements:
    * technique id 1 in either slot, and a clan equal to "Sukuna".
    */
   private static boolean canStartSukunaAwakening(Player player) {
      if (player != null && !player.m_9236_().m_5776_()) {
         JujutsucraftaddonModVariables.PlayerVariables addonVars = (JujutsucraftaddonModVariables.PlayerVariables)player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
         JujutsucraftModVariables.PlayerVariables jjcVars = (JujutsucraftModVariables.PlayerVariables)player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
         if (addonVars.SH >= 7.0D) {
            player.m_5661_(Component.m_237113_("Sukuna Awakening ja esta concluida."), false);
            return false;
         } else {
            boolean hasSukunaCt = jjcVars.PlayerCurseTechnique == 1.0D || jjcVars.PlayerCurseTechnique2 == 1.0D;
            boolean sukunaClan = "Sukuna".equals(addonVars.Clans);
            List<String> missing = new ArrayList<>();
            if (!hasSukunaCt) missing.add("CT Sukuna equipada");
            if (!sukunaClan) missing.add("clan Sukuna");
            if (!missing.isEmpty()) {
               player.m_5661_(Component.m_237113_("Falta para Sukuna Awakening: " + String.join(", ", missing)), false);
               return false;
            } else {
               return true;
            }
         }
      } else {
         return true;
      }
   }
}
