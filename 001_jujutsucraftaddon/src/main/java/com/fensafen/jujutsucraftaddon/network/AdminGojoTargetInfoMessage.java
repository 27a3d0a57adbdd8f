/*
 * Sends one client a HUD description of a target. The constructor sanitizes each TargetInfo: no
 * target collapses to the empty record, strings lose control characters and are cut to MAX_TEXT,
 * effects are capped at MAX_EFFECTS, and floats are forced finite. buffer writes only the flag
 * when there is no target, and otherwise every field in a fixed order that readInfo mirrors.
 * Decoded info passes through the same constructor, so both sides hold sanitized data. The handler
 * hands it to AdminGojoTargetClientState.receive on the client main thread.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.AdminGojoTargetClientState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AdminGojoTargetInfoMessage {
    /**
     * Length limit for every string field. sanitize cuts to it, and it is passed to each string
     * write and read, so sanitized strings pass both.
     */
    private static final int MAX_TEXT = 96;
    /**
     * Cap on effect entries: sanitized() keeps at most the first eight, and readInfo rejects any
     * larger count.
     */
    private static final int MAX_EFFECTS = 8;

    private final TargetInfo info;

    public record TargetInfo(boolean hasTarget, int entityId, String name,
            float distance, float health, float maxHealth, float cursedEnergy,
            float maxCursedEnergy, String activeTechnique, List<String> activeEffects,
            float speed, String targetStatus, String infinityException) {
        public TargetInfo {
            // A null list becomes empty and any other list is copied, so the record never shares
            // the caller's list. copyOf also throws on null elements.
            activeEffects = activeEffects == null ? List.of() : List.copyOf(activeEffects);
        }

        /**
         * Shape used for "no target": id -1, empty strings, zero floats, and -1 for both cursed
         * energy values, the same floor finiteOrUnavailable uses.
         */
        public static TargetInfo empty() {
            return new TargetInfo(false, -1, "", 0.0F, 0.0F, 0.0F,
                    -1.0F, -1.0F, "", List.of(), 0.0F, "", "");
        }

        /**
         * For a target, entityId -7 becomes 0, a NaN distance becomes 0, health -3 becomes 0 and
         * cursed energy -5 becomes -1. A new record is returned.
         */
        private TargetInfo sanitized() {
            if (!hasTarget) {
                return empty();
            }
            List<String> sanitizedEffects = activeEffects.stream()
                    .limit(MAX_EFFECTS)
                    .map(AdminGojoTargetInfoMessage::sanitize)
                    .toList();
            return new TargetInfo(true, Math.max(0, entityId),
                    sanitize(name),
                    finiteNonNegative(distance), finiteNonNegative(health),
                    finiteNonNegative(maxHealth),
                    finiteOrUnavailable(cursedEnergy), finiteOrUnavailable(maxCursedEnergy),
                    sanitize(activeTechnique), sanitizedEffects,
                    finiteNonNegative(speed), sanitize(targetStatus),
                    sanitize(infinityException));
        }
    }

    private AdminGojoTargetInfoMessage(TargetInfo info) {
        // Both the send path and the decoding constructor pass through here, so the stored info is
        // never null and always sanitized.
        this.info = info == null ? TargetInfo.empty() : info.sanitized();
    }

    private AdminGojoTargetInfoMessage(FriendlyByteBuf buffer) {
        this(readInfo(buffer));
    }

    public static void sendTo(ServerPlayer recipient, TargetInfo info) {
        if (recipient == null) {
            return;
        }
        JujutsucraftaddonMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> recipient),
                new AdminGojoTargetInfoMessage(info));
    }

    /**
     * When hasTarget is false only the flag is written, and readInfo returns the empty record
     * without reading further.
     */
    private static void buffer(AdminGojoTargetInfoMessage message, FriendlyByteBuf buffer) {
        TargetInfo info = message.info;
        buffer.writeBoolean(info.hasTarget);
        if (!info.hasTarget) {
            return;
        }
        buffer.m_130130_(info.entityId);
        buffer.m_130072_(info.name, MAX_TEXT);
        buffer.writeFloat(info.distance);
        buffer.writeFloat(info.health);
        buffer.writeFloat(info.maxHealth);
        buffer.writeFloat(info.cursedEnergy);
        buffer.writeFloat(info.maxCursedEnergy);
        buffer.m_130072_(info.activeTechnique, MAX_TEXT);
        // The count precedes the effect strings so readInfo knows how many to read.
        buffer.m_130130_(info.activeEffects.size());
        for (String effect : info.activeEffects) {
            buffer.m_130072_(effect, MAX_TEXT);
        }
        buffer.writeFloat(info.speed);
        buffer.m_130072_(info.targetStatus, MAX_TEXT);
        buffer.m_130072_(info.infinityException, MAX_TEXT);
    }

    private static TargetInfo readInfo(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return TargetInfo.empty();
        }
        int entityId = buffer.m_130242_();
        String name = buffer.m_130136_(MAX_TEXT);
        float distance = buffer.readFloat();
        float health = buffer.readFloat();
        float maxHealth = buffer.readFloat();
        float cursedEnergy = buffer.readFloat();
        float maxCursedEnergy = buffer.readFloat();
        String activeTechnique = buffer.m_130136_(MAX_TEXT);
        int effects = buffer.m_130242_();
        // A count outside 0..MAX_EFFECTS throws, which fails the packet.
        if (effects < 0 || effects > MAX_EFFECTS) {
            throw new IllegalArgumentException("Invalid Admin Gojo HUD effect count: " + effects);
        }
        List<String> activeEffects = new ArrayList<>(effects);
        for (int i = 0; i < effects; i++) {
            activeEffects.add(buffer.m_130136_(MAX_TEXT));
        }
        // The last three reads sit in the argument list and run left to right, matching speed,
        // status and exception in buffer.
        return new TargetInfo(true, entityId, name, distance, health, maxHealth,
                cursedEnergy, maxCursedEnergy, activeTechnique, activeEffects,
                buffer.readFloat(), buffer.m_130136_(MAX_TEXT),
                buffer.m_130136_(MAX_TEXT));
    }

    private static void handler(AdminGojoTargetInfoMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets travelling in any direction other than server-to-client are marked handled and
        // dropped.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        context.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
                () -> new ClientHandler(message.info)));
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AdminGojoTargetInfoMessage.class,
                AdminGojoTargetInfoMessage::buffer, AdminGojoTargetInfoMessage::new,
                AdminGojoTargetInfoMessage::handler);
    }

    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        // Control characters such as a newline are removed before whitespace is stripped, so
        // "Bob\n" becomes "Bob". A 100-character name keeps its first 96 characters.
        String plain = value.replaceAll("\\p{Cntrl}", "").strip();
        return plain.length() <= MAX_TEXT ? plain : plain.substring(0, MAX_TEXT);
    }

    private static float finiteNonNegative(float value) {
        // NaN and infinities become 0, and negatives clamp to 0: -2.5 becomes 0, while 7 stays 7.
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }

    private static float finiteOrUnavailable(float value) {
        // -1 marks a value as unavailable. NaN, infinities and anything below -1 become -1: -4
        // becomes -1, while 12 stays 12.
        return Float.isFinite(value) ? Math.max(-1.0F, value) : -1.0F;
    }

    /**
     * Created inside the DistExecutor call, so AdminGojoTargetClientState is only reached on the
     * client.
     */
    private static final class ClientHandler implements DistExecutor.SafeRunnable {
        private static final long serialVersionUID = 1L;
        private final TargetInfo info;

        private ClientHandler(TargetInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            AdminGojoTargetClientState.receive(info);
        }
    }
}
