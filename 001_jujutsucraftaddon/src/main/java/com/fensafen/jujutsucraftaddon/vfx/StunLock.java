package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bloqueo del cliente mientras dure jujutsucraft:stun:
 *   - Cámara congelada: yaw/pitch anclados.
 *   - Movimiento a cero: inputs de movimiento anulados.
 *   - Click del mundo cancelado: sin ataque ni uso.
 * Además {@link #look} sostiene una orientación fija durante unos ticks.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class StunLock {

    private static final ResourceLocation STUN = new ResourceLocation("jujutsucraft", "stun");
    /**
     * locked means the orientation is held, either by the stun or by look. stunned additionally
     * zeroes movement and cancels clicks, which look alone never does.
     */
    private static boolean locked;
    private static boolean stunned;
    /** Ticks restantes de la orientación fijada por {@link #look}. */
    private static int lookTicks;
    private static float yaw;
    private static float pitch;

    private StunLock() {
    }

    /** Aplica la orientación congelada al jugador. */
    private static void hold(LocalPlayer p) {
        p.m_146922_(yaw);
        p.m_146926_(pitch);
        // The previous-tick rotations are set too, so frame interpolation shows no motion.
        p.f_19859_ = yaw;
        p.f_19860_ = pitch;
        p.f_20885_ = yaw;
        p.f_20886_ = yaw;
    }

    /** Fija la orientación dada y la sostiene durante 3 ticks. */
    static void look(float newYaw, float newPitch) {
        yaw = newYaw;
        pitch = newPitch;
        lookTicks = 3;
        locked = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) {
            // With no player the lock is released, but lookTicks is left as is.
            locked = false;
            return;
        }
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(STUN);
        stunned = effect != null && p.m_21023_(effect);
        // This handler receives both phases. Decrementing only in START makes look's 3 equal 3
        // ticks.
        if (event.phase == TickEvent.Phase.START && lookTicks > 0) {
            lookTicks--;
        }
        // Al empezar el stun se toma la orientación actual como la congelada.
        if (stunned && !locked) {
            yaw = p.m_146908_();
            pitch = p.m_146909_();
        }
        locked = stunned || lookTicks > 0;
        if (locked) {
            hold(p);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (!locked || p == null) {
            return;
        }
        // The angle correction only applies when the camera is the local player.
        if (mc.m_91288_() == p) {
            // Se corrige la cámara por la diferencia entre la orientación congelada y la del jugador.
            float tick = (float) event.getPartialTick();
            event.setYaw(event.getYaw() + yaw - p.m_5675_(tick));
            // En vista frontal el pitch va invertido.
            event.setPitch(event.getPitch() + (pitch - p.m_5686_(tick))
                * (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT ? -1 : 1));
        }
        // Holding again every frame stops mouse movement between ticks from accumulating.
        hold(p);
    }

    /** Movimiento a cero: flags y ejes analógicos. */
    @SubscribeEvent
    public static void move(MovementInputUpdateEvent event) {
        if (!stunned) {
            return;
        }
        Input in = event.getInput();
        // Both analog axes are zeroed as well as the key flags.
        in.f_108567_ = 0.0F;
        in.f_108566_ = 0.0F;
        in.f_108573_ = false;
        in.f_108572_ = false;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
    }

    /** Click del mundo (ataque/uso): cancelado. */
    @SubscribeEvent
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if (!stunned) {
            return;
        }
        event.setCanceled(true);
        // The hand does not swing either.
        event.setSwingHand(false);
    }
}
