/*
 * Runs once when the awakening effect ends. It grants the jujutsucraft:advancement_six_eyes
 * advancement through SafeGameAccess.runEntityCommand. Then, for a client player where
 * world.m_5776_() is true, it replaces the player's animation layer with the registered
 * jujutsucraftaddon:idle animation.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.util.SafeGameAccess;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Objects;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class AwakeningEffectExpiresProcedure {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        SafeGameAccess.runEntityCommand(entity, "advancement grant @s only jujutsucraft:advancement_six_eyes");
        if (world.m_5776_() && entity instanceof AbstractClientPlayer) {
            // getPlayerAnimationLayer can return null. In that case the player's animation is left
            // as it was.
            ModifierLayer<IAnimation> animation = SafeGameAccess.getPlayerAnimationLayer((AbstractClientPlayer) entity);
            if (animation != null) {
                // If no animation is registered under jujutsucraftaddon:idle, requireNonNull
                // throws NullPointerException here instead of wrapping null in a
                // KeyframeAnimationPlayer.
                animation.setAnimation(new KeyframeAnimationPlayer(Objects.requireNonNull(
                    PlayerAnimationRegistry.getAnimation(new ResourceLocation("jujutsucraftaddon", "idle"))))
                );
            }
        }
    }
}
