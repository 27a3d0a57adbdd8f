/*
 * Runs a client-side state machine for an air strike. A change in the persistent counter
 * "jjku_air_press" marks a new press and moves AUS to WARTET; the CURSED_TECHNIQUE effect moves it
 * to AKTIV; losing the effect or a timed-out wait returns it to AUS. Each tick publishes whether a
 * strike runs as "jjku_air_strike". The input handler suppresses jumping during a strike or until
 * jump is released, and hudName picks a name to show. All state is static and shared.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.util.AirFollowCombat;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class AirComboClient {
	private static final int AUS = 0;
	private static final int WARTET = 1;
	private static final int AKTIV = 2;
	/**
	 * WARTET is abandoned once waitTicks exceeds this, i.e. after 11 straight ticks with neither
	 * the effect nor KEY_START_TECHNIQUE held.
	 */
	private static final int WAIT_LIMIT = 10;

	private static final String[] NAMES = {"Rising Punch", "Uppercut", "Rising Barrage"};

	// Namen der Abwärts-Angriffe: nur im Luftmodus, beim Schleichen und nicht am Boden angezeigt.
	private static final String[] DOWN_NAMES = {"Down Slam", "Down Kick", "Down Attack Barrage"};

	private static int state = AUS;
	// Slot aus "jjku_air_press_slot" beim letzten erkannten Tastendruck.
	private static int strikeSlot = -1;
	private static int waitTicks = 0;
	/**
	 * Last counter value taken from "jjku_air_press"; any differing value counts as exactly one
	 * new press.
	 */
	private static int seenPress = 0;
	private static LocalPlayer lastPlayer = null;

	// Sperrt den Sprung nach dem Ende des Angriffs weiter, bis die Sprungtaste losgelassen wird.
	private static boolean holdRelease = false;

	private static int variantSlot = -1;
	private static boolean airMode = false;

	private static boolean jumpIn = false;
	private static boolean jumpOut = false;

	private AirComboClient() {
	}

	@SubscribeEvent
	public static void onClientTick(final TickEvent.ClientTickEvent event) {
		// Only the START phase runs, so the state advances once per tick.
		if (event.phase != TickEvent.Phase.START)
			return;
		final LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			reset();
			lastPlayer = null;
			AirFollowCombat.setClientRule(false);
			return;
		}
		if (player != lastPlayer) {
			lastPlayer = player;
			// Den bestehenden Zählerstand übernehmen, statt frühere Tastendrücke nachzuholen.
			seenPress = player.getPersistentData().m_128451_("jjku_air_press");
			reset();
		}
		if (!AirFollowCombat.enabled(player)) {
			reset();
			player.getPersistentData().m_128379_("jjku_air_strike", false);
			return;
		}
		pollPress(player);
		boolean cast = player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

		if (state == WARTET) {
			if (cast) {
				state = AKTIV;
			} else if (JujutsucraftModKeyMappings.KEY_START_TECHNIQUE.m_90857_()) {
				waitTicks = 0;
			} else if (++waitTicks > WAIT_LIMIT) {
				state = AUS;
			}
		} else if (state == AKTIV && !cast) {
			state = AUS;
			// Wird die Sprungtaste noch gehalten, bleibt der Sprung bis zum Loslassen gesperrt.
			holdRelease = Minecraft.m_91087_().f_91066_.f_92089_.m_90857_();
		}
		// variantSlot survives while the effect is still active and is cleared only once the
		// strike is over and no effect remains.
		if (!cast && state == AUS)
			variantSlot = -1;
		player.getPersistentData().m_128379_("jjku_air_strike", state != AUS);
	}

	private static void reset() {
		state = AUS;
		variantSlot = -1;
		holdRelease = false;
		airMode = false;
	}

	public static void onAirMode(boolean on) {
		if (Minecraft.m_91087_().f_91074_ != null)
			airMode = on;
	}

	private static void pollPress(LocalPlayer player) {
		// Ein geänderter Zählerstand bedeutet einen neuen Tastendruck.
		int count = player.getPersistentData().m_128451_("jjku_air_press");
		if (count == seenPress)
			return;
		// Example: seenPress 4 and counter 5 give a new press; strikeSlot is read and the wait
		// starts from 0.
		seenPress = count;
		strikeSlot = player.getPersistentData().m_128451_("jjku_air_press_slot");
		state = WARTET;
		waitTicks = 0;
		variantSlot = -1;
		holdRelease = false;
	}

	@SubscribeEvent
	public static void onMovementInput(MovementInputUpdateEvent event) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null && event.getEntity() == player) {
			// Polling waits until the tick has adopted this player, since seenPress still belongs
			// to the previous one and a mismatch would look like a fresh press.
			if (player == lastPlayer)
				pollPress(player);
			jumpIn = event.getInput().f_108572_;
			// Sprung am Boden unterdrücken, solange der Angriff läuft oder die Taste noch gehalten wird.
			if ((state != AUS || holdRelease)
				&& AirFollowCombat.enabled(player)
				&& GameChangeManager.getValueInt("air_pvp.input.no_jump", 1) != 0
				&& lockPlace(player))
				event.getInput().f_108572_ = false;
			// Sprungtaste losgelassen: Sperre aufheben.
			if (!jumpIn)
				holdRelease = false;
			// jumpIn and jumpOut record the jump input before and after suppression, for
			// debugState only.
			jumpOut = event.getInput().f_108572_;
		}
	}

	private static boolean lockPlace(LocalPlayer player) {
		// All checks must pass for the lock to apply; if any fails, the jump input is left alone.
		return player.m_20096_() && !player.m_20069_() && !player.m_20077_() && !player.m_6147_()
			&& !player.m_20159_() && !player.m_150110_().f_35935_ && !player.m_21255_();
	}

	public static void onVariant(int slot) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// Out-of-range slots are ignored, so variantSlot stays within NAMES; the choice is only
		// taken while a strike runs or the effect is active.
		if (slot < 0 || slot >= NAMES.length || player == null)
			return;
		if (player == lastPlayer)
			pollPress(player);
		if (state != AUS || player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
			variantSlot = slot;
	}

	public static String hudName(Player player) {
		if (player == null
			|| player != Minecraft.m_91087_().f_91074_
			|| (variantSlot < 0 && !airMode)
			|| !AirFollowCombat.enabled(player))
			return null;
		// Die gewählte Technik bestimmt den Slot (letzte zwei Stellen).
		double selected = player
			.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.map(given0 -> given0.PlayerSelectCurseTechnique).orElse((double) -1);
		// Keeps the last two digits, e.g. 1302.0 gives slot 2; a value of -1 gives -1, which
		// matches neither array.
		long slot = Math.round(selected) % 100L;
		if (airMode && player.m_6144_() && !player.m_20096_() && slot >= 0 && slot < DOWN_NAMES.length
			&& GameChangeManager.getValueInt("air_pvp.launch.enabled", 1) != 0)
			return DOWN_NAMES[(int) slot];
		// The variant name shows only while the selected technique slot equals the chosen variant.
		return (variantSlot >= 0 && slot == variantSlot) ? NAMES[variantSlot] : null;
	}

	public static String debugState() {
		// state indexes this array, so it must stay within 0 to 2.
		return "merker=" + new String[]{"AUS", "WARTET", "AKTIV"}[state]
			+ " slot=" + strikeSlot + " wait=" + waitTicks
			+ " hold=" + holdRelease + " variant=" + variantSlot + " jumpIn=" + jumpIn + " jumpOut=" + jumpOut
			+ " mode=" + airMode
			+ " strike=" + (state != AUS)
			+ " rule=" + (lastPlayer != null && AirFollowCombat.enabled(lastPlayer));
	}
}
