/*
 * Runs a post-processing "grip" pass around a fold scene's hands, and falls back to a direct mesh
 * draw when the pass can't run. ensure builds a PostChain from the JSON on first use. It requires
 * exactly two passes, nine named uniforms and three named targets at screen size. Any failure
 * latches failed until the level, the screen size or a reload changes. render snapshots the main
 * target into worldBefore and builds a mask with UroFoldGripMesh. It then loads camera-relative
 * positions into the uniforms, runs the chain and copies depth back from the original target. A
 * runtime error restores the snapshot, latches failed and falls back. Per-frame flags are reset by
 * beginWorldFrame at the start of each render tick and exposed through the static accessors.
 */
package com.fensafen.jujutsucraftaddon.client.shader;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.client.UroFoldGripAutoCapture;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldGripMesh;
import com.fensafen.jujutsucraftaddon.client.renderer.UroFoldHandAnchors;
import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.mixins.PostChainAccessorMixin;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class UroFoldGripDistortionEffect {
	private static final ResourceLocation POST =
			new ResourceLocation("jujutsucraftaddon", "shaders/post/uro_fold_grip.json");
	/**
	 * The chain and the targets below come from it and are cleared together. target is only the
	 * main target the chain was built on, and it is not closed.
	 */
	private static PostChain chain;
	private static RenderTarget target;
	private static RenderTarget mask;
	private static RenderTarget worldBefore;
	private static EffectInstance effect;
	private static final Map<String, Uniform> UNIFORMS = new HashMap<>();
	/**
	 * Level identity; a different level forces a rebuild in ensure.
	 */
	private static Object world;
	/**
	 * Starts at -1 so the first ensure call never matches a real size and always resets.
	 */
	private static int width = -1;
	private static int height = -1;
	/**
	 * Latched after a failure, so ensure returns false at once until a rebuild trigger resets it.
	 */
	private static boolean failed;
	/**
	 * applied, restoredDepth and lastBuilt describe only the current frame and are reset at its
	 * start.
	 */
	private static boolean applied;
	private static boolean restoredDepth;
	private static boolean devDisabled;
	/**
	 * Set by the reload listener and at logout, and read in ensure. volatile makes a write from
	 * another thread visible there.
	 */
	private static volatile boolean reload;
	private static UroFoldGripMesh.Built lastBuilt;
	private static String fallbackReason = "none";

	private UroFoldGripDistortionEffect() {}

	/**
	 * Fields are nulled before the old chain is closed. failed and reload are left as they are, so
	 * callers decide whether the effect may rebuild.
	 */
	public static void clear() {
		final PostChain old = chain;
		chain = null;
		worldBefore = mask = target = null;
		effect = null;
		UNIFORMS.clear();
		lastBuilt = null;
		if (old != null)
			old.close();
		UroFoldGripMesh.clear();
	}

	/**
	 * Throws if the target is missing, has the wrong size, or has a negative colour or depth
	 * texture id. Any such problem aborts the setup in ensure.
	 */
	private static void check(final RenderTarget fbo, final int w, final int h) {
		if (fbo == null || fbo.f_83915_ != w || fbo.f_83916_ != h || fbo.m_83975_() < 0 || fbo.m_83980_() < 0)
			throw new IllegalStateException("A146 missing color/depth target");
		fbo.m_83947_(true);
		fbo.m_83949_();
	}

	private static boolean ensure(final Minecraft mc, final RenderTarget main) {
		// Rebuilds on a resource reload, a level change, a resize, or when the main target object
		// has been replaced.
		if (reload || world != mc.f_91073_ || width != main.f_83915_ || height != main.f_83916_
				|| target != null && target != main) {
			clear();
			failed = false;
			reload = false;
			world = mc.f_91073_;
			width = main.f_83915_;
			height = main.f_83916_;
		}
		if (failed)
			return false;
		if (chain != null)
			return true;
		PostChain candidate = null;
		try {
			candidate = new PostChain(mc.m_91097_(), mc.m_91098_(), main, POST);
			candidate.m_110025_(width, height);
			final List<PostPass> passes = ((PostChainAccessorMixin) candidate).jjku$getPasses();
			// The grip shader must be the first of exactly two passes; the second is the opaque
			// copy.
			if (passes.size() != 2)
				throw new IllegalStateException("A146 requires grip and opaque copy");
			effect = passes.get(0).m_110074_();
			// Every uniform must exist, otherwise the whole chain is rejected and the effect stays
			// in fallback.
			for (final String name : new String[] {
					"GripStrengthPx", "GripCenterClear", "GripInverseViewProjection", "GripOwnerMin",
					"GripOwnerMax", "GripLeftHand", "GripRightHand", "GripLeftShoulder",
					"GripRightShoulder"
			}) {
				final Uniform uniform = effect.m_108952_(name);
				if (uniform == null)
					throw new IllegalStateException("A146 missing uniform " + name);
				UNIFORMS.put(name, uniform);
			}
			mask = candidate.m_110036_("uro_grip_mask");
			worldBefore = candidate.m_110036_("uro_grip_world");
			check(mask, width, height);
			check(worldBefore, width, height);
			// The swap target is only validated here, not stored.
			check(candidate.m_110036_("uro_grip_swap"), width, height);
			chain = candidate;
			// Nulled so the catch block won't close a chain that the fields now own.
			candidate = null;
			target = main;
			return true;
		} catch (final Exception error) {
			if (candidate != null)
				candidate.close();
			clear();
			failed = true;
			fallbackReason = "chain-failed";
			JujutsucraftaddonMod.LOGGER.warn(
					"A146 grip pass unavailable; narrow hand-bound folds only", error);
			return false;
		} finally {
			// Rebinds main whether setup worked or not, since building and checking bind other
			// targets.
			main.m_83947_(false);
		}
	}

	/**
	 * Copies colour and depth in one blit. Because depth is included, GL requires the NEAREST
	 * filter.
	 */
	private static void snapshot(final RenderTarget from, final RenderTarget to) {
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
		GL30.glBlitFramebuffer(0, 0, from.f_83915_, from.f_83916_, 0, 0, to.f_83915_, to.f_83916_,
				GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
		to.m_83947_(false);
	}

	/**
	 * Subtracts the camera position before converting to float, so large world coordinates keep
	 * their precision.
	 */
	private static void vector(final String name, final Vec3 value, final Vec3 camera) {
		final Vec3 p = value.m_82546_(camera);
		UNIFORMS.get(name).m_5889_((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_);
	}

	static void render(final UroSkySurfaceEntity scene, final RenderLevelStageEvent event,
			final Matrix4f vp, final Matrix4f inverse, final RenderTarget original,
			final RenderTarget main, final float worldStrength) {
		// Resets the per-frame results first, so every early return reports that nothing was
		// applied.
		applied = false;
		restoredDepth = false;
		lastBuilt = null;
		final Minecraft mc = Minecraft.m_91087_();
		// Only scenes with style 1 get the grip pass.
		if (scene == null || scene.m_213877_() || scene.style() != 1 || mc.f_91073_ == null)
			return;
		// Without the mask shader neither path can draw, so this returns with no fallback.
		if (!UroFoldGripMesh.shaderReady()) {
			clear();
			fallbackReason = "maskshader-unavailable";
			return;
		}
		// An active shader pack or an unusable chain sends the frame to the simpler fallback draw.
		if (UroSkyDistortionEffect.shaderPackActive() || !ensure(mc, main)) {
			renderFallback(scene, event, vp, worldStrength);
			return;
		}
		boolean saved = false;
		final ShaderInstance previousShader = RenderSystem.getShader();
		try {
			// The snapshot must be taken before main is touched, so the catch block can put the
			// world back.
			snapshot(main, worldBefore);
			saved = true;
			lastBuilt = UroFoldGripMesh.build(scene, event.getPartialTick(), worldStrength);
			// The mask gets a fixed clear colour and then the original depth, so mask geometry is
			// depth-tested against the world.
			mask.m_83931_(0.5F, 0.5F, 0.0F, 0.0F);
			mask.m_83954_(Minecraft.f_91002_);
			mask.m_83945_(original);
			mask.m_83947_(false);
			if (lastBuilt != null)
				UroFoldGripMesh.drawMask(lastBuilt, vp, event.getCamera().m_90583_());
			main.m_83947_(false);
			// With no mesh, no vertices or the dev switch on, no pass runs and only depth is
			// copied back. The reason is "hand-unavailable" only when the build returned null.
			if (lastBuilt == null || lastBuilt.mesh().vertices().isEmpty() || devDisabled) {
				main.m_83945_(original);
				restoredDepth = true;
				fallbackReason = lastBuilt == null ? "hand-unavailable" : "none";
			} else {
				final UroFoldHandAnchors.Snapshot hands = lastBuilt.hands();
				final Vec3 camera = event.getCamera().m_90583_();
				final Entity owner = mc.f_91073_.m_6815_(scene.ownerId());
				// A missing owner throws, which takes the restore-and-fallback path below.
				if (owner == null)
					throw new IllegalStateException("A146 owner disappeared during render");
				// The owner's box is widened by 0.35 on each horizontal side and by 0.2
				// vertically.
				final AABB box = owner.m_20191_().m_82377_(0.35D, 0.2D, 0.35D);
				vector("GripOwnerMin", new Vec3(box.f_82288_, box.f_82289_, box.f_82290_), camera);
				vector("GripOwnerMax", new Vec3(box.f_82291_, box.f_82292_, box.f_82293_), camera);
				vector("GripLeftHand", hands.left().grip(), camera);
				vector("GripRightHand", hands.right().grip(), camera);
				vector("GripLeftShoulder", hands.left().shoulder(), camera);
				vector("GripRightShoulder", hands.right().shoulder(), camera);
				UNIFORMS.get("GripInverseViewProjection").m_5679_(inverse);
				UNIFORMS.get("GripStrengthPx").m_5985_((float) scene.foldGripValue("strength_px"));
				// Set to 1 only when the local camera entity is the owner and the current
				// camera-type check passes; otherwise 0.
				UNIFORMS.get("GripCenterClear").m_5985_(
						mc.m_91288_() == owner && mc.f_91066_.m_92176_().m_90612_()
								? 1.0F : 0.0F);
				// Samplers are handed over as suppliers of texture ids, so they are read when the
				// pass runs.
				effect.m_108954_("OriginalSampler", original::m_83975_);
				effect.m_108954_("DepthSampler", original::m_83980_);
				effect.m_108954_("GripSampler", mask::m_83975_);
				RenderSystem.disableBlend();
				RenderSystem.disableDepthTest();
				RenderSystem.resetTextureMatrix();
				chain.m_110023_(event.getPartialTick());
				// After the pass, main gets the original depth back, so later world rendering
				// depth-tests correctly.
				main.m_83945_(original);
				applied = true;
				restoredDepth = true;
				fallbackReason = "none";
			}
			// A system property gates the capture hook, which receives every target involved.
			if (Boolean.getBoolean("jjkur.a146capture"))
				UroFoldGripAutoCapture.onGripPass(scene, event, vp, inverse, original,
						worldBefore, main, mask, lastBuilt);
		} catch (final RuntimeException error) {
			// Restores only when the snapshot finished; before that, main hasn't been changed.
			if (saved) {
				// put back the world color/depth saved before the pass
				snapshot(worldBefore, main);
				restoredDepth = true;
			}
			// Latching failed means later frames skip straight to the fallback until a reload, a
			// resize or a level change.
			clear();
			failed = true;
			fallbackReason = "runtime-failed";
			JujutsucraftaddonMod.LOGGER.warn(
					"A146 grip pass failed; world color/depth restored before fallback", error);
			renderFallback(scene, event, vp, worldStrength);
		} finally {
			// Always rebinds main and puts back the previous shader and the default blend, depth
			// and cull state.
			main.m_83947_(false);
			RenderSystem.resetTextureMatrix();
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.setShader(() -> previousShader);
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.enableCull();
		}
	}

	/**
	 * Draws the fold mesh straight into the main target. lastBuilt is set so builtThisFrame
	 * reports the fallback mesh too.
	 */
	static void renderFallback(final UroSkySurfaceEntity scene, final RenderLevelStageEvent event,
			final Matrix4f vp, final float worldStrength) {
		try {
			Minecraft.m_91087_().m_91385_().m_83947_(false);
			lastBuilt = UroFoldGripMesh.build(scene, event.getPartialTick(), worldStrength);
			if (lastBuilt != null)
				UroFoldGripMesh.drawFallback(lastBuilt, vp, event.getCamera().m_90583_());
		} finally {
			Minecraft.m_91087_().m_91385_().m_83947_(false);
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.enableCull();
		}
	}

	public static boolean appliedThisFrame() { return applied; }
	public static boolean hasTargets() { return chain != null; }
	public static boolean depthRestoredThisFrame() { return restoredDepth; }
	public static UroFoldGripMesh.Built builtThisFrame() { return lastBuilt; }
	public static String fallbackReason() { return fallbackReason; }
	public static void beginWorldFrame() { applied = false; restoredDepth = false; lastBuilt = null; }

	/**
	 * Allowed only while the capture property is set; otherwise it throws.
	 */
	public static void devDisableGrip(final boolean disabled) {
		if (!Boolean.getBoolean("jjkur.a146capture"))
			throw new IllegalStateException("A146 private capture required");
		devDisabled = disabled;
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
	public static final class Events {
		private Events() {}
		/**
		 * Only the START phase resets, so the flags cover one whole frame.
		 */
		@SubscribeEvent public static void frame(final TickEvent.RenderTickEvent event) {
			if (event.phase == TickEvent.Phase.START)
				UroFoldGripDistortionEffect.beginWorldFrame();
		}
		@SubscribeEvent public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
			// Sets reload as well, so the next ensure also resets failed and records the new
			// level.
			clear(); reload = true;
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT,
			bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Reload {
		private Reload() {}
		@SubscribeEvent public static void register(
				final RegisterClientReloadListenersEvent event) {
			// Only raises the flag; the teardown and rebuild happen in the next ensure call.
			event.registerReloadListener((ResourceManagerReloadListener) manager -> reload = true);
		}
	}
}
