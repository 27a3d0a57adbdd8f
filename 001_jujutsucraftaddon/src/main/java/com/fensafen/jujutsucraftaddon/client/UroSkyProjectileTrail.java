/*
 * Builds client-side trails for projectiles bent by Fold sheets. At the end of each client tick,
 * every loaded style 1 sky entity's contact history is scanned, and each new projectile id and
 * contact tick pair starts a Track. While the bend window is open, the projectile's position is
 * sampled once per game tick. Samples older than the trail length are dropped. strokes turns each
 * track's samples into short interpolated segments with a fade alpha. TRACKS is the only state
 * shared between the tick and strokes.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroFoldVisualGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side trails of projectiles bent by Fold sheets, built from each sheet's contact history. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class UroSkyProjectileTrail {
    private UroSkyProjectileTrail() {}

    private record Sample(long tick, Vec3 position) {}

    /**
     * Samples run oldest first; at most one per game tick.
     */
    private static final class Track {
        final int projectileId;
        final long contactTick;
        final int bendTicks;
        final ArrayDeque<Sample> positions = new ArrayDeque<>();

        Track(int projectileId, long contactTick, int bendTicks) {
            this.projectileId = projectileId;
            this.contactTick = contactTick;
            this.bendTicks = bendTicks;
        }
    }

    public record Stroke(Vec3 from, Vec3 to, float alpha) {}

    /**
     * Weak keys let entries drop once a sky entity is otherwise unreachable. tick also purges
     * removed entities and those from another level.
     */
    private static final Map<UroSkySurfaceEntity, List<Track>> TRACKS = new WeakHashMap<>();

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // No level means no world is loaded, so all tracks are discarded.
        if (level == null) {
            TRACKS.clear();
            return;
        }
        long now = level.m_46467_();
        TRACKS.entrySet().removeIf(entry -> entry.getKey().m_213877_()
                || entry.getKey().m_9236_() != level);
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof UroSkySurfaceEntity sky) || sky.style() != 1) continue;
            List<Track> tracks = TRACKS.computeIfAbsent(sky, ignored -> new ArrayList<>());
            ListTag history = sky.contactHistory();
            for (int i = 0; i < history.size(); i++) {
                CompoundTag contact = history.m_128728_(i);
                int id = contact.m_128451_("id");
                long contactTick = contact.m_128454_("tick");
                // Skips contacts whose bend and trail time has passed or that already have a
                // track. For example, contact 100, bend 10 and trail 20 are ignored after tick
                // 130.
                if (now > contactTick + contact.m_128451_("bend") + sky.foldTrailTicks()
                        || tracks.stream().anyMatch(track ->
                        track.contactTick == contactTick && track.projectileId == id)) continue;
                tracks.add(new Track(id, contactTick, contact.m_128451_("bend")));
            }
            // Same expiry limit as above, applied to existing tracks.
            tracks.removeIf(track -> now > track.contactTick + track.bendTicks + sky.foldTrailTicks());
            for (Track track : tracks) {
                // Samples only inside the bend window, from contactTick to contactTick plus
                // bendTicks inclusive.
                if (now > track.contactTick + track.bendTicks || now < track.contactTick) continue;
                Entity projectile = level.m_6815_(track.projectileId);
                if (projectile == null || projectile.m_213877_()) continue;
                // Guards against adding a second sample in the same game tick.
                if (track.positions.isEmpty() || track.positions.getLast().tick != now) {
                    track.positions.addLast(new Sample(now, projectile.m_20182_()));
                }
                // Trims from the front, since samples are appended in tick order.
                while (!track.positions.isEmpty()
                        && now - track.positions.getFirst().tick > sky.foldTrailTicks()) {
                    track.positions.removeFirst();
                }
            }
        }
    }

    /**
     * Returns an empty list for a sky with no tracks; the list is freshly built on each call.
     */
    public static List<Stroke> strokes(UroSkySurfaceEntity sky) {
        List<Stroke> result = new ArrayList<>();
        List<Track> tracks = TRACKS.get(sky);
        if (tracks == null) return result;
        long now = sky.m_9236_().m_46467_();
        for (Track track : tracks) {
            // Copies the deque so samples can be indexed.
            List<Sample> samples = new ArrayList<>(track.positions);
            for (int i = 1; i < samples.size(); i++) {
                Sample previous = samples.get(i - 1);
                Sample current = samples.get(i);
                // Neighbour indices are clamped, so the first and last segments reuse their end
                // samples as outer control points.
                Vec3 before = samples.get(Math.max(0, i - 2)).position;
                Vec3 after = samples.get(Math.min(samples.size() - 1, i + 1)).position;
                // The whole segment fades by the age of its starting sample relative to the trail
                // length.
                float alpha = (float) UroFoldVisualGeometry.trailFade(
                        now - previous.tick, sky.foldTrailTicks());
                Vec3 lastPoint = previous.position;
                // Each segment is split into 8 strokes; for example, 5 samples make 4 segments and
                // 32 strokes.
                int subdivisions = 8;
                for (int part = 1; part <= subdivisions; part++) {
                    double t = part / (double) subdivisions;
                    Vec3 point = new Vec3(
                            UroFoldVisualGeometry.interpolate(
                                    before.f_82479_, previous.position.f_82479_, current.position.f_82479_,
                                    after.f_82479_, t),
                            UroFoldVisualGeometry.interpolate(
                                    before.f_82480_, previous.position.f_82480_, current.position.f_82480_,
                                    after.f_82480_, t),
                            UroFoldVisualGeometry.interpolate(
                                    before.f_82481_, previous.position.f_82481_, current.position.f_82481_,
                                    after.f_82481_, t));
                    result.add(new Stroke(lastPoint, point, alpha));
                    lastPoint = point;
                }
            }
        }
        return result;
    }
}
