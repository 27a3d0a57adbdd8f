/*
 * Runs the server-side lifecycle of a player's awakening, keeping all of its state in the shared
 * vars.awakening block. tryActivate checks the selection, the cooldown and a full charge, resets
 * the per-cycle fields and then calls the definition's activate. On each call, tick first drops a
 * stale sphere id, then either lapses a finished cooldown or runs the active definition's tick and
 * ends the phase once activeUntilGameTime is reached. end calls the definition's end hook before
 * wiping the state, so the hook still sees the live values. The blue sphere is tracked only by its
 * entity id, and the sphere helpers keep that id in step with the level.
 */
package com.fensafen.jujutsucraftaddon.awakening;

import com.fensafen.jujutsucraftaddon.entity.AwakeningBlueSphereEntity;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Executor central do Awakening.
 */
public final class AwakeningExecutor {
    private AwakeningExecutor() {
    }

    /**
     * Tenta iniciar o Awakening selecionado.
     */
    public static boolean tryActivate(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        AwakeningDefinition definition = AwakeningSelector.getSelected(player, vars);
        if (definition == null)
            return false;

        // A cooldown that ends exactly at now no longer blocks activation, because the check is
        // strictly greater-than.
        long now = player.m_9236_().m_46467_();
        if (vars.awakening.active || vars.awakening.cooldownUntilGameTime > now)
            return false;

        // A charge of at least 100 is required, and any excess is clamped back to 100 just below.
        if (vars.awakening.charge < 100.0D)
            return false;

        vars.awakening.active = true;
        vars.awakening.gojoMaximumOutput = false;
        vars.awakening.activeAwakeningId = definition.id().toString();
        // For example, now 5000 and durationTicks 600 give 5600, the tick at which tick ends the
        // phase as COMPLETED.
        vars.awakening.activeUntilGameTime = now + definition.durationTicks();
        vars.awakening.phaseStartedAt = now;
        vars.awakening.pendingFinisher = false;
        // Ao reiniciar um ciclo, garante que qualquer referência antiga à esfera
        // seja descartada.
        vars.awakening.blueSphereEntityId = -1;
        vars.awakening.lastBlueCastUntil = 0L;
        vars.awakening.sukunaKillStacks = 0;

        vars.awakening.charge = 100.0D;

        // Cada Awakening começa "do zero" e monta seu próprio estado inicial.
        definition.activate(player, new AwakeningContext(player, vars, now));
        return true;
    }

    /**
     * Processa o tick persistente do Awakening.
     */
    public static boolean tick(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        long now = player.m_9236_().m_46467_();

        // This runs before the active check, so a vanished sphere's id is cleared even while no
        // phase is running.
        cleanupSphereReference(player, vars);

        // While inactive, true is returned only on the call that zeroes an expired cooldown; for
        // example, cooldown 6200 at now 6200 is zeroed. Every active path returns true.
        if (!vars.awakening.active) {
            if (vars.awakening.cooldownUntilGameTime > 0L && vars.awakening.cooldownUntilGameTime <= now) {
                vars.awakening.cooldownUntilGameTime = 0L;
                return true;
            }
            return false;
        }

        AwakeningDefinition definition = AwakeningRegistry.get(vars.awakening.activeAwakeningId);
        if (definition == null) {
            // Estado inválido não pode ficar preso para sempre.
            end(player, vars, EndReason.CANCELLED);
            return true;
        }

        // The definition's tick may already have ended the phase, so active is checked again to
        // keep end from running twice.
        definition.tick(player, new AwakeningContext(player, vars, now));

        if (vars.awakening.active && vars.awakening.activeUntilGameTime <= now) {
            end(player, vars, EndReason.COMPLETED);
        }

        return true;
    }

    /**
     * Solicita a execução do finisher.
     * pendingFinisher => true.
     */
    public static void requestFinisher(JujutsucraftaddonModVariables.PlayerVariables vars) {
        // Only the flag is raised here, and both tryActivate and end reset it to false.
        vars.awakening.pendingFinisher = true;
    }

    /**
     * Encerra o Awakening por completo: limpa estado mutável e remove entidades
     * visuais.
     */
    public static void end(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars,
            EndReason reason) {
        // The lookup happens before activeAwakeningId is cleared below. An unknown id simply skips
        // the hook.
        AwakeningDefinition definition = AwakeningRegistry.get(vars.awakening.activeAwakeningId);
        if (definition != null) {
            definition.end(player, new AwakeningContext(player, vars, player.m_9236_().m_46467_()), reason);
        }

        discardSphere(player, vars);

        player.m_21195_(effect(JujutsucraftModMobEffects.STUN.get()));

        vars.awakening.active = false;
        vars.awakening.gojoMaximumOutput = false;
        vars.awakening.activeAwakeningId = "";
        vars.awakening.activeUntilGameTime = 0L;
        // Math.max keeps any longer cooldown that is already set. Otherwise, ending at now 5600
        // gives 6800.
        vars.awakening.cooldownUntilGameTime = Math.max(vars.awakening.cooldownUntilGameTime,
                player.m_9236_().m_46467_() + 1200L);
        vars.awakening.phase = "";
        vars.awakening.phaseStartedAt = player.m_9236_().m_46467_();
        vars.awakening.pendingFinisher = false;
        vars.awakening.lastBlueCastUntil = 0L;
        vars.awakening.sukunaKillStacks = 0;
        vars.awakening.charge = 0.0D;
    }

    /**
     * Remove a esfera ativa, caso exista, e limpa a referência salva
     * independentemente do sucesso.
     */
    public static void discardSphere(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars) {
        // A negative id means no sphere is held, and outside a ServerLevel the id is just reset.
        if (vars.awakening.blueSphereEntityId < 0 || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            vars.awakening.blueSphereEntityId = -1;
            return;
        }

        Entity entity = serverLevel.m_6815_(vars.awakening.blueSphereEntityId);
        if (entity instanceof AwakeningBlueSphereEntity sphere)
            sphere.m_146870_();

        vars.awakening.blueSphereEntityId = -1;
    }

    /**
     * Spawna ou reposiciona a esfera azul para um ponto central.
     */
    public static void spawnOrMoveSphere(ServerPlayer player, JujutsucraftaddonModVariables.PlayerVariables vars,
            double x, double y, double z) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel))
            return;

        // The old sphere is discarded before a new one spawns, so at most one sphere id is
        // tracked. Moving the sphere works by replacing it, with its lifetime tied to
        // activeUntilGameTime.
        discardSphere(player, vars);

        AwakeningBlueSphereEntity sphere = AwakeningBlueSphereEntity.spawn(serverLevel, x, y, z, player.m_20148_(),
                vars.awakening.activeUntilGameTime);
        // If spawn returns null, the id stays -1 from the discard above.
        if (sphere != null)
            vars.awakening.blueSphereEntityId = sphere.m_19879_();
    }

    /**
     * Recupera a esfera dona do jogador.
     */
    public static AwakeningBlueSphereEntity getOwnedSphere(ServerPlayer player,
            JujutsucraftaddonModVariables.PlayerVariables vars) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || vars.awakening.blueSphereEntityId < 0)
            return null;

        Entity entity = serverLevel.m_6815_(vars.awakening.blueSphereEntityId);
        // The owner UUID check stops the method from returning an entity of this type that belongs
        // to another player under the same id.
        return entity instanceof AwakeningBlueSphereEntity sphere && player.m_20148_().equals(sphere.getOwnerUuid())
                ? sphere
                : null;
    }

    /**
     * Acelera cooldowns nativos da entidade.
     */
    public static void accelerateNativeCooldowns(LivingEntity entity) {
        // Each call takes two ticks off both cooldown effects, on top of their normal countdown.
        accelerateEffect(entity, effect(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
        accelerateEffect(entity, effect(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()));
    }

    /**
     * Reduz a duração de um efeito existente mantendo amplitude e flags.
     */
    private static void accelerateEffect(LivingEntity entity, @Nonnull MobEffect effect) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current == null)
            return;

        // The effect is removed and re-added with the shorter duration, keeping amplifier and
        // flags. For example, 10 becomes 8, while 2 or less removes the effect outright.
        int newDuration = current.m_19557_() - 2;
        entity.m_21195_(effect);
        if (newDuration > 0) {
            entity.m_7292_(new MobEffectInstance(effect, newDuration, current.m_19564_(),
                    current.m_19571_(), current.m_19572_(), current.m_19575_()));
        }
    }

    /**
     * Limpa a referência da esfera se a entidade sumiu do level ou já terminou seu
     * ciclo de vida normalmente.
     */
    private static void cleanupSphereReference(ServerPlayer player,
            JujutsucraftaddonModVariables.PlayerVariables vars) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || vars.awakening.blueSphereEntityId < 0)
            return;

        Entity entity = serverLevel.m_6815_(vars.awakening.blueSphereEntityId);
        // The id is cleared when it resolves to anything other than the sphere, or when the
        // sphere's m_213877_ check is true.
        if (!(entity instanceof AwakeningBlueSphereEntity sphere) || sphere.m_213877_())
            vars.awakening.blueSphereEntityId = -1;
    }

    /**
     * Helper de acesso seguro ao efeito registrado.
     */
    @Nonnull
    private static MobEffect effect(@Nonnull MobEffect effect) {
        // A null registry value fails fast with NullPointerException instead of reaching the
        // effect calls.
        return Objects.requireNonNull(effect);
    }
}
