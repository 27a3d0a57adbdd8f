/*
 * Provides an operator-level /adminset command with "on", "off" and a bare toggle form. All three
 * paths share one persistent "adminSetActive" flag. Activation first saves the current technique
 * and SecondTechnique into the player's persistent data, then sets technique 888, Moveset 0, five
 * long hidden potion effects and a large curse power. Deactivation puts the saved technique and
 * SecondTechnique back and removes those five effect types. A clone handler copies the flag and
 * the saved values onto the replacement player entity, so deactivation still restores them after
 * the player entity is replaced.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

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
	 * Written into PlayerCurseTechnique on activation; deactivation restores the saved value
	 * rather than checking this one.
	 */
	public static final double ADMIN_SET_CT = 888.0;

	@SubscribeEvent
	public static void registerCommand(RegisterCommandsEvent event) {
		event.getDispatcher().register(
			(LiteralArgumentBuilder)(Object)Commands.m_82127_("adminset")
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
					// toggle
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
		// Copies only while active, and copies all three keys, because deactivate needs the saved
		// originals from the old entity.
		CompoundTag oldData = event.getOriginal().getPersistentData();
		if (!oldData.m_128471_("adminSetActive"))
			return;
		CompoundTag newData = event.getEntity().getPersistentData();
		newData.m_128379_("adminSetActive", true);
		// m_128459_ gives 0.0 when the key is missing.
		newData.m_128347_("adminSetOriginalCT", oldData.m_128459_("adminSetOriginalCT"));
		newData.m_128379_("adminSetOriginalSecond", oldData.m_128471_("adminSetOriginalSecond"));
	}

	private static int activate(ServerPlayer player, CommandSourceStack source) {
		// Refusing a second activation keeps the saved original from being replaced by 888.
		if (player.getPersistentData().m_128471_("adminSetActive")) {
			source.m_81352_(Component.m_237113_("§cAdmin Moveset is already active."));
			return 0;
		}

		// Save original CT before overwriting
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(cap -> {
				JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
				// The originals are saved inside the same callback, before the overwrite. If the
				// capability is absent nothing is saved, and deactivate later reads the 0.0/false
				// defaults.
				player.getPersistentData().m_128347_("adminSetOriginalCT", vars.PlayerCurseTechnique);
				player.getPersistentData().m_128379_("adminSetOriginalSecond", vars.SecondTechnique);
				vars.PlayerCurseTechnique = ADMIN_SET_CT;
				vars.SecondTechnique = false;
				vars.syncPlayerVariables(player);
			});

		// Set no specific moveset
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(cap -> {
				JujutsucraftaddonModVariables.PlayerVariables vars = (JujutsucraftaddonModVariables.PlayerVariables) cap;
				vars.Moveset = 0;
				vars.syncPlayerVariables(player);
			});

		player.getPersistentData().m_128379_("adminSetActive", true);

		// ── Maximum stats via potion effects ──────────────────────────────────
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 999999, 3, false, false)); // Resistance IV
		player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 999999, 2, false, false)); // Regeneration III
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 999999, 3, false, false)); // Strength IV
		player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 999999, 0, false, false)); // Saturation I
		player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 999999, 0, false, false)); // Night Vision I

		// Fill CE and zero its change value
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(cap -> {
				JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
				// Curse power is not saved beforehand, so deactivate leaves these values as they
				// are.
				vars.PlayerCursePower = 99999.0;
				vars.PlayerCursePowerChange = 0.0;
				vars.syncPlayerVariables(player);
			});

		source.m_288197_(() -> Component.m_237113_(
			"§6§l✦ Admin Moveset §r§f— §a§lActivated §r§7| CT set to Admin Set"
		), false);
		player.m_5661_(Component.m_237113_("§6§l✦ ADMIN MOVESET ACTIVATED ✦"), true);
		return 1;
	}

	private static int deactivate(ServerPlayer player, CommandSourceStack source) {
		if (!player.getPersistentData().m_128471_("adminSetActive")) {
			source.m_81352_(Component.m_237113_("§cAdmin Moveset is not active."));
			return 0;
		}

		// Restore original CT
		double originalCT = player.getPersistentData().m_128459_("adminSetOriginalCT");
		boolean originalSecond = player.getPersistentData().m_128471_("adminSetOriginalSecond");

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.ifPresent(cap -> {
				JujutsucraftModVariables.PlayerVariables vars = (JujutsucraftModVariables.PlayerVariables) cap;
				vars.PlayerCurseTechnique = originalCT;
				vars.SecondTechnique = originalSecond;
				vars.syncPlayerVariables(player);
			});

		player.getPersistentData().m_128379_("adminSetActive", false);

		// Remove potion effects
		player.m_21195_(MobEffects.f_19606_);
		player.m_21195_(MobEffects.f_19605_);
		player.m_21195_(MobEffects.f_19600_);
		player.m_21195_(MobEffects.f_19618_);
		player.m_21195_(MobEffects.f_19611_);

		source.m_288197_(() -> Component.m_237113_(
			"§6§l✦ Admin Moveset §r§f— §c§lDeactivated §r§7| CT restored"
		), false);
		player.m_5661_(Component.m_237113_("§c§lADMIN MOVESET DEACTIVATED"), true);
		return 1;
	}
}
