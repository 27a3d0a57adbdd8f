/*
 * Handles players right-clicking a TrainerGojoEntity and stops that entity from picking targets.
 * Only the player whose m_20149_ matches the entity's TrainerDuelUUID tag gets a response. If they
 * haven't accepted the trial yet, the client receives an OpenGojoQuestChoiceMessage carrying the
 * entity's id. Once accepted, they get a farewell line at stage 3 or above, otherwise the next
 * duel starts. Target changes are cancelled unless a duel is active and the new target is that
 * same player. Both handlers catch Throwable and log it instead of letting it escape.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.entity.quest.TrainerGojoEntity;
import com.fensafen.jujutsucraftaddon.network.OpenGojoQuestChoiceMessage;
import com.fensafen.jujutsucraftaddon.util.CinematicQuestHelper;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TrainerGojoInteractEvents {

	@SubscribeEvent
	public static void onRightClickTrainerGojo(PlayerInteractEvent.EntityInteract event) {
	try {
		if (event.getLevel().m_5776_())
			return;
		// Interaction fires once per hand, so keeping only the main hand handles each click once.
		if (event.getHand() != InteractionHand.MAIN_HAND)
			return;
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		if (!(event.getTarget() instanceof TrainerGojoEntity gojo))
			return;

		// Clicks from any other player fall through here without the event being cancelled.
		if (!sp.m_20149_().equals(gojo.getPersistentData().m_128461_("TrainerDuelUUID")))
			return;

		if (!sp.getPersistentData().m_128471_("GojoTrialAccepted")) {
			JujutsucraftaddonMod.PACKET_HANDLER.sendTo(
					new OpenGojoQuestChoiceMessage(gojo.m_19879_()),
					sp.f_8906_.f_9742_,
					NetworkDirection.PLAY_TO_CLIENT);
		} else {
			// Stage 3 or more means all three duels are done. Lower stages are handed to
			// GojoTrainingManager to start the next duel.
			int stage = sp.getPersistentData().m_128451_("GojoQuestStage");
			if (stage >= 3) {
				CinematicQuestHelper.say(sp, "§bGojo Satoru: §rYou've mastered all three domains. There's nothing left I can teach you.");
			} else {
				GojoTrainingManager.tryStartNextDuel(sp, gojo);
			}
		}
		// The click is marked as consumed only after one of the branches above has run. Early
		// returns leave the event untouched.
		event.setCanceled(true);
	} catch (Throwable t) {
		JujutsucraftaddonMod.LOGGER.error(
				"JJKUR handler TrainerGojoInteractEvents.onRightClickTrainerGojo failed (crash prevented)",
				t);
	}
	}

	@SubscribeEvent
	public static void onChangeTarget(LivingChangeTargetEvent event) {
	try {
		if (!(event.getEntity() instanceof TrainerGojoEntity gojo))
			return;
		if (gojo.m_9236_().m_5776_())
			return;

		LivingEntity newTarget = event.getNewTarget();
		// Clearing the target by passing null is always allowed.
		if (newTarget == null)
			return;

		// With no duel active, every new target is refused.
		if (!gojo.isDuelActive()) {
			event.setCanceled(true);
			return;
		}

		// During a duel, only the player named in TrainerDuelUUID can be targeted.
		if (!newTarget.m_20149_().equals(gojo.getPersistentData().m_128461_("TrainerDuelUUID"))) {
			event.setCanceled(true);
		}
	} catch (Throwable t) {
		JujutsucraftaddonMod.LOGGER.error(
				"JJKUR handler TrainerGojoInteractEvents.onChangeTarget failed (crash prevented)",
				t);
	}
	}
}
