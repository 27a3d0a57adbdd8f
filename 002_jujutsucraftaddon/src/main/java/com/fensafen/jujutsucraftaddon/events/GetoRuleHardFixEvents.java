/*
 * Carries a Geto user's saved spirit state from the old player to the new one when a player is
 * cloned on the server with the keep-spirits rule on. The user is recognized from the original's
 * capability or, failing that, from the jjku_saved_geto_* keys the death handler writes. Saved
 * friend_num, the spirit list, the body stack, the inventory count and
 * data_cursed_spirit_manipulation values are copied into the clone's persistent data and
 * capability. A pending-restore flag is then set for the tick handler to finish the restore.
 */
package com.fensafen.jujutsucraftaddon.events;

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

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class GetoRuleHardFixEvents {

	private static final Logger LOGGER = LogManager.getLogger();

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onClone(PlayerEvent.Clone event) {
		Player original = event.getOriginal();
		Player clone = event.getEntity();

		if (original == null || clone == null) return;
		if (clone.m_9236_().m_5776_()) return;

		boolean keepSpirits = GetoSpiritRules.isKeepSpiritsEnabled(clone.m_9236_());
		if (!keepSpirits) return;

		// Runs before the original's capability is read; if that read throws, the error is logged
		// and the persistent-data check below decides.
		original.revive();

		boolean isGeto = false;
		JujutsucraftModVariables.PlayerVariables originalVars = new JujutsucraftModVariables.PlayerVariables();
		try {
			originalVars = original.getCapability(Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(new JujutsucraftModVariables.PlayerVariables());
			isGeto = GetoSpiritRules.isGetoUser(originalVars);
		} catch (Exception e) {
			LOGGER.warn("GetoRuleHardFixEvents: Failed to read capabilities from original player", e);
		}

		if (!isGeto) {
			CompoundTag origData = Objects.requireNonNull(original.getPersistentData());
			// Any one of a saved body compound, a saved spirit list or a nonzero saved friend_num
			// counts as a Geto user.
			if (origData.m_128425_("jjku_saved_geto_body", Tag.TAG_COMPOUND) || origData.m_128425_("jjku_saved_geto_spirits", Tag.TAG_LIST) || origData.m_128459_("jjku_saved_geto_friend_num") != 0.0) {
				isGeto = true;
				LOGGER.info("GetoRuleHardFixEvents: Detected Geto user via saved persistent data (capability was unavailable)");
			}
		}

		if (!isGeto) return;

		CompoundTag originalData = Objects.requireNonNull(original.getPersistentData());
		CompoundTag cloneData = Objects.requireNonNull(clone.getPersistentData());

		double savedFriendNum = originalData.m_128459_("jjku_saved_geto_friend_num");
		// Prefers the value saved at death and falls back to the original's live friend_num; if
		// both are 0, nothing is written to the clone.
		if (savedFriendNum == 0.0) {
			savedFriendNum = originalData.m_128459_("friend_num");
		}
		if (savedFriendNum != 0.0) {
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

		double finalFriendNum = savedFriendNum;
		JujutsucraftModVariables.PlayerVariables finalOrigVars = originalVars;
		clone.getCapability(
				Objects.requireNonNull(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).ifPresent(cap -> {
					// A saved body compound wins when it holds a non-empty stack; without one, the
					// original's BodyItem is used only if it is a spirit ball. A saved but empty
					// compound leaves the clone's BodyItem unchanged.
					if (originalData.m_128425_("jjku_saved_geto_body", Tag.TAG_COMPOUND)) {
						ItemStack body = ItemStack.m_41712_(Objects.requireNonNull(originalData.m_128469_("jjku_saved_geto_body")));
						if (!body.m_41619_()) {
							cap.BodyItem = body;
						}
					} else if (GetoSpiritRules.isSpiritBall(finalOrigVars.BodyItem)) {
						cap.BodyItem = finalOrigVars.BodyItem.m_41777_();
					}
					if (finalFriendNum != 0.0) {
						cap.friend_num_keep = finalFriendNum;
					}
					// originalVars is a fresh default instance when the capability read threw, so
					// the technique fields then take those defaults.
					cap.PlayerCurseTechnique = finalOrigVars.PlayerCurseTechnique;
					cap.PlayerCurseTechnique2 = finalOrigVars.PlayerCurseTechnique2;
					cap.syncPlayerVariables(clone);
				});

		int savedInv = originalData.m_128451_("jjku_saved_geto_inv");
		if (savedInv > 0) {
			cloneData.m_128405_("jjku_pending_geto_spirits", savedInv);
			cloneData.m_128405_("jjku_saved_geto_inv", savedInv);
		}

		// Copies each key starting with data_cursed_spirit_manipulation that holds a double or a
		// string; keys of other tag types are skipped.
		for (String key : Objects.requireNonNull(originalData.m_128431_()).stream().toList()) {
			if (key.startsWith("data_cursed_spirit_manipulation")) {
				if (originalData.m_128425_(key, Tag.TAG_DOUBLE)) {
					cloneData.m_128347_(key, originalData.m_128459_(key));
				} else if (originalData.m_128425_(key, Tag.TAG_STRING)) {
					cloneData.m_128359_(key, originalData.m_128461_(key));
				}
			}
		}

		// Resets the try count to 0 for GetoRestoreRetryEvents. This happens on every clone of a
		// Geto user, since isWasDeath is only logged.
		cloneData.m_128379_("jjku_pending_geto_restore", true);
		cloneData.m_128405_("jjku_pending_geto_restore_tries", 0);

		LOGGER.info("GetoRuleHardFixEvents: Successfully transferred all Geto spirit data for player {} (friendNum={}, wasDeath={})", clone.m_7755_().getString(), savedFriendNum, event.isWasDeath());
	}
}
