/*
 * Renders the vibraslap item as four separately baked part models (base, upper arm, resonator,
 * rattle) and animates the moving parts from keyframe tables. registerModels must run during model
 * loading so renderPart can fetch the parts by location. Each frame, animationTime reads the clock
 * from the stack's NBT, sample turns each table into a value at that time, and rotateAround
 * applies those values about fixed pivots. The rattle is drawn inside the resonator's pose, so it
 * follows the resonator as well as its own tables.
 */
package com.fensafen.jujutsucraftaddon.item.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ModelEvent;

public final class VibraslapItemRenderer extends BlockEntityWithoutLevelRenderer {
	/**
	 * Seconds; equals the last key time of every table, and animationTime returns 0 beyond it, so
	 * a finished strike snaps to rest.
	 */
	private static final float ANIMATION_LENGTH = 1.15F;
	private static final ResourceLocation FIXED_MODEL = model("vibraslap_fixed");
	private static final ResourceLocation UPPER_MODEL = model("vibraslap_upper");
	private static final ResourceLocation RESONATOR_MODEL = model("vibraslap_resonator");
	private static final ResourceLocation RATTLE_MODEL = model("vibraslap_rattle");
	/**
	 * Rows are {seconds, degrees}, sorted by time. Every table starts at {0, 0}, so time 0, the
	 * idle value, leaves each part at rest.
	 */
	private static final float[][] UPPER_ROTATION = { { 0.0F, 0.0F }, { 0.08F, 0.6F }, { 0.12F, -5.5F },
			{ 0.17F, 3.2F }, { 0.23F, -1.8F }, { 0.3F, 0.9F }, { 0.39F, -0.35F }, { 0.5F, 0.0F }, { 1.15F, 0.0F } };
	private static final float[][] RESONATOR_ROTATION = { { 0.0F, 0.0F }, { 0.1F, 0.0F }, { 0.14F, 8.5F },
			{ 0.19F, -7.2F }, { 0.24F, 6.1F }, { 0.3F, -5.0F }, { 0.36F, 4.0F }, { 0.43F, -3.1F }, { 0.5F, 2.3F },
			{ 0.58F, -1.65F }, { 0.67F, 1.05F }, { 0.77F, -0.6F }, { 0.88F, 0.28F }, { 1.0F, 0.0F }, { 1.15F, 0.0F } };
	private static final float[][] RATTLE_Y_ROTATION = { { 0.0F, 0.0F }, { 0.12F, 6.5F }, { 0.155F, -6.0F },
			{ 0.19F, 5.4F }, { 0.225F, -4.8F }, { 0.265F, 4.2F }, { 0.305F, -3.6F }, { 0.35F, 3.0F }, { 0.4F, -2.4F },
			{ 0.455F, 1.85F }, { 0.515F, -1.35F }, { 0.58F, 0.92F }, { 0.65F, -0.56F }, { 0.73F, 0.3F },
			{ 0.82F, -0.12F }, { 0.92F, 0.0F }, { 1.15F, 0.0F } };
	private static final float[][] RATTLE_Z_ROTATION = { { 0.0F, 0.0F }, { 0.12F, -5.8F }, { 0.155F, 5.2F },
			{ 0.19F, -4.7F }, { 0.225F, 4.1F }, { 0.265F, -3.55F }, { 0.305F, 3.0F }, { 0.35F, -2.45F },
			{ 0.4F, 1.95F }, { 0.455F, -1.45F }, { 0.515F, 1.02F }, { 0.58F, -0.68F }, { 0.65F, 0.4F },
			{ 0.73F, -0.2F }, { 0.82F, 0.08F }, { 0.92F, 0.0F }, { 1.15F, 0.0F } };
	/**
	 * Rows are {seconds, pixels}; the render divides by 16, so 0.18 becomes 0.01125 blocks.
	 */
	private static final float[][] RATTLE_X_POSITION = { { 0.0F, 0.0F }, { 0.12F, 0.18F }, { 0.155F, -0.165F },
			{ 0.19F, 0.148F }, { 0.225F, -0.13F }, { 0.265F, 0.112F }, { 0.305F, -0.095F }, { 0.35F, 0.078F },
			{ 0.4F, -0.062F }, { 0.455F, 0.047F }, { 0.515F, -0.034F }, { 0.58F, 0.023F }, { 0.65F, -0.014F },
			{ 0.73F, 0.007F }, { 0.82F, -0.002F }, { 0.92F, 0.0F }, { 1.15F, 0.0F } };
	private static final float[][] RATTLE_Z_POSITION = { { 0.0F, 0.0F }, { 0.12F, 0.09F }, { 0.155F, -0.082F },
			{ 0.19F, 0.074F }, { 0.225F, -0.065F }, { 0.265F, 0.056F }, { 0.305F, -0.047F }, { 0.35F, 0.039F },
			{ 0.4F, -0.031F }, { 0.455F, 0.023F }, { 0.515F, -0.017F }, { 0.58F, 0.011F }, { 0.65F, -0.007F },
			{ 0.73F, 0.003F }, { 0.82F, 0.0F }, { 0.92F, 0.0F }, { 1.15F, 0.0F } };

	public VibraslapItemRenderer() {
		super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
	}

	/**
	 * Must be called for ModelEvent.RegisterAdditional so the four parts are baked and can be
	 * looked up in renderPart.
	 */
	public static void registerModels(ModelEvent.RegisterAdditional event) {
		event.register(FIXED_MODEL);
		event.register(UPPER_MODEL);
		event.register(RESONATOR_MODEL);
		event.register(RATTLE_MODEL);
	}

	@Override
	public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffers,
			int packedLight, int packedOverlay) {
		// Sampled once so every part uses the same instant this frame.
		float time = animationTime(stack);
		renderPart(FIXED_MODEL, stack, poseStack, buffers, packedLight, packedOverlay);

		// The upper arm's push/pop is self-contained, so nothing after it inherits its turn.
		poseStack.m_85836_();
		rotateAround(poseStack, 10.08F, 9.0F, 8.0F, 0.0F, 0.0F, sample(time, UPPER_ROTATION));
		renderPart(UPPER_MODEL, stack, poseStack, buffers, packedLight, packedOverlay);
		poseStack.m_85849_();

		// Pushed here but popped only after the rattle, so the rattle inherits the resonator
		// swing.
		poseStack.m_85836_();
		rotateAround(poseStack, 6.38F, 3.55F, 8.0F, 0.0F, 0.0F, sample(time, RESONATOR_ROTATION));
		renderPart(RESONATOR_MODEL, stack, poseStack, buffers, packedLight, packedOverlay);

		poseStack.m_85836_();
		// Offsets go in before the pivot rotation, so they shift the pivot along with the part.
		poseStack.m_252880_(sample(time, RATTLE_X_POSITION) / 16.0F, 0.0F,
				sample(time, RATTLE_Z_POSITION) / 16.0F);
		rotateAround(poseStack, 0.12F, 2.9F, 8.0F, 0.0F, sample(time, RATTLE_Y_ROTATION),
				sample(time, RATTLE_Z_ROTATION));
		renderPart(RATTLE_MODEL, stack, poseStack, buffers, packedLight, packedOverlay);
		poseStack.m_85849_();
		// Closes the resonator pose; pushes and pops must stay balanced or later rendering uses a
		// shifted pose.
		poseStack.m_85849_();
	}

	/**
	 * Uses ItemDisplayContext.NONE so the part's own display transforms are skipped; placement
	 * comes from the caller's pose.
	 */
	private static void renderPart(ResourceLocation modelLocation, ItemStack stack, PoseStack poseStack,
			MultiBufferSource buffers, int packedLight, int packedOverlay) {
		Minecraft minecraft = Minecraft.m_91087_();
		BakedModel model = minecraft.m_91304_().getModel(modelLocation);
		minecraft.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, false, poseStack,
				buffers, packedLight, packedOverlay, model);
	}

	/**
	 * Reads a long start tick (type 4 is the NBT long tag) and converts the gap to the current
	 * game tick plus partial tick into seconds: start 100, game time 110, partial 0.5 gives 10.5 /
	 * 20 = 0.525 s. A missing tag, no level, a future start or more than 1.15 s elapsed all give
	 * 0, the rest pose.
	 */
	private static float animationTime(ItemStack stack) {
		if (!stack.m_41782_() || !stack.m_41783_().m_128425_("TodoVibraslapAnimationStart", 4))
			return 0.0F;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null)
			return 0.0F;
		long start = stack.m_41783_().m_128454_("TodoVibraslapAnimationStart");
		float elapsed = (minecraft.f_91073_.m_46467_() - start + minecraft.m_91296_()) / 20.0F;
		return elapsed >= 0.0F && elapsed <= ANIMATION_LENGTH ? elapsed : 0.0F;
	}

	// Pivot coordinates are in model pixels (1/16 of a block)
	private static void rotateAround(PoseStack poseStack, float pivotX, float pivotY, float pivotZ,
			float xDegrees, float yDegrees, float zDegrees) {
		// Subtracting half a block maps pixel 8 to 0, e.g. 10.08 gives 0.63 - 0.5 = 0.13;
		// translating there, rotating and translating back turns the part about that point.
		float x = pivotX / 16.0F - 0.5F;
		float y = pivotY / 16.0F - 0.5F;
		float z = pivotZ / 16.0F - 0.5F;
		poseStack.m_252880_(x, y, z);
		// Applied in Z, Y, X order, so vertices turn about X first, then Y, then Z; zero angles
		// are skipped.
		if (zDegrees != 0.0F)
			poseStack.m_252781_(Axis.f_252403_.m_252977_(zDegrees));
		if (yDegrees != 0.0F)
			poseStack.m_252781_(Axis.f_252436_.m_252977_(yDegrees));
		if (xDegrees != 0.0F)
			poseStack.m_252781_(Axis.f_252529_.m_252977_(xDegrees));
		poseStack.m_252880_(-x, -y, -z);
	}

	// Keyframe lookup: linear for the first, last and 0.12 segments, Catmull-Rom otherwise
	private static float sample(float time, float[][] keys) {
		// Keys must be non-empty and sorted by time; earlier times clamp to the first value.
		if (time <= keys[0][0])
			return keys[0][1];
		for (int index = 0; index < keys.length - 1; index++) {
			float[] start = keys[index];
			float[] end = keys[index + 1];
			if (time <= end[0]) {
				float duration = end[0] - start[0];
				// A zero-length segment gives progress 0 instead of dividing by zero.
				float progress = duration == 0.0F ? 0.0F : (time - start[0]) / duration;
				// Example: UPPER_ROTATION at 0.06 s falls in the first segment, progress 0.75, so
				// 0 + 0.6 * 0.75 = 0.45 degrees.
				if (index == 0 || index == keys.length - 2 || Math.abs(end[0] - 0.12F) < 0.0001F)
					return start[1] + (end[1] - start[1]) * progress;
				// Neighbour keys p0 and p3 are clamped to the table ends; progress 0 yields p1 and
				// 1 yields p2, so segments meet at the keys.
				float p0 = keys[Math.max(0, index - 1)][1];
				float p1 = start[1];
				float p2 = end[1];
				float p3 = keys[Math.min(keys.length - 1, index + 2)][1];
				float p = progress;
				return 0.5F * (2.0F * p1 + (-p0 + p2) * p + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * p * p
						+ (-p0 + 3.0F * p1 - 3.0F * p2 + p3) * p * p * p);
			}
		}
		// Reached only past the last key time.
		return keys[keys.length - 1][1];
	}

	/**
	 * Builds jujutsucraftaddon:item/<name>, the key used both to register and to fetch each part.
	 */
	private static ResourceLocation model(String name) {
		return ResourceLocation.fromNamespaceAndPath("jujutsucraftaddon", "item/" + name);
	}
}
