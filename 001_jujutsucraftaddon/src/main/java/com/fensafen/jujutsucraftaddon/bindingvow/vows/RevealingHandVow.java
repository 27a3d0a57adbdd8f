package com.fensafen.jujutsucraftaddon.bindingvow.vows;

import com.fensafen.jujutsucraftaddon.bindingvow.BindingVow;
import com.fensafen.jujutsucraftaddon.bindingvow.VowCategory;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Revealing One's Hand — binds the player to the Cursed Technique they hold.
 * The bound technique is kept in the addon player variable declaredCT:
 *
 *   declaredCT  - -1 = vow not active,
 *                  0 = vow active but no technique yet (bound on first gain),
 *                 any positive value = the bound CT id
 *
 *   RevealingHandVow.isHonest(player)
 *     true when a technique is bound and the player still holds it
 *
 *   RevealingHandVow.isLying(player)
 *     true when a technique is bound and the player now holds a different one
 */
public class RevealingHandVow implements BindingVow {

	public static final String ID = "revealing_hand";

	@Override public String id() { return ID; }
	@Override public Component displayName() {
		return Component.m_237113_("Revealing One's Hand")
				.m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
	}
	@Override public Component description() {
		return Component.m_237113_("Reveal your technique: +25% damage while you keep it, +30% damage taken if you switch.");
	}
	@Override public int themeColor() { return 0xD45BD2; }
	@Override public VowCategory category() { return VowCategory.SELF; }

	@Override public void applyOnActivate(ServerPlayer player) {
		// Lock in the CT right now. No technique yet -> mark the vow as active
		// with 0 so tick() binds the first technique that is gained.
		if (declaredCT(player) >= 0) return; // already locked in
		double live = liveCT(player);
		if (live > 0) {
			setDeclaredCT(player, live);
			player.m_213846_(Component.m_237113_(
					"[Revealing One's Hand] Technique revealed - you are now bound to it.")
					.m_130940_(ChatFormatting.LIGHT_PURPLE));
		} else {
			setDeclaredCT(player, 0);
			player.m_213846_(Component.m_237113_(
					"[Revealing One's Hand] No technique yet - it will be bound as soon as you gain one.")
					.m_130940_(ChatFormatting.GRAY));
		}
	}

	/**
	 * Resetting to -1 rather than 0 makes isHonest and isLying both false, and a later activation
	 * binds afresh.
	 */
	@Override public void applyOnDeactivate(ServerPlayer player) {
		// Drop the bond.
		setDeclaredCT(player, -1);
	}

	@Override public void tick(ServerPlayer player) {
		// Declare-on-gain: if no technique is bound yet, bind the first one gained.
		if (declaredCT(player) > 0) return;
		double live = liveCT(player);
		if (live > 0) {
			setDeclaredCT(player, live);
			player.m_213846_(Component.m_237113_(
					"[Revealing One's Hand] Technique revealed - you are now bound to it.")
					.m_130940_(ChatFormatting.LIGHT_PURPLE));
		}
	}

	/** The player's actual curse technique id from the core jujutsucraft mod (0 = none). */
	public static double liveCT(Player player) {
		// A missing core capability reads as 0, the same as holding no technique.
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.PlayerCurseTechnique).orElse(0.0);
	}

	/** The CT the player is bound to (-1 = vow not active). */
	public static double declaredCT(Player player) {
		// A missing addon capability reads as -1, so the vow counts as inactive.
		return player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(c -> c.declaredCT).orElse(-1.0);
	}

	private static void setDeclaredCT(ServerPlayer player, double value) {
		// Without the capability the write is dropped. The sync keeps the client copy in step with
		// the new value.
		player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
			c.declaredCT = value;
			c.syncPlayerVariables(player);
		});
	}

	/** Tolerance for CT id comparison so float state can never read as a lie. */
	private static final double EPS = 0.5;

	/** True when a technique is bound and the player still holds it. */
	public static boolean isHonest(Player player) {
		double declared = declaredCT(player);
		if (declared <= 0) return false; // no technique bound yet
		// Ids are whole numbers, so a gap of 0.5 separates float drift from a real switch. Bound
		// to 5, a live 5.0000001 is honest and a live 6 is lying.
		return Math.abs(liveCT(player) - declared) < EPS;
	}

	/** True when a technique is bound and the player now holds a different one. */
	public static boolean isLying(Player player) {
		// This is the exact opposite of isHonest only when declared > 0. Otherwise both return
		// false.
		double declared = declaredCT(player);
		if (declared <= 0) return false; // never bound to a technique -> nothing to lie about
		return Math.abs(liveCT(player) - declared) >= EPS;
	}
}
