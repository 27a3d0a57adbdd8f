package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.client.UroCaptureRenderState;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * After each bone transform of the Uro sky playback is computed, passes the resulting value to
 * {@link UroCaptureRenderState} together with the scene, the player and whether this is a
 * first-person pass.
 */
@Mixin(targets = "com.fensafen.jujutsucraftaddon.client.UroSkyAnimation$Playback", remap = false)
public abstract class UroCapturePlaybackPoseMixin {

    /**
     * Both fields are the Playback's own, bound by name, so renaming them there breaks this mixin.
     */
    @Shadow @Final private UroSkySurfaceEntity scene;
    @Shadow @Final private AbstractClientPlayer player;

    /**
     * Runs at RETURN and only reads the result, so the transform the playback returns is
     * unchanged. At runtime this is the Playback instance, and the first-person flag is read at
     * the moment of each call.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "get3DTransform(Ljava/lang/String;Ldev/kosmx/playerAnim/api/TransformType;FLdev/kosmx/playerAnim/core/util/Vec3f;)Ldev/kosmx/playerAnim/core/util/Vec3f;",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"), remap = false)
    private void jjkur$observeRenderedPose(String bone, TransformType type, float partialTick,
            Vec3f original, org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Vec3f> info) {
        UroCaptureRenderState.observe(scene, player, this, bone, type, partialTick,
                info.getReturnValue(), FirstPersonMode.isFirstPersonPass());
    }
}
