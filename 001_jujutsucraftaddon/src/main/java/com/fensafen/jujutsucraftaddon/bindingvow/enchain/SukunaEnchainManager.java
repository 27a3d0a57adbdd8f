package com.fensafen.jujutsucraftaddon.bindingvow.enchain;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Manages the Sukuna enchain bond (binding vow).
 *
 * <p>A bond links a bound vessel (the Sukuna vessel who offered the enchain) and a holder
 * (the player who accepted it). Each side carries the other's UUID inside its
 * {@link JujutsucraftaddonModVariables.PlayerVariables} capability. A bond only counts as
 * active while the partner is online and carries our UUID back ({@code partner.partner == me}).
 */
public final class SukunaEnchainManager {

    /** target UUID -> proposer (provider) UUID */
    private static final Map<UUID, UUID> PENDING = new HashMap<>();

    /** vessel UUID -> expire game-time after which the armed transfer lapses */
    private static final Map<UUID, Long> TRANSFER_ARMED = new HashMap<>();
    /**
     * At 20 ticks per second, 160 ticks is the 8 seconds shown in the arm message.
     */
    private static final long ARM_DURATION_TICKS = 160L; // 8 seconds to pick a target after arming

    private SukunaEnchainManager() {}

    // ───────────────────────── State queries ──────────────────────────

    /** @return partner UUID string carried by this player, or "" if not bonded. */
    public static String partnerUuid(Player p) {
        return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> {
                    return c.enchainPartner == null ? "" : c.enchainPartner;
                }).orElse("");
    }

    public static boolean isBonded(Player p) {
        return !partnerUuid(p).isEmpty();
    }

    public static boolean isVessel(Player p) {
        return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> {
                    return c.enchainAsVessel;
                }).orElse(false);
    }

    public static boolean isDormant(Player p) {
        return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> {
                    return c.enchainDormant;
                }).orElse(false);
    }

    /** @return true when bonded and not marked dormant. */
    public static boolean isActive(Player p) {
        // Reads only the stored flags. Unlike the server checks, it does not confirm that the
        // partner is online or names this player back.
        return isBonded(p) && !isDormant(p);
    }

    /**
     * Server-side check for the holder side: the player is not the vessel, and the partner is
     * online and bonded back to us.
     */
    public static boolean isActiveHolder(ServerPlayer p) {
        JujutsucraftaddonModVariables.PlayerVariables cap =
                p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Unlike isActiveServer, this rejects the vessel side.
        return cap != null && !cap.enchainAsVessel && activePair(p, cap);
    }

    /**
     * True if the entity is a BOUND VESSEL with a reachable, correctly-bonded partner.
     */
    public static boolean isEnchainRestrained(Entity e) {
        if (e instanceof ServerPlayer p) {
            JujutsucraftaddonModVariables.PlayerVariables cap =
                    p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            // Requires the vessel role plus an active, reciprocated pair. Any other entity, or a
            // dormant vessel, is not restrained.
            return cap != null && cap.enchainAsVessel && activePair(p, cap);
        }
        return false;
    }

    /** Gamerule on, partner online AND correctly reciprocated. */
    private static boolean activePair(ServerPlayer p, JujutsucraftaddonModVariables.PlayerVariables cap) {
        if (!gameruleOn(p)) return false;
        String partner = cap.enchainPartner == null ? "" : cap.enchainPartner;
        if (partner.isEmpty()) return false;
        ServerPlayer partnerP = onlinePlayer(p.m_20194_(), partner);
        // This compares UUID strings and requires the partner to name us back. A leftover
        // one-sided partner string never counts as an active pair.
        return partnerP != null && p.m_20149_().equals(partnerUuid(partnerP));
    }

    /** True if this player hosts Sukuna (flag, finger in the body slot, or the Sukuna effect). */
    public static boolean isSukunaVessel(Player p) {
        // primary flag
        boolean flag = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> {
                    return c.flag_sukuna;
                }).orElse(false);
        if (flag) return true;
        // finger held in the BodyItem slot
        ItemStack body = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> {
                    return c.BodyItem;
                }).orElse(ItemStack.f_41583_);
        // Needs a non-empty finger stack with a positive count. fingerCount below uses the same
        // item test but returns the count itself.
        if (body != null && !body.m_41619_() && body.m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get() && body.m_41613_() > 0)
            return true;
        // fallback: effect (traditional transformation)
        return p.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
    }

    private static boolean hasCursedEnergy(Player p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(c -> {
                    return c.PlayerCursePower > 0;
                }).orElse(false);
    }

    private static boolean gameruleOn(Player p) {
        return p.m_9236_().m_46469_()
                .m_46207_(JujutsucraftaddonModGameRules.JJKU_SUKUNA_ENCHAIN);
    }

    // ───────────────────────── Bond mutation ──────────────────────────

    private static void writeBond(ServerPlayer p, String partner, boolean asVessel, boolean dormant) {
        p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
            // A null partner is stored as "", which the queries treat as unbonded.
            c.enchainPartner = partner == null ? "" : partner;
            c.enchainAsVessel = asVessel;
            c.enchainDormant = dormant;
            c.syncPlayerVariables(p);
        });
    }

    private static void setDormant(ServerPlayer p, boolean dormant) {
        p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
            // This syncs only on an actual change, so repeated reconciles send nothing when the
            // state is stable.
            if (c.enchainDormant != dormant) {
                c.enchainDormant = dormant;
                c.syncPlayerVariables(p);
            }
        });
    }

    // ───────────────────────── Proposal / Accept / Decline ────────────

    /**
     * Offers an enchain. {@code vessel} is the Sukuna vessel and provider, {@code target} is
     * the player to bind.
     *
     * @return true if the proposal was successfully sent.
     */
    public static boolean propose(ServerPlayer vessel, ServerPlayer target) {
        if (!gameruleOn(vessel)) {
            msg(vessel, "Enchain is disabled on this server (/gamerule jjkuSukunaEnchain).",
                    ChatFormatting.RED);
            return false;
        }
        // Compares by identity; both arguments are live player objects.
        if (vessel == target) {
            msg(vessel, "You can't enchain yourself.", ChatFormatting.RED);
            return false;
        }
        if (!isSukunaVessel(vessel)) {
            msg(vessel, "Only a Sukuna vessel can offer an enchain (eat a finger / flag_sukuna).",
                    ChatFormatting.RED);
            return false;
        }
        if (!hasCursedEnergy(vessel)) {
            msg(vessel, "Enchain requires cursed energy.", ChatFormatting.RED);
            return false;
        }
        if (isBonded(vessel)) {
            msg(vessel, "You already have an enchain. Release it first with /enchain release.",
                    ChatFormatting.RED);
            return false;
        }
        if (isBonded(target)) {
            msg(vessel, target.m_7755_().getString() + " is already bound by an enchain.",
                    ChatFormatting.RED);
            return false;
        }
        // A target has at most one pending request, so a second proposer cannot overwrite the
        // first one.
        if (PENDING.containsKey(target.m_20148_())) {
            msg(vessel, target.m_7755_().getString()
                            + " already has a pending enchain request. Please wait until it has been answered.",
                    ChatFormatting.RED);
            return false;
        }
        // A sender has at most one active request: drop any stale pending from this sender
        // toward another player (e.g. an older request that is still unanswered).
        PENDING.values().removeIf(v -> v.equals(vessel.m_20148_()));
        PENDING.put(target.m_20148_(), vessel.m_20148_());
        msg(vessel, "Enchain request sent to " + target.m_7755_().getString() + ".", ChatFormatting.GOLD);
        msg(target, vessel.m_7755_().getString()
                        + " wants to bind you with a Sukuna enchain.  /enchain accept  or  /enchain decline",
                ChatFormatting.AQUA);
        return true;
    }

    /** The target accepts. Both players become bound to one another. */
    public static boolean accept(ServerPlayer target) {
        UUID proposerUuid = PENDING.get(target.m_20148_());
        if (proposerUuid == null) {
            msg(target, "You have no pending enchain request.", ChatFormatting.RED);
            return false;
        }
        // The request is removed before the re-validation below, so any later failure uses it up
        // and a new proposal is needed.
        PENDING.remove(target.m_20148_());
        MinecraftServer server = target.m_20194_();
        ServerPlayer vessel = server == null ? null
                : server.m_6846_().m_11259_(proposerUuid);
        if (vessel == null) {
            msg(target, "The provider is no longer online.", ChatFormatting.RED);
            return false;
        }
        // re-validate at accept-time (state may have changed since the request)
        if (!isSukunaVessel(vessel)) {
            msg(target, "The provider is no longer a Sukuna vessel.", ChatFormatting.RED);
            msg(vessel, "Enchain failed: you are no longer a Sukuna vessel.", ChatFormatting.RED);
            return false;
        }
        if (!hasCursedEnergy(vessel)) {
            msg(target, "The provider no longer has cursed energy.", ChatFormatting.RED);
            msg(vessel, "Enchain requires cursed energy.", ChatFormatting.RED);
            return false;
        }
        if (!gameruleOn(target)) {
            msg(target, "Enchain is disabled.", ChatFormatting.RED);
            return false;
        }
        // Both sides are checked because either could have bonded with someone else while the
        // request was pending.
        if (isBonded(vessel) || isBonded(target)) {
            msg(target, "One of you has been bound in the meantime.", ChatFormatting.RED);
            return false;
        }
        // The vessel is the source; the accepting player is the holder.
        writeBond(vessel, target.m_20148_().toString(), true, false);
        writeBond(target, vessel.m_20148_().toString(), false, false);
        msg(vessel, "Enchain with " + target.m_7755_().getString() + " sealed. You are the bound vessel.",
                ChatFormatting.GOLD);
        msg(target, "Enchain with " + vessel.m_7755_().getString() + " sealed. You are the holder.",
                ChatFormatting.GOLD);
        return true;
    }

    /** The target declines; the request is discarded. */
    public static boolean decline(ServerPlayer target) {
        UUID proposerUuid = PENDING.remove(target.m_20148_());
        if (proposerUuid == null) {
            msg(target, "No pending enchain request.", ChatFormatting.GRAY);
            return false;
        }
        msg(target, "Enchain request declined.", ChatFormatting.GRAY);
        MinecraftServer server = target.m_20194_();
        ServerPlayer vessel = server == null ? null
                : server.m_6846_().m_11259_(proposerUuid);
        if (vessel != null) {
            msg(vessel, target.m_7755_().getString() + " declined your enchain request.",
                    ChatFormatting.GRAY);
        }
        return true;
    }

    /**
     * Breaks the bond.
     * <ul>
     *   <li>the BOUND VESSEL cannot release while its holder is <b>online</b> — only the holder can;</li>
     *   <li>the HOLDER can always release and clears its partner if online; if the partner is
     *       offline the partner's bond is dissolved later via {@link #refreshDormancy}.</li>
     * </ul>
     *
     * @return true if this player released the bond.
     */
    public static boolean release(ServerPlayer who) {
        if (!isBonded(who)) {
            msg(who, "You don't have an enchain.", ChatFormatting.GRAY);
            return false;
        }
        String partner = partnerUuid(who);
        MinecraftServer server = who.m_20194_();
        // Vessel restriction: a vessel can't release while its holder is online.
        if (isVessel(who) && server != null && !partner.isEmpty()
                && onlinePlayer(server, partner) != null) {
            msg(who, "Only your holder can release this enchain while they are online.", ChatFormatting.RED);
            return false;
        }
        // Dissolve from our side.
        writeBond(who, "", false, false);
        // Tell / clear the partner if they're online (best-effort; reconcile handles it otherwise).
        if (server != null && !partner.isEmpty()) {
            ServerPlayer other = onlinePlayer(server, partner);
            if (other != null) {
                writeBond(other, "", false, false);
                msg(other, who.m_7755_().getString() + " released the enchain.", ChatFormatting.GRAY);
            }
        }
        msg(who, "Enchain released.", ChatFormatting.GRAY);
        return true;
    }

    // ───────────────────────── Dormancy + refresh ─────────────────────

    public static void refreshDormancy(MinecraftServer s, ServerPlayer p) {
        if (s == null) return;
        reconcile(s, p);
        String myUuid = p.m_20149_();
        for (ServerPlayer other : s.m_6846_().m_11314_()) {
            if (other == p) continue;
            // Besides the player itself, every online player that names this player as partner is
            // reconciled, so both sides settle on the same state in one pass.
            if (!myUuid.equals(partnerUuid(other))) continue;
            reconcile(s, other);
        }
    }

    private static void reconcile(MinecraftServer s, ServerPlayer p) {
        // An unbonded player must never stay dormant.
        if (!isBonded(p)) { setDormant(p, false); return; }
        ServerPlayer partner = onlinePlayer(s, partnerUuid(p));
        // An offline partner keeps the bond and only marks it dormant. The bond is checked again
        // when the partner is seen online.
        if (partner == null) { setDormant(p, true); return; }
        // The partner is online but names someone else. This is how a holder's release made while
        // this vessel was offline reaches the vessel. Only our side is cleared, since the
        // partner's side already points elsewhere.
        if (!p.m_20149_().equals(partnerUuid(partner))) {
            writeBond(p, "", false, false);
            msg(p, "Your enchain was dissolved (your partner ended it).", ChatFormatting.GRAY);
            return;
        }
        setDormant(p, false);
    }

    // ───────────────────────── Logout cleanup ─────────────────────────

    public static void onPlayerLogout(MinecraftServer s, ServerPlayer leaving) {
        if (s == null) return;
        // Drop a pending proposal opened by the leaver, and any inbound proposal they were
        // receiving (one may be sent to them by another player).
        PENDING.remove(leaving.m_20148_());
        PENDING.values().removeIf(v -> v.equals(leaving.m_20148_()));
        TRANSFER_ARMED.remove(leaving.m_20148_()); // cancel an armed transfer on logout
        // Mark the partner dormant if it is online and bonded back to the leaver.
        ServerPlayer partner = onlinePlayer(s, partnerUuid(leaving));
        // The partner is marked dormant only if it still names the leaver. The leaver's own stored
        // flags are left as they are.
        if (partner != null && leaving.m_20149_().equals(partnerUuid(partner)))
            setDormant(partner, true);
    }

    private static ServerPlayer onlinePlayer(MinecraftServer s, String uuid) {
        // Null or empty strings and malformed UUID text all yield null instead of an exception, so
        // a bad partner string reads as "offline".
        if (s == null || uuid == null || uuid.isEmpty()) return null;
        try {
            return s.m_6846_().m_11259_(UUID.fromString(uuid));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Server-side check: the partner is online and bonded back to us (either role). */
    public static boolean isActiveServer(ServerPlayer p) {
        JujutsucraftaddonModVariables.PlayerVariables cap =
                p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        return cap != null && activePair(p, cap);
    }

    // ───────────────────────── Enchain transfer ───────────────────────
    // The bound vessel can pass the enchain to a mob or player. The success chance is the
    // transfer-rate gamerule (0-100); a failure costs all fingers and releases Sukuna.

    /** Transfer success chance in percent, clamped to 0-100. */
    public static int transferRate(Level level) {
        int rate = level.m_46469_().m_46215_(JujutsucraftaddonModGameRules.JJKU_SUKUNA_ENCHAIN_TRANSFER_RATE);
        // Clamps the gamerule value. For example, 150 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, rate));
    }

    /**
     * Immediately attempts a transfer onto the mob or player the vessel is looking at.
     */
    public static boolean attemptTransfer(ServerPlayer vessel) {
        ServerPlayer holder = transferPrecheck(vessel);
        if (holder == null) return false;
        LivingEntity target = lookTarget(vessel, holder);
        if (!validTarget(vessel, holder, target)) return false;
        resolveTransfer(vessel, holder, target);
        return true;
    }

    /**
     * Common checks before a transfer. Returns the holder, or {@code null} on failure
     * (the corresponding error message is already sent to {@code vessel}).
     */
    private static ServerPlayer transferPrecheck(ServerPlayer vessel) {
        MinecraftServer s = vessel.m_20194_();
        if (s == null) return null;
        if (!gameruleOn(vessel)) { msg(vessel, "Enchain is disabled (/gamerule jjkuSukunaEnchain).", ChatFormatting.RED); return null; }
        if (!isBonded(vessel) || !isVessel(vessel)) { msg(vessel, "Only the bound vessel can transfer the enchain.", ChatFormatting.RED); return null; }
        // Requires the holder to be online and bonded back, not just a stored partner string.
        if (!isActiveServer(vessel)) { msg(vessel, "The enchain is dormant (partner offline) — transfer not possible.", ChatFormatting.RED); return null; }
        // Sukuna must currently be active in the vessel.
        if (!isPossessed(vessel)) {
            msg(vessel, "You need Sukuna active (again) before you can transfer the enchain.", ChatFormatting.RED);
            return null;
        }
        if (!hasCursedEnergy(vessel)) { msg(vessel, "Enchain transfer requires cursed energy.", ChatFormatting.RED); return null; }
        ServerPlayer holder = onlinePlayer(s, partnerUuid(vessel));
        if (holder == null) { msg(vessel, "The holder can't be reached.", ChatFormatting.RED); return null; }
        return holder;
    }

    /** True while Sukuna is active (Sukuna effect or flag_sukuna). */
    private static boolean isPossessed(ServerPlayer vessel) {
        return vessel.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())
                || vessel.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .map(vars -> { JujutsucraftModVariables.PlayerVariables c = vars; return c.flag_sukuna; })
                        .orElse(false);
    }

    /** Checks the target after the look/raw hit. On failure, sends the error message and returns false. */
    private static boolean validTarget(ServerPlayer vessel, ServerPlayer holder, LivingEntity target) {
        if (target == null) { msg(vessel, "No valid target in sight — look at a mob or player.", ChatFormatting.RED); return false; }
        // The holder cannot become the vessel of its own bond.
        if (target == holder) { msg(vessel, "You can't transfer the enchain to your own holder.", ChatFormatting.RED); return false; }
        // A player target must be unbonded and must not be the vessel itself.
        if (target instanceof ServerPlayer tp && (isBonded(tp) || tp == vessel)) {
            msg(vessel, tp.m_7755_().getString() + " is not a valid target (already bound).", ChatFormatting.RED);
            return false;
        }
        return true;
    }

    /** Rolls the transfer chance on a validated target and resolves success/failure. */
    private static void resolveTransfer(ServerPlayer vessel, ServerPlayer holder, LivingEntity target) {
        int rate = transferRate(vessel.m_9236_());
        // The roll is compared against the rate, so a rate of 0 never succeeds and 100 always
        // does. With a rate of 5, only rolls 0-4 of the 100 possible values succeed.
        boolean success = vessel.m_217043_().m_188503_(100) < rate;
        if (success) transferSucceed(vessel, holder, target);
        else transferFail(vessel, holder);
    }

    // ── Manual two-step transfer: arm it, then attack the target within the window ──

    /** Arms the next melee attack as a transfer. */
    public static void armTransfer(ServerPlayer vessel) {
        if (transferPrecheck(vessel) == null) return; // error-msg etc. handled
        // Stores the absolute game time at which the arm lapses. Arming again replaces the earlier
        // deadline.
        TRANSFER_ARMED.put(vessel.m_20148_(), vessel.m_9236_().m_46467_() + ARM_DURATION_TICKS);
        msg(vessel, "Transfer armed: attack a mob/player within 8 sec (left-click) — 5% success, otherwise you lose all fingers.", ChatFormatting.GOLD);
    }

    /** True if the vessel still has an active, unexpired transfer arm. */
    public static boolean isArmed(ServerPlayer vessel) {
        Long until = TRANSFER_ARMED.get(vessel.m_20148_());
        if (until == null) return false;
        // Uses a strict comparison, so the expiry tick itself still counts. Armed at tick 1000,
        // the arm holds until tick 1160 and is removed lazily on the first check at 1161 or later.
        if (vessel.m_9236_().m_46467_() > until) { TRANSFER_ARMED.remove(vessel.m_20148_()); return false; }
        return true;
    }

    /** Disarms any active transfer. */
    public static void disarm(ServerPlayer vessel) {
        TRANSFER_ARMED.remove(vessel.m_20148_());
    }

    /**
     * If {@code vessel} is armed, this attack consumes the arm and fires the transfer on
     * {@code attacked}. Only a mob or player counts as a target: anything else cancels with a
     * message. Returns true if the vessel was armed (handled); false otherwise.
     */
    public static boolean confirmArmedTransferOn(ServerPlayer vessel, Entity attacked) {
        if (!isArmed(vessel)) return false;
        // The arm is consumed before the prechecks. A failing check still uses it up, and true is
        // returned so the caller treats the attack as handled.
        disarm(vessel);
        ServerPlayer holder = transferPrecheck(vessel);
        if (holder == null) return true; // error-msg already sent; arm is consumed
        // The target must be a living entity that is also a Mob or a ServerPlayer. A living entity
        // that is neither, or any non-living entity, cancels the transfer.
        if (!(attacked instanceof LivingEntity target) || (!(attacked instanceof Mob) && !(attacked instanceof ServerPlayer))) {
            msg(vessel, "No valid target — transfer cancelled.", ChatFormatting.RED);
            return true;
        }
        if (!validTarget(vessel, holder, target)) return true; // error msg already sent
        resolveTransfer(vessel, holder, target);
        return true;
    }

    /**
     * Transfer succeeded. Two cases by target:
     * <ul>
     *   <li><b>Player target:</b> becomes the new bound vessel of the holder; the old vessel is freed.</li>
     *   <li><b>Mob target:</b> the mob gets the enchain NBT flag; old vessel and holder are both unbound.</li>
     * </ul>
     */
    private static void transferSucceed(ServerPlayer oldVessel, ServerPlayer holder, LivingEntity target) {
        if (target instanceof ServerPlayer newVessel) {
            // This repeats the player-target rule. On this path nothing is rolled again and no
            // fingers are taken, and the old vessel stays bound.
            if (newVessel == oldVessel || isBonded(newVessel)) {
                msg(oldVessel, "Transfer failed: the target is no longer a valid new vessel.", ChatFormatting.RED);
                return;
            }
            // The holder's partner is overwritten to the new vessel before the old vessel is
            // cleared. The old vessel is cleared without a partner message, since the messages
            // below cover all three players.
            forceBind(newVessel, holder); // the target becomes the bound vessel
            clearBondSilent(oldVessel);   // the old vessel is freed
            msg(oldVessel, "Transfer SUCCEEDED! You passed the enchain to " + newVessel.m_7755_().getString() + " — you are free.", ChatFormatting.GOLD);
            msg(newVessel, "Sukuna forced his enchain onto you — you are now the bound vessel.", ChatFormatting.DARK_RED);
            msg(holder, "The enchain was transferred to " + newVessel.m_7755_().getString() + " — you now hold them.", ChatFormatting.GOLD);
        } else {
            // Mob target: the bond is dissolved on both sides and the mob is marked.
            clearBondSilent(oldVessel);
            clearBondSilent(holder);
            // A mob has no player capability, so its state is kept only as a persistent-data flag.
            // No bond links it to the holder, which is why both players are cleared.
            target.getPersistentData().m_128379_("sukunaEnchained", true); // flag set directly on the mob
            msg(oldVessel, "Transfer SUCCEEDED! You offloaded the enchain onto a mob — you are free.", ChatFormatting.GOLD);
            msg(holder, "The enchain was offloaded onto a mob — the bond is dissolved.", ChatFormatting.GRAY);
        }
    }

    /** Transfer failed: lose all fingers -> Sukuna breaks out; the enchain is dissolved. */
    private static void transferFail(ServerPlayer vessel, ServerPlayer holder) {
        // The finger count must be read before the body slot is emptied below; read afterwards it
        // would always be 0, so the breakout would always use the smaller form.
        int fingers = fingerCount(vessel);
        // Strip EVERY finger immediately (empty slot).
        vessel.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
            c.BodyItem = ItemStack.f_41583_;
            c.syncPlayerVariables(vessel);
        });
        // Remove the Sukuna transformation effect.
        vessel.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        clearBondSilent(vessel);   // the vessel itself is ALWAYS freed
        clearBondSilent(holder);   // the enchain is dissolved — the holder is also released
        spawnBreakoutMob(vessel, fingers); // Sukuna breaks out into the world
        msg(vessel, "Transfer FAILED! You lost ALL fingers and Sukuna broke free!", ChatFormatting.DARK_RED);
        msg(holder, "The transfer failed — Sukuna broke free, the bond is dissolved.", ChatFormatting.GRAY);
    }

    /**
     * Spawns the Sukuna mob after a failed transfer at the player's position, chosen by the
     * lost finger count: fewer than 15 → {@code SUKUNA_NO_SHIRT}, 15+ → {@code SUKUNA_FUSHIGURO}.
     */
    private static void spawnBreakoutMob(ServerPlayer vessel, int fingers) {
        // Outside a ServerLevel nothing spawns, but the bond and fingers have already been cleared
        // by the caller.
        if (!(vessel.m_9236_() instanceof ServerLevel level)) return;
        // Uses the count lost in the failure. For example, 14 fingers gives the no-shirt form and
        // 15 or more gives the Fushiguro form. With an empty slot the count is 0.
        EntityType<?> type = fingers >= 15
                ? JujutsucraftaddonModEntities.SUKUNA_FUSHIGURO.get()
                : JujutsucraftaddonModEntities.SUKUNA_NO_SHIRT.get();
        Entity mob = type.m_20615_(level);
        if (mob == null) return;
        mob.m_7678_(vessel.m_20185_(), vessel.m_20186_(), vessel.m_20189_(),
                vessel.m_146908_(), vessel.m_146909_());
        // Only Mob instances get the spawn-finalize event, with the EVENT spawn type.
        if (mob instanceof Mob m)
            ForgeEventFactory.onFinalizeSpawn(m, level, level.m_6436_(m.m_20183_()), MobSpawnType.EVENT, null, null);
        level.m_7967_(mob);
    }

    /** Mob or player where the vessel is looking, within a short range (project ray). */
    private static LivingEntity lookTarget(ServerPlayer vessel, ServerPlayer exclude) {
        final double reach = 12.0;
        Vec3 eye = vessel.m_20299_(1.0F);
        Vec3 look = vessel.m_20252_(1.0F);
        Vec3 end = eye.m_82520_(look.f_82479_ * reach, look.f_82480_ * reach, look.f_82481_ * reach);
        // stop at a block if one surface is closer (don't hit mobs hidden behind a wall)
        BlockHitResult blockHit = vessel.m_9236_().m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vessel));
        // The ray is cut at the first solid block, so an entity behind a wall within reach is not
        // picked.
        Vec3 reachEnd = blockHit.m_6662_() == HitResult.Type.BLOCK ? blockHit.m_82450_() : end;
        // The search box spans eye to ray end, grown by 1 block on every side, so entities near
        // the line are considered.
        AABB box = new AABB(eye, reachEnd).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37304_(vessel.m_9236_(), vessel, eye, reachEnd, box,
                e -> (e instanceof Mob || e instanceof ServerPlayer)
                        && e != vessel && e != exclude && e.m_6087_());
        return hit != null && hit.m_82443_() instanceof LivingEntity le ? le : null;
    }

    private static int fingerCount(Player p) {
        ItemStack body = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> { JujutsucraftModVariables.PlayerVariables c = vars; return c.BodyItem; })
                .orElse(ItemStack.f_41583_);
        // Returns 0 for an empty slot or for any item other than a finger.
        return (body != null && !body.m_41619_() && body.m_41720_() == JujutsucraftModItems.SUKUNA_FINGER.get())
                ? body.m_41613_() : 0;
    }

    private static void clearBondSilent(ServerPlayer p) {
        writeBond(p, "", false, false);
    }

    /**
     * Forced bond after a successful transfer: the same mutual bond as an accepted proposal,
     * with {@code vessel} as the bound vessel and {@code bondedUser} as its holder.
     */
    private static void forceBind(ServerPlayer vessel, ServerPlayer bondedUser) {
        // This is the same pair as in accept. The caller has already checked that the new vessel
        // is not bonded.
        writeBond(vessel, bondedUser.m_20149_(), true, false);      // the vessel = the bound one (the new Sukuna vessel)
        writeBond(bondedUser, vessel.m_20149_(), false, false);     // the holder
    }

    /**
     * Drops every pending request and armed transfer. The bonds stored in player capabilities are
     * untouched.
     */
    public static void clearPending() { PENDING.clear(); TRANSFER_ARMED.clear(); }

    // ───────────────────────── UI helpers ─────────────────────────────

    public static String statusLine(Player p) {
        if (!isBonded(p)) return "No active enchain.";
        String role = isVessel(p) ? "Vessel (bound)" : "Holder (anchor)";
        String state = isDormant(p) ? "DORMANT (partner offline)" : "ACTIVE";
        return "Enchain: " + role + " | " + state;
    }

    private static void msg(ServerPlayer p, String text, ChatFormatting color) {
        p.m_5661_(Component.m_237113_(text).m_130940_(color), false);
    }
}
