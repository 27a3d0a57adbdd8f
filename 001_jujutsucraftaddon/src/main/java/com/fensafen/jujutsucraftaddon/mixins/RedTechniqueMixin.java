/*
 * Replaces the animation call inside TechniqueRedProcedure.execute with a selector. The selector
 * reads the caster's technique from the base mod's player capability and the mode from the addon's
 * capability. Only a caster whose active technique value is 2 and whose Mode equals "Tactical
 * Mode" gets PlayGojoRed2Procedure. Every other case, including a null entity, makes the same
 * PlayAnimationProcedure call that the redirect replaced.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.PlayGojoRed2Procedure;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes Red's animation to the tactical cast animation (gojoRed2) when the player
 * uses Limitless in Tactical Mode. Everyone else falls through to the original
 * PlayAnimationProcedure.
 */
@Mixin(value = TechniqueRedProcedure.class, priority = -10000)
public abstract class RedTechniqueMixin {

    /**
     * require = 1 makes Mixin reject the class if the targeted call is not found in execute, so
     * the redirect cannot silently fail to apply.
     */
    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/mcreator/jujutsucraft/procedures/PlayAnimationProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
                     remap = false),
            remap = false,
            require = 1
    )
    private static void jjku$tacticalRedAnimation(LevelAccessor world, Entity entity) {
        // A null entity or a missing capability leaves jjc null, which makes isLimitless false
        // below.
        JujutsucraftModVariables.PlayerVariables jjc = entity == null ? null
                : entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        // SecondTechnique picks which of the two technique fields is checked. For example, with
        // SecondTechnique true and PlayerCurseTechnique2 = 2 the caster counts, whatever
        // PlayerCurseTechnique holds.
        boolean isLimitless = jjc != null
                && (jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique) == 2;
        if (!isLimitless) { PlayAnimationProcedure.execute(world, entity); return; }
        // Without the addon capability, a fresh PlayerVariables supplies Mode, so that default
        // instance decides the branch.
        String mode = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Mode;
        // The constant sits on the left, so a null Mode compares false and falls through to the
        // original animation.
        if ("Tactical Mode".equals(mode)) {
            // Passes the entity plus three values read from it. The original animation is not
            // played in this branch.
            PlayGojoRed2Procedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
        } else {
            PlayAnimationProcedure.execute(world, entity);
        }
    }
}
