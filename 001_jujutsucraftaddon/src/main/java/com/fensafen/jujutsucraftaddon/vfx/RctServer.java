/*
 * Tells clients which entities have the base mod's reverse cursed technique effect, so RctClient
 * can draw its flames. On the server, each living entity is checked once every REFRESH of its
 * ticks. If it has the effect, its id is sent to players tracking it and to itself. On the client,
 * State.handle passes the id to RctClient.state, which starts or refreshes the visual. init must
 * register the message before any send.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
final class RctServer {
    private RctServer() {
    }

    /**
     * Kept under RctClient's FADE of 8: the client stops a visual after more than 8 ticks without
     * a refresh, so a longer gap would make the flames flicker out between packets.
     */
    static final int REFRESH = 5;
    private static final String VERSION = "1";
    /**
     * acceptMissingOr lets a side that lacks this channel still connect.
     */
    private static final SimpleChannel NET = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("jujutsucraftaddon", "rct_vfx"), () -> VERSION,
            NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));
    private static MobEffect effect;

    static void init() {
        NET.registerMessage(0, State.class, State::write, State::read, State::handle);
    }

    /** Every {@code REFRESH} ticks, tells trackers of an entity with the reverse cursed technique effect. */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity en = event.getEntity();
        // Passes only when the entity's tick count is a multiple of REFRESH, e.g. 0, 5, 10.
        if (en.m_9236_().m_5776_() || en.f_19797_ % REFRESH != 0) return;
        // Cached once found; while the registry has no such effect it stays null, so the lookup is
        // retried on later checks.
        if (effect == null) effect = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "reverse_cursed_technique"));
        if (effect == null || !en.m_21023_(effect)) return;
        // TRACKING_ENTITY_AND_SELF also reaches the entity itself when it is a player, so it sees
        // its own flames in third person.
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> en), new State(en.m_19879_()));
    }

    record State(int id) {
        void write(FriendlyByteBuf b) {
            b.m_130130_(this.id);
        }

        static State read(FriendlyByteBuf b) {
            return new State(b.m_130242_());
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            // enqueueWork runs the update on the main thread instead of the network thread.
            // DistExecutor keeps RctClient from being touched on a dedicated server.
            context.get().enqueueWork(
                    () -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RctClient.state(id)));
            context.get().setPacketHandled(true);
        }
    }
}
