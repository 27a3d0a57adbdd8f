/*
 * Slows and drags down any entity that touches or stands inside this block, except entities that
 * isDarknessAligned accepts, which also get the walkable collision shape. Both contact hooks send
 * the entity through applySink. applySink lets a living entity escape through
 * tryBreakOutWithSkill, which removes nearby mire blocks. Otherwise it damps motion and, while the
 * entity's eye is buried, drains air, then deals damage and finally kills. Per-entity tick stamps
 * in persistent data limit how often air drain, breakout and damage can happen, even though both
 * hooks may fire in the same tick.
 */
package com.fensafen.jujutsucraftaddon.block;

import com.fensafen.jujutsucraftaddon.procedures.AbyssalGravityTechniqueProcedure;
import com.fensafen.jujutsucraftaddon.procedures.CustomTechniqueScaffoldSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DarknessMireBlock extends Block {
    /**
     * COLLISION applies to every entity that isDarknessAligned rejects, and to calls with no
     * entity context. WALKABLE_COLLISION is reserved for aligned entities.
     */
    private static final VoxelShape COLLISION = Shapes.m_83040_();
    private static final VoxelShape WALKABLE_COLLISION = Shapes.m_83144_();
    /**
     * These three keys hold game-tick stamps in each entity's persistent data. A missing key reads
     * as 0, so the first check after an entity spawns always passes.
     */
    private static final String TAG_AIR_TICK = "jjkur_darkness_mire_air_tick";
    private static final String TAG_DAMAGE_TICK = "jjkur_darkness_mire_damage_tick";
    private static final String TAG_BREAKOUT_TICK = "jjkur_darkness_mire_breakout_tick";

    public DarknessMireBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60918_(SoundType.f_56746_)
                .m_60913_(0.7F, 0.9F)
                .m_60956_(0.98F)
                .m_60967_(0.96F)
                .m_60982_((state, world, pos) -> true)
                .m_60971_((state, world, pos) -> true));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Contexts that are not entity-based pass null, and isDarknessAligned then decides which
        // shape to use.
        Entity entity = context instanceof EntityCollisionContext entityContext ? entityContext.m_193113_() : null;
        return AbyssalGravityTechniqueProcedure.isDarknessAligned(entity) ? WALKABLE_COLLISION : COLLISION;
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        super.m_141947_(level, pos, state, entity);
        applySink(level, pos, entity);
    }

    @Override
    public void m_7892_(BlockState state, Level world, BlockPos pos, Entity entity) {
        super.m_7892_(state, world, pos, entity);
        applySink(world, pos, entity);
    }

    /**
     * Exits early for null, non-living-check, m_5833_ entities, aligned entities, players whose
     * ability flag f_35935_ is set, and living entities that break out. All others lose motion and
     * may take burial damage.
     */
    private static void applySink(Level level, BlockPos pos, Entity entity) {
        if (entity == null || !entity.m_6084_() || entity.m_5833_()) {
            return;
        }
        if (AbyssalGravityTechniqueProcedure.isDarknessAligned(entity)) {
            return;
        }
        if (entity instanceof Player player && player.m_150110_().f_35935_) {
            return;
        }

        // A successful breakout skips all sinking for this call, so the entity keeps the upward
        // push that tryBreakOutWithSkill applied.
        if (entity instanceof LivingEntity livingEntity && tryBreakOutWithSkill(level, livingEntity)) {
            return;
        }

        Vec3 motion = entity.m_20184_();
        double maxFallSpeed = entity instanceof LivingEntity ? -0.09 : -0.07;
        double sinkSpeed = entity instanceof LivingEntity ? 0.018 : 0.012;
        // Horizontal speed keeps 82% per call. Vertical speed is first lowered by sinkSpeed and
        // then capped at maxFallSpeed, so it is never slower than the cap. For a living entity at
        // rest, min(0 - 0.018, -0.09) gives -0.09. Falling at -0.5, it gives -0.518, so faster
        // falls are kept.
        entity.m_20334_(motion.f_82479_ * 0.82, Math.min(motion.f_82480_ - sinkSpeed, maxFallSpeed), motion.f_82481_ * 0.82);
        entity.m_6853_(false);
        // Fall distance is cleared on every contact, so sinking through mire never builds up a
        // fall.
        entity.f_19789_ = 0.0F;
        entity.f_19864_ = true;
        // When the entity is grounded or barely moving down (vy above -0.03), it is also shifted
        // 0.018 down directly, because motion alone would not push it into the block.
        if (entity.m_20096_() || motion.f_82480_ > -0.03) {
            entity.m_6034_(entity.m_20185_(), entity.m_20186_() - 0.018, entity.m_20189_());
        }

        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.m_7601_(Blocks.f_220864_.m_49966_(), new Vec3(0.08, 0.0, 0.08));
            applyBurialDamage(livingEntity);
        }
    }

    /**
     * Called from applySink, and public so other code can trigger the same escape. It returns true
     * only if at least one mire block lay in the scanned box. Calls closer than 4 ticks to the
     * last success return false, because the stamp is checked before any scan.
     */
    public static boolean tryBreakOutWithSkill(Level level, LivingEntity living) {
        if (level == null || living == null || !living.m_6084_()) {
            return false;
        }
        if (!isUsingBreakoutSkill(living)) {
            return false;
        }
        long now = level.m_46467_();
        // Example: a success at tick 100 stores 100. Ticks 101 to 103 fail because 104 > now, and
        // tick 104 is the first that can succeed again.
        if (living.getPersistentData().m_128454_(TAG_BREAKOUT_TICK) + 4L > now) {
            return false;
        }
        // The scan box is the entity's bounding box widened by 0.35 on each horizontal side and
        // raised by 0.60 on top, then floored to block coordinates. For example, minX 10.2 floors
        // 9.85 to 9 and maxX 10.8 floors 11.15 to 11, so x runs from 9 to 11.
        BlockPos min = BlockPos.m_274561_(
                Mth.m_14107_(living.m_20191_().f_82288_ - 0.35),
                Mth.m_14107_(living.m_20191_().f_82289_),
                Mth.m_14107_(living.m_20191_().f_82290_ - 0.35));
        BlockPos max = BlockPos.m_274561_(
                Mth.m_14107_(living.m_20191_().f_82291_ + 0.35),
                Mth.m_14107_(living.m_20191_().f_82292_ + 0.60),
                Mth.m_14107_(living.m_20191_().f_82293_ + 0.35));
        int broken = 0;
        for (int x = min.m_123341_(); x <= max.m_123341_(); x++) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    BlockPos cursor = new BlockPos(x, y, z);
                    if (level.m_8055_(cursor).m_60734_() instanceof DarknessMireBlock) {
                        // Blocks are removed only when m_5776_ is false, but broken still counts
                        // them on both sides. The stamp and the motion change therefore happen on
                        // both sides alike.
                        if (!level.m_5776_()) {
                            level.m_46961_(cursor, false);
                        }
                        broken++;
                    }
                }
            }
        }
        if (broken <= 0) {
            return false;
        }
        living.getPersistentData().m_128356_(TAG_BREAKOUT_TICK, now);
        Vec3 motion = living.m_20184_();
        // Keeps 88% of horizontal speed and raises vertical speed to at least 0.08, while leaving
        // faster upward motion unchanged.
        living.m_20334_(motion.f_82479_ * 0.88, Math.max(motion.f_82480_, 0.08), motion.f_82481_ * 0.88);
        living.f_19864_ = true;
        return true;
    }

    /**
     * Any one of three things counts as using the breakout skill: a positive "skill" number, a
     * true "PRESS_Z" flag in persistent data, or m_6117_ returning true.
     */
    private static boolean isUsingBreakoutSkill(LivingEntity living) {
        return living.getPersistentData().m_128459_("skill") > 0.0
                || living.getPersistentData().m_128471_("PRESS_Z")
                || living.m_6117_();
    }

    /**
     * Runs only when m_5776_ is false. The entity counts as buried when the block at its eye
     * height (lowered by 0.06) or the block just below that is mire. When it is not buried, it
     * regains 4 air per call up to its maximum and takes no damage.
     */
    private static void applyBurialDamage(LivingEntity living) {
        if (living == null || living.m_9236_().m_5776_()) {
            return;
        }
        long now = living.m_9236_().m_46467_();
        BlockPos eyePos = BlockPos.m_274446_(living.m_146892_().m_82492_(0.0, 0.06, 0.0));
        boolean buried = living.m_9236_().m_8055_(eyePos).m_60734_() instanceof DarknessMireBlock
                || living.m_9236_().m_8055_(eyePos.m_7495_()).m_60734_() instanceof DarknessMireBlock;

        if (!buried) {
            if (living.m_20146_() < living.m_6062_()) {
                living.m_20301_(Math.min(living.m_6062_(), living.m_20146_() + 4));
            }
            return;
        }

        living.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 14, 0, false, false, false));
        living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 8, 0, false, false, false));

        // Air drops only once per game tick, even though applySink can run twice per tick. Air is
        // first clamped to 40, so a full supply of 300 drops to 35, then 30, and reaches 0 on the
        // eighth buried tick. It bottoms out at -20.
        if (living.getPersistentData().m_128454_(TAG_AIR_TICK) != now) {
            living.getPersistentData().m_128356_(TAG_AIR_TICK, now);
            living.m_20301_(Math.max(-20, Math.min(living.m_20146_(), 40) - 5));
        }
        if (living.m_20146_() > 0) {
            return;
        }

        long lastDamageTick = living.getPersistentData().m_128454_(TAG_DAMAGE_TICK);
        // Once air is 0 or below, 2.5 damage is applied at most once every 10 ticks.
        if (now - lastDamageTick >= 10L) {
            living.getPersistentData().m_128356_(TAG_DAMAGE_TICK, now);
            applyBurialExecutionDamage(living, 2.5F);
        }
    }

    /**
     * Resets invulnerability frames and tries the first damage source. If that is refused, it
     * resets the frames and tries a second source with max(1, 0.85 × amount). For 2.5 that is
     * 2.125, and any amount below about 1.18 becomes 1. If both are refused, health is lowered
     * directly by the full amount, floored at 0.
     */
    public static void applyBurialExecutionDamage(LivingEntity living, float amount) {
        if (living == null || amount <= 0.0F || !living.m_6084_()) {
            return;
        }

        CustomTechniqueScaffoldSupport.resetIFrames(living);
        boolean hit = living.m_6469_(living.m_9236_().m_269111_().m_269318_(), amount);
        if (!hit) {
            CustomTechniqueScaffoldSupport.resetIFrames(living);
            hit = living.m_6469_(living.m_9236_().m_269111_().m_269425_(), Math.max(1.0F, amount * 0.85F));
        }
        if (!hit && living.m_6084_()) {
            living.m_21153_(Math.max(0.0F, living.m_21223_() - amount));
            CustomTechniqueScaffoldSupport.resetIFrames(living);
        }
        // A survivor left at 1 health or less, or for whom m_21224_ returns true, is finished off
        // rather than left nearly dead.
        if (living.m_6084_() && (living.m_21223_() <= 1.0F || living.m_21224_())) {
            executeBurialKill(living);
        }
    }

    /**
     * Tries three ways in order, each only if the entity is still alive. First 999999 damage after
     * an invulnerability reset, then health set to 0, then m_6074_.
     */
    private static void executeBurialKill(LivingEntity living) {
        if (living == null || !living.m_6084_()) {
            return;
        }
        CustomTechniqueScaffoldSupport.resetIFrames(living);
        living.m_6469_(living.m_9236_().m_269111_().m_269425_(), 999999.0F);
        if (living.m_6084_()) {
            living.m_21153_(0.0F);
            CustomTechniqueScaffoldSupport.resetIFrames(living);
        }
        if (living.m_6084_()) {
            living.m_6074_();
        }
    }
}
