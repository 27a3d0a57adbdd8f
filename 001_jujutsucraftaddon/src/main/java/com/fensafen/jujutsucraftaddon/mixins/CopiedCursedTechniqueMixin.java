/*
 * Replaces the right-click handling of a copied cursed technique item. It cancels the upstream
 * procedure at its head and runs its own rules. The user must hold technique 5 in one of their two
 * slots, and the item's "skill" value must be positive. If no technique is running, an inventory
 * copy can turn a qualifying user into the copied technique for a limited time. Any other copy
 * starts the technique through StartCursedTechniqueProcedure and puts the item on cooldown. If a
 * technique is already running, the call only shows a message or clears PRESS_Z.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.network.NewTabButtonMessage;
import com.fensafen.jujutsucraftaddon.util.ExtensionTechniqueSelectionHelper;
import com.fensafen.jujutsucraftaddon.util.YutaCopyStorage;

import java.util.Objects;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CopiedCursedTechniqueRightclickedProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CopiedCursedTechniqueRightclickedProcedure.class, priority = -10000)
public abstract class CopiedCursedTechniqueMixin {
	@Inject(at = @At(value = "HEAD"), method = "execute", remap = false, cancellable = true)
	private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack, CallbackInfo ci) {
		// The cancel comes first and applies to every call, so the upstream body never runs, even
		// on the early returns below.
		ci.cancel();
		if (entity == null)
			return;
		// A missing "skill" tag reads as 0.0, so such an item does nothing.
		if (itemstack.m_41784_().m_128459_("skill") <= 0.0D)
			return;
		// The storage-cast flag is read once from YutaCopyStorage, and the rest of the call uses
		// this snapshot. A copy cast from storage never counts as an inventory copy.
		boolean fromStorage = YutaCopyStorage.isStorageCast();
		boolean inventoryCopy = !fromStorage && YutaCopyStorage.isCopy(itemstack);
		boolean becameCt = false;
		// An inventory copy is handled only on the server side. On the client the call ends here.
		if (inventoryCopy && entity.m_9236_().m_5776_())
			return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		boolean isCursedQueen = "Cursed Queen".equals(addonVars.Trait);
		// The user needs technique 5 in the primary or secondary slot. Otherwise a translated
		// message is shown in the action bar and nothing else happens.
		if ((entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction) null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique != 5
				&& (entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, (Direction) null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique2 != 5) {
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(Component.m_237115_("jujutsu.message.dont_use").getString()))), true);
			return;
		}
		// A persistent "skill" of 0 means the user is not running a technique.
		if (entity.getPersistentData().m_128459_("skill") == 0.0D) {
			// Conversion needs the primary slot to be exactly 5, so a 5 only in the secondary slot
			// is not enough. It also needs InfusedDomain or the Cursed Queen trait.
			if (inventoryCopy
					&& (entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique == 5
					&& (addonVars.InfusedDomain || isCursedQueen)
					&& itemstack.m_41784_().m_128459_("skill") > 0.0D) {
				// The technique id is the item's skill divided by 100 and truncated. For example,
				// a skill of 1203.0 gives 12.03, which becomes 12.
				double ct = (int) (itemstack.m_41784_().m_128459_("skill") / 100);
				// Any running MANIFESTATION is removed first, so the fresh 6000-tick instance
				// added below replaces it.
				if (entity instanceof LivingEntity _livingEntity)
					_livingEntity.m_21195_(Objects.requireNonNull(JujutsucraftaddonModMobEffects.MANIFESTATION.get()));
				// Both technique slots get the copied id, and each write is followed by a sync.
				entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.ifPresent(capability -> {
							capability.PlayerCurseTechnique = ct;
							capability.syncPlayerVariables(entity);
						});
				entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.ifPresent(capability -> {
							capability.PlayerCurseTechnique2 = ct;
							capability.syncPlayerVariables(entity);
						});
				if (!entity.m_9236_().m_5776_())
					entity.getPersistentData().m_128379_("YutaCTCopied", true);
				if (isCursedQueen) {
					entity.getPersistentData().m_128405_("CursedQueenCopyReady", 1);
					entity.getPersistentData().m_128347_("CursedQueenLastSkill", 0.0D);
				}
				// These resets clear the skill, its counters and PRESS_Z, so the new technique
				// starts from an idle state.
				entity.getPersistentData().m_128347_("skill", 0.0D);
				entity.getPersistentData().m_128347_("cnt1", 0.0D);
				entity.getPersistentData().m_128347_("cnt2", 0.0D);
				entity.getPersistentData().m_128347_("cnt3", 0.0D);
				entity.getPersistentData().m_128347_("cnt4", 0.0D);
				entity.getPersistentData().m_128347_("cnt5", 0.0D);
				entity.getPersistentData().m_128347_("cnt6", 0.0D);
				entity.getPersistentData().m_128379_("PRESS_Z", false);
				// TimeLeft and the effect both last 6000 ticks, which is 5 minutes at 20 ticks per
				// second. This matches the chat message below.
				if (entity instanceof LivingEntity livingEntity && !livingEntity.m_9236_().m_5776_()) {
					entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(addonCap -> {
						addonCap.TimeLeft = 6000.0D;
						addonCap.syncPlayerVariables(entity);
					});
					livingEntity.m_7292_(new MobEffectInstance(Objects.requireNonNull(JujutsucraftaddonModMobEffects.MANIFESTATION.get()), 6000, 0, false, false));
				}
				becameCt = true;
				// One item is consumed, so a stack of copies loses only one per conversion.
				itemstack.m_41774_(1);
				if (entity instanceof Player selected)
					ExtensionTechniqueSelectionHelper.selectSlot(selected, 0.0D);
			}
			// Every inventory copy ends here, whether it converted or not. It never starts a
			// technique directly.
			if (inventoryCopy) {
				if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
					_player.m_5661_(Component.m_237113_(becameCt
							? "You are " + NewTabButtonMessage.getCTName(
									(entity.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables())).PlayerCurseTechnique)
									+ " for 5 minutes."
							: "Turn on the Extension to become this CT. To use the copy, put it in Rika's storage."), true);
				return;
			}
			// "used_item" stays true only while StartCursedTechniqueProcedure runs. It is set back
			// to false after the start, whether or not the technique began.
			itemstack.m_41784_().m_128379_("used_item", true);
			StartCursedTechniqueProcedure.execute(world, x, y, z, entity);
			// A positive skill after the start call means the technique actually began.
			if (entity.getPersistentData().m_128459_("skill") > 0.0D) {
				entity.getPersistentData().m_128379_("PRESS_Z", true);
				// A cast from storage does not show the item's name.
				if (entity instanceof Player && !fromStorage) {
					Player _player = (Player) entity;
					if (!_player.m_9236_().m_5776_())
						_player.m_5661_(Objects.requireNonNull(Component.m_237113_(Objects.requireNonNull(itemstack.m_41611_().getString()))), true);
				}
				// Both branches apply the same 10-tick cooldown. Only items other than
				// COPIED_CURSED_TECHNIQUE are also tagged "Used".
				if (itemstack.m_41720_() == JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get()) {
					if (entity instanceof Player _player)
						_player.m_36335_().m_41524_(Objects.requireNonNull(itemstack.m_41720_()), 10);
				} else {
					if (entity instanceof Player _player)
						_player.m_36335_().m_41524_(Objects.requireNonNull(itemstack.m_41720_()), 10);
					itemstack.m_41784_().m_128379_("Used", true);
				}
			}
			itemstack.m_41784_().m_128379_("used_item", false);
		} else if (inventoryCopy) {
			// An inventory copy cannot be used while another technique runs, so the user only gets
			// a message.
			if (entity instanceof Player _player && !_player.m_9236_().m_5776_())
				_player.m_5661_(Component.m_237113_("Finish your current technique first."), true);
		} else {
			// Any other copy clicked during a running technique clears PRESS_Z.
			entity.getPersistentData().m_128379_("PRESS_Z", false);
		}
	}
}
