/*
 * Simulates two three-bone coat tails for each qualifying player on the client and applies their
 * angles to model bones when rendering. A tick listener keeps a CoatState per player with a left
 * and a right SpringBoneChain. It feeds them the player's motion, a shared wind signal and an
 * optional delayed forward pulse, gated by PhysicsLod. apply writes the chains' interpolated
 * angles on top of each bone's initial rotation. State is cleared when the client level changes or
 * goes away, and register must be called before any player is simulated.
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
public final class CoatPhysics {

    public static final String[] RIGHT_TAIL = {
            "coat_right_0", "coat_right_1", "coat_right_2"
    };

    public static final String[] LEFT_TAIL = {
            "coat_left_0", "coat_left_1", "coat_left_2"
    };

    private static final int SEGMENTS = 3;
    /**
     * Frequencies of the two wind terms per wind tick. WIND_PHASE_OFFSET shifts one tail's wind
     * relative to the other.
     */
    private static final float WIND_FREQUENCY_A = 0.037F;
    private static final float WIND_FREQUENCY_B = 0.011F;
    private static final float WIND_PHASE_OFFSET = 1.7F;

    private static final Map<Player, CoatState> STATES = new IdentityHashMap<>();
    private static Predicate<Player> wearsCoat = player -> false;
    private static ClientLevel simulatedLevel;
    /**
     * Shared by all players, so every coat gets the same wind at a given tick. It also serves as
     * the LOD tick counter.
     */
    private static int windTicks;
    private static boolean registered;

    private CoatPhysics() {
    }

    public static void register(Predicate<Player> coatPredicate) {
        wearsCoat = coatPredicate == null ? player -> false : coatPredicate;
        if (registered) return;
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(CoatPhysics::onClientTick);
    }

    public static void resetAll() {
        STATES.clear();
        simulatedLevel = null;
    }

    /**
     * A negative delay is raised to 0, which fires on the next simulated tick. The delay counts
     * simulated ticks, so at HALF detail it takes longer in real time.
     */
    public static void pulse(Player wearer, int delayTicks) {
        CoatState state = wearer == null ? null : STATES.get(wearer);
        if (state != null) state.pulseDelay = Math.max(0, delayTicks);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            resetAll();
            return;
        }
        if (level != simulatedLevel) {
            resetAll();
            simulatedLevel = level;
        }
        if (minecraft.m_91104_()) return;
        // Does not advance on ticks that return early above, so the wind holds still on those
        // ticks.
        windTicks++;
        STATES.keySet().removeIf(player -> player.m_213877_() || !wearsCoat.test(player));
        for (Player player : level.m_6907_()) {
            if (!wearsCoat.test(player)) continue;
            CoatState state = STATES.computeIfAbsent(player, CoatState::new);
            if (!state.sample(player)) continue;
            if (!PhysicsLod.shouldSimulate(player, windTicks, state.lodPhase)) continue;
            state.tick();
        }
    }

    /**
     * Adds two Mth.m_14031_ terms, the second at half weight with phase × 1.3, and scales the sum
     * by an amplitude read each call with default 0.004.
     */
    private static float wind(float phase) {
        float amp = (float) GameChangeManager.getValue(
                "admin_gojo.rig.coat_wind_amplitude", 0.004D);
        return (Mth.m_14031_(windTicks * WIND_FREQUENCY_A + phase)
                + 0.5F * Mth.m_14031_(windTicks * WIND_FREQUENCY_B + phase * 1.3F)) * amp;
    }

    public static void apply(String modelId, Entity wearer, float partialTick,
                              Function<String, CoreGeoBone> boneLookup) {
        CoatState state = wearer instanceof Player player ? STATES.get(player) : null;
        if (state == null || boneLookup == null) return;
        float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        // Both tails report missing bones under the same modelId, but only the first warnOnce call
        // for a model can log, so the left tail's missing bones are never logged.
        applyChain(modelId, RIGHT_TAIL, state.right, alpha, boneLookup);
        applyChain(modelId, LEFT_TAIL, state.left, alpha, boneLookup);
    }

    private static void applyChain(String modelId, String[] bones, SpringBoneChain chain, float alpha,
                                    Function<String, CoreGeoBone> lookup) {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < bones.length; i++) {
            CoreGeoBone bone = lookup.apply(bones[i]);
            if (bone == null) {
                missing.add(bones[i]);
                continue;
            }
            bone.setRotX(bone.getInitialSnapshot().getRotX() + chain.renderAngleX(i, alpha));
            // Z is subtracted here, while the hair code adds it.
            bone.setRotZ(bone.getInitialSnapshot().getRotZ() - chain.renderAngleZ(i, alpha));
        }
        PhysicsBoneWarnings.warnOnce(modelId, missing);
    }

    private static final class CoatState {
        /**
         * Each newChain call reads the tuning values again, so both chains take the values current
         * when the state is created.
         */
        private final SpringBoneChain right = newChain();
        private final SpringBoneChain left = newChain();
        private final PlayerMotionSample motion = new PlayerMotionSample();
        private final int lodPhase;
        /**
         * -1 means no pulse is pending, and 0 means it fires on the next simulated tick.
         */
        private int pulseDelay = -1;

        private CoatState(Player player) {
            lodPhase = player.m_20148_().hashCode() & 1;
        }

        private static SpringBoneChain newChain() {
            return new SpringBoneChain(
                    SEGMENTS,
                    (float) GameChangeManager.getValue("admin_gojo.rig.coat_segment_length", 0.1875D),
                    (float) GameChangeManager.getValue("admin_gojo.rig.coat_stiffness", 26.0D),
                    (float) GameChangeManager.getValue("admin_gojo.rig.coat_drag", 0.45D),
                    (float) GameChangeManager.getValue("admin_gojo.rig.coat_gravity", 9.8D)
            );
        }

        private boolean sample(Player player) {
            motion.sample(player);
            if (!motion.isDiscontinuity()) return true;
            right.reset();
            left.reset();
            pulseDelay = -1;
            return false;
        }

        private void tick() {
            float pulseZ = 0.0F;
            // Example: after pulse(p, 2), simulated ticks count 2→1 and 1→0, and the third adds
            // 0.045 to forward once and returns to idle.
            if (pulseDelay == 0) {
                pulseZ = 0.045F;
                pulseDelay = -1;
            } else if (pulseDelay > 0) {
                pulseDelay--;
            }
            // The right tail takes wind(0) sideways and wind(offset) forward, and the left tail
            // takes them the other way round, so the tails sway out of step. The last argument is
            // always 0 here.
            right.tick(motion.sideways() + wind(0.0F), motion.vertical(),
                    motion.forward() + wind(WIND_PHASE_OFFSET) + pulseZ, motion.turnRate(), 0.0F);
            left.tick(motion.sideways() + wind(WIND_PHASE_OFFSET), motion.vertical(),
                    motion.forward() + wind(0.0F) + pulseZ, motion.turnRate(), 0.0F);
        }
    }
}
