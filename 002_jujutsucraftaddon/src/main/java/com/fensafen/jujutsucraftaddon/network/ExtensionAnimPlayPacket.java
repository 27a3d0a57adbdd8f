/*
 * Carries an animation name and an entity id to the client, where a keyframe animation plays on
 * the matching player. The receiving side queues the work onto the main thread and runs
 * handleClient only on a client install. handleClient finds the entity in the loaded level, then
 * tries the names from getFallbacks in order until one is found in the animation registry.
 * registerMessage adds the encoder, the decoding constructor and the handler to the mod's channel
 * during common setup.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class ExtensionAnimPlayPacket {
    /**
     * Registry path under the jujutsucraftaddon namespace. Any string is accepted, since names
     * with no case in getFallbacks still end with ab1player as a candidate.
     */
    private final String animationName;
    /**
     * Network id of the target entity as known to the receiving client level, looked up there with
     * no other check.
     */
    private final int entityId;

    public ExtensionAnimPlayPacket(String animationName, int entityId) {
        this.animationName = animationName;
        this.entityId = entityId;
    }

    public ExtensionAnimPlayPacket(FriendlyByteBuf buf) {
        this.animationName = buf.m_130277_();
        this.entityId = buf.readInt();
    }

    /**
     * Writes the name before the id. The buffer constructor reads them in the same order, so the
     * two must change together.
     */
    public static void buffer(ExtensionAnimPlayPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.animationName);
        buf.writeInt(msg.entityId);
    }

    public static void handler(ExtensionAnimPlayPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the lookup onto the main thread. The DistExecutor wrapper means
        // handleClient and its client classes are only reached on a client install.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(msg)));
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(ExtensionAnimPlayPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Checked before getFallbacks, because a switch on a null string throws.
        if (msg.animationName == null || msg.animationName.isEmpty()) return;

        Entity entity = level.m_6815_(msg.entityId);
        // The id may belong to a non-player entity or to nothing loaded on this client. Both cases
        // are dropped silently.
        if (!(entity instanceof AbstractClientPlayer)) return;

        AbstractClientPlayer clientPlayer = (AbstractClientPlayer) entity;

        ModifierLayer<IAnimation> animationLayer = SafeGameAccess.getPlayerAnimationLayer(clientPlayer);
        if (animationLayer == null) return;

        // Try to find the animation - with fallbacks for common extension animations
        String[] fallbacks = getFallbacks(msg.animationName);

        // The first name found wins. For yuki_mass, the addon's yuki_mass plays if it is
        // registered, otherwise ab2player. If neither exists, nothing is set and the layer keeps
        // whatever it was playing.
        for (String name : fallbacks) {
            try {
                if (name == null || name.isEmpty()) continue;

                // A failure for one name, such as an invalid resource path making ResourceLocation
                // throw, is caught below and only moves on to the next name.
                KeyframeAnimation animData = PlayerAnimationRegistry.getAnimation(
                    new ResourceLocation("jujutsucraftaddon", name));

                if (animData != null) {
                    animationLayer.setAnimation(new KeyframeAnimationPlayer(animData));
                    return; // Success
                }
            } catch (Exception e) {
                // Try next fallback
            }
        }
    }

    /**
     * Maps a requested name to an ordered list: the requested name first, then a generic one. The
     * only alias is megumi_shadow_stalk, which resolves to megumi_shadow_stalk_enter rather than
     * to itself. Unlisted names fall back to ab1player.
     */
    private static String[] getFallbacks(String animName) {
        switch (animName) {
            case "nanami_dodge": return new String[]{"nanami_dodge", "ab1player"};
            case "nanami_ratio": return new String[]{"nanami_ratio", "ab2player"};
            case "yuki_null": return new String[]{"yuki_null", "ab1player"};
            case "yuki_mass": return new String[]{"yuki_mass", "ab2player"};
            case "mass_punch": return new String[]{"mass_punch", "ab2player"};
            case "perfect_guard": return new String[]{"perfect_guard", "ab1player"};
            case "shadow_jutsu": return new String[]{"shadow_jutsu", "ab1player"};
            case "megumi_shadow_stalk_enter": return new String[]{"megumi_shadow_stalk_enter", "ab1player"};
            case "megumi_shadow_loop": return new String[]{"megumi_shadow_loop", "ab1player"};
            case "megumi_shadow_stalk_exit": return new String[]{"megumi_shadow_stalk_exit", "ab2player"};
            case "megumi_shadow_stalk": return new String[]{"megumi_shadow_stalk_enter", "ab1player"};
            default: return new String[]{animName, "ab1player"}; // Default to animName, then generic
        }
    }

    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        // Runs at common setup, so the message type is on the channel before gameplay sends any.
        JujutsucraftaddonMod.addNetworkMessage(
            ExtensionAnimPlayPacket.class, 
            ExtensionAnimPlayPacket::buffer, 
            ExtensionAnimPlayPacket::new, 
            ExtensionAnimPlayPacket::handler
        );
    }
}
