package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-side "spawn anything" handler for the Entity Viewer's **Spawn** button. The client
 * sends the entity-type resource id; the server spawns it in front of the requesting OP player.
 *
 * SECURITY / SAFETY:
 *  • The entity id is resolved server-side via {@link ForgeRegistries}. An unknown or
 *    malformed id resolves to null and the spawn is rejected.
 *  • Permission: the sender's perms are checked server-side (hasPermissions(2)).
 *  • The entity is placed 3 blocks ahead of the player along the look direction.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class SpawnViewerEntityMessage {

    private final String entityId;

    public SpawnViewerEntityMessage(String entityId) {
        // Null becomes "", which cannot resolve to a registered entity type.
        this.entityId = entityId == null ? "" : entityId;
    }

    public static void encode(SpawnViewerEntityMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.entityId);
    }

    public static SpawnViewerEntityMessage decode(FriendlyByteBuf buf) {
        return new SpawnViewerEntityMessage(buf.m_130277_());
    }

    public static void handle(SpawnViewerEntityMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sp = context.getSender();
            if (sp == null) return;
            // Non-OP senders are dropped without any message to them.
            if (!sp.m_20310_(2)) return; // OP-only

            try {
                // A malformed id gives null here and gets the same "Unknown entity" reply as an
                // unregistered one.
                ResourceLocation rl = ResourceLocation.m_135820_(msg.entityId);
                EntityType<?> type = (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) ? null : ForgeRegistries.ENTITY_TYPES.getValue(rl);
                if (type == null) {
                    sp.m_5661_(Component.m_237113_("\u00a7cUnknown entity: " + msg.entityId), true);
                    return;
                }
                net.minecraft.server.level.ServerLevel level = sp.m_284548_();
                net.minecraft.world.phys.Vec3 look = sp.m_20154_();
                double dist = 3.0;
                // Uses only the x and z parts of the look vector, and y stays at the player's
                // feet. Looking along (0, 0, 1) from (10, 64, 20) spawns at (10, 64, 23). Looking
                // straight down spawns at the player's own position.
                double sx = sp.m_20185_() + look.f_82479_ * dist;
                double sy = sp.m_20186_();
                double sz = sp.m_20189_() + look.f_82481_ * dist;
                net.minecraft.world.entity.Entity entity = type.m_20615_(level);
                // A registered type can still fail to create an entity, and this reports that
                // separately.
                if (entity == null) {
                    sp.m_5661_(Component.m_237113_("\u00a7cCould not create: " + msg.entityId), true);
                    return;
                }
                // Faces the player's yaw, with pitch reset to 0.
                entity.m_7678_(sx, sy, sz, sp.m_146908_(), 0.0f);
                level.m_7967_(entity);
                sp.m_5661_(Component.m_237113_("\u00a7aSpawned \u00a7e" + type.m_20676_().getString()), true);
            } catch (Throwable t) {
                sp.m_5661_(Component.m_237113_("\u00a7cSpawn failed: " + msg.entityId), true);
                com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.LOGGER.warn("[JJKUR] EntityViewer spawn failed for {}", msg.entityId, t);
            }
        });
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.addNetworkMessage(SpawnViewerEntityMessage.class,
                SpawnViewerEntityMessage::encode, SpawnViewerEntityMessage::decode, SpawnViewerEntityMessage::handle);
    }
}
