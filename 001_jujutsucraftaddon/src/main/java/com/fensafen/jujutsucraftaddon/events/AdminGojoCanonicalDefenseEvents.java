/*
 * Blocks hits on authorized Admin Gojo server players. Both the attack event and the hurt event,
 * at highest priority, go through the same shouldCancel decision. While the state manager's damage
 * defense is active, it decides. Otherwise the persistent infinity flag blocks any hit that has a
 * source entity which is not the player, not friendly and not bypassing. A blocked living attacker
 * within range is shown a contact effect and pushed away. Projectiles that join a server level are
 * handed to the state manager, and those flagged as infinity-stopped have their expiry resumed.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AdminGojoEffectMessage;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoCanonicalAbilitiesProcedure;
import com.fensafen.jujutsucraftaddon.util.AoeTargetFilter;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdminGojoCanonicalDefenseEvents {
    private AdminGojoCanonicalDefenseEvents() {
    }

    /**
     * When a projectile joins a server level, the state manager rebuilds its hold and a stopped
     * projectile's expiry resumes.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        try {
            // Every entity joining a non-client level is passed here, and the manager decides
            // whether it is one it manages.
            if (!event.getLevel().m_5776_())
                AdminGojoStateManager.onManagedProjectileJoined(event.getEntity());
            if (!event.getLevel().m_5776_()
                    && event.getEntity().getPersistentData().m_128471_("jjku_admin_gojo_infinity_stopped")) {
                AdminGojoCanonicalAbilitiesProcedure.resumeStoppedProjectileExpiry(event.getEntity());
            }
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed so the join event continues.
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler AdminGojoCanonicalDefenseEvents.onEntityJoinLevel failed (crash prevented)", t);
        }
    }

    /**
     * HIGHEST priority makes this decision before lower-priority listeners run, so those that skip
     * canceled events never see a blocked attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        try {
            if (shouldCancel(event.getEntity(), event.getSource(), event.getAmount()))
                event.setCanceled(true);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler AdminGojoCanonicalDefenseEvents.onLivingAttack failed (crash prevented)", t);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        try {
            // The same decision runs again for the hurt event, this time with that event's damage
            // amount.
            if (shouldCancel(event.getEntity(), event.getSource(), event.getAmount()))
                event.setCanceled(true);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler AdminGojoCanonicalDefenseEvents.onLivingHurt failed (crash prevented)", t);
        }
    }

    /**
     * Order matters: only authorized Admin Gojo players are protected, and while the damage-defense
     * state is active the state manager decides instead. Self-inflicted and friendly damage pass.
     * A block then needs the infinity flag, at least one source entity and no bypass. A source with
     * neither an owner nor a direct entity is never blocked.
     */
    private static boolean shouldCancel(LivingEntity victim, DamageSource source, float amount) {
        // Victims that are not ServerPlayer, or not authorized, return false at once, so the rest
        // of the method only ever sees an authorized player.
        if (!(victim instanceof ServerPlayer player)
                || !AdminGojoCanonicalAbilitiesProcedure.isAuthorizedAdminGojo(player))
            return false;
        // While the damage defense state is active, the state manager's infinity blocks instead.
        if (AdminGojoStateManager.isDamageDefenseActive(player))
            return AdminGojoStateManager.blockDamageIfNeeded(player, source, amount);

        Entity owner = source.m_7639_();
        Entity direct = source.m_7640_();
        // Damage whose owner or direct entity is the player is never blocked.
        if (owner == player || direct == player)
            return false;

        // The ranged owner is resolved from the direct entity. A projectile from an ally therefore
        // passes even when the source reports no owner.
        Entity rangedOwner = AdminGojoCanonicalAbilitiesProcedure.resolveRangedOwner(direct);
        if (isFriendly(player, owner) || isFriendly(player, direct) || isFriendly(player, rangedOwner))
            return false;

        // Three conditions must hold together: the infinity flag, at least one source entity, and
        // no bypass. A source with no entities, such as environmental damage, falls through to
        // false.
        if (player.getPersistentData().m_128471_("jjku_admin_gojo_infinity")
                && (owner != null || direct != null)
                && !bypassesInfinity(owner, direct)) {
            // The owner is preferred as the attacker. A projectile with a living owner therefore
            // measures distance and pushes using the owner, not the projectile.
            showInfinityStop(player, owner != null ? owner : direct);
            return true;
        }
        return false;
    }

    private static boolean isFriendly(ServerPlayer player, Entity source) {
        // A null entity is never friendly. Otherwise the same entity, m_7307_, or AoeTargetFilter
        // each make it friendly.
        return source != null
                && (source == player
                || player.m_7307_(source)
                || AoeTargetFilter.isFriendly(player, source));
    }

    private static boolean bypassesInfinity(Entity owner, Entity direct) {
        // A bypass on any of four entities lifts the block: the owner, the direct entity when it
        // differs from the owner, and the ranged owner resolved from each.
        return AdminGojoCanonicalAbilitiesProcedure.bypassesInfinity(owner)
                || direct != owner && AdminGojoCanonicalAbilitiesProcedure.bypassesInfinity(direct)
                || AdminGojoCanonicalAbilitiesProcedure.bypassesInfinity(
                AdminGojoCanonicalAbilitiesProcedure.resolveRangedOwner(owner))
                || AdminGojoCanonicalAbilitiesProcedure.bypassesInfinity(
                AdminGojoCanonicalAbilitiesProcedure.resolveRangedOwner(direct));
    }

    private static void showInfinityStop(ServerPlayer player, Entity attacker) {
        // Only a ServerLevel gets the effect. The cancellation in shouldCancel still happens
        // either way.
        if (!(player.m_9236_() instanceof ServerLevel))
            return;

        // Only living attackers get the effect and push. A non-living attacker is still blocked,
        // but nothing is shown.
        if (attacker instanceof LivingEntity living) {
            double radius = GameChangeManager.getValue("admin_gojo.infinity.melee_radius", 4.0D);
            // A farther attacker gets nothing. With the default radius of 4.0, an attacker 6
            // blocks away is blocked silently.
            if (living.m_20270_(player) > radius)
                return;
            Vec3 center = player.m_146892_();
            Vec3 towardAttacker = living.m_20191_().m_82399_().m_82546_(center);
            // If the offset's m_82556_ is below 1.0E-8, the player's m_20154_ vector is used
            // instead, so a near-zero offset never supplies the direction.
            Vec3 direction = towardAttacker.m_82556_() >= 1.0E-8D
                    ? towardAttacker.m_82541_()
                    : player.m_20154_();
            double boundaryRadius = GameChangeManager.getValue("admin_gojo.infinity.boundary_radius", 1.25D);
            // The contact point sits boundaryRadius along the direction from center. For example,
            // with direction (1,0,0), center (0,64,0) and the default 1.25, the point is
            // (1.25,64,0).
            Vec3 contact = center.m_82549_(direction.m_82490_(boundaryRadius));
            AdminGojoEffectMessage.sendToTrackers(player,
                    "infinity_contact:" + player.m_19879_() + ":" + living.m_19879_(), contact,
                    (float) GameChangeManager.getValue("admin_gojo.infinity.contact_vfx_radius", 0.65D),
                    GameChangeManager.getValueInt("admin_gojo.infinity.contact_vfx_color", 0x00DDF7FF),
                    GameChangeManager.getValueInt("admin_gojo.infinity.contact_vfx_duration_ticks", 7));
            double push = GameChangeManager.getValue("admin_gojo.infinity.melee_push", 2.5D);
            // The horizontal push runs from the player's position to the attacker's, scaled to
            // length push, with a fixed 0.35 added upward. For example, an attacker 3 blocks along
            // x gets (2.5, 0.35, 0) added with the default push.
            Vec3 away = living.m_20182_().m_82546_(player.m_20182_());
            // When both positions coincide, the push goes opposite the player's m_20154_ vector.
            if (away.m_82556_() < 1.0E-8D) away = player.m_20154_().m_82490_(-1.0D);
            away = away.m_82541_().m_82490_(push);
            living.m_20256_(living.m_20184_().m_82520_(away.f_82479_, 0.35D, away.f_82481_));
            living.f_19864_ = true;
        }
    }

}
