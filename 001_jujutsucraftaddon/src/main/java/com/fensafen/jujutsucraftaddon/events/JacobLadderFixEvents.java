package com.fensafen.jujutsucraftaddon.events;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Jacob's Ladder fix.
 *
 * Every 2 ticks, for any player flagged {@code jjku_has_jacob_active}: every live
 * Jacob's Ladder entity within 40 blocks that carries {@code jjku_force_jacob_beam}
 * and belongs to this player (or has no owner) is placed just in front of and
 * below the player's eyes, made gravity-less, launched along the look direction
 * and rotated to face it.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class JacobLadderFixEvents {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (player == null || player.m_9236_().m_5776_()) return;
        // Gate on NBT
        if (!player.getPersistentData().m_128471_("jjku_has_jacob_active")) return;
        // Run rotation override every 2 ticks.
        if (player.f_19797_ % 2 != 0) return;

        String ownerId = player.m_20148_().toString();
        Vec3 dir = player.m_20154_().m_82541_();
        // Computed at most once per run and shared by every matching entity, so several beams
        // start from the same point.
        Vec3 start = null; // lazily computed on first forced entity

        Level level = player.m_9236_();
        for (Entity e : level.m_45933_(player, player.m_20191_().m_82400_(40.0))) {
            if (!e.m_6084_()) continue;
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (key == null) continue;
            String keyStr = key.toString();
            // Only flagged Jacob's Ladder entities owned by this player (or unowned).
            if (!keyStr.contains("entity_jacobs_ladder")) continue;
            if (!e.getPersistentData().m_128471_("jjku_force_jacob_beam")) continue;
            String owner = e.getPersistentData().m_128461_("OWNER_UUID");
            // An empty OWNER_UUID means unowned, and any flagged player nearby will take that
            // entity over.
            if (!owner.isEmpty() && !ownerId.equals(owner)) continue;

            if (start == null) {
                // Just below the eyes, slightly ahead along the look direction.
                start = player.m_20299_(1.0f).m_82549_(dir.m_82490_(0.6)).m_82520_(0.0, -0.4, 0.0);
            }
            e.m_20242_(true); // setNoGravity
            e.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_,
                    player.m_146908_(), player.m_146909_());
            // The look vector is normalised, so the speed is always 2.5 per tick whatever the
            // pitch.
            e.m_20256_(dir.m_82490_(2.5));
            // Converted from radians to degrees and offset by −90. The pitch is negated, so
            // looking upward gives a negative pitch.
            float yaw = (float)(Mth.m_14136_(dir.f_82481_, dir.f_82479_) * (180.0 / Math.PI)) - 90.0f;
            float pitch = (float)-(Mth.m_14136_(dir.f_82480_,
                    Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)) * (180.0 / Math.PI));
            e.m_146922_(yaw);
            e.m_146926_(pitch);
            // The f_19859_/f_19860_ fields are set to the same angles so they don't keep the
            // entity's earlier rotation.
            e.f_19859_ = yaw;
            e.f_19860_ = pitch;
        }
    }
}
