package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.configuration.DamageMultiplierConfig;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Request from an admin to change the damage multiplier of a technique through the
 * {@link DamageMultiplierConfig} wrappers. The sender gets an in-chat confirmation or error.
 *
 * Wire format:
 *   [String techniqueId: UTF up to 64][float multiplier]
 *
 * The {@code techniqueId} is one of the supported keys internally:
 *   sukuna_dismantle | sukuna_cleave | sukuna_open | sukuna_domain |
 *   gojo_red | gojo_blue | gojo_purple | gojo_domain |
 *   domain_global | black_flash | awakening_damage
 *
 * Direction: CLIENT → SERVER.
 */
public class AdminDamageConfigMessage {

    private final String techniqueId;
    private final float multiplier;

    public AdminDamageConfigMessage(String techniqueId, float multiplier) {
        this.techniqueId = techniqueId;
        this.multiplier = multiplier;
    }

    public static void encode(AdminDamageConfigMessage msg, FriendlyByteBuf buf) {
        // Both sides use a limit of 64 here; keep encode and decode in step, in the field order of
        // the wire format above.
        buf.m_130072_(msg.techniqueId, 64);
        buf.writeFloat(msg.multiplier);
    }

    public static AdminDamageConfigMessage decode(FriendlyByteBuf buf) {
        return new AdminDamageConfigMessage(buf.m_130136_(64), buf.readFloat());
    }

    public static void handle(AdminDamageConfigMessage msg, java.util.function.Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The queued work runs on the main server thread, so the config setters are not called
        // from the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // The sender is null when the packet did not come from a player connection, and
            // nothing is applied then.
            if (player == null) return;

            // Permission: op level 2
            if (!player.m_20310_(2)) {
                // A sender below that level gets no reply at all, unlike an unknown ID, which gets
                // an error message.
                return;
            }

            // Clamp multiplier between 0.1 and 5.0
            float clamped = Math.max(0.1f, Math.min(5.0f, msg.multiplier));

            // The clamped value is what gets stored and echoed back. For example, 7.5 becomes
            // 5.00x and 0.0 becomes 0.10x.
            boolean applied = applyMultiplier(msg.techniqueId, clamped);

            if (applied) {
                player.m_5661_(Component.m_237113_(
                        "§aDamage multiplier for §e" + msg.techniqueId + "§a set to §e" +
                                String.format("%.2f", clamped) + "x"
                ), false);
            } else {
                player.m_5661_(Component.m_237113_(
                        "§cUnknown technique ID: " + msg.techniqueId
                ), false);
            }
        });
        // This is marked handled at once; the queued work runs later on the server thread.
        ctx.setPacketHandled(true);
    }

    /**
     * Maps internal technique keys to the corresponding {@link DamageMultiplierConfig}
     * setter. Returns true if a known technique was matched and applied.
     */
    private static boolean applyMultiplier(String technique, double multiplier) {
        // Keys match exactly and are case-sensitive. Any other string leaves every multiplier
        // unchanged and returns false.
        switch (technique) {
            case "sukuna_dismantle" -> { DamageMultiplierConfig.SUKUNA_DISMANTLE.set(multiplier); return true; }
            case "sukuna_cleave" -> { DamageMultiplierConfig.SUKUNA_CLEAVE.set(multiplier); return true; }
            case "sukuna_open" -> { DamageMultiplierConfig.SUKUNA_OPEN.set(multiplier); return true; }
            case "sukuna_domain" -> { DamageMultiplierConfig.SUKUNA_DOMAIN.set(multiplier); return true; }
            case "gojo_red" -> { DamageMultiplierConfig.GOJO_RED.set(multiplier); return true; }
            case "gojo_blue" -> { DamageMultiplierConfig.GOJO_BLUE.set(multiplier); return true; }
            case "gojo_purple" -> { DamageMultiplierConfig.GOJO_PURPLE.set(multiplier); return true; }
            case "gojo_domain" -> { DamageMultiplierConfig.GOJO_DOMAIN.set(multiplier); return true; }
            case "domain_global" -> { DamageMultiplierConfig.DOMAIN_EXPANSION_GLOBAL.set(multiplier); return true; }
            case "black_flash" -> { DamageMultiplierConfig.BLACK_FLASH_MULTIPLIER.set(multiplier); return true; }
            case "awakening_damage" -> { DamageMultiplierConfig.AWAKENING_DAMAGE.set(multiplier); return true; }
            default -> { return false; }
        }
    }
}
