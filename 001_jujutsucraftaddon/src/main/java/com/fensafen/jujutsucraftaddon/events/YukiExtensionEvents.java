package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.util.TsukumoExtensionTechniqueHelper;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Side-effect logic for Extension (拡張):
 *  1) Garuda Guard — when a Tsukumo Extension user is attacked and has a Garuda summon nearby,
 *     the hit is cancelled and redirected onto Garuda, at most once per [GUARD_COOLDOWN] ticks.
 *  2) Knockback resistance cleanup — any leftover knockback-resistance modifier with
 *     [KB_RESIST_UUID] is periodically removed from players.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class YukiExtensionEvents {
    private static final UUID KB_RESIST_UUID = UUID.fromString("a4f5e8b2-9c3d-4a1f-8e6b-7d2c0a9e5b41");
    /** NBT key used to throttle the Garuda guard effect to one activation per [GUARD_COOLDOWN] ticks. */
    private static final String NBT_GUARD_NEXT = "jjku_garuda_guard_next";
    /**
     * 300 ticks is 15 seconds at 20 ticks per second.
     */
    private static final int GUARD_COOLDOWN = 300;

    /** Re-entry guard — redirecting the hit onto Garuda calls {@code hurt()},
     *  which fires LivingAttackEvent again; see onGarudaGuard below. */
    private static boolean jjku$guardReentry = false;

    @SubscribeEvent
    public static void onGarudaGuard(LivingAttackEvent event) {
        // Ignore the event we re-fire ourselves when Garuda takes the hit.
        if (jjku$guardReentry) return;

        // 'instanceof Player' already establishes a non-null entity — no extra guard needed.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        // Only Tsukumo Extension users qualify for the redirect.
        if (!TsukumoExtensionTechniqueHelper.isTsukumoExtensionUser(player)) return;

        Entity attacker = event.getSource().m_7640_() != null
            ? event.getSource().m_7640_()
            : event.getSource().m_7639_();
        // With no entity behind the hit there is no direction to place Garuda, so such damage is
        // not redirected.
        if (attacker == null) return;

        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        Entity garuda = jjku$findGarudaSummon(sl, player);
        if (garuda == null) return;

        long now = sl.m_46467_();
        // During the cooldown nothing is cancelled and the player takes the hit normally.
        if (now < player.getPersistentData().m_128454_(NBT_GUARD_NEXT)) return;
        event.setCanceled(true);
        // The cooldown is stored before Garuda is hurt, so it is spent even if Garuda's hurt()
        // applies no damage.
        player.getPersistentData().m_128356_(NBT_GUARD_NEXT, now + GUARD_COOLDOWN);

        // Move Garuda between the player and the attacker and take the hit in the player's place.
        Vec3 dir = attacker.m_20182_().m_82546_(player.m_20182_());
        // A squared length under 1e-4 (length under 0.01) is too short to normalize reliably, so
        // the player's own vector is used instead.
        dir = dir.m_82556_() < 1e-4 ? player.m_20154_() : dir.m_82541_();
        // Yaw from atan2(-x, z): a direction of (0,0,1) gives 0°, and (1,0,0) gives -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // Garuda goes 1.6 blocks toward the attacker and 0.8 up; the vertical part of dir is not
        // used for placement.
        double gx = player.m_20185_() + dir.f_82479_ * 1.6;
        double gy = player.m_20186_() + 0.8;
        double gz = player.m_20189_() + dir.f_82481_ * 1.6;
        garuda.m_7678_(gx, gy, gz, yaw, 0);

        // Zero the hurt-time cooldown so this still lands even if Garuda just took a hit.
        garuda.f_19802_ = 0;
        // Let the redirected hit pass through this handler.
        jjku$guardReentry = true;
        try {
            // hurt() with the original DamageSource so the damage type is preserved on Garuda.
            garuda.m_6469_(event.getSource(), event.getAmount());
        } finally {
            // Resetting in finally keeps a throwing hurt() from leaving the flag set, which would
            // disable the guard for every later hit.
            jjku$guardReentry = false;
        }

        sl.m_8767_(ParticleTypes.f_123797_, gx, gy, gz, 30, 0.5, 0.6, 0.5, 0.10);
        sl.m_8767_(ParticleTypes.f_235898_, gx, gy, gz, 10, 0.4, 0.5, 0.4, 0.02);
        sl.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.3f, 0.7f);
        player.m_5661_(Component.m_237113_("§e§lGaruda §6blocks the hit!"), true);
    }

    /** Look up this player's Garuda summon via the GARUDA_UUID NBT.
     *  Returns null if no summon is stored, the UUID doesn't resolve to a loaded entity, or
     *  it isn't a living JJK Garuda summon within guarding range. */
    private static Entity jjku$findGarudaSummon(ServerLevel sl, Player player) {
        String uuidStr = player.getPersistentData().m_128461_("GARUDA_UUID");
        if (uuidStr == null || uuidStr.isEmpty()) return null;
        Entity e;
        try {
            // A malformed stored string makes UUID.fromString throw, which is treated as no
            // summon.
            e = sl.m_8791_(UUID.fromString(uuidStr));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        // A failed lookup gives null, which fails the instanceof check and also returns null.
        if (!(e instanceof GarudaEntity)) return null;
        if (!e.m_6084_()) return null;
        // Compared squared, so 64 * 64 = 4096 means strictly closer than 64 blocks.
        if (e.m_20280_(player) >= 64 * 64) return null;
        return e;
    }
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player.m_9236_().m_5776_()) return;
        if (!(player instanceof ServerPlayer)) return;
        // Only check every 40 ticks.
        if (player.f_19797_ % 40 != 0) return;
        // Remove the knockback-resistance modifier if present.
        AttributeInstance inst = player.m_21051_(Attributes.f_22278_);
        if (inst != null && inst.m_22111_(KB_RESIST_UUID) != null) {
            inst.m_22120_(KB_RESIST_UUID);
        }
    }
}
