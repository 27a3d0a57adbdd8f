/*
 * Sends a technique ID and a multiplier from client to server. encode and decode define the wire
 * layout. handle runs on the server work queue, drops requests without a qualifying sender, clamps
 * the value and stores it through applyMultiplier. It then tells the sender in chat whether the ID
 * matched.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.configuration.DamageMultiplierConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client→Server message — modifies a damage multiplier config value.
 * Requires op level 2 on the server.
 *
 * Supported technique ID strings:
 *   sukuna_dismantle, sukuna_cleave, sukuna_open, sukuna_domain
 *   gojo_red, gojo_blue, gojo_purple, gojo_domain
 *   domain_global, black_flash, awakening_damage
 */
public class AdminDamageConfigMessage {

    /**
     * Matched exactly and case-sensitively against the IDs in applyMultiplier; any other string
     * leaves the config untouched.
     */
    private final String techniqueId;
    /**
     * Sent unchecked; the range limit is applied only on the server in handle.
     */
    private final float multiplier;

    public AdminDamageConfigMessage(String techniqueId, float multiplier) {
        this.techniqueId = techniqueId;
        this.multiplier = multiplier;
    }

    /**
     * Writes the ID before the float, and decode reads them in the same order, so the two methods
     * must change together.
     */
    public static void encode(AdminDamageConfigMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.techniqueId);
        buf.writeFloat(msg.multiplier);
    }

    public static AdminDamageConfigMessage decode(FriendlyByteBuf buf) {
        return new AdminDamageConfigMessage(buf.m_130277_(), buf.readFloat());
    }

    public static void handle(AdminDamageConfigMessage msg,
            java.util.function.Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no one to check or reply to, so the request is
            // dropped.
            if (player == null)
                return;
            // Require op level 2
            if (!player.m_20310_(2))
                return;

            // Keeps the value between 0.1 and 5.0: a request of 7.5 becomes 5.0, 0.0 becomes 0.1,
            // and 1.25 passes unchanged.
            float clamped = Math.max(0.1f, Math.min(5.0f, msg.multiplier));
            boolean found = applyMultiplier(msg.techniqueId, clamped);

            // The reply shows the clamped value with two decimals, so a request of 7.5 is reported
            // as 5.00x.
            if (found) {
                player.m_5661_(Component.m_237113_(
                        "§aDamage multiplier for §e" + msg.techniqueId
                                + "§a set to §e" + String.format("%.2f", clamped) + "x"), false);
            } else {
                player.m_5661_(Component.m_237113_(
                        "§cUnknown technique ID: " + msg.techniqueId), false);
            }
        });
        // Marked handled as soon as the work is queued, before the queued code has run.
        context.setPacketHandled(true);
    }

    /**
     * Returns true only when a case matched and its entry was set; the float from handle is
     * widened to double here.
     */
    private static boolean applyMultiplier(String id, double value) {
        switch (id) {
            case "sukuna_dismantle" -> { DamageMultiplierConfig.SUKUNA_DISMANTLE.set(value); return true; }
            case "sukuna_cleave" -> { DamageMultiplierConfig.SUKUNA_CLEAVE.set(value); return true; }
            case "sukuna_open" -> { DamageMultiplierConfig.SUKUNA_OPEN.set(value); return true; }
            case "sukuna_domain" -> { DamageMultiplierConfig.SUKUNA_DOMAIN.set(value); return true; }
            case "gojo_red" -> { DamageMultiplierConfig.GOJO_RED.set(value); return true; }
            case "gojo_blue" -> { DamageMultiplierConfig.GOJO_BLUE.set(value); return true; }
            case "gojo_purple" -> { DamageMultiplierConfig.GOJO_PURPLE.set(value); return true; }
            case "gojo_domain" -> { DamageMultiplierConfig.GOJO_DOMAIN.set(value); return true; }
            case "domain_global" -> { DamageMultiplierConfig.DOMAIN_EXPANSION_GLOBAL.set(value); return true; }
            case "black_flash" -> { DamageMultiplierConfig.BLACK_FLASH_MULTIPLIER.set(value); return true; }
            case "awakening_damage" -> { DamageMultiplierConfig.AWAKENING_DAMAGE.set(value); return true; }
            default -> { return false; }
        }
    }
}
