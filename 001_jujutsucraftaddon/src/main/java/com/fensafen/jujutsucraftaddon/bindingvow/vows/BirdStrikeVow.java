/*
 * Defines the Shikigami Sacrifice vow, which allows only CT value 6 and sits in the SELF category.
 * Activating or releasing the vow only sends the player a red or gray chat message. Its ongoing
 * effect comes from tick, which passes the player to BirdStrikeReaper.markNearbyShikigami on every
 * call.
 */
package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.events.BirdStrikeReaper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shikigami Sacrifice Binding Vow.
 *
 * Shikigami within 8 blocks are sacrificed: +75% damage, +30% speed, and a
 * certain death after 30 seconds. Each tick, nearby Shikigami are tagged via
 * BirdStrikeReaper.
 */
public class BirdStrikeVow implements BindingVow {

    public static final String ID = "bird_strike";

    @Override public String id() { return ID; }
    @Override
    public Component displayName() {
        return Component.m_237113_("Shikigami Sacrifice")
                .m_130944_(net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD);
    }
    @Override
    public Component description() {
        return Component.m_237113_("Your Shikigami within 8 blocks are sacrificed: +75% damage, +30% speed - but they die for certain after 30s.");
    }
    @Override public int themeColor() { return 0xD32F2F; }
    /**
     * Set.of(6) holds exactly one value, so every other CT is excluded.
     */
    @Override public java.util.Set<Integer> allowedCTs() { return java.util.Set.of(6); }
    @Override public com.fensafen.jujutsucraftaddon.bindingvow.VowCategory category() {
        return com.fensafen.jujutsucraftaddon.bindingvow.VowCategory.SELF;
    }

    @Override
    public void applyOnActivate(ServerPlayer player) {
        player.m_213846_(Component.m_237113_(
                "[Shikigami Sacrifice] Sworn - your Shikigami now fight at full force, but fall after 30s. Once sacrificed, always sacrificed.")
                .m_130940_(net.minecraft.ChatFormatting.RED));
    }

    @Override
    public void applyOnDeactivate(ServerPlayer player) {
        // This method only sends a message and reverses nothing that earlier tick calls did.
        player.m_213846_(Component.m_237113_(
                "[Shikigami Sacrifice] Pact lifted - new Shikigami are safe. Already-sacrificed ones still fall.")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }

    @Override
    public void tick(ServerPlayer player) {
        // Nothing in this method checks range or time; a call does nothing except invoke the
        // reaper with the player.
        BirdStrikeReaper.markNearbyShikigami(player);
    }
}
