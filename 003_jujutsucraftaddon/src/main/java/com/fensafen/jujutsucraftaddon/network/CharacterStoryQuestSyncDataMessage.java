/*
 * Server-to-client message carrying one CompoundTag of quest catalog data. On the client main
 * thread, the client stores it with CharacterStoryQuestManager.setClientCachedQuestCatalogTag.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.story.CharacterStoryQuestManager;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class CharacterStoryQuestSyncDataMessage {
   private final CompoundTag data;

   public CharacterStoryQuestSyncDataMessage(FriendlyByteBuf buffer) {
      this.data = buffer.m_130260_();
   }

   public CharacterStoryQuestSyncDataMessage(CompoundTag data) {
      // A null tag becomes an empty CompoundTag, so encode and the client cache never receive null
      // from this constructor.
      this.data = data == null ? new CompoundTag() : data.m_6426_();
   }

   public static void encode(CharacterStoryQuestSyncDataMessage message, FriendlyByteBuf buffer) {
      buffer.m_130079_(message == null || message.data == null ? new CompoundTag() : message.data);
   }

   public static CharacterStoryQuestSyncDataMessage decode(FriendlyByteBuf buffer) {
      return new CharacterStoryQuestSyncDataMessage(buffer);
   }

   public static void handle(CharacterStoryQuestSyncDataMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      context.enqueueWork(() -> {
         // Only a client-side reception updates the cache; on the server the task returns without
         // effect.
         if (!context.getDirection().getReceptionSide().isClient()) {
            return;
         } else {
            CharacterStoryQuestManager.setClientCachedQuestCatalogTag(message == null ? new CompoundTag() : message.data);
         }
      });
      context.setPacketHandled(true);
   }
}
