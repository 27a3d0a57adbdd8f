package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModItems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The GeckoLib armor and hand items play a one-shot animation a stack asks for with its "geckoAnim" tag, on the client. */
class GeoItemAnimationTest {
	@Test
	void aWornArmorPiecePlaysTheAnimationItsStackAsksFor() {
		StandInGame game = StandInGame.start();
		LocalPlayer me = game.localPlayer();
		GojoItem chest = (GojoItem) JujutsucraftaddonModItems.GOJO_CHESTPLATE.get();
		ItemStack worn = new ItemStack(chest);
		worn.m_41784_().m_128359_("geckoAnim", "animation.gojo.wave");
		// the server puts it on; its copy reaches the client
		game.player().m_8061_(EquipmentSlot.CHEST, worn);
		try {
			game.tick(1);
			assertEquals("animation.gojo.wave", chest.animationprocedure);
			// the request is used up, so it plays once
			assertEquals("", me.m_6844_(EquipmentSlot.CHEST).m_41783_().m_128461_("geckoAnim"));
		} finally {
			game.player().m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
			game.tick(1);
			chest.animationprocedure = "empty";
		}
	}

	@Test
	void aHeldStaffPlaysTheAnimationItsStackAsksFor() {
		StandInGame game = StandInGame.start();
		LocalPlayer me = game.localPlayer();
		WarstaffItem staff = (WarstaffItem) JujutsucraftaddonModItems.WARSTAFF.get();
		ItemStack held = new ItemStack(staff);
		held.m_41784_().m_128359_("geckoAnim", "animation.warstaff.swing");
		game.player().m_21008_(InteractionHand.MAIN_HAND, held);
		try {
			game.tick(1);
			assertEquals("animation.warstaff.swing", staff.animationprocedure);
			assertEquals("", me.m_21205_().m_41783_().m_128461_("geckoAnim"));
		} finally {
			game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
			game.tick(1);
			staff.animationprocedure = "empty";
		}
	}
}
