/*
 * Carries a player's chosen interface colours from the client to the server: menu accent, frame,
 * two name colours with a gradient flag, and a ce colour, each as red, green and blue ints. handle
 * runs on the server thread and clamps every channel to 0–255. It stores the values in the
 * sender's player-variables capability and calls syncPlayerVariables. encode and decode must keep
 * the same field order.
 */
package com.fensafen.jujutsucraftaddon.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ColorSyncMessage {
    private final int accentR, accentG, accentB;
    private final int frameR, frameG, frameB;
    private final int nameR, nameG, nameB;
    private final int nameR2, nameG2, nameB2;
    private final boolean useGradient;
    private final int ceR, ceG, ceB;

    public ColorSyncMessage(int accentR, int accentG, int accentB,
                            int frameR, int frameG, int frameB,
                            int nameR, int nameG, int nameB,
                            int nameR2, int nameG2, int nameB2,
                            boolean useGradient,
                            int ceR, int ceG, int ceB) {
        this.accentR = accentR;
        this.accentG = accentG;
        this.accentB = accentB;
        this.frameR = frameR;
        this.frameG = frameG;
        this.frameB = frameB;
        this.nameR = nameR;
        this.nameG = nameG;
        this.nameB = nameB;
        this.nameR2 = nameR2;
        this.nameG2 = nameG2;
        this.nameB2 = nameB2;
        this.useGradient = useGradient;
        this.ceR = ceR;
        this.ceG = ceG;
        this.ceB = ceB;
    }

    /**
     * Sets only the accent colour; the other colours take fixed defaults and the gradient is off,
     * with the ce default matching decode's fallback.
     */
    public ColorSyncMessage(int r, int g, int b) {
        this(r, g, b, 100, 68, 170, 255, 255, 255, 255, 170, 0, false, 85, 170, 255);
    }

    /**
     * Each channel goes out as a 4-byte int even though the handler keeps only 0–255, so a full
     * message is 15 ints plus one boolean, 61 bytes.
     */
    public static void encode(ColorSyncMessage m, FriendlyByteBuf buf) {
        buf.writeInt(m.accentR); buf.writeInt(m.accentG); buf.writeInt(m.accentB);
        buf.writeInt(m.frameR); buf.writeInt(m.frameG); buf.writeInt(m.frameB);
        buf.writeInt(m.nameR); buf.writeInt(m.nameG); buf.writeInt(m.nameB);
        buf.writeInt(m.nameR2); buf.writeInt(m.nameG2); buf.writeInt(m.nameB2);
        buf.writeBoolean(m.useGradient);
        buf.writeInt(m.ceR); buf.writeInt(m.ceG); buf.writeInt(m.ceB);
    }

    /**
     * Order must match encode exactly, with each readInt taking 4 bytes.
     */
    public static ColorSyncMessage decode(FriendlyByteBuf buf) {
        int aR = buf.readInt(), aG = buf.readInt(), aB = buf.readInt();
        int fR = buf.readInt(), fG = buf.readInt(), fB = buf.readInt();
        int nR = buf.readInt(), nG = buf.readInt(), nB = buf.readInt();
        int n2R = buf.readInt(), n2G = buf.readInt(), n2B = buf.readInt();
        boolean grad = buf.readBoolean();
        // The ce colour values may be missing; the defaults are kept then.
        int cR = 85, cG = 170, cB = 255;
        // Each check is separate, so a buffer ending after the red ce value keeps the green and
        // blue defaults.
        if (buf.isReadable()) cR = buf.readInt();
        if (buf.isReadable()) cG = buf.readInt();
        if (buf.isReadable()) cB = buf.readInt();
        return new ColorSyncMessage(aR, aG, aB, fR, fG, fB, nR, nG, nB, n2R, n2G, n2B, grad, cR, cG, cB);
    }

    /**
     * Pins a channel into 0–255, e.g. -5 becomes 0 and 300 becomes 255.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    public static void handle(ColorSyncMessage m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Only a packet with a sending player, which is one received on the server, changes
            // anything.
            if (player == null) return;
            // A player without this capability leaves the packet with no effect.
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
                JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) c;
                cap.menuAccentR = clamp(m.accentR); cap.menuAccentG = clamp(m.accentG); cap.menuAccentB = clamp(m.accentB);
                cap.frameColorR = clamp(m.frameR); cap.frameColorG = clamp(m.frameG); cap.frameColorB = clamp(m.frameB);
                cap.nameColorR = clamp(m.nameR); cap.nameColorG = clamp(m.nameG); cap.nameColorB = clamp(m.nameB);
                cap.nameColorR2 = clamp(m.nameR2); cap.nameColorG2 = clamp(m.nameG2); cap.nameColorB2 = clamp(m.nameB2);
                cap.useNameGradient = m.useGradient;
                cap.ceColorR = clamp(m.ceR); cap.ceColorG = clamp(m.ceG); cap.ceColorB = clamp(m.ceB);
                // Called once, after all fields are set, so a single sync carries the whole
                // change.
                cap.syncPlayerVariables(player);
            });
        });
        context.setPacketHandled(true);
    }
}
