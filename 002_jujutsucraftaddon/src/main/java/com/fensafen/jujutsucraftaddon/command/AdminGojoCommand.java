/*
 * Registers an operator-level /admingojo command whose single greedy argument is either the
 * password or "off". The UUID check comes first and applies to both paths. Activation writes the
 * admin technique into the base mod's player variables and sets Moveset to 0 in the addon's
 * variables, then syncs each. Whether the mode is active is judged from the stored technique
 * value, not from the persistent "adminGojoActive" flag that activation also writes.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.AdminGojoDeactivateProcedure;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Set;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /admingojo [password]     → activate Admin Gojo (requires OP + authorised UUID + correct password)
 * /admingojo off            → deactivate Admin Gojo  (requires OP + authorised UUID)
 *
 * On activation: sets CT to 777, clears second technique and sets Moveset to 0.
 */
@Mod.EventBusSubscriber
public class AdminGojoCommand {

	private static final String ADMIN_PASSWORD = "CHANGE_ME";

	public static final Set<String> ALLOWED_UUIDS = Set.of(
		"00000000-0000-4000-8000-000000000001",
		"00000000-0000-4000-8000-000000000002",
		"00000000-0000-4000-8000-000000000003"
	);

	/** CT value for Admin Gojo. */
	public static final double ADMIN_GOJO_CT = 777.0;

	// ── Helpers ───────────────────────────────────────────────────────────────

	public static boolean isAllowed(ServerPlayer player) {
		// Exact string match of the player's UUID text against the set, so letter case matters.
		return ALLOWED_UUIDS.contains(player.m_20149_());
	}

	public static boolean isAdminGojoActive(ServerPlayer player) {
		// The technique is truncated to int before comparing, so 777.5 also counts as active. A
		// player without the capability counts as inactive.
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(cap -> (int) ((JujutsucraftModVariables.PlayerVariables) cap).PlayerCurseTechnique == (int) ADMIN_GOJO_CT)
				.orElse(false);
	}

	// ── Command registration ─────────────────────────────────────────────────

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(
			(LiteralArgumentBuilder)(Object)Commands.m_82127_("admingojo")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82129_("password", StringArgumentType.greedyString())
					.executes(ctx -> {
						ServerPlayer player = ctx.getSource().m_81375_();
						// greedyString takes the rest of the input, so a password may contain
						// spaces.
						String input = StringArgumentType.getString(ctx, "password");

						if (!isAllowed(player)) {
							ctx.getSource().m_81352_(Component.m_237113_("§c§lAccess Denied. §r§7You are not authorized."));
							return 0;
						}

						// ── /admingojo off ───────────────────────────────────────────
						if (input.equalsIgnoreCase("off")) {
							if (isAdminGojoActive(player)) {
								AdminGojoDeactivateProcedure.execute(player);
								ctx.getSource().m_288197_(() -> Component.m_237113_("§c§lAdmin Gojo §r§7deactivated."), false);
							} else {
								ctx.getSource().m_81352_(Component.m_237113_("§cAdmin Gojo is not active."));
							}
							// Returns 1 even when the mode was not active and only an error
							// message was sent.
							return 1;
						}

						// ── /admingojo <password> ────────────────────────────────────
						if (!input.equals(ADMIN_PASSWORD)) {
							ctx.getSource().m_81352_(Component.m_237113_("§c§lAccess Denied. §r§7Wrong password."));
							return 0;
						}

						// Re-entering the password while already active changes nothing and only
						// reports the state.
						if (!isAdminGojoActive(player)) {
							// ── CT = 777 ──────────────────────────────────────────────
							player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.ifPresent(cap -> {
										JujutsucraftModVariables.PlayerVariables vars =
												(JujutsucraftModVariables.PlayerVariables) cap;
										vars.PlayerCurseTechnique = ADMIN_GOJO_CT;
										vars.SecondTechnique = false;
										// Each capability is synced on its own, so both the base
										// and the addon variables reach the client.
										vars.syncPlayerVariables(player);
									});

							// ── Moveset 0 ─────────────────────────────────────────────
							player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
									.ifPresent(cap -> {
										JujutsucraftaddonModVariables.PlayerVariables vars =
												(JujutsucraftaddonModVariables.PlayerVariables) cap;
										vars.Moveset = 0;
										vars.syncPlayerVariables(player);
									});

							// ── Admin Gojo flag, set after the CT assignment ─────────
							player.getPersistentData().m_128379_("adminGojoActive", true);

							ctx.getSource().m_288197_(() -> Component.m_237113_(
								"§b§l✦ Admin Gojo §r§f— §b§lActivated §r§7| CT set to " + (int) ADMIN_GOJO_CT),
								false);
						} else {
							ctx.getSource().m_81352_(Component.m_237113_("§bAdmin Gojo is already active."));
						}
						return 1;
					})
				)
		);
	}
}
