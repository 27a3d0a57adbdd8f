/*
 * Pairs each pre-render pose push with exactly one post-render pop by remembering the ids of
 * flipped entities in FLIPPED.
 */
package com.fensafen.jujutsucraftaddon.client.boss;

import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders living entities upside down while SukunaHeianBossEntity reports them
 * as held upside down; the pose pushed in pre is popped again in post.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class BossLegHoldRender {
    /**
     * Ids of entities whose pose was pushed in pre. Post pops only for these, so a hold that ends
     * between pre and post cannot unbalance the stack.
     */
    private static final Set<Integer> FLIPPED = new HashSet<>();

    private BossLegHoldRender() {}

    /**
     * LOWEST runs after the other pre handlers, so if one of them cancels the render, this handler
     * is not reached and nothing is pushed without a matching post.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderLivingEvent.Pre<?, ?> event) {
        if (!SukunaHeianBossEntity.heldUpsideDown(event.getEntity())) {
            return;
        }
        float height = event.getEntity().m_20206_();
        event.getPoseStack().m_85836_();
        // Translating by the entity height before the 180-degree rotation makes the turn pivot
        // about a point at that height rather than at the feet.
        event.getPoseStack().m_252880_(0.0F, height, 0.0F);
        event.getPoseStack().m_252781_(Axis.f_252403_.m_252977_(180.0F));
        FLIPPED.add(event.getEntity().m_19879_());
    }

    /**
     * HIGHEST pops the flip before any other post handler sees the pose stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void post(RenderLivingEvent.Post<?, ?> event) {
        if (FLIPPED.remove(event.getEntity().m_19879_())) {
            event.getPoseStack().m_85849_();
        }
    }
}
