package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.EntityDieProcedure;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the upstream EntityDieProcedure clear command so Geto users can keep their stored
 * Cursed Spirit entities after death when the keepSpirits rule is enabled. The original command is
 * "clear @s jujutsucraft:cursed_spirit_ball" executed via {@link Commands#performPrefixedCommand}.
 */
@Mixin(EntityDieProcedure.class)
public abstract class EntityDieClearCommandMixin {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * ordinal 0 redirects only the first performPrefixedCommand call in execute. require = 0 lets
     * the mixin apply nothing, without failing, if that call isn't found.
     */
    @Redirect(
        method = {
            "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;)V"
        },
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I",
            ordinal = 0
        ),
        require = 0
    )
    private static int jjku$skipGetoSpiritClearOnDeath(Commands instance, CommandSourceStack source, String command) {
        // Always run other commands as usual
        if (command == null || !command.startsWith("clear @s jujutsucraft:cursed_spirit_ball")) {
            // A prefix match, so any clear of that item, with or without extra arguments, goes
            // through the checks below.
            return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
        }

        // We only act for players - the command targets @s
        if (!(source.m_81373_() instanceof Player player)) {
            // Non-player sources run the command unchanged.
            return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
        }

        try {
            boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(player.m_9236_().m_46469_());
            if (!keepSpirits) {
                return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
            }
            JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables());
            // Skip the clear command for Geto users so they keep their spirits on death
            if (GetoSpiritRules.isGetoUser(jjc)) {
                LOGGER.info("EntityDieClearCommandMixin: Skipping spirit clear for Geto player {}", player.m_7755_().getString());
                // Returning 1 reports success to the caller without running the clear, so the
                // items stay in the inventory.
                return 1;
            }
        } catch (Exception e) {
            // Any failure falls through to the normal clear, so death handling still completes.
            LOGGER.error("EntityDieClearCommandMixin: Error during Geto spirit check. Falling back to default behavior.", e);
        }

        return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
    }
}
