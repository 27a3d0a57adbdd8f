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
 * Hook into EntityDieProcedure and skip the 'clear @s jujutsucraft:cursed_spirit_ball'
 * command dispatch if the player is a Geto user and keeping spirits is enabled in the game rules.
 */
@Mixin(value = EntityDieProcedure.class)
public abstract class EntityDieClearCommandMixin {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Replaces only the first performPrefixedCommand call in execute. require = 1 makes the mixin
     * fail at load if that call is absent.
     */
    @Redirect(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)I",
                    ordinal = 0
            ),
            require = 1
    )
    private static int jjku$skipGetoSpiritClearOnDeath(Commands instance, CommandSourceStack source, String command) {
        // If it's not the "clear" command for spirits, just run it.
        if (command == null || !command.startsWith("clear @s jujutsucraft:cursed_spirit_ball")) {
            // Every other command runs unchanged. The prefix match means a clear with trailing
            // arguments still counts.
            return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
        }

        // Check if the execution entity is a Player
        if (!(source.m_81373_() instanceof Player player)) {
            // When the executor is not a player, there is no Geto check and the command runs.
            return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
        }

        // Any exception from the rule or capability lookup falls through to running the command,
        // so an error never keeps spirits.
        try {
            // With the rule off, every player's spirits are cleared regardless of technique.
            boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(player.m_9236_().m_46469_());
            
            // If keeping spirits is disabled, always run the original behavior
            if (!keepSpirits) {
                return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
            }

            // Keep spirits for Geto though
            JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables());

            if (GetoSpiritRules.isGetoUser(jjc)) {
                LOGGER.info("EntityDieClearCommandMixin: Skipping spirit clear for Geto player {}", player.m_7755_().getString());
                // Reports success to the caller without clearing anything.
                return 1; // Return success without actually running the command
            }

        } catch (Exception e) {
            LOGGER.error("EntityDieClearCommandMixin: Error during Geto spirit check. Falling back to default behavior.", e);
        }

        // Default case - run the original command
        return instance.m_230957_(Objects.requireNonNull(source), Objects.requireNonNull(command));
    }
}
