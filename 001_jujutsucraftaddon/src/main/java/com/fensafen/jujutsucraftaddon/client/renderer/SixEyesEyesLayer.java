/*
 * Renders an eye overlay on players who have the SIX_EYES effect or the FlagSixEyes capability
 * flag, drawing in the space of the model part f_102808_. The render method reads the player's
 * skin once per skin texture, caching it in SKINS, to get a patch colour and a hat flag. It then
 * picks a blink frame from the player's UUID and age and runs six passes, each writing both
 * mirrored eyes into one buffer. The eyeball, glow, lid and lash passes share one bulged grid
 * mesh, while the patch and fringe build their own geometry, and every vertex goes through vertex.
 * The five textures are registered once as SmoothTexture, which uploads its own mip chain.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Draws the Six Eyes over the player's eyes: a skin-coloured patch, a bulged eyeball with a glow,
 * animated lids, a lash band and a fringe, mirrored for both eyes and driven by a blink cycle.
 */
public final class SixEyesEyesLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

	/**
	 * Builds each texture path from the part name; for example "eye" gives
	 * textures/entity/six_eyes_eye.png in the jujutsucraftaddon namespace.
	 */
	private static ResourceLocation texture(String part) {
		return new ResourceLocation("jujutsucraftaddon", "textures/entity/six_eyes_" + part + ".png");
	}

	private static final ResourceLocation EYE = texture("eye");
	private static final ResourceLocation GLOW = texture("glow");
	private static final ResourceLocation LID = texture("lid");
	private static final ResourceLocation LASH = texture("lash");
	private static final ResourceLocation FRINGE = texture("fringe");

	/**
	 * Eye centre in sixteenths after the 1/16 scale; x is mirrored to −2 and +2, one value per
	 * eye.
	 */
	private static final float CENTER_X = 2.0F;
	private static final float CENTER_Y = -3.5F;

	/**
	 * Size of the eyeball grid, centred on the eye, so it spans ±1.5 in x and ±1.125 in y.
	 */
	private static final float PANEL_W = 3.0F;
	private static final float PANEL_H = 2.25F;

	/**
	 * Fringe shape: the half-width of the lid line, the heights of its upper and lower arcs at the
	 * middle, and a slope that raises one end and lowers the other.
	 */
	private static final float EYE_HALF = 1.2F;
	private static final float ARC_TOP = 0.68F;
	private static final float ARC_BOTTOM = 0.46F;
	private static final float TILT = 0.1F;

	/**
	 * Z_HAT sits 0.5 further along −z than Z_FACE and is chosen when the skin's hat layer covers
	 * the eyes.
	 */
	private static final float BULGE = 0.2F;
	private static final float Z_FACE = -4.06F;
	private static final float Z_HAT = -4.56F;

	/**
	 * Added to z for the patch only, which puts it 0.02 toward +z from the flat edge of the
	 * eyeball.
	 */
	private static final float PATCH_BEHIND = 0.02F;

	private static final int GRID_X = 10;
	private static final int GRID_Y = 6;
	private static final int FRINGE_SEGMENTS = 8;

	/**
	 * All four per-frame tables are indexed by blink frame 0..3. LID_EDGE says how far the lid
	 * line sits between the top arc (0) and the bottom arc (1), so frame 3 is fully shut and also
	 * has zero glow.
	 */
	private static final float[] LID_EDGE = {0.12F, 0.50F, 0.85F, 1.00F};
	private static final float[] GLOW_BY_FRAME = {1.0F, 0.60F, 0.20F, 0.0F};
	private static final float[] TIP_Y = {-0.30F, -0.20F, 0.08F, 0.20F};
	private static final float[] TIP_Z = {-0.22F, -0.28F, -0.28F, -0.22F};

	/**
	 * Rows of {tick within the cycle, frame}. blinkFrame stops at the first row whose tick is
	 * above t, so the ticks must stay ascending and the frames must stay within 0..3.
	 */
	private static final int[][] BLINK = {
			{73, 1}, {74, 3}, {76, 2}, {78, 0},
			{191, 1}, {192, 3}, {194, 2}, {196, 0},
			{205, 1}, {206, 3}, {207, 2}, {209, 0},
			{331, 1}, {332, 3}, {335, 2}, {338, 0}
	};

	public static final int BLINK_CYCLE = 360;
	public static final boolean EYES_ENABLED = false;

	private static final int WHITE = 0xFFFFFF;

	/**
	 * Colour sampled from the skin for the patch and the lid, plus whether the hat layer is opaque
	 * over the eyes.
	 */
	private record Skin(int rgb, boolean hatOverEyes) {}

	/**
	 * Returned when the skin texture is under 64 pixels in either dimension; that result is not
	 * stored in SKINS, so the query runs again on the next call.
	 */
	private static final Skin UNKNOWN_SKIN = new Skin(0xD7AF8C, false);
	private static final Map<ResourceLocation, Skin> SKINS = new HashMap<>();
	/**
	 * Set on the first registerTextures call so the five textures are registered only once.
	 */
	private static boolean texturesRegistered;

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class SixEyesRegistration {
		private SixEyesRegistration() {
		}

		@SubscribeEvent
		public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
			// The layer is not registered.
		}
	}

	private SixEyesEyesLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
		// Draws nothing when m_20145_() is true or the player has neither the effect nor the
		// capability flag.
		if (player.m_20145_() || !hasSixEyes(player)) {
			return;
		}
		PlayerModel<AbstractClientPlayer> model = this.m_117386_();
		// Stops unless f_104207_ is set on f_102808_, the same part whose transform is applied
		// below.
		if (!model.f_102808_.f_104207_) {
			return;
		}
		registerTextures();
		Skin skin = skinOf(player.m_108560_());
		// Z_HAT needs both f_104207_ on f_102809_ and a skin whose hat layer is opaque over the
		// eyes.
		float z = model.f_102809_.f_104207_ && skin.hatOverEyes() ? Z_HAT : Z_FACE;
		int frame = blinkFrame(player.m_20148_(), (int) ageInTicks);

		int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);
		// For lashes and fringe, the value held in block is floored at 10 and repacked with the
		// other component; for example 3 becomes 10, while 12 stays 12.
		int block = Math.max(LightTexture.m_109883_(light), 10);
		int lashLight = LightTexture.m_109885_(block, LightTexture.m_109894_(light));

		// Frames 0..3 map to v 0, 0.25, 0.5 and 0.75, which picks one of four stacked rows in the
		// lid and lash textures.
		float rowV = frame / 4.0F;

		pose.m_85836_();
		model.f_102808_.m_104299_(pose);
		// After this scale, all geometry constants are in sixteenths.
		pose.m_85841_(1.0F / 16.0F, 1.0F / 16.0F, 1.0F / 16.0F);
		PoseStack.Pose last = pose.m_85850_();

		// 6 passes x 2 mirrors:
		// base patch, eyeball, glow, 3D lid, lash band, fringe.
		for (int pass = 0; pass < 6; pass++) {
			// The pass is the outer loop, so each RenderType's buffer is fetched once and both
			// eyes are written into it before the next type.
			RenderType type = switch (pass) {
				case 0 -> RenderType.m_110458_(EYE);
				case 1 -> RenderType.m_110497_(EYE);
				case 2 -> RenderType.m_110488_(GLOW);
				case 3 -> RenderType.m_110458_(LID);
				case 4 -> RenderType.m_110458_(LASH);
				default -> RenderType.m_110458_(FRINGE);
			};
			VertexConsumer buffer = buffers.m_6299_(type);
			// outer −1 and +1 mirror the eye across x; the −1 eye samples the left half of the
			// texture (u 0..0.5) and the other eye the right half.
			for (int outer = -1; outer <= 1; outer += 2) {
				float cx = CENTER_X * outer;
				float col = outer < 0 ? 0.0F : 0.5F;
				switch (pass) {
					case 0 -> patch(last, buffer, skin.rgb(), light, overlay, cx, z + PATCH_BEHIND);
					// Eyeball and glow use the fixed light 15728880 and OverlayTexture.f_118083_
					// instead of the player's values, and they sample the whole texture height.
					case 1 -> eyeball(last, buffer, WHITE, 15728880, OverlayTexture.f_118083_, col, 0.0F, 1.0F, cx, z, true);
					case 2 -> eyeball(last, buffer, scaled(GLOW_BY_FRAME[frame]), 15728880, OverlayTexture.f_118083_, col, 0.0F, 1.0F, cx, z, true);
					// The lid is tinted with the skin colour and is the only grid pass with
					// litFromAbove false.
					case 3 -> eyeball(last, buffer, skin.rgb(), light, overlay, col, rowV, 0.25F, cx, z, false);
					case 4 -> eyeball(last, buffer, WHITE, lashLight, overlay, col, rowV, 0.25F, cx, z, true);
					default -> fringe(last, buffer, lashLight, overlay, cx, outer, z, frame);
				}
			}
		}

		pose.m_85849_();
	}

	private static boolean hasSixEyes(AbstractClientPlayer player) {
		return player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())
				|| player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.map(c -> c.FlagSixEyes).orElse(false);
	}

	public static int blinkFrame(UUID playerId, int tickCount) {
		// The UUID hash offsets the cycle per player, and floorMod keeps t in 0..359 even when the
		// sum is negative. For example, at t = 75 the rows at 73 and 74 apply and 76 stops the
		// scan, giving frame 3.
		int t = Math.floorMod(tickCount + playerId.hashCode(), BLINK_CYCLE);
		int frame = 0;
		for (int[] key : BLINK) {
			if (t >= key[0]) {
				frame = key[1];
			} else {
				break;
			}
		}
		return frame;
	}

	private static int scaled(float f) {
		// Grey level: f is rounded to 0..255 and copied into all three channels; for example 0.6
		// gives 153, which is 0x999999.
		int v = Math.round(f * 255.0F);
		return v << 16 | v << 8 | v;
	}

	/** Depth of the bulged cap: deepest at the centre, falling back to the face plane toward the edges. */
	private static float bulged(float dx, float dy, float z) {
		float nx = dx / 1.25F;
		float ny = dy / 0.75F;
		// The ellipse has radii 1.25 and 0.75. At the centre the depth is z − 0.2, while on or
		// outside the ellipse it is z, so the grid corners at (±1.5, ±1.125) stay flat.
		return z - BULGE * Math.max(0.0F, 1.0F - nx * nx - ny * ny);
	}

	private static void eyeball(PoseStack.Pose last, VertexConsumer buffer, int rgb, int light,
			int overlay, float u0, float v0, float vh, float cx, float z, boolean litFromAbove) {
		// Each of the 60 cells is emitted as a four-vertex quad, 240 vertices per eye, in the
		// order (i,j), (i,j+1), (i+1,j+1), (i+1,j).
		for (int i = 0; i < GRID_X; i++) {
			for (int j = 0; j < GRID_Y; j++) {
				gridVertex(last, buffer, rgb, light, overlay, u0, v0, vh, cx, z, i, j, litFromAbove);
				gridVertex(last, buffer, rgb, light, overlay, u0, v0, vh, cx, z, i, j + 1, litFromAbove);
				gridVertex(last, buffer, rgb, light, overlay, u0, v0, vh, cx, z, i + 1, j + 1, litFromAbove);
				gridVertex(last, buffer, rgb, light, overlay, u0, v0, vh, cx, z, i + 1, j, litFromAbove);
			}
		}
	}

	private static void gridVertex(PoseStack.Pose last, VertexConsumer buffer, int rgb, int light, int overlay,
			float u0, float v0, float vh, float cx, float z, int i, int j, boolean litFromAbove) {
		// i = 5, j = 3 gives dx = dy = 0 at the peak of the bulge. u spans 0.5 from u0, and v
		// spans vh from v0.
		float fx = i / (float) GRID_X;
		float fy = j / (float) GRID_Y;
		float dx = (fx - 0.5F) * PANEL_W;
		float dy = (fy - 0.5F) * PANEL_H;
		vertex(last, buffer, rgb, light, overlay, cx + dx, CENTER_Y + dy, bulged(dx, dy, z),
				u0 + fx * 0.5F, v0 + fy * vh, litFromAbove);
	}

	private static void patch(PoseStack.Pose last, VertexConsumer buffer, int rgb, int light, int overlay,
			float cx, float z) {
		// A flat 2.06 × 1.06 quad around each eye; all four corners share one UV, so it shows a
		// single texel tinted by rgb.
		float x0 = cx - 1.03F;
		float x1 = cx + 1.03F;
		float y0 = CENTER_Y - 0.53F;
		float y1 = CENTER_Y + 0.53F;
		float u = 0.21875F;
		float v = 0.40104166F;
		vertex(last, buffer, rgb, light, overlay, x0, y0, z, u, v, false);
		vertex(last, buffer, rgb, light, overlay, x0, y1, z, u, v, false);
		vertex(last, buffer, rgb, light, overlay, x1, y1, z, u, v, false);
		vertex(last, buffer, rgb, light, overlay, x1, y0, z, u, v, false);
	}

	private static void fringe(PoseStack.Pose last, VertexConsumer buffer, int light, int overlay,
			float cx, int outer, float z, int frame) {
		// Each quad joins the tip and root at segment s with the root and tip at s + 1, so 8
		// segments use 9 sample points.
		for (int s = 0; s < FRINGE_SEGMENTS; s++) {
			fringeVertex(last, buffer, light, overlay, cx, outer, z, frame, s, true);
			fringeVertex(last, buffer, light, overlay, cx, outer, z, frame, s, false);
			fringeVertex(last, buffer, light, overlay, cx, outer, z, frame, s + 1, false);
			fringeVertex(last, buffer, light, overlay, cx, outer, z, frame, s + 1, true);
		}
	}

	/** Root samples the lid line on the cap; tips are lifted (blink) and pulled forward (lean). */
	private static void fringeVertex(PoseStack.Pose last, VertexConsumer buffer, int light, int overlay,
			float cx, int outer, float z, int frame, int segment, boolean tip) {
		float t = segment / (float) FRINGE_SEGMENTS;
		// u runs from −1 to 1 across the lid, shape is 0 at both ends and 1 in the middle, and
		// outer flips dx so the two eyes mirror each other.
		float u = 2.0F * t - 1.0F;
		float dx = outer * EYE_HALF * u;
		float shape = 1.0F - u * u;
		float tilt = -TILT * u;
		float top = -ARC_TOP * shape + tilt;
		float bottom = ARC_BOTTOM * shape + tilt;
		// Example at u = 0 in frame 0: top is −0.68, bottom is 0.46, and the root sits 0.12 of the
		// way down, at dy ≈ −0.543.
		float dy = top + (bottom - top) * LID_EDGE[frame];
		float rootZ = bulged(dx, dy, z);
		// Tip offsets grow from 0.55 to 1.0 times TIP_Y and TIP_Z across t. Texture u follows t,
		// and v is 0 at the tip and 1 at the root.
		float reach = 0.55F + 0.45F * t;
		vertex(last, buffer, WHITE, light, overlay,
				cx + dx,
				CENTER_Y + dy + (tip ? TIP_Y[frame] * reach : 0.0F),
				rootZ + (tip ? TIP_Z[frame] * reach : 0.0F),
				t, tip ? 0.0F : 1.0F, true);
	}

	private static void vertex(PoseStack.Pose last, VertexConsumer buffer, int rgb, int light, int overlay,
			float x, float y, float z, float u, float v, boolean litFromAbove) {
		// Colour comes from the three bytes of rgb with alpha fixed at 0xFF. The normal is (0, −1,
		// 0) when litFromAbove, otherwise (0, 0, −1), and it is passed with the pose's normal
		// matrix.
		Matrix4f position = last.m_252922_();
		Matrix3f normal = last.m_252943_();
		buffer.m_252986_(position, x, y, z)
				.m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 0xFF)
				.m_7421_(u, v)
				.m_86008_(overlay)
				.m_85969_(light)
				.m_252939_(normal, 0.0F, litFromAbove ? -1.0F : 0.0F, litFromAbove ? 0.0F : -1.0F)
				.m_5752_();
	}

	private static void registerTextures() {
		if (texturesRegistered) {
			return;
		}
		texturesRegistered = true;
		TextureManager textures = Minecraft.m_91087_().m_91097_();
		for (ResourceLocation location : new ResourceLocation[]{EYE, GLOW, LID, LASH, FRINGE}) {
			textures.m_118495_(location, new SmoothTexture(location));
		}
	}

	private static Skin skinOf(ResourceLocation location) {
		Skin known = SKINS.get(location);
		if (known != null) {
			return known;
		}
		// Binds the skin texture and reads the size of its level 0 through GL before copying it
		// into a NativeImage.
		Minecraft.m_91087_().m_91097_().m_118506_(location).m_117966_();
		int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
		int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
		if (width < 64 || height < 64) {
			return UNKNOWN_SKIN;
		}
		try (NativeImage image = new NativeImage(width, height, false)) {
			image.m_85045_(0, false);
			// Sample coordinates are given for a 64-wide skin and multiplied by scale; a 128-wide
			// skin, for example, samples (22, 24) and (24, 24).
			int scale = width / 64;
			int left = image.m_84985_(11 * scale, 12 * scale);
			int right = image.m_84985_(12 * scale, 12 * scale);
			// Averages the two samples per channel, moving the low byte of the packed pixel to the
			// high byte of rgb and the high byte to the low one.
			int rgb = (((left & 0xFF) + (right & 0xFF)) / 2) << 16
					| ((((left >> 8) & 0xFF) + ((right >> 8) & 0xFF)) / 2) << 8
					| (((left >> 16) & 0xFF) + ((right >> 16) & 0xFF)) / 2;
			boolean hat = false;
			// hat is set if any of the four samples has alpha of at least 0x80; in that case a
			// column-43 pixel with any alpha replaces the averaged colour.
			for (int column : new int[]{41, 42, 45, 46}) {
				hat |= (image.m_84985_(column * scale, 12 * scale) >>> 24) >= 0x80;
			}
			int bridge = image.m_84985_(43 * scale, 12 * scale);
			if (hat && bridge >>> 24 != 0) {
				rgb = (bridge & 0xFF) << 16 | ((bridge >> 8) & 0xFF) << 8 | (bridge >> 16) & 0xFF;
			}
			Skin skin = new Skin(rgb, hat);
			SKINS.put(location, skin);
			return skin;
		}
	}

	/** Our own upload: full mip chain + trilinear filtering. */
	private static final class SmoothTexture extends AbstractTexture {
		/**
		 * Highest mip level; with level 0 as the base, the loop uploads five images, for example
		 * 64×64 down to 4×4.
		 */
		private static final int LEVELS = 4;
		private final ResourceLocation location;

		private SmoothTexture(ResourceLocation location) {
			this.location = location;
		}

		@Override
		public void m_6704_(ResourceManager manager) throws IOException {
			NativeImage base;
			try (InputStream in = manager.m_215595_(location)) {
				base = NativeImage.m_85058_(in);
			}
			TextureUtil.prepareImage(this.m_117963_(), LEVELS, base.m_84982_(), base.m_85084_());
			NativeImage level = base;
			// Each next level is halved from the current one before the current one is uploaded at
			// level i; the last pass builds no further level.
			for (int i = 0; i <= LEVELS; i++) {
				NativeImage next = i < LEVELS ? halved(level) : null;
				level.m_85013_(i, 0, 0, 0, 0, level.m_84982_(), level.m_85084_(), true, true, true, true);
				level = next;
			}
		}

		private static NativeImage halved(NativeImage in) {
			NativeImage out = new NativeImage(in.m_84982_() / 2, in.m_85084_() / 2, false);
			for (int y = 0; y < out.m_85084_(); y++) {
				for (int x = 0; x < out.m_84982_(); x++) {
					int mixed = 0;
					// Averages each 8-bit channel, alpha included, over a 2×2 block, rounding to
					// nearest: 10, 11, 11 and 12 sum to 44 and give 11. An odd size drops its last
					// row or column.
					for (int shift = 0; shift < 32; shift += 8) {
						int sum = (in.m_84985_(2 * x, 2 * y) >>> shift & 0xFF)
								+ (in.m_84985_(2 * x + 1, 2 * y) >>> shift & 0xFF)
								+ (in.m_84985_(2 * x, 2 * y + 1) >>> shift & 0xFF)
								+ (in.m_84985_(2 * x + 1, 2 * y + 1) >>> shift & 0xFF);
						mixed |= ((sum + 2) / 4) << shift;
					}
					out.m_84988_(x, y, mixed);
				}
			}
			return out;
		}

		@Override
		public void m_117960_(boolean blur, boolean mipmap) {
			// always trilinear, regardless of the requested filter
			super.m_117960_(true, true);
		}
	}
}
