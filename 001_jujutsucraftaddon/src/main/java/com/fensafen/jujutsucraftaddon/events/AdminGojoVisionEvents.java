/*
 * Runs on the server at the end of a player tick, at a configurable interval. It checks whether
 * the player may use the admin Six Eyes view. If so, it finds the living entity the player looks
 * at and sends a target-info message to that player. SENT_VISIBLE_TARGET records who last received
 * a filled target, so one empty message is sent when the view ends, whether through lost
 * authorization or nothing in sight. lookedAtLiving does a block ray-trace and then an entity
 * ray-trace, and describe assembles the payload from capability data, active effects and the
 * current infinity mode.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.command.AdminGojoCommand;
import com.fensafen.jujutsucraftaddon.network.AdminGojoTargetInfoMessage;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoInfinityMode;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public final class AdminGojoVisionEvents {
    /**
     * Holds the UUIDs of players whose last message carried a target. clearIfNeeded uses it to
     * send the empty message once rather than every interval, and logout removes the entry so
     * departed players are not kept.
     */
    private static final Set<UUID> SENT_VISIBLE_TARGET = new HashSet<>();

    private AdminGojoVisionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // The configured interval is floored at 1 so the modulo below cannot divide by zero. With
        // the default of 2, only every second tick of the player's counter does any work.
        int interval = Math.max(1, GameChangeManager.getValueInt(
                "admin_gojo.six_eyes.hud_update_interval_ticks", 2
        ));
        if ((player.f_19797_ % interval) != 0) {
            return;
        }

        AdminGojoStateManager.Snapshot state = AdminGojoStateManager.snapshot(player.m_20148_());
        // All four conditions must hold: permission, active command state, the enabled flag and
        // Six Eyes. Losing any one of them clears the HUD once through clearIfNeeded.
        boolean authorized = AdminGojoPermissions.canUse(player)
                && AdminGojoCommand.isAdminGojoActive(player)
                && state.adminGojoEnabled()
                && state.sixEyesActive();
        if (!authorized) {
            clearIfNeeded(player);
            return;
        }

        double range = GameChangeManager.getValue("admin_gojo.six_eyes.hud_target_range", 48.0);
        LivingEntity target = lookedAtLiving(player, range);
        if (target == null) {
            clearIfNeeded(player);
            return;
        }

        // The player is recorded before sending, so a later miss or loss of authorization knows
        // that an empty message is owed.
        SENT_VISIBLE_TARGET.add(player.m_20148_());
        AdminGojoTargetInfoMessage.sendTo(player, describe(player, target, state.infinityMode()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT_VISIBLE_TARGET.remove(event.getEntity().m_20148_());
    }

    /**
     * Set.remove returns true only if the player was present, so the empty TargetInfo goes out
     * once per change from visible to hidden and not on every idle interval.
     */
    private static void clearIfNeeded(ServerPlayer player) {
        if (SENT_VISIBLE_TARGET.remove(player.m_20148_())) {
            AdminGojoTargetInfoMessage.sendTo(player, AdminGojoTargetInfoMessage.TargetInfo.empty());
        }
    }

    /**
     * Casts from the eye along the look vector for range blocks and stops at the first collider
     * block, ignoring fluids. It then searches for entities only between the eye and that end
     * point, in a box inflated by 1, so targets behind walls are not chosen. For example, with
     * range 48 and a wall 10 blocks away, the entity search covers only those 10 blocks.
     */
    private static LivingEntity lookedAtLiving(ServerPlayer viewer, double range) {
        Vec3 eye = viewer.m_146892_();
        Vec3 requestedEnd = eye.m_82549_(viewer.m_20154_().m_82490_(range));
        BlockHitResult blockHit = viewer.m_9236_().m_45547_(new ClipContext(
                eye,
                requestedEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer
        ));
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? requestedEnd : blockHit.m_82450_();
        EntityHitResult hit = ProjectileUtil.m_150175_(
                viewer.m_9236_(),
                viewer,
                eye,
                end,
                new AABB(eye, end).m_82400_(1.0),
                candidate -> candidate instanceof LivingEntity && !candidate.m_5833_() && candidate.m_6087_(),
                0.3f
        );
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    private static AdminGojoTargetInfoMessage.TargetInfo describe(
            ServerPlayer viewer,
            LivingEntity target,
            AdminGojoInfinityMode infinityMode
    ) {
        // Single-element arrays let the capability lambda write its results out. The -1 values and
        // "None" remain for non-player targets or when the capability is absent.
        float[] cursedEnergy = {-1.0f, -1.0f};
        String[] technique = {"None"};
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(variables -> {
                        cursedEnergy[0] = (float) variables.PlayerCursePower;
                        cursedEnergy[1] = (float) variables.PlayerCursePowerMAX;
                        // The technique name is passed through a ChatFormatting helper, and it
                        // replaces "None" only when the result is non-null and not blank.
                        String selected = ChatFormatting.m_126649_(variables.PlayerSelectCurseTechniqueName);
                        if (selected != null && !selected.isBlank()) {
                            technique[0] = selected;
                        }
                    });
        }

        // At most eight active effects are listed, each formatted by formatEffect.
        List<String> effects = target.m_21220_().stream()
                .limit(8)
                .map(AdminGojoVisionEvents::formatEffect)
                .toList();
        // The viewer counts as their own ally. A target is reported HOSTILE only if it implements
        // Enemy; otherwise it is NEUTRAL.
        boolean allied = target == viewer || viewer.m_7307_(target);
        String status = allied ? "ALLY" : target instanceof Enemy ? "HOSTILE" : "NEUTRAL";
        // DISABLED takes precedence over everything else. Otherwise allies show EXEMPT, and other
        // targets show BLOCKED or NONE depending on whether the mode intercepts hostile attacks.
        String infinityException = infinityMode == AdminGojoInfinityMode.DISABLED
                ? "INFINITY OFF"
                : allied
                        ? "EXEMPT"
                        : infinityMode.interceptsHostileAttacks() ? "BLOCKED" : "NONE";
        Vec3 delta = target.m_20184_();
        // Multiplies the per-tick movement vector length by 20 to get blocks per second. For
        // example, 0.25 per tick is shown as 5.0.
        float speed = (float) (delta.m_82553_() * 20.0);

        return new AdminGojoTargetInfoMessage.TargetInfo(
                true,
                target.m_19879_(),
                target.m_5446_().getString(),
                viewer.m_20270_(target),
                target.m_21223_(),
                target.m_21233_(),
                cursedEnergy[0],
                cursedEnergy[1],
                technique[0],
                effects,
                speed,
                status,
                infinityException
        );
    }

    /**
     * Produces text such as "namespace:path 2 (15s)". The amplifier is zero-based, so 1 is added.
     * The duration in ticks is integer-divided by 20, so 310 ticks gives 15s, and the result is
     * clamped at 0.
     */
    private static String formatEffect(MobEffectInstance instance) {
        String id = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_()).toString();
        int seconds = Math.max(0, instance.m_19557_() / 20);
        return id + " " + (instance.m_19564_() + 1) + " (" + seconds + "s)";
    }
}
