/*
 * On a server-side player clone, this moves a Geto user's spirit data from the old player entity
 * to the new one. onClone wraps handleClone so that any throwable is logged and not rethrown.
 * handleClone first checks whether anything needs moving, using the saved snapshot keys or the
 * keep-spirits rule. It then confirms a Geto user from the original's capability, or failing that
 * from saved persistent keys. It copies the friend count, the spirit and body snapshots,
 * capability fields and cursed-spirit-manipulation keys to the clone, then sets a pending-restore
 * flag with a zeroed try counter.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.util.GetoSpiritRules;

import java.util.Objects;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Carries Geto spirit data over to the respawned player in PlayerEvent.Clone:
 * the saved persistent data keys as well as the body item, kept friend count
 * and cursed techniques of the player variables capability.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoRuleHardFixEvents {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * HIGHEST priority runs this before lower-priority Clone handlers on the Forge bus.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onClone(PlayerEvent.Clone event) {
		try {
			handleClone(event);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error("[JJKUR] GetoRuleHardFixEvents.onClone failed (crash prevented)", t);
		}
	}
	private static void handleClone(PlayerEvent.Clone event) {
		Player original = event.getOriginal();
		Player clone = event.getEntity();
		// Returns on the client side, so all copying happens in the server world only.
		if (original == null || clone == null || clone.m_9236_().m_5776_())
			return;
		CompoundTag deathData = original.getPersistentData();
		// Any saved snapshot key or a non-zero saved friend count means data was kept at death.
		boolean keptAtDeath = deathData.m_128425_("jjku_saved_geto_balls", Tag.TAG_LIST)
				|| deathData.m_128425_("jjku_saved_geto_spirits", Tag.TAG_LIST)
				|| deathData.m_128425_("jjku_saved_geto_body", Tag.TAG_COMPOUND)
				|| deathData.m_128459_("jjku_saved_geto_friend_num") != 0;
		// Returns only when nothing was saved at death and the keep-spirits rule is off; either
		// condition alone lets the transfer go ahead.
		if (!keptAtDeath && !GetoSpiritRules.isKeepSpiritsEnabled(clone.m_9236_()))
			return;
		// The original player's capabilities must be revived before they can be read.
		original.reviveCaps();
		boolean isGeto = false;
		// The default instance keeps originalVars non-null if the capability read throws, so the
		// lambda below can still read its fields.
		JujutsucraftModVariables.PlayerVariables originalVars = new JujutsucraftModVariables.PlayerVariables();
		try {
			originalVars = original
					.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables());
			isGeto = GetoSpiritRules.isGetoUser(originalVars);
		} catch (Exception e) {
			LOGGER.warn("GetoRuleHardFixEvents: Failed to read capabilities from original player", e);
		} finally {
			// Runs in finally, so the caps are invalidated again even when reading fails.
			original.invalidateCaps(); // invalidate again after reading
		}
		// This fallback checks the body, spirits and friend-count keys, so a player whose
		// capability could not be read is still treated as a Geto user.
		if (!isGeto) {
			CompoundTag origData = Objects.requireNonNull(original.getPersistentData());
			if (origData.m_128425_("jjku_saved_geto_body", Tag.TAG_COMPOUND)
					|| origData.m_128425_("jjku_saved_geto_spirits", Tag.TAG_LIST)
					|| origData.m_128459_("jjku_saved_geto_friend_num") != 0) {
				isGeto = true;
				LOGGER.info("GetoRuleHardFixEvents: Detected Geto user via saved persistent data (capability was unavailable)");
			}
		}
		if (!isGeto)
			return;
		CompoundTag originalData = Objects.requireNonNull(original.getPersistentData());
		CompoundTag cloneData = Objects.requireNonNull(clone.getPersistentData());
		// Falls back to the live friend_num; for example, a saved value of 0 with friend_num 3
		// writes 3 to both clone keys. If both are 0, the clone's keys are left untouched.
		double savedFriendNum = originalData.m_128459_("jjku_saved_geto_friend_num");
		if (savedFriendNum == 0)
			savedFriendNum = originalData.m_128459_("friend_num");
		if (savedFriendNum != 0) {
			cloneData.m_128347_("friend_num", savedFriendNum);
			cloneData.m_128347_("jjku_saved_geto_friend_num", savedFriendNum);
		}
		if (originalData.m_128425_("jjku_saved_geto_spirits", Tag.TAG_LIST)) {
			ListTag spiritSnapshot = Objects.requireNonNull(originalData.m_128437_("jjku_saved_geto_spirits", Tag.TAG_COMPOUND));
			ListTag snapshotCopy = Objects.requireNonNull(spiritSnapshot.m_6426_());
			cloneData.m_128365_("jjku_saved_geto_spirits", snapshotCopy);
			LOGGER.info("GetoRuleHardFixEvents: Transferred {} spirit snapshots to clone", spiritSnapshot.size());
		}
		if (originalData.m_128425_("jjku_saved_geto_body", Tag.TAG_COMPOUND)) {
			CompoundTag bodyCopy = Objects.requireNonNull(originalData.m_128469_("jjku_saved_geto_body").m_6426_());
			cloneData.m_128365_("jjku_saved_geto_body", bodyCopy);
		}
		// These effectively final copies are needed because the lambda cannot capture the
		// reassigned locals.
		double friendNumSnapshot = savedFriendNum;
		JujutsucraftModVariables.PlayerVariables originalVarsSnapshot = originalVars;
		clone.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).ifPresent(cap -> {
			// A body item from the saved snapshot takes precedence, but an empty stack leaves
			// cap.BodyItem unchanged. Without a snapshot, the original's body item is used only if
			// it is a spirit ball.
			if (originalData.m_128425_("jjku_saved_geto_body", Tag.TAG_COMPOUND)) {
				ItemStack body = ItemStack.m_41712_(Objects.requireNonNull(originalData.m_128469_("jjku_saved_geto_body")));
				if (!body.m_41619_())
					cap.BodyItem = body;
			} else if (GetoSpiritRules.isSpiritBall(originalVarsSnapshot.BodyItem)) {
				cap.BodyItem = originalVarsSnapshot.BodyItem.m_41777_();
			}
			if (friendNumSnapshot != 0)
				cap.friend_num_keep = friendNumSnapshot;
			// Carry over the cursed techniques of the original player as well.
			cap.PlayerCurseTechnique = originalVarsSnapshot.PlayerCurseTechnique;
			cap.PlayerCurseTechnique2 = originalVarsSnapshot.PlayerCurseTechnique2;
			// Runs after every field write, so the sync carries the final values.
			cap.syncPlayerVariables(clone);
		});
		if (originalData.m_128425_("jjku_saved_geto_balls", Tag.TAG_LIST))
			cloneData.m_128365_("jjku_saved_geto_balls", Objects.requireNonNull(originalData.m_128437_("jjku_saved_geto_balls", Tag.TAG_COMPOUND).m_6426_()));
		// Copy all spirit data keys to ensure they persist through respawn
		for (String key : Objects.requireNonNull(originalData.m_128431_()).stream().toList()) {
			if (key.startsWith("data_cursed_spirit_manipulation")) {
				// Handle numeric values
				if (originalData.m_128425_(key, Tag.TAG_DOUBLE)) {
					cloneData.m_128347_(key, originalData.m_128459_(key));
				}
				// Handle string values
				else if (originalData.m_128425_(key, Tag.TAG_STRING)) {
					cloneData.m_128359_(key, originalData.m_128461_(key));
				}
			}
		}
		// The flag is set and its try counter is reset to 0 on every completed transfer.
		cloneData.m_128379_("jjku_pending_geto_restore", true);
		cloneData.m_128405_("jjku_pending_geto_restore_tries", 0);
		LOGGER.info("GetoRuleHardFixEvents: Successfully transferred all Geto spirit data for player {} (friendNum={}, wasDeath={})", clone.m_7755_().getString(), savedFriendNum, event.isWasDeath());
	}
}
