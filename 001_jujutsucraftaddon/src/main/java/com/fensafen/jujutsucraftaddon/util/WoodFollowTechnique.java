/*
 * Tracks one live storm cast per player in a weak map whose value holds the storm entity and the
 * cursed-technique effect instance bound to it. started opens a cast when WoodTechnique is active
 * and the player's "skill" value equals SKILL, and calls m_146870_ on any earlier storm of that
 * player. tick then runs each tick: it checks validity, binds the effect, refreshes the cooldown,
 * and while the storm is in phase 0 makes it follow and charge as long as PRESS_Z is set,
 * releasing it once it is not; after release it waits for finished. finish clears "skill" and the
 * effect only if they still belong to this cast, and check and cancel end casts early.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.WoodFollowEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class WoodFollowTechnique {
    public static final int SLOT = 8;
    /**
     * Compared with the player's persistent "skill" number in started, bind, valid and finish.
     */
    public static final int SKILL = 94808;
    public static final String ID = "wood_follow";

    /**
     * Weak keys mean an entry does not on its own keep a player object reachable.
     */
    private static final Map<ServerPlayer, Cast> CASTS =
            new WeakHashMap<>();

    private static final class Cast {
        final WoodFollowEntity storm;
        /**
         * Effect instance captured on the first successful bind and null until then; valid
         * compares it by identity to detect a replaced effect.
         */
        MobEffectInstance engine;

        Cast(WoodFollowEntity storm) {
            this.storm = storm;
        }
    }

    private WoodFollowTechnique() {
    }

    public static boolean casting(ServerPlayer player) {
        return CASTS.containsKey(player);
    }

    public static boolean owns(ServerPlayer player,
                               WoodFollowEntity storm) {
        Cast cast = CASTS.get(player);
        // Matches the storm by identity and also requires the cast to still be valid.
        return cast != null && cast.storm == storm && valid(player, cast);
    }

    public static void started(ServerPlayer player) {
        if (!WoodTechnique.active(player)
                || player.getPersistentData().m_128459_("skill")
                != SKILL) {
            return;
        }
        // Removing the old cast first prevents two storms for one player.
        Cast old = CASTS.remove(player);
        if (old != null) {
            old.storm.m_146870_();
        }
        CASTS.put(player,
                new Cast(WoodFollowEntity.held(player)));
    }

    public static void bind(ServerPlayer player) {
        Cast cast = CASTS.get(player);
        // Binds at most once per cast; if m_21124_ returns null, engine stays null and the next
        // tick tries again.
        if (cast == null || cast.engine != null
                || player.getPersistentData().m_128459_("skill")
                != SKILL) {
            return;
        }
        cast.engine = player.m_21124_(
                JujutsucraftModMobEffects
                        .CURSED_TECHNIQUE.get());
    }

    private static boolean valid(ServerPlayer player,
                                 Cast cast) {
        // The last clause ends the cast once a different effect instance has replaced the bound
        // one; before binding, any instance is accepted.
        return player.m_6084_() && !player.m_5833_()
                && WoodTechnique.active(player)
                && cast.storm.m_9236_() == player.m_9236_()
                && !cast.storm.m_213877_()
                && player.getPersistentData().m_128459_("skill")
                == SKILL
                && player.m_21023_(
                JujutsucraftModMobEffects
                        .CURSED_TECHNIQUE.get())
                && (cast.engine == null || cast.engine
                == player.m_21124_(
                JujutsucraftModMobEffects
                        .CURSED_TECHNIQUE.get()));
    }

    public static void tick(ServerPlayer player) {
        Cast cast = CASTS.get(player);
        if (cast == null) {
            return;
        }
        // Validates before binding, so an effect that is already gone is never captured.
        if (!valid(player, cast)) {
            cancel(player);
            return;
        }
        bind(player);
        WoodCooldown.refresh(player, ID);
        if (cast.storm.phase() == 0) {
            double charge = WoodTechnique.charge(player, ID);
            cast.storm.follow(player, charge);
            if (player.getPersistentData().m_128471_("PRESS_Z")) {
                // Particle strength is 10.0 only at full charge (5.0) and 0.0 below it.
                ChargeParticleProcedure.execute(
                        player.m_9236_(), player,
                        charge >= 5.0 ? 10.0 : 0.0);
            } else {
                cast.storm.release(player, charge);
            }
        } else if (cast.storm.finished()) {
            cast.storm.m_146870_();
            finish(player, cast);
        }
    }

    /**
     * Same validity check as tick, but it never advances the storm.
     */
    public static void check(ServerPlayer player) {
        Cast cast = CASTS.get(player);
        if (cast != null && !valid(player, cast)) {
            cancel(player);
        }
    }

    private static void finish(ServerPlayer player,
                               Cast cast) {
        // The entry is removed before anything else, so casting returns false from here on.
        CASTS.remove(player);
        MobEffectInstance current = player.m_21124_(
                JujutsucraftModMobEffects
                        .CURSED_TECHNIQUE.get());
        // Leaves "skill" alone if another technique has taken over, or if a different effect
        // instance is now present.
        if (player.getPersistentData().m_128459_("skill")
                == SKILL && (current == null
                || current == cast.engine)) {
            player.getPersistentData().m_128347_("skill", 0.0);
            if (current != null && current == cast.engine) {
                player.m_21195_(
                        JujutsucraftModMobEffects
                                .CURSED_TECHNIQUE.get());
            }
        }
    }

    public static void cancel(ServerPlayer player) {
        // No-op for players without a cast.
        Cast cast = CASTS.get(player);
        if (cast == null) {
            return;
        }
        cast.storm.m_146870_();
        finish(player, cast);
    }
}
