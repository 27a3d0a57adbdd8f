/*
 * Renders the Heian boss with a GeckoLib model and one block-and-item layer that hangs items and a
 * block on named bones. For each bone, the layer picks what to show from the entity's hands,
 * heldBlock(), finalState() and activeClip(). Each render method then cancels the bone's own
 * rotation and places the object with fixed offsets. Two JVM system properties, read once at class
 * load, force test content onto the bones. The yaw passed on to GeckoLib is replaced, and the
 * death tilt is zero.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.SukunaHeianBossModel;
import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

public class SukunaHeianBossRenderer extends GeoEntityRenderer<SukunaHeianBossEntity> {

	private static final float HITEN_SCALE = 1.25f;

	@Nullable
	private static final BlockState HELD_TEST = Boolean.getBoolean("jjkur.boss.heldtest") ? Blocks.f_50440_.m_49966_() : null;
	private static final boolean STAB_TEST = Boolean.getBoolean("jjkur.boss.stabtest");

	public SukunaHeianBossRenderer(EntityRendererProvider.Context context) {
		super(context, new SukunaHeianBossModel());
		this.f_114477_ = 1f;
		addRenderLayer(new BlockAndItemGeoLayer<>(this) {

			// Built on first use and reused on every later frame, so each layer holds one head
			// stack.
			private ItemStack headHiten;

			private ItemStack headHiten() {
				if (this.headHiten == null)
					this.headHiten = new ItemStack(JujutsucraftModItems.HITEN.get());
				return this.headHiten;
			}

			@Override
			@Nullable
			protected ItemStack getStackForBone(GeoBone bone, SukunaHeianBossEntity entity) {
				// During the domain expansion clip only the head item is shown
				if ("jjc_domain_expansion1".equals(entity.activeClip()) && !bone.getName().equals("head"))
					return null;
				// Outside that clip, the right-hand bone shows m_21205_() and the lower left hand
				// shows m_21206_(). The head shows the Hiten in final state 2 or under STAB_TEST,
				// and every other bone shows nothing.
				return switch (bone.getName()) {
					case "main_hand_right" -> STAB_TEST ? null : entity.m_21205_();
					case "lower_hand_left" -> entity.m_21206_();
					case "head" -> entity.finalState() == 2 || STAB_TEST ? this.headHiten() : null;
					default -> null;
				};
			}

			@Override
			@Nullable
			protected BlockState getBlockForBone(GeoBone bone, SukunaHeianBossEntity entity) {
				// An m_60795_() held block falls back to HELD_TEST. Only the main_hand_left bone
				// ever receives a block.
				BlockState held = entity.heldBlock().m_60795_() ? HELD_TEST : entity.heldBlock();
				return bone.getName().equals("main_hand_left") ? held : null;
			}

			@Override
			protected void renderBlockForBone(PoseStack poseStack, GeoBone bone, BlockState state, SukunaHeianBossEntity entity, MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
				final float size = 0.75f;
				// Negating the bone's rotations in X, Y, Z order cancels the turn the bone
				// applied, so the block keeps a fixed orientation; the item paths below repeat
				// this step.
				poseStack.m_252781_(Axis.f_252529_.m_252961_(-bone.getRotX()));
				poseStack.m_252781_(Axis.f_252436_.m_252961_(-bone.getRotY()));
				poseStack.m_252781_(Axis.f_252403_.m_252961_(-bone.getRotZ()));
				// With size 0.75 the z offset is 0.17375 + 0.375 = 0.54875.
				poseStack.m_252880_(0.0F, -0.2875F, 0.17375F + size * 0.5F);
				poseStack.m_85841_(size, size, size);
				// After scaling, the -0.5 shift centres the block model, which spans 0 to 1, on
				// the point reached above.
				poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
				Minecraft.m_91087_().m_91289_().renderSingleBlock(state, poseStack, bufferSource, packedLight, OverlayTexture.f_118083_, ModelData.EMPTY, null);
			}

			@Override
			protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, SukunaHeianBossEntity animatable) {
				// The head gets no display transform, while every hand stack, the left hand
				// included, uses the third-person right-hand one.
				return bone.getName().equals("head") ? ItemDisplayContext.NONE : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
			}

			@Override
			protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack, SukunaHeianBossEntity animatable, MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
				// For the head, a lift, turns of -90 and -164 degrees, a drop of 1.3 and a scale
				// of 1.875 seat the Hiten. It returns early, so the hand placement below never
				// applies.
				if (bone.getName().equals("head")) {
					poseStack.m_252781_(Axis.f_252529_.m_252961_(-bone.getRotX()));
					poseStack.m_252781_(Axis.f_252436_.m_252961_(-bone.getRotY()));
					poseStack.m_252781_(Axis.f_252403_.m_252961_(-bone.getRotZ()));
					poseStack.m_252880_(0.0F, 0.59375F, 0.0F);
					poseStack.m_252781_(Axis.f_252436_.m_252977_(-90F));
					poseStack.m_252781_(Axis.f_252403_.m_252977_(-164F));
					poseStack.m_252880_(0.0F, -1.3F, 0.0F);
					poseStack.m_85841_(1.875F, 1.875F, 1.875F);
					super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight, packedOverlay);
					return;
				}
				boolean leftHand = bone.getName().equals("lower_hand_left");
				poseStack.m_252781_(Axis.f_252529_.m_252961_(-bone.getRotX()));
				poseStack.m_252781_(Axis.f_252436_.m_252961_(-bone.getRotY()));
				poseStack.m_252781_(Axis.f_252403_.m_252961_(-bone.getRotZ()));
				// Offsets are in sixteenths of a block. The left hand moves -0.190625 in y and
				// 0.051875 in z, and the right hand moves -0.2 and 0.053125.
				poseStack.m_252880_(0.0F, (leftHand ? -3.05F : -3.2F) / 16.0F, (leftHand ? 0.83F : 0.85F) / 16.0F);
				poseStack.m_252781_(Axis.f_252436_.m_252977_(leftHand ? 90 : -90));
				if (leftHand) {
					poseStack.m_252880_(0.0625F, -0.09375F, 0.1875F);
				} else {
					poseStack.m_252880_(0.0F, -0.09765625F, 0.0F);
				}
				poseStack.m_252781_(Axis.f_252436_.m_252977_(180F));
				poseStack.m_252781_(Axis.f_252529_.m_252977_(-90F));
				float scale;
				// Any non-head bone other than lower_hand_left gets HITEN_SCALE, 1.25, and the
				// left-hand item keeps its size.
				scale = leftHand ? 1f : HITEN_SCALE;
				poseStack.m_85841_(scale, scale, scale);
				super.renderStackForBone(poseStack, bone, stack, animatable, bufferSource, partialTick, packedLight, packedOverlay);
			}
		});
	}

	@Override
	protected void applyRotations(SukunaHeianBossEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
		// Use the entity's own interpolated yaw instead of the body yaw
		super.applyRotations(entity, poseStack, ageInTicks, Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()), partialTick);
	}

	/**
	 * Zero means GeckoLib's death rotation adds no tilt while the boss dies.
	 */
	@Override
	protected float getDeathMaxRotation(SukunaHeianBossEntity animatable) {
		return 0;
	}
}
