package com.fensafen.jujutsucraftaddon.client.gui;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.potion.SixEyesDeadMobEffect;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side screen shown while the local player has the Six Eyes Dead effect:
 * "You Died!" on a dark tint plus a countdown. Opened by {@link #onClientTick} while the effect
 * is active and closed once it ends. It cannot be closed with Escape and does not pause the game.
 *
 * {@link #onClientTick} also switches the camera to third person during the scene and restores
 * the previous camera afterwards.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public class SixEyesDeadScreen extends Screen {
	public SixEyesDeadScreen() {
		super(Component.m_237113_("You Died!"));
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x60500000, 0xA0803030);

		var pose = g.m_280168_();
		pose.m_85836_();
		// At 2x scale, width/4 lands at the screen centre and y 30 draws at 60.
		pose.m_85841_(2.0f, 2.0f, 2.0f);
		g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 4, 30, 0xFFFFFF);
		pose.m_85849_();

		// Guarded because the player can be gone while the screen still renders.
		MobEffectInstance died = this.f_96541_.f_91074_ == null ? null : this.f_96541_.f_91074_.m_21124_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get());
		if (died != null) {
			// Rounds up in steps of 20: 21 gives 2, 20 gives 1, 1 gives 1, so 0 shows only at 0.
			int seconds = (died.m_19557_() + 19) / 20;
			g.m_280137_(this.f_96547_, "Reverse Cursed Technique: " + seconds, this.f_96543_ / 2, 85, 0xFFFFFF);
		}
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	@Override
	public boolean m_6913_() {
		return false;
	}

	private static CameraType previousCamera = null;

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		// END phase only, so the state below is checked once per client tick.
		if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null)
			return;
		boolean playing = mc.f_91074_.m_21023_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get());
		boolean started = mc.f_91074_.getPersistentData().m_128441_("jjku_six_eyes_fall_played");
		// The fall clip has played and the quest is still at stage 2: keep the scene going.
		boolean pending = !playing && started && QuestEngine.readState(mc.f_91074_).sixEyesStage == 2;
		boolean scene = playing || pending
				|| mc.f_91074_.m_21023_(JujutsucraftaddonModMobEffects.SOKA_MONA.get());
		// previousCamera doubles as the in-scene flag and is saved only once, so later ticks
		// cannot overwrite it with third person.
		if (scene && previousCamera == null) {
			previousCamera = mc.f_91066_.m_92176_();
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
		} else if (!scene && previousCamera != null) {
			mc.f_91066_.m_92157_(previousCamera);
			previousCamera = null;
		}
		// The flag is cleared and the clip stopped only after the scene has fully ended, not while
		// it is still pending.
		if (!playing && started && !pending) {
			mc.f_91074_.getPersistentData().m_128473_("jjku_six_eyes_fall_played");
			SixEyesDeadMobEffect.stopClip(mc.f_91074_);
		}
		// The instanceof checks stop the screen reopening every tick and keep other screens from
		// being closed.
		if (playing && !(mc.f_91080_ instanceof SixEyesDeadScreen)) {
			mc.m_91152_(new SixEyesDeadScreen());
		} else if (!playing && mc.f_91080_ instanceof SixEyesDeadScreen) {
			mc.m_91152_(null);
		}

	}

	@SubscribeEvent
	public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null)
			return;
		MobEffectInstance soka = mc.f_91074_.m_21124_(JujutsucraftaddonModMobEffects.SOKA_MONA.get());
		boolean lying = mc.f_91074_.m_21023_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get())
				|| (soka != null && 961 - soka.m_19557_() < 110);
		// Outside this state the pitch is left as computed.
		if (lying) {
			boolean front = mc.f_91066_.m_92176_().m_90612_();
			event.setPitch(front ? -80.0f : 35.0f);
		}
	}
}
