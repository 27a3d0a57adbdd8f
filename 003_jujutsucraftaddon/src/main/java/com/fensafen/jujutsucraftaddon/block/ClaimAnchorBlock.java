/*
 * Defines a lit, tough block that forwards main-hand use to JjkuStructureClaimService and shows
 * the returned message to the player; it also draws random particles above itself whenever
 * m_214162_ is called.
 */
package com.fensafen.jujutsucraftaddon.block;

import com.fensafen.jujutsucraftaddon.claim.JjkuStructureClaimService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Anchor block that claims a structure on use, or releases it when the player is sneaking. */
public class ClaimAnchorBlock extends Block {
    public ClaimAnchorBlock() {
        // The lambda gives a constant light value of 13 for every state.
        super(BlockBehaviour.Properties.m_284310_()
                .m_60918_(SoundType.f_154654_)
                .m_60913_(12.0F, 1200.0F)
                .m_60999_()
                .m_60953_(state -> 13));
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // Returns true for every state and position.
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand calls return PASS here, so only main-hand calls can reach the claim service.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The service runs only when m_5776_ is false and both the level and the player are server
        // types; m_6144_ being true selects release, otherwise claim.
        if (!level.m_5776_() && level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            JjkuStructureClaimService.ClaimResult result = player.m_6144_()
                    ? JjkuStructureClaimService.release(serverPlayer, serverLevel, pos)
                    : JjkuStructureClaimService.claim(serverPlayer, serverLevel, pos);
            // The second argument is the inverse of result.success(), so a failed claim or release
            // passes true.
            serverPlayer.m_5661_(Component.m_237113_(result.message()), !result.success());
        }
        // The returned result depends only on m_5776_, so it is the same whether or not the
        // service ran.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A 70% roll per call gives one particle: (random - 0.5) * 1.25 spans -0.625 to 0.625, so
        // x and z land within 0.625 of the block centre, and y lies 0.8 to 1.45 above the block's
        // base, drifting up at 0.04.
        if (random.m_188501_() < 0.7F) {
            double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 1.25;
            double y = pos.m_123342_() + 0.8 + random.m_188500_() * 0.65;
            double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 1.25;
            level.m_7106_(ParticleTypes.f_123789_, x, y, z, 0.0, 0.04, 0.0);
        }
        // An independent 35% roll adds a particle anywhere across the block's footprint at height
        // 1.15, rising at 0.08, so one call can give both particles, one or neither.
        if (random.m_188501_() < 0.35F) {
            level.m_7106_(ParticleTypes.f_123809_, pos.m_123341_() + random.m_188500_(), pos.m_123342_() + 1.15, pos.m_123343_() + random.m_188500_(), 0.0, 0.08, 0.0);
        }
    }
}
