/*
 * Forge event handlers that send block breaking, entity placement, mob and fluid block changes,
 * and explosions through JjkuStructureClaimService. Changes are cancelled or denied inside claimed
 * areas. Events with an acting entity use canModify with that entity. Fluid placement and mob
 * griefing use only isClaimed, so no actor can get past those two. A permitted break of the claim
 * anchor block also removes its claim, so breaking the anchor is the way to release the area.
 */
package com.fensafen.jujutsucraftaddon.claim;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class JjkuStructureClaimEvents {
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!JjkuStructureClaimService.canModify(event.getLevel(), event.getPos(), event.getPlayer())) {
            event.setCanceled(true);
            deny(event.getPlayer(), event.getLevel(), event.getPos());
            return;
        }
        // The claim is removed only after canModify allows the break, so a player who may not
        // modify the area cannot delete its claim by breaking the anchor.
        if (event.getState().m_60713_(JujutsucraftaddonModBlocks.CLAIM_ANCHOR.get())) {
            JjkuStructureClaimService.removeClaimAt(event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent
    public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        if (!JjkuStructureClaimService.canModify(event.getLevel(), event.getPos(), event.getEntity())) {
            event.setCanceled(true);
            deny(event.getEntity(), event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (!JjkuStructureClaimService.canModify(event.getEntity().m_9236_(), event.getPos(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (JjkuStructureClaimService.isClaimed(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityMobGriefing(EntityMobGriefingEvent event) {
        // The check uses the mob's own position, not the block it would change, so mobs standing
        // outside a claim are not blocked here.
        if (JjkuStructureClaimService.isClaimed(event.getEntity().m_9236_(), event.getEntity().m_20183_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        // Only the explosion's centre block is checked here. Blocks it would reach inside a claim
        // are filtered separately in onExplosionDetonate.
        BlockPos pos = BlockPos.m_274446_(event.getExplosion().getPosition());
        if (!JjkuStructureClaimService.canModify(event.getLevel(), pos, event.getExplosion().getExploder())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Entity exploder = event.getExplosion().getExploder();
        // Each affected block is tested on its own, so an explosion outside a claim still damages
        // unclaimed blocks but skips claimed ones.
        event.getAffectedBlocks().removeIf(blockPos -> !JjkuStructureClaimService.canModify(event.getLevel(), blockPos, exploder));
    }

    /**
     * Only server players get the denial text. Other entities are refused silently.
     */
    private static void deny(Entity entity, LevelAccessor level, BlockPos pos) {
        if (entity instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_(JjkuStructureClaimService.deniedMessage(level, pos)), true);
        }
    }
}
