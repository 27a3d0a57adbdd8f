/*
 * Registers an operator-gated /jjkurForceAwaken command that puts a player straight into
 * awakening. It completes three addon advancements and forces the awakening capability to
 * unlocked, with full charge and no cooldown. It then syncs the capability and calls
 * AwakeningSystem.handleKeyPress as if the player had pressed the key.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;

import java.util.Objects;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurForceAwakeningCommand {
    /**
     * These are the ids of the addon advancements the command grants; grantAdvancement skips any
     * that are not loaded.
     */
    private static final ResourceLocation AWAKENING_ADV = new ResourceLocation("jujutsucraftaddon", "awakening");
    private static final ResourceLocation GOJO_UNLOCK = new ResourceLocation("jujutsucraftaddon", "gojo_awakening_unlock");
    private static final ResourceLocation SUKUNA_UNLOCK = new ResourceLocation("jujutsucraftaddon", "sukuna_awakening_unlock");

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("jjkurForceAwaken")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                    
                    // 1. Force Unlock Advancements
                    grantAdvancement(target, AWAKENING_ADV);
                    grantAdvancement(target, GOJO_UNLOCK);
                    grantAdvancement(target, SUKUNA_UNLOCK);
                    
                    // 2. Force Capability State
                    target.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                        // These values are written and synced before handleKeyPress runs, so the
                        // activation call sees the forced unlock, the charge of 100.0 and the zero
                        // cooldown.
                        vars.awakening.unlockCache = true;
                        vars.awakening.charge = 100.0;
                        vars.awakening.cooldownUntilGameTime = 0L; // Remove cooldown
                        vars.syncPlayerVariables(target);
                    });

                    // 3. Trigger Activation Logic, as if the awakening key was pressed
                    AwakeningSystem.handleKeyPress(target);
                    
                    target.m_5661_(Component.m_237113_("§d§lAwakening Force Activated!"), true);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§dForce awakened " + target.m_7755_().getString()), true);
                    // The command returns 1 whatever handleKeyPress decides, so success here does
                    // not show that the awakening started.
                    return 1;
                }))
        );
    }

    /**
     * Looks the advancement up by id and returns quietly if it is missing. Otherwise, each
     * criterion string taken from the player's progress on it is passed back, one at a time,
     * together with the advancement.
     */
    private static void grantAdvancement(ServerPlayer player, ResourceLocation id) {
        Advancement adv = player.f_8924_.m_129889_().m_136041_(id);
        if (adv == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(adv, Objects.requireNonNull(criterion));
        }
    }
}
