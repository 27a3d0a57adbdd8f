/*
 * Injected at the tail of AgeableListModel's renderToBuffer, so the Prison Realm knee is drawn
 * after the model's own parts. It reuses the same pose stack, vertex consumer, light, overlay and
 * colour values.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.client.renderer.PrisonRealmKnee;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.HumanoidModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tras renderizar un modelo, dibuja la rodilla del Prison Realm si el modelo es un
 * {@link HumanoidModel} (vía {@link PrisonRealmKnee}).
 */
@Mixin(AgeableListModel.class)
public abstract class PrisonRealmKneeRenderMixin {

	@Inject(method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
			at = @At("TAIL"))
	private void jjkur$prisonRealmKnee(PoseStack pose, VertexConsumer consumer, int light, int overlay,
			float red, float green, float blue, float alpha, CallbackInfo ci) {
		// The cast through Object is needed because the mixin class is not declared as a
		// HumanoidModel subtype; non-humanoid models skip the knee.
		if ((Object) this instanceof HumanoidModel<?> humanoid)
			PrisonRealmKnee.render(humanoid, pose, consumer, light, overlay, red, green, blue, alpha);
	}
}
