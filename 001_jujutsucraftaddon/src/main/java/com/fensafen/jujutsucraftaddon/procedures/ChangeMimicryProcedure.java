/*
 * Copies the attacker's persistent "skill" number onto the NBT tag of an Okkotsu sword held in the
 * target's main hand, but only when that number is above 1.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ChangeMimicryProcedure {
	public static void execute(Entity entity, Entity sourceentity) {
		if (entity == null || sourceentity == null)
			return;
		// A non-living target yields the empty stack, which matches neither sword.
		if (((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_)).m_41720_() == JujutsucraftaddonModItems.SWORD_OKKOTSU.get()) {
			if ((sourceentity.getPersistentData().m_128459_("skill")) > 1) {
				(entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41784_().m_128347_("skill", (sourceentity.getPersistentData().m_128459_("skill")));
			}
		} else if ((((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_)).m_41720_() == JujutsucraftaddonModItems.SWORD_OKKOTSU_TWO.get())) {
			// The second sword takes the value only while its stored skill is still 0, which
			// includes a tag that was never set, so its first recorded value sticks. The first
			// sword is overwritten on every call.
			if ((((entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_)).m_41784_().m_128459_("skill")) == 0 && (sourceentity.getPersistentData().m_128459_("skill")) > 1) {
				(entity instanceof LivingEntity _livEnt ? _livEnt.m_21205_() : ItemStack.f_41583_).m_41784_().m_128347_("skill", (sourceentity.getPersistentData().m_128459_("skill")));
			}
		}
	}
}
