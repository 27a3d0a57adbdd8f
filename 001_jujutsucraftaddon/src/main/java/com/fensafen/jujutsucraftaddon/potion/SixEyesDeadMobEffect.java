/*
 * Drives a downed state for a player. When the effect is applied, the server tells other players
 * to show a fall animation. Each server tick, it resends a looping dead animation and starts music
 * at a set remaining time. Meanwhile the client moves its own animation layer from the fall to the
 * looping clip, using a persistent-data flag so the fall plays once. On removal, the server queues
 * a revive as a server task. stopClip clears either animation from the local layer.
 */
package com.fensafen.jujutsucraftaddon.potion;

import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.quest.SixEyesQuest;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import javax.annotation.Nonnull;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;

/**
 * 六眼濒死效果：持有期间播放倒地 / 濒死动效，效果结束后复活玩家。
 */
public class SixEyesDeadMobEffect extends MobEffect {
    /** 倒地动效 */
    private static final ResourceLocation FALL = new ResourceLocation("jujutsucraftaddon", "toji_death_fall");
    /** 濒死循环动效 */
    private static final ResourceLocation CLIP = new ResourceLocation("jujutsucraftaddon", "soka_dead");

    /**
     * 玩家 persistent data 中标记"趴地动效是否已播过"的键。
     */
    public static final String FALL_PLAYED = "jjku_six_eyes_fall_played";

    public SixEyesDeadMobEffect() {
        super(MobEffectCategory.NEUTRAL, 0x400000);
    }

    @Override
    public void m_6385_(@Nonnull LivingEntity entity, @Nonnull AttributeMap map, int amplifier) {
        super.m_6385_(entity, map, amplifier);
        // 效果附加时向其他玩家播一次倒地动效
        if (entity instanceof ServerPlayer sp && sp.m_21124_(this) != null) {
            ExtensionAnimPlayPacket.sendToOthersIfIdle(
                    sp, "toji_death_fall", 20);
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6742_(@Nonnull LivingEntity entity, int amplifier) {
        if (entity instanceof ServerPlayer sp) {
            // 濒死开始 20 tick 后，每秒向其他玩家补发一次濒死动效，时长覆盖到效果结束后 20 tick
            if (sp.f_19797_ % 20 == 0 && sp.m_21124_(this) != null
                    && GameChangeManager.getValueInt("six_eyes_quest.dead_seconds", 60) * 20
                    - sp.m_21124_(this).m_19557_() > 20) {
                // With the default of 60 seconds, the total is 1200 ticks. At 1170 remaining, 1200
                // − 1170 = 30 > 20, so on a tick count divisible by 20 the packet asks for 1190
                // ticks. That overlaps the next resend one second later.
                ExtensionAnimPlayPacket.sendToOthersIfIdle(
                        sp, "soka_dead", sp.m_21124_(this).m_19557_()+20);
            }
            if (sp.m_21124_(this) != null) {
                // Holds the remaining duration in ticks, which counts down toward zero.
                int age = sp.m_21124_(this).m_19557_();
                int total = GameChangeManager.getValueInt("six_eyes_quest.dead_seconds", 60) * 20;
                // 剩余时长到达该时刻时开始播放音乐（total 较短时从 total-1 开始）
                if (age == Math.min(318, total - 1)) {
                    // With the default total of 1200, the music starts when 318 ticks remain. With
                    // 10 seconds, the total of 200 caps the target at 199.
                    SixEyesQuest.startMusic(sp);
                }
            }
        }
        // client 端：
        if (entity.m_9236_().m_5776_() && entity instanceof Player player) {
            // 本地 client：先播一次 fall；fall 播完后锁定 clip。
            IAnimation anim = (IAnimation) JjkuClientProxy.getPlayerAnimLayer(
                    player, new ResourceLocation("jujutsucraftaddon", "player_animation"));
            // On the client, nothing below runs unless the player's layer is a ModifierLayer.
            if (!(anim instanceof ModifierLayer<?> modifier)) return;
            @SuppressWarnings("unchecked")
            var ml = (ModifierLayer<KeyframeAnimationPlayer>) modifier;
            // Animations are compared by reference with these registry results, so detecting the
            // current fall or clip relies on the registry returning the same objects each time.
            KeyframeAnimation fallData = PlayerAnimationRegistry.getAnimation(FALL);
            KeyframeAnimation clipData = PlayerAnimationRegistry.getAnimation(CLIP);
            KeyframeAnimationPlayer cur = ml.getAnimation() == null ? null : ml.getAnimation();
            KeyframeAnimation curData = cur == null ? null : cur.getData();

            net.minecraft.nbt.CompoundTag pd = player.getPersistentData();
            boolean playedOnce = pd.m_128471_(FALL_PLAYED);
            // The first client tick with the flag unset starts the fall and sets the flag. Later
            // ticks only choose between waiting for the fall and switching to the clip.
            if (!playedOnce) {
                pd.m_128379_(FALL_PLAYED, true);
                ml.setAnimation(new KeyframeAnimationPlayer(fallData));
            } else if (curData != clipData) {
                // fall 已播过 (curData==fallData 且结束、或为 null)
                // 显式确保播 clip。
                if (curData == fallData && ml.isActive()) {
                    // fall 还在播，noop
                } else {
                    // Reached when the fall has finished, or when another animation or none is on
                    // the layer. Once the clip is current, the outer check skips, so it is not
                    // restarted each tick.
                    ml.setAnimation(new KeyframeAnimationPlayer(clipData));
                }
            }
        }
    }

    @Override
    public void m_6386_(@Nonnull LivingEntity entity, @Nonnull AttributeMap map, int amplifier) {
        super.m_6386_(entity, map, amplifier);
        // Needs the server reference. The revive is wrapped in a task stamped with the current
        // server tick, so it runs from the server task queue rather than inside the removal call.
        if (entity instanceof ServerPlayer sp && sp.f_8924_ != null) {
            // 作为服务器任务延后执行 revive
            sp.f_8924_.m_6937_(new TickTask(
                sp.f_8924_.m_129921_(),
                () -> SixEyesQuest.revive(sp)));
        }
    }

    /**
     * 停掉客户端正在播放的 clip / fall 动效。
     */
    public static void stopClip(Player player) {
        IAnimation anim = (IAnimation) JjkuClientProxy.getPlayerAnimLayer(
                player, new ResourceLocation("jujutsucraftaddon", "player_animation"));
        if (!(anim instanceof ModifierLayer<?> modifier)) return;
        // Clears the layer only when its animation is the clip or the fall, so other animations on
        // the same layer keep playing. FALL_PLAYED is left untouched, so the fall plays again only
        // if that flag is cleared separately.
        if (modifier.getAnimation() instanceof KeyframeAnimationPlayer kp
                && (kp.getData() == PlayerAnimationRegistry.getAnimation(CLIP)
                    || kp.getData() == PlayerAnimationRegistry.getAnimation(FALL))) {
            modifier.setAnimation(null);
        }
    }
}
