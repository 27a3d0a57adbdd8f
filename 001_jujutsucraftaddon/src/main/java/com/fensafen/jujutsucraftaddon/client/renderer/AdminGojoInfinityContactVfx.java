/*
 * Client-side visuals and state for Infinity contacts, fed by effect messages from
 * AdminGojoClientSync and keyed by an id prefix. Contact effects become short-lived records that
 * are drawn as rings and lines after particles, and they also spawn particles and notify the rig
 * state. Hold and release effects keep a per-entity beam hold that is pushed to
 * AdminGojoStateManager each client tick until it expires or is released. All shared state is
 * static and belongs to one client level, and it is wiped when the level changes. A separate
 * boundary sphere is drawn with a shader loaded at shader registration around players whose synced
 * state intercepts hostile attacks. register() wires the message receiver and the tick listener,
 * while rendering and shader loading are wired through the nested subscriber classes.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.AdminGojoClientSync;
import com.fensafen.jujutsucraftaddon.network.AdminGojoStateSyncMessage;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class AdminGojoInfinityContactVfx {
    /**
     * Effect ids start with one of these prefixes; receive dispatches on them, and parseEffectIds
     * reads the rest as "source:entity" or as a bare entity id.
     */
    private static final String EFFECT_PREFIX = "infinity_contact:";
    private static final String HOLD_PREFIX = "infinity_hold:";
    private static final String RELEASE_PREFIX = "infinity_release:";
    /**
     * Kept in arrival order, so index 0 is the oldest and is evicted first when the cap is
     * reached; expired entries are dropped in onClientTick.
     */
    private static final List<Contact> CONTACTS = new ArrayList<>();
    /**
     * Keyed by the contact entity id, so a new hold for the same entity replaces the earlier one.
     */
    private static final Map<Integer, ClientBeamHold> BEAM_HOLDS = new HashMap<>();
    /**
     * The level the collections belong to; comparing it with the current level detects a world
     * change.
     */
    private static ClientLevel activeLevel;
    /**
     * Per-tick admission counter; Long.MIN_VALUE makes the first comparison differ from any real
     * game time.
     */
    private static long lastReceiveTick = Long.MIN_VALUE;
    private static int receivedThisTick;
    /**
     * Filled by the ShaderRegistration callback; while it is null, renderIdleBoundary draws
     * nothing.
     */
    private static ShaderInstance boundaryShader;

    /**
     * Guards register so that repeated calls don't add a second receiver or tick listener.
     */
    private static boolean registered;

    private AdminGojoInfinityContactVfx() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Rendering is not hooked here; ForgeEvents subscribes it through its annotation.
        AdminGojoClientSync.registerEffectReceiver(AdminGojoInfinityContactVfx::receive);
        MinecraftForge.EVENT_BUS.addListener(AdminGojoInfinityContactVfx::onClientTick);
    }

    /**
     * Entry point for every synced effect; ids without one of the three prefixes are ignored
     * before any level access.
     */
    private static void receive(AdminGojoClientSync.EffectData effect) {
        if (effect == null) {
            return;
        }
        boolean contactEffect = effect.effectId().startsWith(EFFECT_PREFIX);
        boolean holdEffect = effect.effectId().startsWith(HOLD_PREFIX);
        boolean releaseEffect = effect.effectId().startsWith(RELEASE_PREFIX);
        if (!contactEffect && !holdEffect && !releaseEffect) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Clears contacts and holds from a previous world so they are neither drawn nor reapplied
        // in the new one.
        if (activeLevel != level) {
            CONTACTS.clear();
            BEAM_HOLDS.clear();
            activeLevel = level;
            lastReceiveTick = Long.MIN_VALUE;
            receivedThisTick = 0;
        }
        if (holdEffect) {
            receiveBeamHold(level, effect);
            return;
        }
        if (releaseEffect) {
            releaseBeamHold(level, effect);
            return;
        }
        // When parsing fails both ids come back as -1.
        ContactIds ids = parseEffectIds(effect.effectId(), EFFECT_PREFIX);

        Entity projectile = level.getEntity(ids.contactEntityId());
        // Direction falls back in three steps: the projectile's velocity, then the ray from the
        // source's eye to the centre, then +Z. For example, with a still projectile, an eye at
        // (0,1.6,0) and a centre at (0,1.6,2), the direction is (0,0,2), which normalizes to
        // (0,0,1).
        Vec3 direction = projectile == null ? Vec3.ZERO : projectile.getDeltaMovement();
        Vec3 center = new Vec3(effect.x(), effect.y(), effect.z());
        // If the source id does not resolve to a player, the nearest player with admin Gojo
        // enabled is used; this can still be null.
        Player source = level.getEntity(ids.sourcePlayerId()) instanceof Player player
                ? player : nearestAdminGojo(level, center);
        // The check uses squared length, so 1.0E-6 means a speed below 0.001 blocks per tick
        // counts as no motion.
        if (direction.lengthSqr() < 1.0E-6D && source != null) {
            direction = center.subtract(source.getEyePosition());
        }
        if (direction.lengthSqr() < 1.0E-6D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }

        // Quality 0..2 selects the particle count, ring segments and extra geometry here and in
        // drawContact.
        int quality = Mth.clamp(
                GameChangeManager.getValueInt("admin_gojo.infinity.contact_vfx_quality", 1), 0, 2);
        long start = level.getGameTime();
        // This cap bounds both the arrivals accepted per game tick and the size of the stored
        // list.
        int maxActive = Mth.clamp(
                GameChangeManager.getValueInt("admin_gojo.infinity.contact_vfx_max_active", 32), 1, 128);
        // Limit how many contacts are accepted within a single game tick
        if (lastReceiveTick != start) {
            lastReceiveTick = start;
            receivedThisTick = 0;
        }
        // Once maxActive contacts have arrived in the same game tick, further ones are dropped
        // completely, with no particles and no rig update.
        if (receivedThisTick >= maxActive) {
            return;
        }
        receivedThisTick++;
        // Evicts the oldest contacts so that adding one keeps the list at or below maxActive.
        while (CONTACTS.size() >= maxActive) {
            CONTACTS.remove(0);
        }
        // Visual lifetime is clamped to 5..9 ticks, so a durationTicks of 20 ends at start+9. The
        // radius is floored at 0.05.
        CONTACTS.add(new Contact(center, direction.normalize(), start,
                start + Mth.clamp(effect.durationTicks(), 5, 9),
                Math.max(0.05F, effect.radius()), effect.color(), quality));
        spawnParticles(level, center, direction.normalize(), quality);
        // The rig state gets the unclamped durationTicks, not the shortened visual lifetime.
        AdminGojoRigState.contact(source, effect.durationTicks());
    }

    private static void receiveBeamHold(ClientLevel level, AdminGojoClientSync.EffectData effect) {
        ContactIds ids = parseEffectIds(effect.effectId(), HOLD_PREFIX);
        // A negative id comes from a failed parse; such holds are ignored.
        if (ids.contactEntityId() < 0) {
            return;
        }
        long now = level.getGameTime();
        // The radius field carries the suppression delay in ticks for hold effects
        long suppressAt = now + Mth.clamp(Math.round(effect.radius()), 0, 4);
        ClientBeamHold hold = new ClientBeamHold(
                new Vec3(effect.x(), effect.y(), effect.z()),
                suppressAt,
                now + Math.max(1, effect.durationTicks()) + 4L);
        BEAM_HOLDS.put(ids.contactEntityId(), hold);
        // Applied at once so the hold takes effect before the next client tick.
        applyBeamHold(level, ids.contactEntityId(), hold);
    }

    /**
     * Does nothing if the entity isn't loaded; onClientTick calls this again every tick while the
     * hold lives, so a later-loaded entity still gets it.
     */
    private static void applyBeamHold(ClientLevel level, int entityId, ClientBeamHold hold) {
        Entity carrier = level.getEntity(entityId);
        if (carrier != null) {
            AdminGojoStateManager.markClientBeamHold(
                    carrier, hold.stopPosition(), hold.suppressAt());
        }
    }

    /**
     * Drops the stored hold and clears the entity's state at the release position given in the
     * effect. The entity lookup result is passed on even if it is null.
     */
    private static void releaseBeamHold(ClientLevel level, AdminGojoClientSync.EffectData effect) {
        ContactIds ids = parseEffectIds(effect.effectId(), RELEASE_PREFIX);
        if (ids.contactEntityId() < 0) {
            return;
        }
        BEAM_HOLDS.remove(ids.contactEntityId());
        AdminGojoStateManager.clearClientBeamHold(
                level.getEntity(ids.contactEntityId()),
                new Vec3(effect.x(), effect.y(), effect.z()));
    }

    /**
     * Assumes the caller has already checked the prefix. Examples: "12:34" gives (12,34), "34"
     * gives (-1,34), and "x" gives (-1,-1).
     */
    private static ContactIds parseEffectIds(String effectId, String prefix) {
        String encoded = effectId.substring(prefix.length());
        int separator = encoded.indexOf(':');
        try {
            if (separator >= 0) {
                return new ContactIds(
                        Integer.parseInt(encoded.substring(0, separator)),
                        Integer.parseInt(encoded.substring(separator + 1)));
            }
            return new ContactIds(-1, Integer.parseInt(encoded));
        } catch (NumberFormatException ignored) {
            return new ContactIds(-1, -1);
        }
    }

    /**
     * Compares squared distances; returns null when no player in the level has admin Gojo enabled.
     */
    private static Player nearestAdminGojo(ClientLevel level, Vec3 center) {
        Player nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Player player : level.players()) {
            AdminGojoStateSyncMessage.PlayerState state =
                    AdminGojoClientSync.state(player.getUUID());
            if (state == null || !state.adminGojoEnabled()) {
                continue;
            }
            double distance = player.distanceToSqr(center);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Places 4, 8 or 13 motionless particles on a circle in the plane perpendicular to the
     * direction. The radius cycles with index%3 through 0.08, 0.16 and 0.24.
     */
    private static void spawnParticles(ClientLevel level, Vec3 center, Vec3 direction,
                                       int quality) {
        int count = quality == 0 ? 4 : quality == 1 ? 8 : 13;
        Vec3 tangent = tangent(direction);
        Vec3 bitangent = direction.cross(tangent).normalize();
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count;
            double radius = 0.08D + 0.16D * (index % 3) / 2.0D;
            Vec3 offset = tangent.scale(Math.cos(angle) * radius)
                    .add(bitangent.scale(Math.sin(angle) * radius));
            level.addParticle(quality == 2
                            ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                    center.x + offset.x, center.y + offset.y, center.z + offset.z,
                    0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Works only in the END phase. It resets all state when the level is gone or has changed,
     * expires contacts, and either clears or reapplies each beam hold.
     */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != activeLevel) {
            CONTACTS.clear();
            BEAM_HOLDS.clear();
            activeLevel = level;
            lastReceiveTick = Long.MIN_VALUE;
            receivedThisTick = 0;
            return;
        }
        long now = level.getGameTime();
        // The end tick is exclusive: a contact ending at tick 100 is gone once the game time
        // reaches 100.
        CONTACTS.removeIf(contact -> contact.endTick() <= now);
        BEAM_HOLDS.entrySet().removeIf(entry -> {
            ClientBeamHold hold = entry.getValue();
            if (hold.endTick() <= now) {
                // Expired holds are cleared in the state manager before they are removed from the
                // map.
                AdminGojoStateManager.clearClientBeamHold(level.getEntity(entry.getKey()));
                return true;
            }
            applyBeamHold(level, entry.getKey(), hold);
            return false;
        });
    }

    /**
     * Runs once per frame at the AFTER_PARTICLES stage. The boundary is drawn before the empty
     * check, so it still shows with no contacts. Every contact goes into one DEBUG_LINES batch,
     * and the render state is restored in finally.
     */
    private static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        renderIdleBoundary(event, minecraft);
        if (CONTACTS.isEmpty()) {
            return;
        }

        long now = minecraft.level.getGameTime();
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.lineWidth(1.5F);
        try {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            BufferBuilder buffer = Tesselator.getInstance().getBuilder();
            buffer.begin(VertexFormat.Mode.DEBUG_LINES,
                    DefaultVertexFormat.POSITION_COLOR);
            // Iterates a copy of the list taken before the loop.
            for (Contact contact : List.copyOf(CONTACTS)) {
                // Progress adds the partial tick for smooth fading. With a duration of 9 and 3.5
                // elapsed ticks, progress is about 0.39 and opacity about 0.61.
                float duration = Math.max(1.0F, contact.endTick() - contact.startTick());
                float progress = Mth.clamp(((now - contact.startTick()) + partialTick) / duration,
                        0.0F, 1.0F);
                float opacity = 1.0F - progress;
                poseStack.pushPose();
                try {
                    // Translates to the contact centre relative to the camera, so drawContact
                    // works in offsets around the origin.
                    poseStack.translate(contact.center().x - camera.x,
                            contact.center().y - camera.y, contact.center().z - camera.z);
                    Matrix4f matrix = poseStack.last().pose();
                    drawContact(buffer, matrix, contact, progress, opacity);
                } finally {
                    poseStack.popPose();
                }
            }
            BufferUploader.drawWithShader(buffer.end());
        } finally {
            RenderSystem.lineWidth(1.0F);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Quality 0 turns the boundary off, and nothing is drawn until the shader has been registered.
     */
    private static void renderIdleBoundary(RenderLevelStageEvent event, Minecraft minecraft) {
        int quality = Mth.clamp(GameChangeManager.getValueInt(
                "admin_gojo.infinity.contact_vfx_quality", 1), 0, 2);
        ShaderInstance shader = boundaryShader;
        if (quality == 0 || shader == null) {
            return;
        }
        List<? extends Player> activePlayers = minecraft.level.players().stream()
                .filter(AdminGojoInfinityContactVfx::hasActiveBoundary)
                .toList();
        if (activePlayers.isEmpty()) {
            return;
        }

        float partialTick = event.getPartialTick();
        // The radius has a floor of 0.1 and both alphas are clamped to 0..1. At quality 1 the
        // distortion is cut to 65%.
        float radius = (float) Math.max(0.1D,
                GameChangeManager.getValue("admin_gojo.infinity.boundary_radius", 1.25D));
        float idleAlpha = (float) Mth.clamp(
                GameChangeManager.getValue("admin_gojo.infinity.boundary_idle_alpha", 0.004D), 0.0D, 1.0D);
        float rimAlpha = (float) Mth.clamp(
                GameChangeManager.getValue("admin_gojo.infinity.boundary_rim_alpha", 0.035D), 0.0D, 1.0D);
        float distortion = (float) Math.max(0.0D,
                GameChangeManager.getValue("admin_gojo.infinity.boundary_distortion_strength", 0.018D));
        if (quality == 1) {
            distortion *= 0.65F;
        }
        int packedColor = GameChangeManager.getValueInt("admin_gojo.infinity.contact_vfx_color", 0xDDF7FF);
        // Unpacks 0xRRGGBB; the default 0xDDF7FF gives about 0.867, 0.969 and 1.0.
        float red = ((packedColor >> 16) & 0xFF) / 255.0F;
        float green = ((packedColor >> 8) & 0xFF) / 255.0F;
        float blue = (packedColor & 0xFF) / 255.0F;
        // Game ticks plus the partial tick, divided by 20, giving time in seconds at 20 ticks per
        // second.
        shader.safeGetUniform("JjkuTime").set((minecraft.level.getGameTime() + partialTick) / 20.0F);
        shader.safeGetUniform("DistortionStrength").set(distortion);
        shader.safeGetUniform("BaseAlpha").set(idleAlpha);
        shader.safeGetUniform("RimAlpha").set(rimAlpha);
        shader.safeGetUniform("RimColor").set(red, green, blue);
        Vec3 camera = event.getCamera().getPosition();
        Matrix4f matrix = event.getPoseStack().last().pose();
        // Quality 1 builds 8×16 = 128 quads per sphere, and quality 2 builds 12×24 = 288.
        int latitudeSegments = quality == 1 ? 8 : 12;
        int longitudeSegments = quality == 1 ? 16 : 24;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        try {
            RenderSystem.setShader(() -> shader);
            BufferBuilder buffer = Tesselator.getInstance().getBuilder();
            buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (Player player : activePlayers) {
                // The centre is the interpolated eye position relative to the camera; the pose
                // matrix is used without translation.
                Vec3 center = player.getEyePosition(partialTick).subtract(camera);
                drawBoundarySphere(buffer, matrix, center, radius,
                        latitudeSegments, longitudeSegments);
            }
            BufferUploader.drawWithShader(buffer.end());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * True only for players whose synced state exists, has admin Gojo enabled, and uses an
     * Infinity mode that intercepts hostile attacks.
     */
    private static boolean hasActiveBoundary(Player player) {
        AdminGojoStateSyncMessage.PlayerState state =
                AdminGojoClientSync.state(player.getUUID());
        return state != null && state.adminGojoEnabled()
                && state.infinityMode().interceptsHostileAttacks();
    }

    /**
     * Theta runs from -π/2 to π/2 and phi from 0 to 2π. Each cell emits four corners in winding
     * order to make one quad.
     */
    private static void drawBoundarySphere(BufferBuilder buffer, Matrix4f matrix,
                                           Vec3 center, float radius,
                                           int latitudeSegments, int longitudeSegments) {
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            double theta0 = -Math.PI / 2.0D + Math.PI * latitude / latitudeSegments;
            double theta1 = -Math.PI / 2.0D + Math.PI * (latitude + 1) / latitudeSegments;
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                double phi0 = Mth.TWO_PI * longitude / longitudeSegments;
                double phi1 = Mth.TWO_PI * (longitude + 1) / longitudeSegments;
                drawBoundaryVertex(buffer, matrix, center, radius,
                        theta0, phi0);
                drawBoundaryVertex(buffer, matrix, center, radius,
                        theta1, phi0);
                drawBoundaryVertex(buffer, matrix, center, radius,
                        theta1, phi1);
                drawBoundaryVertex(buffer, matrix, center, radius,
                        theta0, phi1);
            }
        }
    }

    /**
     * The vertex colour carries the unit normal remapped from -1..1 to 0..1, so the top pole gets
     * (0.5, 1, 0.5) and full alpha.
     */
    private static void drawBoundaryVertex(BufferBuilder buffer, Matrix4f matrix,
                                           Vec3 center, float radius,
                                           double theta, double phi) {
        double horizontal = Math.cos(theta);
        float normalX = (float) (horizontal * Math.cos(phi));
        float normalY = (float) Math.sin(theta);
        float normalZ = (float) (horizontal * Math.sin(phi));
        buffer.vertex(matrix,
                        (float) center.x + normalX * radius,
                        (float) center.y + normalY * radius,
                        (float) center.z + normalZ * radius)
                .color(normalX * 0.5F + 0.5F, normalY * 0.5F + 0.5F,
                        normalZ * 0.5F + 0.5F, 1.0F)
                .endVertex();
    }

    /**
     * Geometry lies in the plane perpendicular to the contact direction, and the radius grows from
     * 72% to 100% as progress goes from 0 to 1. Quality 1 adds a smaller rippling ring and an
     * axial line, and quality 2 adds an outer ring and six radial spokes.
     */
    private static void drawContact(BufferBuilder buffer, Matrix4f matrix, Contact contact,
                                    float progress, float opacity) {
        Vec3 normal = contact.direction();
        Vec3 tangent = tangent(normal);
        Vec3 bitangent = normal.cross(tangent).normalize();
        int segments = contact.quality() == 0 ? 24 : contact.quality() == 1 ? 32 : 44;
        float radius = contact.radius() * (0.72F + 0.28F * progress);
        drawRing(buffer, matrix, tangent, bitangent, normal, radius, 0.0F, 0.0F,
                segments, contact.color(), opacity);
        if (contact.quality() >= 1) {
            drawRing(buffer, matrix, tangent, bitangent, normal, radius * 0.7F,
                    0.025F, 0.035F * Mth.sin(progress * Mth.TWO_PI), segments,
                    contact.color(), opacity * 0.52F);
            drawLine(buffer, matrix, normal.scale(-radius * 0.65F),
                    normal.scale(radius * 0.65F), contact.color(), opacity * 0.38F);
        }
        if (contact.quality() >= 2) {
            drawRing(buffer, matrix, tangent, bitangent, normal, radius * 1.14F,
                    -0.018F, 0.022F, segments, contact.color(), opacity * 0.42F);
            for (int index = 0; index < 6; index++) {
                double angle = Math.PI * 2.0D * index / 6.0D;
                Vec3 direction = tangent.scale(Math.cos(angle))
                        .add(bitangent.scale(Math.sin(angle)));
                drawLine(buffer, matrix, direction.scale(radius * 0.78F),
                        direction.scale(radius * 1.28F), contact.color(), opacity * 0.72F);
            }
        }
    }

    /**
     * Emits segments line pairs. The last point, at angle 2π, lands back on the first, which
     * closes the ring.
     */
    private static void drawRing(BufferBuilder buffer, Matrix4f matrix, Vec3 tangent,
                                 Vec3 bitangent, Vec3 normal, float radius,
                                 float normalOffset, float ripple, int segments,
                                 int color, float alpha) {
        Vec3 previous = pointOnRing(tangent, bitangent, normal, radius, normalOffset,
                ripple, 0.0D);
        for (int index = 1; index <= segments; index++) {
            double angle = Math.PI * 2.0D * index / segments;
            Vec3 current = pointOnRing(tangent, bitangent, normal, radius, normalOffset,
                    ripple, angle);
            drawLine(buffer, matrix, previous, current, color, alpha);
            previous = current;
        }
    }

    /**
     * Offsets each point along the normal by a constant shift plus a three-lobed ripple.
     */
    private static Vec3 pointOnRing(Vec3 tangent, Vec3 bitangent, Vec3 normal, float radius,
                                    float normalOffset, float ripple, double angle) {
        double wave = normalOffset
                + ripple * Math.sin(angle * 3.0D);
        return tangent.scale(Math.cos(angle) * radius)
                .add(bitangent.scale(Math.sin(angle) * radius))
                .add(normal.scale(wave));
    }

    /**
     * Each call adds exactly two vertices, which keeps the DEBUG_LINES batch paired.
     */
    private static void drawLine(BufferBuilder buffer, Matrix4f matrix, Vec3 from, Vec3 to,
                                 int color, float alpha) {
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        buffer.vertex(matrix, (float) from.x, (float) from.y, (float) from.z)
                .color(red, green, blue, alpha).endVertex();
        buffer.vertex(matrix, (float) to.x, (float) to.y, (float) to.z)
                .color(red, green, blue, alpha).endVertex();
    }

    /**
     * Uses world up as the reference unless the normal is nearly vertical (|y| ≥ 0.9); this keeps
     * the cross product from collapsing toward zero.
     */
    private static Vec3 tangent(Vec3 normal) {
        Vec3 reference = Math.abs(normal.y) < 0.9D
                ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        return reference.cross(normal).normalize();
    }

    /**
     * Snapshot of one contact at arrival: the centre, the unit direction, the tick window with an
     * exclusive end, and the visual settings.
     */
    private record Contact(Vec3 center, Vec3 direction, long startTick, long endTick,
                           float radius,
                           int color, int quality) {
    }

    /**
     * sourcePlayerId is -1 when the id has no separator.
     */
    private record ContactIds(int sourcePlayerId, int contactEntityId) {
    }

    /**
     * The stop position and suppression tick passed to the state manager, plus the tick at which
     * the hold expires.
     */
    private record ClientBeamHold(Vec3 stopPosition, long suppressAt, long endTick) {
    }

    /**
     * Subscribed on the mod bus, where shader registration happens. The loaded infinity_boundary
     * shader is stored through the callback.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ShaderRegistration {
        private ShaderRegistration() {
        }

        @SubscribeEvent
        public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(
                            event.getResourceProvider(),
                            new ResourceLocation("jujutsucraftaddon", "infinity_boundary"),
                            DefaultVertexFormat.POSITION_COLOR),
                    shader -> boundaryShader = shader);
        }
    }

    /**
     * Subscribed on the Forge bus so that level rendering stages reach render.
     */
    @Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE,
            value = Dist.CLIENT)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent event) {
            render(event);
        }
    }
}
