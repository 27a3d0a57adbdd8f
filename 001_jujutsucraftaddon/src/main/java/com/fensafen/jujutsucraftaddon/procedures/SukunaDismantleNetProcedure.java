/*
 * Casts a charged net attack on the server. It stops early for a null player, a non-server level
 * or a protected region. Otherwise it applies combat and technique cooldowns scaled by the
 * game-change multiplier and maps chargeLevel to a net size, a damage value and a 0..1 charge
 * factor. It then builds a unit forward vector from the player's yaw and pitch and uses it to
 * place and launch a SukunaNetDismantleEntity 1.5 blocks ahead at eye height, configuring that
 * entity fully before adding it to the level. The cast animation is sent to trackers before the
 * spawn, and the sounds play after it.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.SukunaNetDismantleEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sukuna's Dismantle Net.
 *
 * Lancia una rete. chargeLevel in 0..5 -&gt; dimensioni 5..15 blocchi.
 *
 * Alla release, spawna un {@link SukunaNetDismantleEntity}.
 */
public class SukunaDismantleNetProcedure {
    // Distanza davanti al player di partenza della rete.
    private static final double SPAWN_FORWARD = 1.5;

    /**
     * The sword_sweep sound comes from the base mod's namespace; if the registry has no entry for
     * it, all three sweep plays are skipped.
     */
    private static final ResourceLocation SWORD_SWEEP_RES
            = new ResourceLocation("jujutsucraft", "sword_sweep");

    /**
     * Key for the cooldown multiplier lookup; the damage lookup below passes the same text as a
     * literal string.
     */
    private static final String ABILITY_ID = "sukuna_dismantle_net";

    public static void execute(ServerPlayer player, boolean isShift, int chargeLevel) {
        if (player == null) return;
        // The protected-region test uses the player's feet position and runs before any cooldown
        // is applied, so a blocked cast costs no cooldown.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (ProtectedRegionRegistry.isProtected(
                level, player.m_20185_(), player.m_20186_(), player.m_20189_())) return;

        // Cooldown: al lancio (3 sec combat + 10 sec cooldown).
        // Scalato dal Game Change Manager.
        {
            float cdMult = GameChangeManager
                    .getCooldownMult(ABILITY_ID);
            // 60 and 200 ticks are the 3 s and 10 s base values; with a multiplier of 0.5 they
            // become 30 and 100, and Math.max keeps at least 1 tick when the multiplier is zero or
            // negative.
            int combatCd = Math.max(1, Math.round(60f * cdMult));
            int ctCd = Math.max(1, Math.round(200f * cdMult));
            player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
                    combatCd, 0, false, false));
            player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    ctCd, 0, false, false));
        }

        // Normalizza charge level in [0..1]
        float t = Math.min(1f, Math.max(0f, chargeLevel / 5f));
        // t is clamped, so any chargeLevel outside 0..5 stays in range; for example chargeLevel 3
        // gives t = 0.6, size 11 blocks and base damage 240.
        float sizeBlocks = 5f + 10f * t;       // 5..15 blocchi
        float baseDamage = 150f + 150f * t;    // 150..300
        // Game Change Manager: moltiplicatore del danno dell'abilita'
        float scale = sizeBlocks / 5f;
        // Only the damage gets the game-change multiplier; scale is size/5, so it runs from 1.0 to
        // 3.0 (2.2 for size 11), and the entity receives that instead of the block size.
        float damage = baseDamage * GameChangeManager
                .getDamageMult("sukuna_dismantle_net");

        // Emote di cast per tutti i tracker, prima dello spawn della rete.
        ExtensionAnimPlayPacket
                .sendToTrackers(player, "sukuna_net_cast");

        // Direzione di fuoco colta dallo sguardo del player (yaw + pitch).
        float yawDeg = player.m_146908_();
        float pitchDeg = player.m_146909_();
        // Pitch stops just short of ±90 so cos(pitch) never reaches zero and the vector keeps a
        // horizontal heading.
        pitchDeg = Math.max(-89.9f, Math.min(89.9f, pitchDeg));
        if (Float.isNaN(yawDeg)) yawDeg = 0f;
        if (Float.isNaN(pitchDeg)) pitchDeg = 0f;

        double yawRad = Math.toRadians(yawDeg);
        double pitchRad = Math.toRadians(pitchDeg);
        // Yaw 0 faces +Z and positive pitch looks down, hence the negated sine terms; for example
        // yaw 90, pitch 0 gives (-1, 0, 0).
        Vec3 forward = new Vec3(
                -Math.sin(yawRad) * Math.cos(pitchRad),
                -Math.sin(pitchRad),
                 Math.cos(yawRad) * Math.cos(pitchRad));
        // Falls back to +Z if the vector is NaN or nearly zero; otherwise it is normalised before
        // it is used for the offset and the velocity.
        if (Double.isNaN(forward.f_82479_) || Double.isNaN(forward.f_82480_) || Double.isNaN(forward.f_82481_)
                || forward.m_82556_() < 1.0E-6) {
            forward = new Vec3(0, 0, 1);
        } else {
            forward = forward.m_82541_();
        }

        // Spawn davanti al player: 1.5 blocchi avanti, all'altezza occhi.
        double sx = player.m_20185_() + forward.f_82479_ * SPAWN_FORWARD;
        // X and Z start from the feet position, but Y starts from eye height.
        double sy = player.m_20188_() + forward.f_82480_ * SPAWN_FORWARD;
        double sz = player.m_20189_() + forward.f_82481_ * SPAWN_FORWARD;

        SukunaNetDismantleEntity net = new SukunaNetDismantleEntity(
                JujutsucraftaddonModEntities.SUKUNA_NET_DISMANTLE.get(), level);
        net.m_5602_(player);
        net.m_6034_(sx, sy, sz);
        // Orientamento della rete.
        net.setNetYaw(yawDeg);
        net.setNetPitch(pitchDeg);
        // Launch speed reuses the 1.5 spawn-offset constant, so the net starts moving 1.5 blocks
        // per tick along forward.
        net.m_20256_(forward.m_82490_(SPAWN_FORWARD)); // velocita' iniziale
        net.m_146922_(yawDeg);
        net.m_146926_(pitchDeg);
        net.f_19859_ = yawDeg;
        net.f_19860_ = pitchDeg;
        // Parametri della rete: danno, scala e fattore di carica.
        net.setDamage(damage);
        net.setScale(scale);
        net.setChargeFactor(t);
        // The entity joins the level only after every parameter is set, so it never appears with
        // default damage or scale.
        level.m_7967_(net);

        // Suoni: 3x sword_sweep + dismantle.
        SoundEvent swordSweep = ForgeRegistries.SOUND_EVENTS.getValue(SWORD_SWEEP_RES);
        // A null player argument makes the sound audible to everyone nearby, including the caster;
        // the three pitches give a layered sweep.
        if (swordSweep != null) {
            level.m_5594_(null, player.m_20183_(), swordSweep,
                    SoundSource.PLAYERS, 1.0F, 0.85F);
            level.m_5594_(null, player.m_20183_(), swordSweep,
                    SoundSource.PLAYERS, 1.0F, 0.95F);
            level.m_5594_(null, player.m_20183_(), swordSweep,
                    SoundSource.PLAYERS, 1.0F, 1.05F);
        }
        // Volume 1.5 con charge (potenza proporzionale): 1.5..2.0
        level.m_5594_(null, player.m_20183_(),
                JujutsucraftaddonModSounds.DISMANTLE.get(),
                SoundSource.PLAYERS, 1.5f + t * 0.5f, 0.65f + t * 0.1f);
    }
}
