/*
 * On each server player tick, finds live entities within range that are flagged as forced Jacob's
 * ladder beams, owned by this player or by no one, and snaps them to a point just in front of the
 * player's eyes. Each beam also gets no gravity, a velocity along the look direction and rotations
 * computed from that direction.
 */
package com.fensafen.jujutsucraftaddon.events;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class JacobLadderFixEvents {

    /**
     * Grows the player's bounding box by 80 on every side, so the search box spans more than 160
     * blocks on each axis.
     */
    private static final double SEARCH_RADIUS = 80.0;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Running in the END phase places the beams after the player's own movement for this tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        String ownerId = player.m_20148_().toString();
        Vec3 dir = player.m_20154_().m_82541_();
        // Moves 0.6 forward along the look direction from the eye position, then 0.4 down. An eye
        // at (0, 65.6, 0) looking along +x gives (0.6, 65.2, 0).
        Vec3 start = player.m_20299_(1.0F)
                .m_82549_(dir.m_82490_(0.60D))
                .m_82520_(0.0D, -0.40D, 0.0D);

        Level level = player.m_9236_();
        AABB searchBox = player.m_20191_().m_82400_(SEARCH_RADIUS);

        // The player is excluded from the query, and only entities passing the filter are
        // returned.
        List<Entity> beams = level.m_6249_(player, searchBox,
                entity -> isTrackedJacobBeam(entity, ownerId));

        for (Entity beam : beams) {
            alignBeamToPlayer(beam, player, start, dir);
        }
    }

    private static boolean isTrackedJacobBeam(Entity entity, String ownerId) {
        if (!entity.m_6084_())
            return false;
        if (!entity.getPersistentData().m_128471_("jjku_force_jacob_beam"))
            return false;

        String owner = entity.getPersistentData().m_128461_("OWNER_UUID");
        // A beam with an empty owner tag passes for every player in range.
        if (!owner.isEmpty() && !ownerId.equals(owner))
            return false;

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the path is tested, and as a substring, so a matching type from any namespace
        // qualifies.
        return key != null && key.m_135815_().contains("entity_jacobs_ladder");
    }

    private static void alignBeamToPlayer(Entity beam, Player player, Vec3 start, Vec3 dir) {
        beam.m_20242_(true);
        // The player's yaw and pitch set here are overwritten just below by angles derived from
        // dir.
        beam.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, player.m_146908_(), player.m_146909_());
        // The velocity is 2.5 times the unit look vector, so 2.5 blocks per tick.
        beam.m_20256_(dir.m_82490_(2.5D));

        // For dir (0, 0, 1), atan2(1, 0) is 90°, which gives a yaw of 0. For dir (1, 0, 0),
        // atan2(0, 1) is 0°, which gives -90. A straight-up dir gives a pitch of -90.
        float yaw = (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0D / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(dir.f_82480_,
                Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)) * (180.0D / Math.PI));
        beam.m_146922_(yaw);
        beam.m_146926_(pitch);
        // Setting the previous rotations to the same values keeps the rendered angle from blending
        // between the old and new rotations.
        beam.f_19859_ = yaw;
        beam.f_19860_ = pitch;
    }
}
