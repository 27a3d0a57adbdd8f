/*
 * Ties Mahito clone-gun transfigured humans to their owner through two persistent-data keys on the
 * clone: the jjku_mahito_clone_gun_spawn flag and the OWNER_UUID string. isOwnedClone is the
 * shared check used in two places: to cancel hurt events between a clone and its owner, and to let
 * the owner reclaim a clone for one HUMAN_STOCK item. The death handler repeats the same checks
 * itself but resolves the owner by UUID so it can add fame. The class keeps no state of its own;
 * ownership lives only in each clone's persistent data.
 */
package com.fensafen.jujutsucraftaddon.events;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class MahitoCloneGunEvents {

	// Damage between a clone and its owner is cancelled both ways.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		// The attacker is the m_7639_ entity of the damage source; if it or the target is null,
		// the event is left untouched.
		Entity attacker = event.getSource().m_7639_();
		Entity target = event.getEntity();
		if (attacker == null || target == null)
			return;

		// owner -> clone
		if (attacker instanceof Player attackerPlayer && isOwnedClone(target, attackerPlayer)) {
			event.setCanceled(true);
			return;
		}

		// clone -> owner
		if (target instanceof Player targetPlayer && isOwnedClone(attacker, targetPlayer)) {
			event.setCanceled(true);
		}
	}

	// Shift + right-click on clone => return Human Stock and despawn clone.
	@SubscribeEvent
	public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
		Player player = event.getEntity();
		Entity targetEntity = event.getTarget();
		if (!player.m_6144_())
			return;

		if (player.m_9236_().m_5776_())
			return;

		if (!isOwnedClone(targetEntity, player))
			return;

		// The clone is removed before the item is made; if m_36054_ reports false, the same
		// one-item stack is handed to m_36176_ instead.
		targetEntity.m_146870_();

		ItemStack stock = new ItemStack((ItemLike) JujutsucraftModItems.HUMAN_STOCK.get(), 1);
		if (!player.m_150109_().m_36054_(stock)) {
			player.m_36176_(stock, false);
		}

		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 1.0F, 1.0F);
		event.setCanceled(true);
	}

	// Clone killed enemy -> owner fame +5.
	@SubscribeEvent(priority = EventPriority.NORMAL)
	public static void onCloneKill(LivingDeathEvent event) {
		// Any Throwable from the kill logic is logged here rather than leaving the death event
		// handler.
		try {
			handleCloneKill(event);
		} catch (Throwable t) {
			com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod.LOGGER.error(
				"JJKUR handler MahitoCloneGunEvents.onCloneKill failed (crash prevented)", t);
		}
	}

	private static void handleCloneKill(LivingDeathEvent event) {
		LivingEntity killed = event.getEntity();
		if (killed == null || killed.m_9236_().m_5776_())
			return;

		Entity killer = event.getSource().m_7639_();
		if (killer == null)
			return;
		if (killer.m_6095_() != JujutsucraftModEntities.TRANSFIGURED_HUMAN.get())
			return;
		if (!killer.getPersistentData().m_128471_("jjku_mahito_clone_gun_spawn"))
			return;

		// Unlike isOwnedClone, no owner is passed in, so the stored string is parsed and looked up
		// through the killed entity's level with m_46003_; a null result ends the handler with no
		// reward.
		String ownerUuid = killer.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid == null || ownerUuid.isEmpty())
			return;

		Player owner = null;
		try {
			owner = killed.m_9236_().m_46003_(UUID.fromString(ownerUuid));
		} catch (IllegalArgumentException ignored) {
			// Malformed owner UUID in persistent data -> skip the fame reward.
		}
		if (owner == null || owner.m_9236_().m_5776_())
			return;
		// Player victims give no fame, even though the owner has already been resolved by this
		// point.
		if (killed instanceof Player)
			return;

		double fameGain = 5.0;
		// owner is reassigned after its declaration, so it is not effectively final, and fameOwner
		// is the copy the lambda can capture; each kill adds 5.0, so a fame of 12.0 becomes 17.0.
		Player fameOwner = owner;
		// Without the capability, nothing is added or synced, but the particles and the message
		// below are still sent.
		owner.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
			jjc.PlayerFame += fameGain;
			jjc.syncPlayerVariables(fameOwner);
		});
		if (killed.m_9236_() instanceof ServerLevel sl) {
			sl.m_8767_(ParticleTypes.f_123748_, killed.m_20185_(), killed.m_20186_() + 0.8, killed.m_20189_(), 3, 0.2, 0.2, 0.2, 0.02);
		}
		if (owner instanceof ServerPlayer sp) {
			sp.m_5661_(Component.m_237113_("\u00a7e+ Fame from Transfigured Human kill"), true);
		}
	}

	private static boolean isOwnedClone(Entity entity, Player owner) {
		if (entity == null || owner == null)
			return false;
		if (entity.m_6095_() != JujutsucraftModEntities.TRANSFIGURED_HUMAN.get())
			return false;
		if (!entity.getPersistentData().m_128471_("jjku_mahito_clone_gun_spawn"))
			return false;

		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		// Ownership is a plain string comparison, so the stored text must match the owner's
		// m_20149_ value exactly.
		return owner.m_20149_().equals(ownerUuid);
	}
}
