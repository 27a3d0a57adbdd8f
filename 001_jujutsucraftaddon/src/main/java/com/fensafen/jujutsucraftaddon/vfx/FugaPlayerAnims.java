/*
 * Plays the Fuga charge and release keyframe poses on a per-player ModifierLayer on the client.
 * Layers are attached when PlayerAnimator builds a player's stack, or on first use through
 * layer(). At the end of each client tick, stale layers and states are dropped first. Then for
 * each player the body is turned toward the head, the charge starts while forming, and when
 * forming ends the code either switches to release (130 or more use ticks) or fades out. A release
 * is cleared at keyframe tick 28. releasedProjectile, freeze and clearFreeze drive the same layer
 * from outside, and reviewClock reads back its current tick.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Drives the Fuga charge and release animations on players through
 * PlayerAnimator's layered system. Charge starts while a player is forming
 * Fuga; a full charge is followed by the release pose, a shorter one fades
 * out.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FugaPlayerAnims {

    /**
     * Fade lengths in ticks for starting the charge, the release, cancelling a short charge and
     * clearing the layer.
     */
    private static final int CHARGE_BLEND_TICKS = 3;
    private static final int RELEASE_BLEND_TICKS = 2;
    private static final int CANCEL_BLEND_TICKS = 4;
    private static final int RESET_BLEND_TICKS = 3;

    private enum Phase { CHARGE, RELEASE }

    /**
     * Per-player progress: which phase the layer plays, plus the last use-tick count seen while
     * forming, which decides release or cancel.
     */
    private static final class State {
        Phase phase;
        /** useTicks() on the last tick the player was using. */
        int lastTicksUsing;
        State(Phase phase, int ticks) {
            this.phase = phase;
            this.lastTicksUsing = ticks;
        }
    }

    /**
     * Keyed weakly by player object, so a dropped player instance does not keep its layer alive; a
     * new instance with the same UUID gets its own entry.
     */
    private static final Map<AbstractClientPlayer, ModifierLayer<IAnimation>>
            LAYERS = new WeakHashMap<>();
    /**
     * Keyed by UUID so that the phase survives across player objects; it is cleared whenever the
     * client level object changes.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static ClientLevel lastLevel;

    static {
        // Add the Fuga layer to every newly created animation stack.
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register((player, stack) -> {
            // Registered at priority 1000, while the backfill in layer() uses 3000.
            ModifierLayer<IAnimation> layer =
                    new FugaBodyLayer();
            stack.addAnimLayer(1000, layer);
            LAYERS.put(player, layer);
        });
    }

    private FugaPlayerAnims() {
    }

    /** Loads the class so the static registration above runs. */
    public static void init() {
    }

    /**
     * Returns the cached layer, or creates one and adds it to the player's existing animation
     * stack.
     */
    public static ModifierLayer<IAnimation> layer(AbstractClientPlayer player) {
        return LAYERS.computeIfAbsent(player, p -> {
            ModifierLayer<IAnimation> layer =
                    new FugaBodyLayer();
            // Backfill for players whose animation stack already exists.
            PlayerAnimationAccess.getPlayerAnimLayer(p)
                    .addAnimLayer(3000, layer);
            return layer;
        });
    }

    /**
     * The keyframe player starts at the given tick and renders with the third-person model in
     * first person.
     */
    private static KeyframeAnimationPlayer player(
            KeyframeAnimation data, int tick) {
        return new KeyframeAnimationPlayer(data, tick)
                .setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL)
                .setFirstPersonConfiguration(new FirstPersonConfiguration(true, true, false, false));
    }

    /**
     * Forming counts only while m_213877_ is false for the player.
     */
    private static boolean using(AbstractClientPlayer p) {
        return !p.m_213877_() && FugaClient.forming(p);
    }

    /**
     * An entry is retired when there is no level, when the player is in another level or m_213877_
     * holds, or when a different player object with the same UUID is in the level's list. Its
     * animation is cleared before the entry is removed.
     */
    private static void retireLayers(ClientLevel level) {
        LAYERS.entrySet().removeIf(entry -> {
            AbstractClientPlayer player = entry.getKey();
            boolean retired = level == null || player.m_9236_() != level
                    || player.m_213877_()
                    || level.m_6907_().stream().anyMatch(current -> current != player
                            && current.m_20148_().equals(player.m_20148_()));
            if (!retired) {
                return false;
            }
            entry.getValue().setAnimation(null);
            return true;
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A new level starts with fresh states so no player inherits an
        // old charge phase.
        if (mc.f_91073_ != lastLevel) {
            STATES.clear();
            lastLevel = mc.f_91073_;
        }
        retireLayers(mc.f_91073_);
        // Retiring runs before this check, so a null level clears every layer even though the rest
        // of the tick is skipped.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        Set<UUID> present = mc.f_91073_.m_6907_().stream()
                .map(Entity::m_20148_)
                .collect(Collectors.toSet());
        // States of UUIDs no longer in the level are dropped, so a player who comes back starts
        // fresh.
        STATES.keySet().removeIf(id -> !present.contains(id));
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            ModifierLayer<IAnimation> layer = layer(p);
            if (layer == null) {
                continue;
            }
            UUID id = p.m_20148_();
            State state = STATES.get(id);

            // Frozen poses are left alone here, so a pose set by freeze() survives ticks without
            // state.
            if (state == null && !using(p) && layer.getAnimation() != null
                    && !(layer.getAnimation() instanceof FrozenAnimation)) {
                // A pose without tracked state is stale; fade it out.
                FugaFx.LOGGER.info("[VFX-Fuga] Pose ohne Zustand beendet: {}",
                        p.m_7755_().getString());
                layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(RESET_BLEND_TICKS, Ease.OUTCUBIC),
                        null);
            }

            if (using(p) || (state != null && state.phase == Phase.RELEASE)) {
                // Turn the body toward the head; at half speed during the
                // first ticks of forming.
                float previousBodyYaw = p.f_20883_;
                // Body yaw f_20883_ moves toward m_6080_ by the wrapped difference times the
                // weight; a 40-degree gap moves it 20 in the first three use ticks. f_20884_ keeps
                // the old value as the previous-frame yaw.
                float weight = using(p) && FugaClient.useTicks(p)
                        < 3 ? 0.5F : 1.0F;
                p.f_20883_ = previousBodyYaw
                        + Mth.m_14177_(p.m_6080_() - previousBodyYaw) * weight;
                p.f_20884_ = previousBodyYaw;
            }
            if (using(p) && (state == null || state.phase != Phase.RELEASE)) {
                int ticks = FugaClient.useTicks(p);
                // A new charge starts at the current use tick, so a restart lines up with how long
                // the player has already been forming.
                if (state == null || state.phase != Phase.CHARGE || !layer.isActive()) {
                    // Fresh charge: replace whatever the layer still plays.
                    layer.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(
                                    CHARGE_BLEND_TICKS, Ease.INOUTSINE),
                            new AimAnimation(p, player(FugaAnimations.FUGA_CHARGE, ticks),
                                    Phase.CHARGE));
                    // Storing the state makes later ticks only update lastTicksUsing until forming
                    // stops.
                    state = new State(Phase.CHARGE, ticks);
                    STATES.put(id, state);
                }
                // Remember how far the charge got.
                state.lastTicksUsing = ticks;
            } else if (state != null && state.phase == Phase.CHARGE) {
                // Charge ended: at 130 ticks or more play the release,
                // otherwise fade the charge out.
                if (state.lastTicksUsing >= 130) {
                    // Phase becomes RELEASE while the state is kept, so later ticks go to the
                    // release branch and keep turning the body; a charge that ended at 129 ticks
                    // would take the 4-tick cancel fade instead.
                    layer.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(
                                    RELEASE_BLEND_TICKS, Ease.OUTCUBIC),
                            new AimAnimation(p, player(FugaAnimations.FUGA_RELEASE, 0),
                                    Phase.RELEASE));
                    state.phase = Phase.RELEASE;
                } else {
                    layer.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(
                                    CANCEL_BLEND_TICKS, Ease.OUTCUBIC), null);
                    STATES.remove(id);
                }
            } else if (state != null && state.phase == Phase.RELEASE) {
                // Release reached tick 28 or the layer went inactive:
                // reset the layer.
                if (layer.getAnimation() instanceof AimAnimation release
                        && release.delegate.getTick() >= 28) {
                    // The release fades out once its keyframe tick reaches 28, and the state is
                    // dropped.
                    layer.replaceAnimationWithFade(
                            AbstractFadeModifier.standardFadeIn(
                                    RESET_BLEND_TICKS, Ease.OUTCUBIC), null);
                    STATES.remove(id);
                } else if (!layer.isActive()) {
                    // An inactive layer before tick 28 is cleared at once, with no fade.
                    layer.setAnimation(null);
                    STATES.remove(id);
                }
            }
        }
    }

    /**
     * Starts the release pose for a projectile younger than 28 ticks,
     * unless a release is already playing.
     */
    public static void releasedProjectile(AbstractClientPlayer player, int arrowAge) {
        // Projectiles aged 28 or more would be past the point where the tick loop ends a release,
        // so nothing starts.
        if (arrowAge >= 28) {
            return;
        }
        State state = STATES.get(player.m_20148_());
        if (state != null && state.phase == Phase.RELEASE) {
            return;
        }
        ModifierLayer<IAnimation> layer = layer(player);
        // The keyframe starts at the projectile age, so the pose matches a projectile seen late;
        // age 5 starts at tick 5, and negative ages start at 0.
        layer.replaceAnimationWithFade(
                AbstractFadeModifier.standardFadeIn(RELEASE_BLEND_TICKS, Ease.OUTCUBIC),
                new AimAnimation(player, player(FugaAnimations.FUGA_RELEASE, Math.max(0, arrowAge)),
                        Phase.RELEASE));
        // A RELEASE state means the tick loop ends this pose at keyframe tick 28 instead of
        // treating it as stale.
        STATES.put(player.m_20148_(), new State(Phase.RELEASE, 130));
    }

    /**
     * Wraps an animation without advancing it; every sample uses the fixed
     * partial tick instead of the render delta.
     */
    private record FrozenAnimation(IAnimation delegate, float partial)
            implements IAnimation {

        /**
         * The frozen pose stays fixed because its delegate is never ticked.
         */
        @Override
        public void tick() {
            // Deliberately no-op: the frozen pose never advances.
        }

        @Override
        public boolean isActive() {
            return delegate.isActive();
        }

        @Override
        public Vec3f get3DTransform(String modelName, TransformType type,
                                    float tickDelta, Vec3f value) {
            // Each sampling call passes the stored partial to the delegate in place of the frame
            // delta, so the pose does not move between frames.
            return delegate.get3DTransform(modelName, type, partial, value);
        }

        @Override
        public void setupAnim(float tickDelta) {
            delegate.setupAnim(partial);
        }

        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return delegate.getFirstPersonMode(partial);
        }

        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(
                float tickDelta) {
            return delegate.getFirstPersonConfiguration(partial);
        }
    }

    public record FreezeClock(int tick, float partial) {
        /**
         * Splits a time into a whole tick and a fraction; 12.75 gives tick 12 and partial 0.75,
         * while negative, NaN or infinite times give tick 0 and partial 0.
         */
        public static FreezeClock of(float time) {
            time = Float.isFinite(time) ? Math.max(0.0F, time) : 0.0F;
            int tick = (int) Math.floor(time);
            return new FreezeClock(tick, time - tick);
        }
    }

    /**
     * Animation tick of the current Fuga pose and whether it is the release;
     * the tick is NaN when no Fuga pose is active.
     */
    public record ReviewClock(float tick, boolean release) {}

    /**
     * A frozen pose is unwrapped and reports its stored partial; any other animation gives NaN.
     */
    public static ReviewClock reviewClock(AbstractClientPlayer player,
                                          float partialTick) {
        IAnimation current = layer(player).getAnimation();
        float partial = partialTick;
        if (current instanceof FrozenAnimation frozen) {
            current = frozen.delegate();
            partial = frozen.partial();
        }
        if (current instanceof AimAnimation aim) {
            // The tick comes from the keyframe player in both phases, even though a live charge
            // pose is drawn from the use clock.
            return new ReviewClock(aim.delegate.getTick() + partial,
                    aim.phase == Phase.RELEASE);
        }
        return new ReviewClock(Float.NaN, false);
    }

    public static boolean freeze(AbstractClientPlayer player, String phase,
                                 int tick) {
        // A whole tick freezes with partial 0.
        return freeze(player, phase, (float) tick);
    }

    /**
     * Pins the charge or release pose at the given tick; any other phase
     * clears the layer. Returns false only when the player has no layer.
     */
    public static boolean freeze(AbstractClientPlayer player, String phase,
                                 float tick) {
        ModifierLayer<IAnimation> layer = layer(player);
        if (layer == null) {
            return false;
        }
        // An unknown phase still returns true, because the player has a layer.
        if (!phase.equals("charge") && !phase.equals("release")) {
            // Any other phase shows no Fuga pose.
            layer.setAnimation(null);
            return true;
        }
        KeyframeAnimation data =
                phase.equals("charge")
                        ? FugaAnimations.FUGA_CHARGE
                        : FugaAnimations.FUGA_RELEASE;
        Phase aimPhase = phase.equals("charge")
                ? Phase.CHARGE : Phase.RELEASE;
        FreezeClock clock = FreezeClock.of(tick);
        AimAnimation aim = new AimAnimation(player,
                player(data, clock.tick()), aimPhase);
        // frozen makes AimAnimation take its time from the keyframe tick plus tickDelta, which
        // FrozenAnimation fixes to the stored partial, instead of from the use clock.
        aim.frozen = true;
        // Set without a fade so the pinned pose shows at once.
        layer.setAnimation(new FrozenAnimation(aim, clock.partial()));
        return true;
    }

    /**
     * Clears whatever the layer plays, frozen or not, without a fade.
     */
    public static void clearFreeze(AbstractClientPlayer player) {
        ModifierLayer<IAnimation> layer = layer(player);
        if (layer != null) {
            layer.setAnimation(null);
        }
    }

    /**
     * Fuga pose animation: the charge pose follows the client use clock,
     * the release pose the keyframe tick. The pose itself comes from
     * {@link FugaApprovedPlayerPose}.
     */
    private static final class AimAnimation implements IAnimation {
        private static final float AIM_PITCH = (float) (-Math.PI / 2.0);

        private final AbstractClientPlayer owner;
        private final KeyframeAnimationPlayer delegate;
        private final Phase phase;
        private float sampledTime = Float.NaN;
        private float sampledYaw = Float.NaN;
        private float sampledPitch = Float.NaN;
        /**
         * Last use time sampled while forming; after forming ends, a charge pose that is still
         * fading keeps this value.
         */
        private float lastChargeTime;
        private boolean frozen;
        private FugaRenderPose.Sample sampledCharge;

        private AimAnimation(AbstractClientPlayer owner,
                             KeyframeAnimationPlayer delegate, Phase phase) {
            this.owner = owner;
            this.delegate = delegate;
            this.phase = phase;
        }

        @Override
        public void tick() {
            // The keyframe player still advances during the charge, because isActive and the
            // release cut-off at tick 28 read its tick.
            delegate.tick();
        }

        @Override
        public boolean isActive() {
            return delegate.isActive();
        }

        private FugaRenderPose.Sample chargePose(float time, float yaw,
                                                 float pitch) {
            if (sampledCharge == null || time != sampledTime
                    || yaw != sampledYaw || pitch != sampledPitch) {
                sampledCharge = phase == Phase.CHARGE
                        ? FugaRenderPose.sample(time, yaw, pitch,
                        owner.m_108564_().equals("slim"))
                        : FugaRenderPose.releaseSample(time, yaw, pitch);
                sampledTime = time;
                sampledYaw = yaw;
                sampledPitch = pitch;
            }
            return sampledCharge;
        }

        @Override
        public Vec3f get3DTransform(String modelName, TransformType type,
                                    float tickDelta, Vec3f original) {
            int tick = delegate.getTick();
            boolean slim = owner.m_108564_().equals("slim");
            // The use clock is read only for a live, unfrozen charge while the owner is forming.
            if (phase == Phase.CHARGE && !frozen && FugaClient.forming(owner)) {
                lastChargeTime = FugaClient.useTime(owner, tickDelta);
            }
            // The release and a frozen pose follow the keyframe clock, for example tick 10 and
            // delta 0.5 give 10.5.
            float time = phase == Phase.CHARGE && !frozen ? lastChargeTime : tick + tickDelta;
            // The whole pose comes from the time, arm width and release flag; the keyframe data is
            // used only for timing and first-person settings.
            return FugaApprovedPlayerPose.transform(
                    FugaApprovedPlayerPose.pose(time, slim,
                            phase == Phase.RELEASE), modelName, type, original, slim);
        }

        private static Vec3f modelEuler(Quaternionf q) {
            float pitch = (float) Math.atan2(
                    2.0F * (q.w * q.x + q.y * q.z),
                    1.0F - 2.0F * (q.x * q.x + q.y * q.y));
            float yaw = (float) Math.asin(Mth.m_14036_(
                    2.0F * (q.w * q.y - q.z * q.x), -1.0F, 1.0F));
            float roll = (float) Math.atan2(
                    2.0F * (q.w * q.z + q.x * q.y),
                    1.0F - 2.0F * (q.y * q.y + q.z * q.z));
            return new Vec3f(pitch, yaw, roll);
        }

        private static float degrees(float radians) {
            return (float) Math.toDegrees(radians);
        }

        @Override
        public void setupAnim(float tickDelta) {
            // Setup and first-person queries go straight to the keyframe player.
            delegate.setupAnim(tickDelta);
        }

        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return delegate.getFirstPersonMode(tickDelta);
        }

        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return delegate.getFirstPersonConfiguration(tickDelta);
        }
    }
}
