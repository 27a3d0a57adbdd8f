/*
 * Stores, toggles and applies a player's second cursed technique by keeping two capabilities in
 * step. The addon's variables hold the saved id (SecondTechnique) and an on/off switch
 * (SecondAllowed). The base mod's variables hold the live second slot (PlayerCurseTechnique2) and
 * its own SecondTechnique flag. The public setters write the addon side first, then push the
 * result to the base side through the enable or disable helper, and both helpers end in
 * refreshTechniqueState.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class SecondTechniqueSupport {
	/**
	 * Ids are doubles, so any id with absolute value up to 0.0001 counts as no technique.
	 */
	private static final double EPSILON = 0.0001D;

	private SecondTechniqueSupport() {
	}

	/**
	 * Returns false, changing nothing, for a non-server player, a zero id, or an id the unlock
	 * policy refuses when enforceRequirements is set. Otherwise it saves the id and returns true,
	 * and if the switch is already on the id takes effect at once. If the addon capability is
	 * absent, nothing is saved but true is still returned.
	 */
	public static boolean storeSecondTechnique(Entity entity, double techniqueId, String displayName, boolean enforceRequirements) {
		if (!(entity instanceof ServerPlayer serverPlayer))
			return false;

		if (Math.abs(techniqueId) <= EPSILON) {
			serverPlayer.m_5661_(Component.m_237113_("Nenhuma 2a tecnica valida para salvar."), false);
			return false;
		}

		if (enforceRequirements && !CustomTechniqueUnlockPolicy.canUse(serverPlayer, techniqueId, true)) {
			serverPlayer.m_5661_(Component.m_237113_("CT custom bloqueada para esse jogador."), false);
			return false;
		}

		// A one-element array lets the lambda report back, since it cannot assign a local
		// variable; the value stays false when the capability is missing.
		final boolean[] secondAllowed = {false};
		serverPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.SecondTechnique = techniqueId;
			secondAllowed[0] = playerVariables.SecondAllowed;
			playerVariables.syncPlayerVariables(serverPlayer);
		});

		if (secondAllowed[0])
			applyEnabledSecondTechnique(serverPlayer, techniqueId);

		// A null or blank displayName falls back to the name resolved from the id.
		String resolvedName = displayName != null && !displayName.isBlank() ? displayName : ReturnTechniqueNameProcedure.resolveTechniqueName(techniqueId);
		String suffix = secondAllowed[0] ? " [ativa]" : "";
		serverPlayer.m_5661_(Component.m_237113_("2a tecnica salva: " + resolvedName + suffix), false);
		return true;
	}

	/**
	 * Enabling only sticks when a non-zero id is saved. For example, enabled=true with a stored 0
	 * gives effectiveEnabled=false, which runs the disable path and reports that nothing is saved.
	 * Returns true for every server player, even when the request is downgraded.
	 */
	public static boolean setSecondTechniqueEnabled(Entity entity, boolean enabled, boolean notifyPlayer) {
		if (!(entity instanceof ServerPlayer serverPlayer))
			return false;

		double storedTechnique = getStoredSecondTechniqueId(serverPlayer);
		boolean effectiveEnabled = enabled && Math.abs(storedTechnique) > EPSILON;
		serverPlayer.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.SecondAllowed = effectiveEnabled;
			playerVariables.syncPlayerVariables(serverPlayer);
		});

		if (effectiveEnabled)
			applyEnabledSecondTechnique(serverPlayer, storedTechnique);
		else
			applyDisabledSecondTechnique(serverPlayer);

		if (notifyPlayer) {
			if (enabled && !effectiveEnabled)
				serverPlayer.m_5661_(Component.m_237113_("Nao ha 2a tecnica salva para ativar."), false);
			else if (effectiveEnabled)
				serverPlayer.m_5661_(Component.m_237113_("2a tecnica ativada: " + getStoredSecondTechniqueName(serverPlayer)), false);
			else
				serverPlayer.m_5661_(Component.m_237113_("2a tecnica desativada."), false);
		}
		return true;
	}

	/**
	 * Both getters fall back to a freshly built PlayerVariables when the capability is absent, so
	 * they return its defaults instead of failing.
	 */
	public static boolean isSecondTechniqueEnabled(Entity entity) {
		if (entity == null)
			return false;
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).SecondAllowed;
	}

	public static double getStoredSecondTechniqueId(Entity entity) {
		if (entity == null)
			return 0D;
		return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables()).SecondTechnique;
	}

	public static String getStoredSecondTechniqueName(Entity entity) {
		String name = ReturnTechniqueNameProcedure.resolveTechniqueName(getStoredSecondTechniqueId(entity));
		return name.isBlank() ? "Nenhuma" : name;
	}

	/**
	 * Puts the id into the base mod's second slot and raises its flag so that slot is the one
	 * used.
	 */
	private static void applyEnabledSecondTechnique(ServerPlayer player, double techniqueId) {
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.PlayerCurseTechnique2 = techniqueId;
			playerVariables.SecondTechnique = true;
			playerVariables.syncPlayerVariables(player);
		});
		refreshTechniqueState(player);
	}

	/**
	 * The primary technique is read before the write, so that slot two is reset to mirror the
	 * current primary.
	 */
	private static void applyDisabledSecondTechnique(ServerPlayer player) {
		double primaryTechnique = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.SecondTechnique = false;
			playerVariables.PlayerCurseTechnique2 = primaryTechnique;
			playerVariables.syncPlayerVariables(player);
		});
		refreshTechniqueState(player);
	}

	/**
	 * The base flag picks the active technique (flag true and slot two = 5 gives 5), and a zero
	 * result stops here. Otherwise the movement-speed base value is saved as TrueSpeed and
	 * noChangeTechnique is set before the key-change procedure runs, so that procedure sees the
	 * flag; the trait fix runs last.
	 */
	private static void refreshTechniqueState(ServerPlayer player) {
		if (player == null)
			return;

		JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
		double activeTechnique = variables.SecondTechnique ? variables.PlayerCurseTechnique2 : variables.PlayerCurseTechnique;
		if (Math.abs(activeTechnique) <= EPSILON)
			return;

		AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
		if (movementSpeed != null) {
			double baseValue = movementSpeed.m_22115_();
			player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addonVariables -> {
				addonVariables.TrueSpeed = baseValue;
				addonVariables.syncPlayerVariables(player);
			});
		}

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(playerVariables -> {
			playerVariables.noChangeTechnique = true;
			playerVariables.syncPlayerVariables(player);
		});

		KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		FixTraitAfterTechniqueSwitchProcedure.execute(player);
	}

}
