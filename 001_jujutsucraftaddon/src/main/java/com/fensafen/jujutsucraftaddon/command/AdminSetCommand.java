/*
 * Registers the /adminset command, which swaps a player's curse technique to 888 and grants
 * long-lasting effects and high cursed energy, and later restores the saved technique. Player
 * persistent data carries the shared state: the adminSetActive flag, the previous technique under
 * ORIGINAL_CT_KEY, and the previous SecondTechnique flag. Activate writes these, deactivate reads
 * them, and onPlayerClone copies them to the new player entity so a later deactivate can still
 * restore. The bare command toggles between the two depending on the flag.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class AdminSetCommand {

	/**
	 * Technique id written into the primary slot while the moveset is active.
	 */
	public static final double ADMIN_SET_CT = 888.0;
	/**
	 * Persistent-data key for the technique saved by activate and read back by deactivate.
	 */
	public static final String ORIGINAL_CT_KEY = "adminSetOriginalCT";

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(
			Commands.m_82127_("adminset")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("on")
					.executes(ctx -> {
						ServerPlayer player = ctx.getSource().m_81375_();
						return activate(player, ctx.getSource());
					}))
				.then(Commands.m_82127_("off")
					.executes(ctx -> {
						ServerPlayer player = ctx.getSource().m_81375_();
						return deactivate(player, ctx.getSource());
					}))
				.executes(ctx -> {
					ServerPlayer player = ctx.getSource().m_81375_();
					// Toggle
					if (player.getPersistentData().m_128471_("adminSetActive")) {
						return deactivate(player, ctx.getSource());
					} else {
						return activate(player, ctx.getSource());
					}
				})
		);
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Copies nothing unless the old entity had the flag set. All three keys move together so
		// that deactivate on the new entity restores the same technique.
		CompoundTag oldData = event.getOriginal().getPersistentData();
		if (!oldData.m_128471_("adminSetActive"))
			return;
		CompoundTag newData = event.getEntity().getPersistentData();
		newData.m_128379_("adminSetActive", true);
		newData.m_128347_(ORIGINAL_CT_KEY, oldData.m_128459_(ORIGINAL_CT_KEY));
		newData.m_128379_("adminSetOriginalSecond", oldData.m_128471_("adminSetOriginalSecond"));
	}

	private static int activate(ServerPlayer player, CommandSourceStack source) {
		// This check stops a second activate from overwriting the saved technique with 888, which
		// would otherwise make deactivate restore 888.
		if (player.getPersistentData().m_128471_("adminSetActive")) {
			source.m_81352_(Component.m_237113_("§cAdmin Moveset is already active."));
			return 0;
		}

		// Save original CT and switch to the Admin Set CT
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(vars -> {
				player.getPersistentData().m_128347_(ORIGINAL_CT_KEY, vars.PlayerCurseTechnique);
				player.getPersistentData().m_128379_("adminSetOriginalSecond", vars.SecondTechnique);
				vars.PlayerCurseTechnique = ADMIN_SET_CT;
				vars.SecondTechnique = false;
				vars.syncPlayerVariables(player);
			});

		// Reset addon moveset
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(vars -> {
				vars.Moveset = 0.0;
				vars.syncPlayerVariables(player);
			});

		// Set active flag
		player.getPersistentData().m_128379_("adminSetActive", true);

		// Grant long-lasting effects
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 999999, 3, false, false)); // Resistance IV
		player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 999999, 2, false, false)); // Regeneration III
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 999999, 3, false, false)); // Strength IV
		player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 999999, 0, false, false)); // Saturation
		player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 999999, 0, false, false)); // Night Vision

		// Set cursed energy to 99999
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(vars -> {
				// Cursed energy is written and synced like the technique, but deactivate does not
				// restore it.
				vars.PlayerCursePower = 99999.0;
				vars.PlayerCursePowerChange = 0.0;
				vars.syncPlayerVariables(player);
			});

		source.m_288197_(() -> Component.m_237113_("§6§l✦ Admin Moveset §r§f— §a§lActivated §r§7| CT set to Admin Set"), false);
		player.m_5661_(Component.m_237113_("§6§l✦ ADMIN MOVESET ACTIVATED ✦"), true);
		return 1;
	}

	private static int deactivate(ServerPlayer player, CommandSourceStack source) {
		if (!player.getPersistentData().m_128471_("adminSetActive")) {
			source.m_81352_(Component.m_237113_("§cAdmin Moveset is not active."));
			return 0;
		}

		// Restore original CT
		double originalCT = player.getPersistentData().m_128459_(ORIGINAL_CT_KEY);
		boolean originalSecond = player.getPersistentData().m_128471_("adminSetOriginalSecond");

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(vars -> {
				vars.PlayerCurseTechnique = originalCT;
				vars.SecondTechnique = originalSecond;
				vars.syncPlayerVariables(player);
			});

		// Clear active flag
		player.getPersistentData().m_128379_("adminSetActive", false);

		// Remove the effects granted on activation
		player.m_21195_(MobEffects.f_19606_); // Resistance
		player.m_21195_(MobEffects.f_19605_); // Regeneration
		player.m_21195_(MobEffects.f_19600_); // Strength
		player.m_21195_(MobEffects.f_19618_); // Saturation
		player.m_21195_(MobEffects.f_19611_); // Night Vision

		source.m_288197_(() -> Component.m_237113_("§6§l✦ Admin Moveset §r§f— §c§lDeactivated §r§7| CT restored"), false);
		player.m_5661_(Component.m_237113_("§c§lADMIN MOVESET DEACTIVATED"), true);
		return 1;
	}
}
