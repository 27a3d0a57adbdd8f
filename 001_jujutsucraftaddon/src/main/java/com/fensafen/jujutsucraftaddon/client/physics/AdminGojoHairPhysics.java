/*
 * Drives per-player spring physics for five hair strands of four bones each on the client, then
 * writes the result into model bones at render time. A client tick listener keeps one HairState
 * per qualifying player in a shared static map, samples that player's motion, and steps each
 * strand's SpringBoneChain when PhysicsLod allows. apply later reads those chains and adds their
 * interpolated angles to each bone's initial rotation. register must run first, since the default
 * predicate matches no player. Changing or losing the client level clears every state.
 */
package com.fensafen.jujutsucraftaddon.client.physics;

import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

@OnlyIn(Dist.CLIENT)
public final class AdminGojoHairPhysics {

    /**
     * STRANDS × SEGMENTS gives 20 bone names, and each HairState holds STRANDS chains.
     */
    public static final int STRANDS = 5;
    public static final int SEGMENTS = 4;

    /**
     * Holds names of the form "hair_<strand>_<segment>", indexed [strand][segment], so "hair_2_0"
     * is the root bone of the middle strand.
     */
    private static final String[][] BONES = buildBoneNames();

    /** Strand roots in model pixels; divided by 16 at runtime. */
    private static final float[][] ROOT_PIXELS = {
            {-3.0F, 30.0F, 3.6F}, {-1.5F, 30.0F, 4.0F}, {0.0F, 30.0F, 4.0F},
            {1.5F, 30.0F, 4.0F}, {3.0F, 30.0F, 3.6F}
    };

    /**
     * Collider spheres in the same model-pixel space as ROOT_PIXELS. applyColliders converts them
     * into offsets relative to each strand root.
     */
    private static final float[][] BODY_COLLIDERS_PIXELS = {
            // x, y, z, radius
            {0.0F, 28.0F, 0.0F, 4.0F},
            {0.0F, 21.0F, -1.0F, 3.0F},
            {0.0F, 15.0F, -1.0F, 3.0F},
            {-6.0F, 22.0F, 0.0F, 2.0F},
            {-6.0F, 18.0F, 0.0F, 2.0F},
            {6.0F, 22.0F, 0.0F, 2.0F},
            {6.0F, 18.0F, 0.0F, 2.0F}
    };
    /**
     * One extra pixel is added to every collider radius.
     */
    private static final float COLLIDER_MARGIN = 1F / 16F;
    /**
     * Keyed by object identity, so a new Player object gets a fresh state even if it represents
     * the same player.
     */
    private static final Map<Player, HairState> STATES = new IdentityHashMap<>();
    private static Predicate<Player> wearsRig = player -> false;
    private static ClientLevel simulatedLevel;
    private static int tickCount;
    private static boolean registered;

    private AdminGojoHairPhysics() {
    }

    /**
     * Each call replaces the predicate, and null becomes "no one", but the tick listener is added
     * only on the first call.
     */
    public static void register(Predicate<Player> rigPredicate) {
        wearsRig = rigPredicate == null ? player -> false : rigPredicate;
        if (registered) return;
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(AdminGojoHairPhysics::onClientTick);
    }

    public static void resetAll() {
        STATES.clear();
        simulatedLevel = null;
    }

    /**
     * Only affects players that already have a state. It adds 0.055 to the vertical input for the
     * next two simulated ticks.
     */
    public static void pulse(Player player) {
        HairState state = player == null ? null : STATES.get(player);
        if (state != null) state.pulseTicks = 2;
    }

    /**
     * Missing bones are skipped and gathered for a single warning per model. Rotations are written
     * as snapshot plus offset, so nothing builds up across frames.
     */
    public static void apply(String modelId, Entity wearer, float partialTick,
                              Function<String, CoreGeoBone> lookup) {
        HairState state = wearer instanceof Player player ? STATES.get(player) : null;
        if (state == null || lookup == null) return;
        float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        List<String> missing = new ArrayList<>();
        for (int strand = 0; strand < STRANDS; strand++) {
            for (int segment = 0; segment < SEGMENTS; segment++) {
                String name = BONES[strand][segment];
                CoreGeoBone bone = lookup.apply(name);
                if (bone == null) {
                    missing.add(name);
                    continue;
                }
                SpringBoneChain chain = state.chains[strand];
                bone.setRotX(bone.getInitialSnapshot().getRotX() + chain.renderAngleX(segment, alpha));
                bone.setRotZ(bone.getInitialSnapshot().getRotZ() + chain.renderAngleZ(segment, alpha));
            }
        }
        PhysicsBoneWarnings.warnOnce(modelId, missing);
    }

    public static String[][] boneNames() {
        String[][] copy = new String[BONES.length][];
        for (int strand = 0; strand < BONES.length; strand++) copy[strand] = BONES[strand].clone();
        return copy;
    }

    private static String[][] buildBoneNames() {
        String[][] arr = new String[STRANDS][SEGMENTS];
        for (int strand = 0; strand < STRANDS; strand++) {
            for (int segment = 0; segment < SEGMENTS; segment++) {
                arr[strand][segment] = "hair_" + strand + "_" + segment;
            }
        }
        return arr;
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in two phases; only END is used, so the simulation steps once per
        // client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            resetAll();
            return;
        }
        // A new level object drops every state, so no Player from the old level stays in the map.
        if (level != simulatedLevel) {
            resetAll();
            simulatedLevel = level;
        }
        // This return comes before tickCount++, so the counter and the half-rate LOD schedule do
        // not move on these ticks.
        if (minecraft.m_91104_()) return;
        tickCount++;
        // Drops entries whose player no longer passes the predicate or for which m_213877_() is
        // true, so the map does not keep stale players.
        STATES.keySet().removeIf(player -> player.m_213877_() || !wearsRig.test(player));
        for (Player player : level.m_6907_()) {
            if (!wearsRig.test(player)) continue;
            HairState state = STATES.computeIfAbsent(player, HairState::new);
            // A discontinuity resets the chains and skips this tick, so a jump in position never
            // reaches the springs as velocity.
            if (!state.sample(player)) continue;
            if (!PhysicsLod.shouldSimulate(player, tickCount, state.lodPhase)) continue;
            state.tick(player);
        }
    }

    private static final class HairState {
        private final SpringBoneChain[] chains = new SpringBoneChain[STRANDS];
        private final PlayerMotionSample motion = new PlayerMotionSample();
        private final int lodPhase;
        private int pulseTicks;

        private HairState(Player player) {
            // Tuning values are read only when a state is created, so later changes affect only
            // players whose state is rebuilt.
            float segmentLength = (float) GameChangeManager.getValue("admin_gojo.rig.hair_segment_length", 0.1875D);
            float stiffness = (float) GameChangeManager.getValue("admin_gojo.rig.hair_stiffness", 60.0D);
            float drag = (float) GameChangeManager.getValue("admin_gojo.rig.hair_drag", 0.12D);
            float gravity = (float) GameChangeManager.getValue("admin_gojo.rig.hair_gravity", 9.8D);
            for (int strand = 0; strand < STRANDS; strand++) {
                chains[strand] = new SpringBoneChain(SEGMENTS, segmentLength,
                        stiffness * strandTuning(strand), drag, gravity);
            }
            applyColliders();
            // Yields 0 or 1, so players at HALF detail are spread across alternate ticks.
            lodPhase = player.m_20148_().hashCode() & 1;
        }

        private void applyColliders() {
            for (int strand = 0; strand < STRANDS; strand++) {
                float[] root = ROOT_PIXELS[strand];
                SpringBoneChain chain = chains[strand];
                chain.clearColliders();
                for (float[] body : BODY_COLLIDERS_PIXELS) {
                    // x and y are body minus root, but z is root minus body, so the depth axis is
                    // flipped. Example: strand 0 root (-3,30,3.6) and collider (0,28,0,r4) give
                    // (0.1875, -0.125, 0.225) with radius 0.3125.
                    chain.addCollider((body[0] - root[0]) / 16F, (body[1] - root[1]) / 16F,
                            (root[2] - body[2]) / 16F, body[3] / 16F + COLLIDER_MARGIN);
                }
            }
        }

        private static float strandTuning(int strand) {
            // Scales stiffness linearly from 0.9 for strand 0 to 1.1 for strand 4. With the
            // default 60 that gives 54, 57, 60, 63 and 66.
            return 0.9F + 0.2F * strand / (STRANDS - 1);
        }

        /**
         * Returns false after a discontinuity, once every chain is reset and any pending pulse is
         * cancelled.
         */
        private boolean sample(Player player) {
            motion.sample(player);
            if (!motion.isDiscontinuity()) return true;
            for (SpringBoneChain chain : chains) chain.reset();
            pulseTicks = 0;
            return false;
        }

        private void tick(Player player) {
            float pulse = pulseTicks > 0 ? 0.055F : 0.0F;
            if (pulseTicks > 0) pulseTicks--;
            for (SpringBoneChain chain : chains) {
                // The last argument is m_146909_() multiplied by π/180.
                chain.tick(motion.sideways(), motion.vertical() + pulse, motion.forward(),
                        motion.turnRate(), player.m_146909_() * 0.017453292F);
            }
        }
    }
}
