package com.fensafen.jujutsucraftaddon.util.gamechange;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.JJKURCEMath;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;

/**
 * Serverseitige Anbindung der Fähigkeiten an die Balance-Regler des
 * {@link GameChangeManager} (Cooldown- und CE-Kosten-Faktoren).
 */
public final class ExtensionBalance {

    private ExtensionBalance() {}

    /**
     * Skaliert einen Cooldown (Ticks) mit dem per /jjkugamechange gewählten
     * Faktor. Das Ergebnis ist mindestens 1 Tick, sofern der Faktor nicht 1 ist.
     * Eine unbekannte abilityId wird einmalig im Log gemeldet.
     */
    public static int cooldownTicks(String abilityId, int baseTicks) {
        // A null id or a non-positive base returns unchanged and skips the unknown-id check, so no
        // warning is logged for these calls.
        if (abilityId == null || baseTicks <= 0) {
            return baseTicks;
        }
        check(abilityId);
        float mult = GameChangeManager.getCooldownMult(abilityId);
        // An exact factor of 1.0 keeps the base value without rounding or clamping.
        if (mult == 1.0f) {
            return baseTicks;
        }
        // For example, base 7 with factor 0.5 gives round(3.5) = 4, and factor 0.05 gives
        // round(0.35) = 0, which is raised to 1.
        return Math.max(1, Math.round(baseTicks * mult));
    }

    /**
     * Führt eine Fähigkeit über den MCreator-Logikpfad aus, bucht die CE ab und
     * setzt den Cooldown, bevor der Effekt läuft.
     */
    public static void runAbility(ServerPlayer player, String id, boolean physical, Runnable effect) {
        // The finisher runs first, so the cooldown is already applied when the effect starts.
        runAbilityWithCooldown(player, id, physical, finish -> {
            finish.run();
            effect.run();
        });
    }

    /**
     * Wie {@link #runAbility(ServerPlayer, String, boolean, Runnable)}, gibt aber den
     * Cooldown-Finisher an den Effekt weiter, damit dieser den Cooldown selbst
     * (auch zeitversetzt) auslösen kann.
     */
    public static void runAbilityWithCooldown(ServerPlayer player, String id, boolean physical,
                                              Consumer<Runnable> effect) {
        AbilityRegistry.Ability ability = AbilityRegistry.find(id);
        // For an unknown id or a failed player check, nothing is spent and no cooldown is set.
        if (ability == null || player.m_5833_() || !player.m_6084_()) {
            return;
        }
        // If the capability is absent, a detached default object is used, so the temporary writes
        // below do not reach the player.
        JujutsucraftModVariables.PlayerVariables vars = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        double oldSlot = vars.PlayerSelectCurseTechnique;
        boolean oldPhysical = vars.PhysicalAttack;
        boolean oldPassive = vars.PassiveTechnique;
        boolean allowed;
        // The slot, physical and passive fields are set only for the start logic, and finally
        // restores them even if execute throws.
        try {
            vars.PlayerSelectCurseTechnique = -2.0;
            vars.PhysicalAttack = physical;
            vars.PassiveTechnique = false;
            allowed = LogicStartProcedure.execute(player);
        } finally {
            vars.PlayerSelectCurseTechnique = oldSlot;
            vars.PhysicalAttack = oldPhysical;
            vars.PassiveTechnique = oldPassive;
        }
        // uro_sky_step always costs a flat 1 CE, ignoring both the vanilla cost and the CE factor.
        double ceCost = "uro_sky_step".equals(id)
                ? 1.0D
                : ability.vanillaCECost() * GameChangeManager.getCECostMult(id);
        // This reads as !allowed || (!m_7500_() && power < cost). The CE check uses the same
        // m_7500_ condition that skips spending below.
        if (!allowed || !player.m_7500_() && vars.PlayerCursePower < ceCost) {
            return;
        }
        if (!player.m_7500_()) {
            JJKURCEMath.safeSpendJJC(player, ceCost);
        }
        Runnable finish = cooldownFinisher(player, id, physical);
        try {
            // CE is already spent here and stays spent if the effect fails.
            effect.accept(finish);
        } catch (RuntimeException exception) {
            // Auch wenn der Effekt fehlschlägt, wird der Cooldown gesetzt.
            finish.run();
            // The finisher is a no-op if the effect already ran it.
            throw exception;
        }
    }

    /**
     * Liefert einen Finisher, der genau einmal den mit dem Cooldown-Faktor
     * skalierten Vanilla-Cooldown als Effekt setzt.
     */
    public static Runnable cooldownFinisher(ServerPlayer player, String id, boolean physical) {
        // An unknown id throws NullPointerException with the id as its message.
        AbilityRegistry.Ability ability = Objects.requireNonNull(AbilityRegistry.find(id), id);
        AtomicBoolean finished = new AtomicBoolean();
        return () -> {
            // Only the first call applies the cooldown. Later or concurrent calls return at once.
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            // There is no clamp here, unlike cooldownTicks, so a factor of 0 gives a zero-tick
            // effect. For example, 100 ticks with factor 0.5 gives 50.
            int cooldown = Math.round(ability.vanillaCooldownTicks() * GameChangeManager.getCooldownMult(id));
            player.m_7292_(new MobEffectInstance(physical
                    ? JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                    : JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    cooldown, 0, false, false));
        };
    }

    /**
     * Zieht die mit dem CE-Kosten-Faktor skalierten Kosten einer Fähigkeit ab.
     *
     * @param baseCost die unskalierten CE-Kosten
     */
    public static void spendCE(Entity entity, String abilityId, double baseCost) {
        if (entity == null) {
            return;
        }
        // A null abilityId spends the base cost unscaled.
        double cost = baseCost;
        if (abilityId != null) {
            check(abilityId);
            cost = baseCost * GameChangeManager.getCECostMult(abilityId);
        }
        JJKURCEMath.safeSpendJJC(entity, cost);
        // Die Skills 2120 und 720 kosten zusätzlich 500 CE.
        double myne = entity.getPersistentData().m_128459_("skill");
        if (myne == 2120 || myne == 720) {
            // This extra charge is not scaled by the CE factor.
            JJKURCEMath.safeSpendJJC(entity, 500);
        }
    }

    /** Merkt sich bereits gemeldete unbekannte abilityIds, damit jede nur einmal geloggt wird. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private static void check(String id) {
        // add runs only for unknown ids, and the concurrent set ensures each id is logged once
        // even across threads.
        if (AbilityRegistry.find(id) == null && WARNED.add(id)) {
            JujutsucraftaddonMod.LOGGER.error(
                    "ExtensionBalance: unbekannte abilityId '{}' \u2014 der zugehoerige /jjkugamechange-Regler bleibt wirkungslos", id);
        }
    }

}
