/*
 * Keeps a player's bought cursed energy bonus (CEPlus) in step with the base mod's former cursed
 * energy value, on the server only. execute caps the bonus by a gamerule, refunds any surplus as
 * SP, then shifts the former value by the gap between the target and the recorded applied amount,
 * and syncs both capability sets. markFormerReset zeroes that record so the next execute adds the
 * whole bonus again.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModGameRules;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class CEFixProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        // Client-side copies and non-players are skipped.
        if (!(entity instanceof Player player) || player.m_9236_().m_5776_()) return;
        JujutsucraftaddonModVariables.PlayerVariables addon = player
            .getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        JujutsucraftModVariables.PlayerVariables jjc = player
            .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (addon == null || jjc == null) return;

        double former = jjc.PlayerCursePowerFormer;
        // A negative applied value means no amount was recorded, so it is estimated from the
        // former value.
        boolean unknown = addon.CEPlusApplied < 0;
        double applied = addon.CEPlusApplied;
        if (unknown) {
            // Example: former 25, base 10, CEPlus 20 gives applied min(20, 15) = 15.
            double base = CtRerollHelper.jjcFormerBase(CtRerollHelper.ownCt(player));
            // use the per-technique base; fall back to 5.0 when no base is known.
            applied = Math.min(addon.CEPlus, Math.max(0.0, former - (base > 0 ? base : 5.0)));
        }

        // One step per 20 cap points: a cap of 250 gives 12 steps, and a negative cap gives 0.
        double capSteps = Math.max(0, Math.floor(ceCap(player) / 20.0));
        boolean refunded = false;
        if (addon.CEPlus > capSteps) {
            // Each step over the cap is worth 100 SP, so CEPlus 15 against 12 steps refunds 300.
            double refund = (addon.CEPlus - capSteps) * 100.0;
            addon.CEPlus = capSteps;
            addon.sp += refund;
            refunded = true;
            player.m_5661_(Component.m_237113_("The Cursed Energy cap was lowered. You got " + (long) refund + " SP back."), false);
        }

        double target = Math.min(addon.CEPlus, capSteps);
        double delta = target - applied;
        // Writes and syncs are skipped when nothing changed.
        if (!unknown && !refunded && delta == 0 && addon.CEPlusApplied == target) return;

        // The floor at zero stops a removed bonus from making the former value negative.
        if (delta != 0) jjc.PlayerCursePowerFormer = Math.max(0, former + delta);
        jjc.PlayerCursePowerMAX = CtRerollHelper.normalMaxCe(player, jjc);
        if (jjc.PlayerCursePower > jjc.PlayerCursePowerMAX) jjc.PlayerCursePower = jjc.PlayerCursePowerMAX;
        jjc.syncPlayerVariables(player);

        // Recording the target makes the next delta zero unless CEPlus or the cap changes.
        addon.CEPlusApplied = target;
        addon.syncPlayerVariables(player);
    }

    // marks the applied CE bonus as zero so the next execute re-applies the full bonus on top of the reset former value.
    public static void markFormerReset(net.minecraft.world.entity.Entity entity) {
        entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(vars -> vars.CEPlusApplied = 0.0D);
    }

    /**
     * The gamerule is read from the server's main level when a server exists, else from the
     * entity's own level.
     */
    public static int ceCap(Entity entity) {
        MinecraftServer server = entity.m_20194_();
        return (server != null ? server.m_129783_().m_46469_() : entity.m_9236_().m_46469_())
            .m_46215_(JujutsucraftaddonModGameRules.JJKU_CE_CAP);
    }
}
