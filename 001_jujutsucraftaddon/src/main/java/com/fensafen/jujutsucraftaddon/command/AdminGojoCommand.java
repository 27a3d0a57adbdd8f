/*
 * Registers the /admingojo command tree and routes each subcommand to a handler. Each handler
 * resolves the calling player, checks AdminGojoPermissions, and then delegates to
 * AdminGojoStateManager, the Six Eyes cutscene message or AdminGojoDeactivateProcedure. The
 * technique value 777 in the base mod's player capability marks a player as holding Admin Gojo,
 * while the state manager's snapshot tracks whether the feature, Six Eyes, Infinity mode and the
 * activation sequence are running. Activation writes the technique first and only then asks the
 * state manager to activate. Handlers return 1 on success and 0 on any refusal, always sending
 * feedback to the command source.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.AdminGojoSixEyesCutsceneMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoDeactivateProcedure;
import com.fensafen.jujutsucraftaddon.util.CtRerollHelper;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoInfinityMode;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoPermissions;
import com.fensafen.jujutsucraftaddon.util.admin.AdminGojoStateManager;
import com.mojang.brigadier.context.CommandContext;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class AdminGojoCommand {
	/**
	 * Technique id written into PlayerCurseTechnique on activation; isAdminGojoActive compares the
	 * player's active slot against it.
	 */
	public static final double ADMIN_GOJO_CT = 777.0;
	private static final String ACCESS_DENIED = "Access denied. You are not authorized to use Admin Gojo.";

	private AdminGojoCommand() {
	}

	/**
	 * Runs the same permission check that authorize uses, but sends no feedback to any source.
	 */
	public static boolean isAllowed(ServerPlayer player) {
		return AdminGojoPermissions.canUse(player);
	}

	/**
	 * Reads the slot the player currently uses: PlayerCurseTechnique2 when SecondTechnique is set,
	 * otherwise PlayerCurseTechnique. The value is truncated to int before comparing, so 777.9
	 * becomes 777 and matches 777.0. Returns false when the capability is absent.
	 */
	public static boolean isAdminGojoActive(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> {
					return (int) (vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique) == ADMIN_GOJO_CT;
				}).orElse(false);
	}

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		// The requires check on the root applies to every subcommand below it. Plain /admingojo
		// with no subcommand falls through to activate, and both deactivate and off reach the same
		// handler.
		event.getDispatcher().register(Commands.m_82127_("admingojo")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("activate").executes(AdminGojoCommand::activate))
				.then(Commands.m_82127_("deactivate").executes(AdminGojoCommand::deactivate))
				.then(Commands.m_82127_("off").executes(AdminGojoCommand::deactivate))
				.then(Commands.m_82127_("infinity")
						.then(Commands.m_82127_("passive").executes(context -> setInfinityMode(context, AdminGojoInfinityMode.PASSIVE)))
						.then(Commands.m_82127_("hostile").executes(context -> setInfinityMode(context, AdminGojoInfinityMode.BLOCK_HOSTILE)))
						.then(Commands.m_82127_("off").executes(context -> setInfinityMode(context, AdminGojoInfinityMode.DISABLED)))
						.then(Commands.m_82127_("selected").executes(context -> setInfinityMode(context, AdminGojoInfinityMode.ALLOW_SELECTED)))
						.then(Commands.m_82127_("reflect").executes(context -> setInfinityMode(context, AdminGojoInfinityMode.REFLECT_PROJECTILES)))
						.then(Commands.m_82127_("freeze").executes(context -> setInfinityMode(context, AdminGojoInfinityMode.FREEZE_AT_BOUNDARY))))
				.then(Commands.m_82127_("status").executes(AdminGojoCommand::status))
				.then(Commands.m_82127_("demo").then(Commands.m_82127_("sixeyes").executes(AdminGojoCommand::demoSixEyes)))
				.then(Commands.m_82127_("cancel").executes(AdminGojoCommand::cancel))
				.executes(AdminGojoCommand::activate));
	}

	/**
	 * If the state manager already reports Admin Gojo enabled, a repeated activate only succeeds
	 * while the activation sequence is running, in which case it resends the cutscene start.
	 */
	private static int activate(CommandContext<CommandSourceStack> context) {
		ServerPlayer player;
		// The player lookup throws for non-player sources such as the server console. The failure
		// is reported to the source instead of propagating, and every handler below repeats this
		// pattern.
		try {
			player = context.getSource().m_81375_();
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo commands can only be used by a player."));
			return 0;
		}
		if (!authorize(context, player))
			return 0;
		AdminGojoStateManager.Snapshot current = AdminGojoStateManager.snapshot(player.m_20148_());
		if (current.adminGojoEnabled()) {
			if (current.activationSequenceRunning()) {
				AdminGojoSixEyesCutsceneMessage.sendStart(player);
				context.getSource().m_288197_(() -> Component.m_237113_("Admin Gojo activation sequence restarted."), false);
				return 1;
			}
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo is already active."));
			return 0;
		}
		// The technique is only overwritten when the active slot is not already 777. It is stored
		// in the primary slot and SecondTechnique is cleared so the primary slot is the one read,
		// and awakening state and the addon Moveset are reset with it.
		if (!isAdminGojoActive(player)) {
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				vars.PlayerCurseTechnique = ADMIN_GOJO_CT;
				vars.SecondTechnique = false;
				vars.syncPlayerVariables(player);
			});
			CtRerollHelper.resetAwakeningState(player);
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
				vars.Moveset = 0.0;
				vars.syncPlayerVariables(player);
			});
		}
		// Rechecks after the write because ifPresent does nothing when the capability is missing,
		// which leaves the technique unchanged.
		if (!isAdminGojoActive(player)) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo could not be activated because the player state is unavailable."));
			return 0;
		}
		// The state manager can still refuse here. ALREADY_ACTIVE gets its own message, and every
		// other non-ACTIVATED result is reported as access denied.
		AdminGojoStateManager.ActivationResult result = AdminGojoStateManager.activate(player);
		if (result != AdminGojoStateManager.ActivationResult.ACTIVATED) {
			context.getSource().m_81352_(Component.m_237113_(
					result == AdminGojoStateManager.ActivationResult.ALREADY_ACTIVE ? "Admin Gojo is already active." : ACCESS_DENIED));
			return 0;
		}
		// The persistent flag is set and the cutscene started only after the state manager
		// confirms activation.
		player.getPersistentData().m_128379_("adminGojoActive", true);
		AdminGojoSixEyesCutsceneMessage.sendStart(player);
		context.getSource().m_288197_(() -> Component.m_237113_("Admin Gojo activated. Six Eyes is active and Infinity is passive."), false);
		return 1;
	}

	private static int deactivate(CommandContext<CommandSourceStack> context) {
		ServerPlayer player;
		try {
			player = context.getSource().m_81375_();
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo commands can only be used by a player."));
			return 0;
		}
		if (!authorize(context, player))
			return 0;
		// Deactivation proceeds if either the state manager reports enabled or the technique slot
		// still holds 777. This lets a player left with only one of the two be cleaned up.
		boolean authorityActive = AdminGojoStateManager.snapshot(player.m_20148_()).adminGojoEnabled();
		if (!authorityActive && !isAdminGojoActive(player)) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo is not active."));
			return 0;
		}
		AdminGojoDeactivateProcedure.execute(player);
		// Sent after the procedure so the client-side presentation is stopped as well.
		AdminGojoSixEyesCutsceneMessage.sendCancel(player);
		context.getSource().m_288197_(() -> Component.m_237113_("Admin Gojo deactivated."), false);
		return 1;
	}

	private static int setInfinityMode(CommandContext<CommandSourceStack> context, AdminGojoInfinityMode requestedMode) {
		ServerPlayer player;
		try {
			player = context.getSource().m_81375_();
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo commands can only be used by a player."));
			return 0;
		}
		if (!authorize(context, player))
			return 0;
		// Authorization is checked both above and inside the state manager, which can report
		// NOT_AUTHORIZED on its own. UNCHANGED counts as success with a different message, and any
		// result not matched below is reported as the mode being set.
		AdminGojoStateManager.InfinityModeResult result = AdminGojoStateManager.setInfinityMode(player, requestedMode);
		if (result == AdminGojoStateManager.InfinityModeResult.NOT_IMPLEMENTED) {
			context.getSource().m_81352_(Component.m_237113_("Infinity mode " + requestedMode.name() + " is not implemented yet."));
			return 0;
		}
		if (result == AdminGojoStateManager.InfinityModeResult.ADMIN_GOJO_DISABLED) {
			context.getSource().m_81352_(Component.m_237113_("Activate Admin Gojo before changing Infinity mode."));
			return 0;
		}
		if (result == AdminGojoStateManager.InfinityModeResult.NOT_AUTHORIZED) {
			context.getSource().m_81352_(Component.m_237113_(ACCESS_DENIED));
			return 0;
		}
		if (result == AdminGojoStateManager.InfinityModeResult.UNCHANGED) {
			context.getSource().m_288197_(() -> Component.m_237113_("Infinity mode is already " + requestedMode.name() + "."), false);
			return 1;
		}
		context.getSource().m_288197_(() -> Component.m_237113_("Infinity mode set to " + requestedMode.name() + "."), false);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> context) {
		ServerPlayer player;
		try {
			player = context.getSource().m_81375_();
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo commands can only be used by a player."));
			return 0;
		}
		if (!authorize(context, player))
			return 0;
		AdminGojoStateManager.Snapshot snapshot = AdminGojoStateManager.snapshot(player.m_20148_());
		// These counters come from separate state manager queries rather than from the snapshot.
		int stoppedProjectiles = AdminGojoStateManager.stoppedProjectileCount(player);
		long blockedMeleeTechniqueHits = AdminGojoStateManager.blockedMeleeTechniqueHitCount(player);
		String message = "Admin Gojo status: active=" + snapshot.adminGojoEnabled()
				+ ", sixEyes=" + snapshot.sixEyesActive()
				+ ", infinity=" + snapshot.infinityMode().name()
				+ ", activationSequenceRunning=" + snapshot.activationSequenceRunning()
				+ ", stoppedProjectiles=" + stoppedProjectiles
				+ ", blockedMeleeTechniqueHits=" + blockedMeleeTechniqueHits;
		context.getSource().m_288197_(() -> Component.m_237113_(message), false);
		return 1;
	}

	private static int cancel(CommandContext<CommandSourceStack> context) {
		ServerPlayer player;
		try {
			player = context.getSource().m_81375_();
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo commands can only be used by a player."));
			return 0;
		}
		if (!authorize(context, player))
			return 0;
		// sendCancel runs before the result is inspected, so the client presentation is stopped
		// for every result. Results other than CANCELED and NOT_AUTHORIZED are reported as only
		// the presentation being canceled.
		AdminGojoStateManager.CancelResult result = AdminGojoStateManager.cancelActivationSequence(player);
		AdminGojoSixEyesCutsceneMessage.sendCancel(player);
		if (result == AdminGojoStateManager.CancelResult.CANCELED) {
			context.getSource().m_288197_(() -> Component.m_237113_("Admin Gojo activation sequence canceled."), false);
			return 1;
		}
		if (result == AdminGojoStateManager.CancelResult.NOT_AUTHORIZED) {
			context.getSource().m_81352_(Component.m_237113_(ACCESS_DENIED));
			return 0;
		}
		context.getSource().m_288197_(() -> Component.m_237113_("Six Eyes presentation canceled."), false);
		return 1;
	}

	/**
	 * Only starts the client cutscene; it changes neither the technique slot nor any state manager
	 * state.
	 */
	private static int demoSixEyes(CommandContext<CommandSourceStack> context) {
		ServerPlayer player;
		try {
			player = context.getSource().m_81375_();
		} catch (Exception failure) {
			context.getSource().m_81352_(Component.m_237113_("Admin Gojo commands can only be used by a player."));
			return 0;
		}
		if (!authorize(context, player))
			return 0;
		AdminGojoSixEyesCutsceneMessage.sendStart(player);
		context.getSource().m_288197_(() -> Component.m_237113_("Six Eyes client presentation started."), false);
		return 1;
	}

	/**
	 * Shared gate for every handler: on refusal it sends ACCESS_DENIED itself, so callers only
	 * need to return 0.
	 */
	private static boolean authorize(CommandContext<CommandSourceStack> context, ServerPlayer player) {
		if (AdminGojoPermissions.canUse(player))
			return true;
		context.getSource().m_81352_(Component.m_237113_(ACCESS_DENIED));
		return false;
	}
}
