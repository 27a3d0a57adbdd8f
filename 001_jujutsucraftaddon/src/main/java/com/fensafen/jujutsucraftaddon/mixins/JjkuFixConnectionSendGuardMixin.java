/*
 * Drops outgoing packets whose class lives in the game-protocol package while a connection's
 * listener is still a ServerLoginPacketListenerImpl. Connections with any other listener, and
 * packets from other packages, are sent unchanged.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public class JjkuFixConnectionSendGuardMixin {
    /**
     * require = 0 lets loading continue if this target is not found; in that case no packets are
     * filtered.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void jjkurfix$dropGamePacketsDuringLogin(Packet<?> packet, CallbackInfo ci) {
        Connection self = (Connection) (Object) this;
        var listener = self.m_129538_();
        if (!(listener instanceof ServerLoginPacketListenerImpl)) {
            return;
        }

        // Matching the name by prefix covers every class under that package, including nested
        // subpackages.
        String packetClassName = packet.getClass().getName();
        if (packetClassName.startsWith("net.minecraft.network.protocol.game.")) {
            ci.cancel();
        }
    }
}
