/*
 * Fires the Cursed Queen beam for a player, guarded by a cooldown kept in the player's persistent
 * data. tryFire plays a sound and then tries to launch a CursedQueenBeamProjectileEntity. If that
 * launch throws, fallbackRayBeam traces the aim segment and damages the nearest living entity it
 * crosses. Either way the cooldown key is set to 2000 and tryFire returns true.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.entity.CursedQueenBeamProjectileEntity;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;

public class CursedQueenBeamProcedure {

    /**
     * 40 * 50 = 2000 is written under "jjku_cq_beam_cd" after each successful call; tryFire only
     * compares the stored value with zero and never counts it down.
     */
    private static final int COOLDOWN_TICKS = 40 * 50;

    /**
     * Damage handed to the projectile; in this class only the fallback path applies the config
     * multiplier.
     */
    private static final float BEAM_DAMAGE = 45f;
    private static final float BEAM_SPEED = 2.2f;

    // Fallback config
    private static final double FALLBACK_RANGE = 60.0;
    private static final float FALLBACK_DAMAGE = 45f;

    public static boolean tryFire(Player player) {
        if (player == null) return false;
        // Nothing happens while the level's f_46443_ flag is set: no sound, no shot and no
        // cooldown change.
        if (player.m_9236_().f_46443_) return false;

        // Any positive stored value blocks firing; zero or a negative value lets it through.
        if (player.getPersistentData().m_128451_("jjku_cq_beam_cd") > 0) return false;

        // The sound plays before the launch attempt, so it is heard whichever path ends up firing.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.2f, 0.8f);

        boolean fired;
        // Any Throwable from shoot, errors included, is swallowed and sends the call down the ray
        // fallback instead of escaping tryFire.
        try {
            CursedQueenBeamProjectileEntity.shoot(player.m_9236_(), player, BEAM_SPEED, BEAM_DAMAGE);
            fired = true;
        } catch (Throwable t) {
            fired = false;
        }
        if (!fired) {
            fallbackRayBeam(player);
        }

        // The cooldown is written after either path, and true is returned even if the fallback ray
        // hit nothing.
        player.getPersistentData().m_128405_("jjku_cq_beam_cd", COOLDOWN_TICKS);
        return true;
    }

    /**
     * Traces a 60-block segment from start along look, cut short at the first block collider with
     * fluids ignored, then damages the nearest living entity on it.
     */
    private static void fallbackRayBeam(Player player) {
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(FALLBACK_RANGE));
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Any hit other than MISS moves end to the hit point, so entities behind the wall fall
        // outside both the box and the line test.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            end = blockHit.m_82450_();
        }

        // The box spans the aim segment's corners and is grown by 2.0. It only gathers candidates;
        // each one must still be crossed by the aim line. A diagonal aim makes the box far larger
        // than a straight one.
        AABB box = new AABB(
                Math.min(start.f_82479_, end.f_82479_), Math.min(start.f_82480_, end.f_82480_), Math.min(start.f_82481_, end.f_82481_),
                Math.max(start.f_82479_, end.f_82479_), Math.max(start.f_82480_, end.f_82480_), Math.max(start.f_82481_, end.f_82481_)
        ).m_82400_(2.0);

        LivingEntity best = null;
        // Holds a squared distance; points on a 60-block segment are at most 3600 away in squared
        // terms, so the first entity crossed always replaces this sentinel.
        double bestDist = 999999;

        // Picks the first living entity the aim line crosses before any blocking wall.
        for (Entity e : player.m_9236_().m_45933_(player, box)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (!le.m_6084_() || le == player) continue;
            // Each target's box is grown by its own m_6143_ value before the segment clip; an
            // empty result means the line misses it.
            Optional<Vec3> hit = le.m_20191_().m_82400_(le.m_6143_()).m_82371_(start, end);
            if (hit.isEmpty()) continue;
            double d = start.m_82557_(hit.get());
            if (d < bestDist) {
                bestDist = d;
                best = le;
            }
        }

        if (best != null) {
            float cfgDamage = FALLBACK_DAMAGE;
            double cfgMultiplier = ServerConfigRegistry.getDouble("Damage Multipliers.kashimo_lightning");
            // The multiplier applies only when it is positive and not exactly 1.0: 0.5 gives 22.5
            // damage, while 0 or a negative value leaves 45.
            if (cfgMultiplier > 0 && cfgMultiplier != 1.0) {
                cfgDamage *= cfgMultiplier;
            }
            best.m_6469_(player.m_9236_().m_269111_().m_269075_(player), cfgDamage);
        }
    }
}
