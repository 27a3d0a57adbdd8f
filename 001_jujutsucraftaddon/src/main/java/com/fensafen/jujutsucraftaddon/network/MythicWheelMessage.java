/*
 * Shows a roulette wheel that lands on a result the server has already chosen. spin plays
 * particles and a sound at the player and finds the picked entry's index among the options. It
 * caps the list at MAX_OPTIONS and sends the names and landing index only to that player. On the
 * client the handler opens MythicWheelScreen with the kind, options and index; nothing is rolled
 * there. buffer and the FriendlyByteBuf constructor must keep the same field order.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.MythicWheelScreen;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: show the roulette and spin to a pre-rolled result.
 *
 * The spin is decided on the server — this packet only transports the options + landing index; the client never rolls.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MythicWheelMessage {

    /**
     * kind picks the particle type and sound pitch in spin, and is passed on to the screen.
     */
    public static final int KIND_CT = 0;
    public static final int KIND_CLAN = 1;
    /** Spin duration in ticks (6 s). */
    public static final int SPIN_TICKS = 120;
    /**
     * Caps the list both when sending and when decoding, so a received count can never size an
     * array above 32.
     */
    private static final int MAX_OPTIONS = 32;

    private final int kind;
    private final int result;
    private final String[] options;

    private MythicWheelMessage(int kind, String[] options, int result) {
        this.kind = kind;
        this.options = options;
        this.result = result;
    }

    public MythicWheelMessage(FriendlyByteBuf buf) {
        this.kind = buf.m_130242_();
        // A negative count becomes 0 and any count above 32 becomes 32. Each name is read with a
        // 64-character limit.
        int count = Mth.m_14045_(buf.m_130242_(), 0, MAX_OPTIONS);
        this.options = new String[count];
        for (int i = 0; i < count; i++)
            this.options[i] = buf.m_130136_(64);
        this.result = buf.m_130242_();
    }

    /**
     * Server-side spin. {@code options} are the candidate ids and {@code picked} is the already-decided
     * winner; the wheel lands on it. The client never rolls — it only animates.
     */
    public static void spin(ServerPlayer player, int kind, List<String> options, String picked) {
        // These effects play before the index lookup, so they happen even when spin returns early
        // below.
        ServerLevel level = player.m_284548_();
        level.m_8767_(kind == KIND_CT ? ParticleTypes.f_123789_ : ParticleTypes.f_123744_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60, 0.4, 0.7, 0.4, 0.08);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS,
                0.9F, kind == KIND_CT ? 0.7F : 1.1F);

        // indexOf finds the first match, so with duplicate names the wheel lands on the earliest
        // one.
        int result = options.indexOf(picked);
        if (result < 0) return; // a picked entry not among the options cannot be shown
        String[] shown = options.toArray(new String[0]);
        // With 40 options and picked at index 35, only the first 32 are kept. Slot 31 becomes
        // picked and result becomes 31. Had picked been at index 10, the truncated list and index
        // would stay as they are.
        if (shown.length > MAX_OPTIONS) {
            shown = Arrays.copyOf(shown, MAX_OPTIONS);
            if (result >= MAX_OPTIONS) {
                shown[MAX_OPTIONS - 1] = picked;
                result = MAX_OPTIONS - 1;
            }
        }
        MythicWheelMessage msg = new MythicWheelMessage(kind, shown, result);
        // Only the spinning player receives the wheel; nearby players get only the particles and
        // sound.
        JujutsucraftaddonMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void buffer(MythicWheelMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.kind);
        buffer.m_130130_(message.options.length);
        // Same 64-character limit as the decoder, so written and read strings agree.
        for (String option : message.options) buffer.m_130072_(option, 64);
        buffer.m_130130_(message.result);
    }

    public static void handler(MythicWheelMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The screen class is client-only, so it is reached through DistExecutor on the game
        // thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MythicWheelScreen.open(
                        message.kind, message.options, message.result)));
        context.setPacketHandled(true);
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        // Pairs buffer with the decoding constructor and handler during common setup.
        JujutsucraftaddonMod.addNetworkMessage(MythicWheelMessage.class,
                MythicWheelMessage::buffer, MythicWheelMessage::new, MythicWheelMessage::handler);
    }
}
