/*
 * Starts the simpledomain player animation. On the client it plays on the player's addon animation
 * layer. On the server it passes the player and the animation name to
 * ExtensionAnimPlayPacket.sendToOthers. Non-player entities are ignored on both sides.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.util.JjkuClientProxy;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class SimpleAnimProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world.m_5776_()) {
			if (entity instanceof Player) {
				Player playerAnim = (Player) entity;
				IAnimation anim = (IAnimation) JjkuClientProxy.getPlayerAnimLayer(playerAnim, new ResourceLocation("jujutsucraftaddon", "player_animation"));
				// A missing layer, or one that is not a ModifierLayer, fails this check, and
				// nothing plays.
				if (anim instanceof ModifierLayer) {
					ModifierLayer<KeyframeAnimationPlayer> modAnim = (ModifierLayer<KeyframeAnimationPlayer>) anim;
					// An animation that is already running is left alone, so repeated calls while
					// it plays do not restart it.
					if (!modAnim.isActive())
						modAnim.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraftaddon", "simpledomain"))));
				}
			}
			return;
		} else if (entity instanceof ServerPlayer _ent) {
			ExtensionAnimPlayPacket.sendToOthers(_ent, "simpledomain");
		}
	}
}
