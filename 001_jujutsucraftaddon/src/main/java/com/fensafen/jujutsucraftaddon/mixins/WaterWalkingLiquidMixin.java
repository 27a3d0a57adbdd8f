/*
 * Lets a player with water walking turned on stand on a fluid block by replacing the collision
 * shape a LiquidBlock reports. Each failed check returns without touching the callback, so the
 * block keeps its native shape. Only the final check sets a return value.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.procedures.WaterWalkingOnKeyPressedProcedure;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
public abstract class WaterWalkingLiquidMixin {

    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void jjkur$waterWalkSurface(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        // Only contexts tied to a Player qualify, and the context's m_6226_ flag must be false.
        // Other entities and queries without an entity keep the native shape.
        if (!(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.m_193113_() instanceof Player player) || context.m_6226_()) {
            return;
        }
        if (!state.m_60819_().m_205070_(FluidTags.f_13131_)) return;
        // The context must pass its m_6513_ test for the Shapes.m_83144_() shape at pos. If it
        // fails, the fluid stays passable for this query.
        if (!context.m_6513_(Shapes.m_83144_(), pos, true)) return;
        // If the fluid at pos.m_7494_() matches the same tag, this block gets no surface. Only a
        // block whose neighbour there is not that fluid can become solid.
        if (level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)) return;
        // WaterWalkingOnKeyPressedProcedure.isOn decides per player. When it is off, the native
        // shape stays.
        if (WaterWalkingOnKeyPressedProcedure.isOn(player)) {
            cir.setReturnValue(Shapes.m_83144_());
        }
    }
}
