package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.procedures.BlackHoleEffectExpiresProcedure;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 黑洞魔法效果。
 *
 * <p>效果激活期间,持有者每 tick (server 端) 把半径 {@link #PULL_RADIUS} 内
 * 非持有者、且 UUID != OWNER_UUID 的所有 LivingEntity 朝持有者方向拉。
 *
 * <p>半径 {@link #DAMAGE_RADIUS} 内的目标每 tick 受到魔法伤害
 * (施法者在线时为间接魔法伤害)。
 *
 * <p>施法者 UUID 从持有者的 OWNER_UUID NBT 读取。
 */
public class BlackHoleMobEffect extends MobEffect {

    /** 拉扯半径 */
    private static final double PULL_RADIUS = 12.0;
    /** 拉扯强度（每 tick 朝持有者方向附加的速度向量模长上限） */
    private static final double PULL_STRENGTH = 0.15;

    /** 近距离伤害半径 */
    private static final double DAMAGE_RADIUS = 4.0;
    private static final float PER_TICK_DAMAGE = 3.0f;

    public BlackHoleMobEffect() {
        super(MobEffectCategory.BENEFICIAL, -1);
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(entity, attributeMap, amplifier);
        // 黑洞效果结束时执行收尾程序
        BlackHoleEffectExpiresProcedure.execute(entity);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Returning true makes the per-tick hook run on every tick, whatever the duration or
        // amplifier.
        return true;
    }

    /**
     * 每 tick 调用。仅在 server 端真做事 (拉扯 + 持续伤害)。
     *
     * <ul>
     *   <li><b>拉扯</b>:每 tick 对半径 {@link #PULL_RADIUS} 内非 owner 实体施加朝持有者的速度向量</li>
     *   <li><b>持续伤害</b>:半径 {@link #DAMAGE_RADIUS} 内的目标每 tick 扣 {@code PER_TICK_DAMAGE +
     *       amplifier} 的魔法伤害,并清零其无敌帧</li>
     * </ul>
     *
     * @param blackHole     效果持有者（=黑洞本体）
     * @param amplifier     amplifier (0 默认 → 每次 3 伤害;每升 1 级+1)
     */
    @Override
    public void m_6742_(LivingEntity blackHole, int amplifier) {
        // Returns on the client, so pulling and damage happen only on the server level.
        if (!(blackHole.m_9236_() instanceof ServerLevel level)) return;
        // A missing, empty or malformed OWNER_UUID gives null, and then no entity is exempted from
        // the pull.
        java.util.UUID ownerUuid = tryParseUuid(blackHole.getPersistentData().m_128461_("OWNER_UUID"));
        Vec3 center = blackHole.m_20182_();
        // The query box is a cube of half-side 12, so corner targets can be up to about 20.8
        // blocks away. Only those beyond 12 get the reduced strength: at d = 6 the pull is 0.15,
        // at d = 18 it is 0.15 * 12 / 18 = 0.1.
        AABB box = new AABB(center, center).m_82400_(PULL_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
            e -> e != blackHole
                && e.m_6084_()
                && (ownerUuid == null || !ownerUuid.equals(e.m_20148_())));

        // 施法者在线时作为伤害来源，否则为普通魔法伤害
        Player owner = ownerUuid != null ? level.m_46003_(ownerUuid) : null;
        // Chosen once per tick for all targets. If no player with that UUID is found in this
        // level, plain magic damage is used.
        DamageSource dmgType = owner != null
            ? blackHole.m_269291_().m_269104_(blackHole, owner)
            : blackHole.m_269291_().m_269425_();

        for (LivingEntity target : targets) {
            Vec3 toOwner = center.m_82546_(target.m_20182_());
            double d = toOwner.m_82553_();
            // A target sitting on the center has no direction to be pulled in and also takes no
            // damage.
            if (d < 0.01) continue;
            // 拉扯（距离越远，强度按 PULL_RADIUS / d 缩放）
            double strength = PULL_STRENGTH * Math.min(1.0, PULL_RADIUS / Math.max(1.0, d));
            Vec3 pull = toOwner.m_82541_().m_82490_(strength);
            target.m_20256_(target.m_20184_().m_82549_(pull));
            target.f_19864_ = true;
            // 近距离伤害——清零无敌帧，每 tick 都能命中
            if (d <= DAMAGE_RADIUS) {
                target.f_19802_ = 0;
                // At 20 ticks per second and amplifier 0, a target within 4 blocks can take up to
                // 60 damage per second.
                target.m_6469_(dmgType, PER_TICK_DAMAGE + amplifier);
            }
        }
    }

    /**
     * Returns null instead of throwing, so bad NBT removes the owner exemption rather than
     * stopping the tick.
     */
    private static java.util.UUID tryParseUuid(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return java.util.UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
