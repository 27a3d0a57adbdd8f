package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Per-player balance debug readout. {@link #isOn} is the fast gate; with nobody toggled on, every report
 * costs one empty-set check.
 *
 * <p><b>Damage</b> ({@link #damage}): reports the attacker's own {@code skill}, the ability behind it, the
 * multiplier that was applied, and the before/after values. The attacker is resolved to its owner player;
 * a hit by an owned entity shows the entity's {@code skill} next to the owner's.
 *
 * <p><b>Casts</b> ({@link #cast} / {@link #castAll}): reports which spell fired, the {@code skill}, the
 * multiplier and the before/after values.
 */
public final class BalanceDebug {

    private BalanceDebug() {
    }

    /** UUIDs of players with the readout on. */
    private static final Set<UUID> ON = ConcurrentHashMap.newKeySet();

    /** Cheap gate — call before doing any work. */
    public static boolean isOn(UUID player) {
        // A null UUID counts as off.
        return player != null && ON.contains(player);
    }

    public static void set(UUID player, boolean on) {
        if (player == null)
            return;
        if (on)
            ON.add(player);
        else
            ON.remove(player);
    }

    /**
     * Report one damage event to the attacker's owner player, shown on the action bar.
     */
    public static void damage(Entity attacker, String abilityId, float mult, float before, float after) {
        // The empty-set check comes first, so when nobody is watching, owner lookup and formatting
        // are skipped.
        if (ON.isEmpty() || attacker == null)
            return;
        // Any failure is logged and swallowed, so the readout never aborts the damage handling
        // that called it.
        try {
            // Non-player attackers report to their owner player. An entity with no player owner
            // produces no report.
            Player p = attacker instanceof Player pl ? pl : KillCreditUtil.resolveOwnerPlayer(attacker.m_9236_(), attacker);
            if (p == null || !ON.contains(p.m_20148_()))
                return;

            // skill is stored as a double and rounded for display, so 12.6 shows as 13.
            long skill = Math.round(attacker.getPersistentData().m_128459_("skill"));
            long ownerSkill = Math.round(p.getPersistentData().m_128459_("skill"));
            // A player hit reports its own skill; a hit by an owned entity reports the entity's skill
            // next to the owner's.
            String via = attacker == p ? "self" : attacker.getClass().getSimpleName();
            send(p, "HIT via " + via
                    + " | skill=" + skill + (attacker == p ? "" : " (owner skill=" + ownerSkill + ")")
                    + " | ability=" + describe(abilityId, attacker == p ? skill : ownerSkill)
                    + " | gamechange x" + f(mult)
                    + " | " + f(before) + " -> " + f(after) + " final", true);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("BalanceDebug.damage failed (ignored)", t);
        }
    }

    /**
     * Report one cast to the caster, if it is a player with the readout on.
     *
     * @param what   human label for the button/spell
     * @param skill  the skill id of the cast
     * @param before the value before scaling
     * @param after  the value after scaling
     * @param mult   the multiplier applied
     */
    public static void cast(LivingEntity caster, String what, long skill, String abilityId,
                            double before, double after, float mult) {
        if (ON.isEmpty())
            return;
        try {
            if (caster instanceof Player p && ON.contains(p.m_20148_()))
                send(p, line(what, skill, abilityId, before, after, mult));
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("BalanceDebug.cast failed (ignored)", t);
        }
    }

    /**
     * Report a cast to every player on the server who has the readout on, for hooks without a known caster.
     */
    public static void castAll(String what, long skill, String abilityId, double before, double after, float mult) {
        if (ON.isEmpty())
            return;
        // Failures are logged and ignored, as in damage().
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null)
                return;
            // Formatted once and sent unchanged to every watcher.
            String line = line(what, skill, abilityId, before, after, mult);
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                if (ON.contains(sp.m_20148_()))
                    send(sp, line);
            }
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("BalanceDebug.castAll failed (ignored)", t);
        }
    }

    private static String line(String what, long skill, String abilityId, double before, double after, float mult) {
        return "CAST " + what + " | skill=" + skill + " | ability=" + describe(abilityId, skill)
                + " | x" + f(mult) + " | " + f(before) + " -> " + f(after);
    }

    /**
     * Label for the ability behind a skill id. A {@code null} id with a nonzero skill means the skill is
     * unmapped, self-scaled, or its cast effect is gone; a zero skill means the ability did not go through
     * JJC's bar cast.
     */
    private static String describe(String abilityId, long skill) {
        if (abilityId != null)
            return abilityId;
        // A zero skill means the ability never went through JJC's bar cast.
        if (skill == 0L)
            return "NONE (no skill set — ability did not go through JJC's bar cast)";
        return "NONE (skill " + skill + " not mapped, self-scaled, or cast effect already gone)";
    }

    private static void send(Player p, String text) {
        send(p, text, false);
    }

    private static void send(Player p, String text, boolean actionBar) {
        // The actionBar flag picks between the action bar and chat. Damage reports use the action
        // bar, casts use chat.
        p.m_5661_(Component.m_237113_("§8[balance] §7" + text), actionBar);
    }

    private static String f(double v) {
        // Locale.ROOT keeps a dot separator whatever the server locale: 1.5 gives "1.50".
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
