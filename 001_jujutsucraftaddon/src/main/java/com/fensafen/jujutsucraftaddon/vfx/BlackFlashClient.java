/*
 * Runs on client entity joins and builds one impact effect for each joined entity whose type
 * matches the cached lookup from VfxJjkuAddon.jjcType, provided both VFX switches are on. It
 * passes the entity's mid-height point to JjcHide.mark with the JJC patterns. It then scans the
 * level's entities for the nearest player as attacker and another nearby living entity as target.
 * It advances that attacker's chain in the shared tracker and hands the packet straight to
 * BlackFlashRenderer.receive.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class BlackFlashClient {
    private BlackFlashClient() {
    }

    private static final BlackFlashChainTracker CHAINS = new BlackFlashChainTracker();
    private static EntityType<?> type;
    static final Set<String> JJC = Set.of("ParticleBlackFlash*", "Kokusen*", "jujutsucraft:entity_black_flash");

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        // The lookup is cached once it succeeds; while it returns null it is retried on every join
        // and nothing is drawn.
        if (type == null) {
            type = VfxJjkuAddon.jjcType("entity_black_flash");
        }
        Entity entity = event.getEntity();
        if (type == null || entity.m_6095_() != type || !VfxJjkuAddon.VFX_ENABLED.get()
                || !VfxJjkuAddon.BLACK_FLASH_VFX.get()) {
            return;
        }
        Vec3 position = entity.m_20182_().m_82520_(0.0, entity.m_20206_() / 2.0F, 0.0);
        JjcHide.mark(position, 12.0, 40, JJC);
        if (Boolean.getBoolean("vfxjjkuaddon.selftest")) {
            System.out.println("SELFTEST bf " + position);
        }
        Entity attacker = null;
        Entity target = null;
        double attackerDistance = 64.0;
        double targetDistance = 16.0;
        for (Entity candidate : Minecraft.m_91087_().f_91073_.m_104735_()) {
            if (!(candidate instanceof LivingEntity) || candidate == entity) {
                continue;
            }
            double distance = candidate.m_20238_(position);
            // A player replaces the attacker only if it is closer than the best so far. A player
            // that loses that comparison, like any other living entity, can still become the
            // target if it is under the target bound of 16.
            if (candidate instanceof Player && distance < attackerDistance) {
                attacker = candidate;
                attackerDistance = distance;
            } else if (distance < targetDistance) {
                target = candidate;
                targetDistance = distance;
            }
        }
        // With no player in range, the effect points along the entity's m_20154_ vector and always
        // counts as chain level 1.
        Vec3 direction = attacker == null ? entity.m_20154_()
            : position.m_82546_(attacker.m_146892_());
        int chainLevel = attacker == null ? 1
            : CHAINS.next(attacker.m_20148_(), entity.m_9236_().m_46467_());
        BlackFlashRenderer.receive(new BlackFlashImpactPacket(position.f_82479_, position.f_82480_, position.f_82481_,
            direction.f_82479_, direction.f_82480_, direction.f_82481_,
            attacker == null ? entity.m_19879_() : attacker.m_19879_(),
            target == null ? -1 : target.m_19879_(),
            entity.m_19879_() * 31L + entity.m_9236_().m_46467_(), 1.0f, 0, chainLevel, -1));
    }
}
