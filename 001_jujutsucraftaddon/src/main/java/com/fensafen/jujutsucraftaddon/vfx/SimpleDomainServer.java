/*
 * Every REFRESH ticks of its own tick counter, each server-side living entity with the
 * simple_domain effect at amplifier 1 or more gets a radius. The radius comes from the entity's
 * width, the effect's remaining duration, its persistent skill value and an optional level. It is
 * sent to the entity and to clients tracking it. On receipt, clients call
 * SimpleDomainRenderer.state on their main thread. init must register the State message before any
 * send. The effect and the reflective level lookup are cached in static fields.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Envía el radio del dominio simple a los clientes que siguen a la entidad
 * ({@code TRACKING_ENTITY_AND_SELF}). El nivel de SimpleDomainLevel se lee por reflexión: si la
 * capability o el campo no están, no escala el radio.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
final class SimpleDomainServer {

    /** Ticks entre envíos del radio. */
    static final int REFRESH = 5;

    /**
     * acceptMissingOr lets either side connect even when the other lacks the channel.
     */
    private static final String VERSION = "1";
    private static final SimpleChannel NET =
            NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("jujutsucraftaddon", "simple_domain_vfx"),
                    () -> VERSION, NetworkRegistry.acceptMissingOr(VERSION),
                    NetworkRegistry.acceptMissingOr(VERSION));

    private static MobEffect effect;
    /**
     * levelChecked makes the reflective lookup run at most once; if varsCap is left null, level()
     * returns 0 from then on.
     */
    private static boolean levelChecked;
    private static Capability<?> varsCap;
    private static Field levelField;

    private SimpleDomainServer() {
    }

    static void init() {
        // Must run before tick sends its first State.
        NET.registerMessage(0, State.class, State::write, State::read, State::handle);
    }

    private static MobEffect effect() {
        if (effect == null) {
            effect = ForgeRegistries.MOB_EFFECTS.getValue(
                    new ResourceLocation("jujutsucraft", "simple_domain"));
        }
        return effect;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        // Skips the logical client and every tick not divisible by 5 on the entity's own counter.
        if (e.m_9236_().m_5776_() || e.f_19797_ % REFRESH != 0) {
            return;
        }
        MobEffectInstance sd = e.m_21124_(effect());
        // An amplifier of 0 sends nothing.
        if (sd == null || sd.m_19564_() < 1) {
            return;
        }
        // Ancho de la entidad + 0.025 por tick restante del efecto, con tope 16 si skill es 3105
        // y 4 en otro caso.
        double halfWidth = Math.min(e.m_20205_() + 0.025 * sd.m_19557_(),
                e.getPersistentData().m_128459_("skill") == 3105 ? 16.0 : 4.0);
        // Desde nivel 3 el radio se multiplica por el nivel.
        double power = level(e);
        // E.g. width 0.6 with 40 ticks left gives min(1.6, 4) = 1.6, and level 3 turns it into
        // 4.8; levels below 3 leave it unscaled.
        if (power >= 3.0) {
            halfWidth *= power;
        }
        NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                new State(e.m_19879_(), halfWidth));
    }

    /**
     * Returns 0 whenever the class, field, capability, capability value or field read is
     * unavailable.
     */
    private static double level(LivingEntity e) {
        if (!levelChecked) {
            // Set before trying, so a failed lookup is not attempted again.
            levelChecked = true;
            try {
                // Las variables del mod se cargan por reflexión con el classloader de esta clase.
                ClassLoader cl = SimpleDomainServer.class.getClassLoader();
                Class<?> vars = Class.forName(
                        "com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables", false, cl);
                varsCap = (Capability<?>) vars
                        .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Class<?> ppv = Class.forName(
                        "com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables$PlayerVariables",
                        false, cl);
                levelField = ppv.getField("SimpleDomainLevel");
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                // Clearing varsCap also covers a failure after it was assigned, so levelField is
                // never read while unset.
                varsCap = null;
            }
        }
        if (varsCap == null) {
            return 0.0;
        }
        // Entities without the capability give null and therefore level 0.
        Object v = e.getCapability(varsCap).resolve().orElse(null);
        try {
            return v == null ? 0.0 : levelField.getDouble(v);
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
            return 0.0;
        }
    }

    /** id = entity.getId() del dueño. */
    record State(int id, double radius) {
        /**
         * Id then radius; read must consume them in the same order.
         */
        void write(FriendlyByteBuf b) {
            b.m_130130_(id);
            b.writeDouble(radius);
        }

        static State read(FriendlyByteBuf b) {
            return new State(b.m_130242_(), b.readDouble());
        }

        void handle(Supplier<NetworkEvent.Context> context) {
            // The renderer call is queued onto the main thread and only runs on the physical
            // client.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> SimpleDomainRenderer.state(id, radius)));
            context.get().setPacketHandled(true);
        }
    }
}
