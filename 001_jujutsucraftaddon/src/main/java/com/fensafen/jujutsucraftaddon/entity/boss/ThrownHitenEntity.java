/*
 * A thrown projectile built on AbstractArrow that deals its damage once. While its owner is a live
 * SukunaHeianBossEntity, it strips INFINITY_EFFECT from nearby hostiles and resists pickup. launch
 * builds, aims and spawns it. After m_5790_ records a hit, m_6351_ returns null, so no later
 * entity collision happens. Damage and the hit flag persist in NBT as HitenDamage and HitenDealt.
 * Setting the persistent flag Stop makes the next server tick restore the velocity remembered from
 * the previous tick.
 */
package com.fensafen.jujutsucraftaddon.entity.boss;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownHitenEntity extends AbstractArrow {
    /**
     * Read once at class load from the JVM system property jjkur.boss.fightlog; false unless it is
     * set to true.
     */
    private static final boolean FIGHT_LOG = Boolean.getBoolean("jjkur.boss.fightlog");
    private float damage;
    private boolean dealtDamage;
    private boolean loggedGround;
    @Nullable
    private Vec3 flight;

    public ThrownHitenEntity(EntityType<? extends ThrownHitenEntity> type, Level level) {
        super(type, level);
    }

    public static ThrownHitenEntity launch(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 velocity, float damage) {
        ThrownHitenEntity hiten = new ThrownHitenEntity(JujutsucraftaddonModEntities.THROWN_HITEN.get(), level);
        hiten.m_5602_(owner);
        hiten.m_146884_(from);
        hiten.m_20256_(velocity);
        // 57.2957763671875 converts radians to degrees; yaw comes from x/z, and pitch comes from y
        // against the horizontal length.
        hiten.m_146922_((float) (Mth.m_14136_(velocity.f_82479_, velocity.f_82481_) * 57.2957763671875D));
        hiten.m_146926_((float) (Mth.m_14136_(velocity.f_82480_, velocity.m_165924_()) * 57.2957763671875D));
        hiten.f_19859_ = hiten.m_146908_();
        hiten.f_19860_ = hiten.m_146909_();
        hiten.damage = damage;
        // Zero or negative damage marks it as already spent, so it never collides with entities.
        hiten.dealtDamage = damage <= 0.0F;
        hiten.f_36705_ = AbstractArrow.Pickup.ALLOWED;
        level.m_7967_(hiten);
        return hiten;
    }

    @Override
    protected ItemStack m_7941_() {
        return new ItemStack((ItemLike) JujutsucraftModItems.HITEN.get());
    }

    @Override
    @Nullable
    protected EntityHitResult m_6351_(Vec3 from, Vec3 to) {
        return this.dealtDamage ? null : super.m_6351_(from, to);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        Entity owner = m_19749_();
        // Set before dealing damage, so the projectile hits only once even if the target rejects
        // the damage.
        this.dealtDamage = true;
        // The owner is skipped, and the damage source falls back to the projectile itself when
        // there is no owner. m_7761_ runs only if m_6469_ accepted the damage on a living target.
        if (target != owner && target.m_6469_(m_269291_().m_269525_(this, owner == null ? this : owner), this.damage)) {
            if (target instanceof LivingEntity living) {
                m_7761_(living);
            }
        }
        // Reverses and nearly stops horizontal motion and scales vertical motion by -0.1, so the
        // projectile drops back from the target.
        m_20256_(m_20184_().m_82542_(-0.01D, -0.1D, -0.01D));
        m_5496_(SoundEvents.f_12514_, 1.0F, 1.0F);
        if (FIGHT_LOG) {
            System.out.println("BossFight hiten trifft " + target.m_6095_().m_147048_() + " schaden=" + this.damage);
        }
    }

    @Override
    public void m_8119_() {
        if (!m_9236_().m_5776_() && !this.f_36703_
                && m_19749_() instanceof SukunaHeianBossEntity boss) {
            // Scans a box grown by 8 on every side, and keeps only entities with INFINITY_EFFECT
            // that the boss treats as hostile. Each one gets one tick of NEUTRALIZATION and loses
            // INFINITY_EFFECT.
            for (LivingEntity near : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(8.0D),
                    e -> e != boss
                            && e.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
                            && boss.isHostileTo(e))) {
                near.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.NEUTRALIZATION.get(), 1, 1));
                near.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            }
            // The flag is consumed, so one Stop restores velocity once. Otherwise the current
            // velocity is recorded, so flight always lags by one tick.
            if (getPersistentData().m_128471_("Stop") && this.flight != null) {
                getPersistentData().m_128473_("Stop");
                m_20256_(this.flight);
                this.f_19812_ = true;
            } else {
                this.flight = m_20184_();
            }
        }
        super.m_8119_();
        // loggedGround limits the ground log to one line per projectile.
        if (FIGHT_LOG && this.f_36703_ && !this.loggedGround && !m_9236_().m_5776_()) {
            this.loggedGround = true;
            System.out.println("BossFight hiten steckt im Boden bei " + m_20183_().m_123344_()
                    + " neigung=" + Math.round(m_146909_()));
        }
    }

    @Override
    protected boolean m_142470_(Player player) {
        // Pickup is refused while the owning boss is alive and storyPhase is below 4.
        if (m_19749_() instanceof SukunaHeianBossEntity boss && boss.m_6084_()
                && boss.storyPhase() < 4) {
            return false;
        }
        return super.m_142470_(player);
    }

    @Override
    protected void m_6901_() {
        // Skips the inherited m_6901_ while the owning boss is alive.
        if (m_19749_() instanceof SukunaHeianBossEntity boss && boss.m_6084_()) {
            return;
        }
        super.m_6901_();
    }

    @Override
    protected SoundEvent m_7239_() {
        return SoundEvents.f_12515_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Saves fields alongside the inherited data; m_7378_ restores them under the same keys.
        super.m_7380_(tag);
        tag.m_128350_("HitenDamage", this.damage);
        tag.m_128379_("HitenDealt", this.dealtDamage);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.damage = tag.m_128457_("HitenDamage");
        this.dealtDamage = tag.m_128471_("HitenDealt");
    }
}
