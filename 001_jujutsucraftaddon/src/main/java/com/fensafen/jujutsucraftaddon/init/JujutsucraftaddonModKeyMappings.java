package com.fensafen.jujutsucraftaddon.init;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.gui.BindingVowMenuScreen;
import com.fensafen.jujutsucraftaddon.client.gui.ClanAdminScreen;
import com.fensafen.jujutsucraftaddon.client.screens.JujutsuMenuScreen;
import com.fensafen.jujutsucraftaddon.client.screens.MasteryScreen;
import com.fensafen.jujutsucraftaddon.network.AirFollowKeyMessage;
import com.fensafen.jujutsucraftaddon.network.CounterMessage;
import com.fensafen.jujutsucraftaddon.network.DisplayDamageMessage;
import com.fensafen.jujutsucraftaddon.network.OpenMegumiShadowStorageMessage;
import com.fensafen.jujutsucraftaddon.network.ProcedureOpenGui;
import com.fensafen.jujutsucraftaddon.network.TraitSpecialKeyMessage;
import com.fensafen.jujutsucraftaddon.procedures.OpenMastery;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The addon's key mappings, all in the controls category "key.categories.jujutsucraftaddon".
 *
 * <p>Keys with an action act on the press (and, where a release action exists, on the release)
 * through setDown. PROFESSION_SPECIAL, TECHNIQUE_HOTBAR_MODIFIER and Z_TARGET_KEY have no action
 * here: ProfessionSpecialHoldHandler, TechniqueHotbarClientEvents and MovementLockOn read whether
 * they are held. The wheels opened by ALTAR_SELECTOR and KEY_WHEEL close themselves when their key
 * is released.</p>
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = {Dist.CLIENT})
public class JujutsucraftaddonModKeyMappings {
	/** Technique wheel of the active technique; CtRadialScreen shows the shortcut wheel while sneaking. */
	public static final KeyMapping ALTAR_SELECTOR = new KeyMapping("key.jujutsucraftaddon.altar_selector", GLFW.GLFW_KEY_PERIOD, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				LocalPlayer player = Minecraft.m_91087_().f_91074_;
				if (player != null)
					ProcedureOpenGui.execute(player);
			}
			isDownOld = isDown;
		}
	};
	/** Master wheel (Extension, RCT modes, Domain Mastery); with sneak, the mode wheel. */
	public static final KeyMapping KEY_WHEEL = new KeyMapping("key.jujutsucraftaddon.key_wheel", GLFW.GLFW_KEY_L, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				Minecraft minecraft = Minecraft.m_91087_();
				LocalPlayer player = minecraft.f_91074_;
				if (player != null && player.m_6144_())
					OpenMastery.execute(player.m_9236_(), player);
				else if (player != null && minecraft.f_91080_ == null)
					minecraft.m_91152_(new MasteryScreen());
			}
			isDownOld = isDown;
		}
	};
	/** Held for five seconds to toggle the profession special (see ProfessionSpecialHoldHandler). */
	public static final KeyMapping PROFESSION_SPECIAL = new KeyMapping("key.jujutsucraftaddon.profession_special", GLFW.GLFW_KEY_P, "key.categories.jujutsucraftaddon");
	/** Toggles the technique hotbar (see TechniqueHotbarClientEvents). */
	public static final KeyMapping TECHNIQUE_HOTBAR_MODIFIER = new KeyMapping("key.jujutsucraftaddon.technique_hotbar_modifier", GLFW.GLFW_KEY_LEFT_ALT, "key.categories.jujutsucraftaddon");
	/** Lock-on while held (see MovementLockOn); unbound at first. */
	public static final KeyMapping Z_TARGET_KEY = new KeyMapping("key.jujutsucraftaddon.z_target_key", GLFW.GLFW_KEY_UNKNOWN, "key.categories.jujutsucraftaddon");
	public static final KeyMapping MAIN_MENU = new KeyMapping("key.jujutsucraftaddon.main_menu", GLFW.GLFW_KEY_J, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				Minecraft minecraft = Minecraft.m_91087_();
				if (minecraft.f_91074_ != null && minecraft.f_91080_ == null)
					minecraft.m_91152_(new JujutsuMenuScreen());
			}
			isDownOld = isDown;
		}
	};
	/** The menu in clan mode; with sneak, the clan admin panel for operators. */
	public static final KeyMapping CLAN_MENU = new KeyMapping("key.jujutsucraftaddon.clan_menu", GLFW.GLFW_KEY_U, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				Minecraft minecraft = Minecraft.m_91087_();
				LocalPlayer player = minecraft.f_91074_;
				if (player != null && minecraft.f_91080_ == null) {
					if (player.m_6144_() && player.m_20310_(2)) {
						minecraft.m_91152_(new ClanAdminScreen());
					} else {
						JujutsuMenuScreen.clanOnly = true;
						minecraft.m_91152_(new JujutsuMenuScreen());
					}
				}
			}
			isDownOld = isDown;
		}
	};
	public static final KeyMapping BINDING_VOW_MENU = new KeyMapping("key.jujutsucraftaddon.binding_vow_menu", GLFW.GLFW_KEY_K, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				Minecraft minecraft = Minecraft.m_91087_();
				if (minecraft.f_91074_ != null && minecraft.f_91080_ == null)
					minecraft.m_91152_(new BindingVowMenuScreen());
			}
			isDownOld = isDown;
		}
	};
	/** Megumi's shadow storage; the server opens it only for Megumi's technique. */
	public static final KeyMapping SHADOW_STORAGE = new KeyMapping("key.jujutsucraftaddon.shadow_storage", GLFW.GLFW_KEY_I, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new OpenMegumiShadowStorageMessage());
			}
			isDownOld = isDown;
		}
	};
	/** Trait special: Cursed Queen beam or Sword Master Evening Moon. */
	public static final KeyMapping TRAIT_SPECIAL_KEY = new KeyMapping("key.jujutsucraftaddon.trait_special_key", GLFW.GLFW_KEY_UNKNOWN, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new TraitSpecialKeyMessage(0, 0));
				TraitSpecialKeyMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
			}
			isDownOld = isDown;
		}
	};
	/** Air combo follow-up (see AirFollowCombat). */
	public static final KeyMapping AIR_FOLLOW_KEY = new KeyMapping("key.jujutsucraftaddon.air_follow_key", GLFW.GLFW_KEY_UNKNOWN, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new AirFollowKeyMessage());
			}
			isDownOld = isDown;
		}
	};
	/** Shadow Counter while Megumi's Extension is on; unbound at first. */
	public static final KeyMapping COUNTER = new KeyMapping("key.jujutsucraftaddon.counter", GLFW.GLFW_KEY_UNKNOWN, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new CounterMessage(0, 0));
				CounterMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
			}
			isDownOld = isDown;
		}
	};
	public static final KeyMapping DISPLAY_DAMAGE = new KeyMapping("key.jujutsucraftaddon.display_damage", GLFW.GLFW_KEY_UNKNOWN, "key.categories.jujutsucraftaddon") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				JujutsucraftaddonMod.PACKET_HANDLER.sendToServer(new DisplayDamageMessage(0, 0));
				DisplayDamageMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
			}
			isDownOld = isDown;
		}
	};

	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(ALTAR_SELECTOR);
		event.register(KEY_WHEEL);
		event.register(PROFESSION_SPECIAL);
		event.register(TECHNIQUE_HOTBAR_MODIFIER);
		event.register(Z_TARGET_KEY);
		event.register(MAIN_MENU);
		event.register(CLAN_MENU);
		event.register(BINDING_VOW_MENU);
		event.register(SHADOW_STORAGE);
		event.register(TRAIT_SPECIAL_KEY);
		event.register(AIR_FOLLOW_KEY);
		event.register(COUNTER);
		event.register(DISPLAY_DAMAGE);
	}

	@Mod.EventBusSubscriber({Dist.CLIENT})
	public static class KeyEventListener {
		/**
		 * The keys above act in setDown, so their queued clicks are only discarded here. The three
		 * keys that other classes read as held are left alone.
		 */
		@SubscribeEvent
		public static void onClientTick(TickEvent.ClientTickEvent event) {
			if (Minecraft.m_91087_().f_91080_ == null) {
				ALTAR_SELECTOR.m_90859_();
				KEY_WHEEL.m_90859_();
				MAIN_MENU.m_90859_();
				CLAN_MENU.m_90859_();
				BINDING_VOW_MENU.m_90859_();
				SHADOW_STORAGE.m_90859_();
				TRAIT_SPECIAL_KEY.m_90859_();
				AIR_FOLLOW_KEY.m_90859_();
				COUNTER.m_90859_();
				DISPLAY_DAMAGE.m_90859_();
			}
		}
	}
}
