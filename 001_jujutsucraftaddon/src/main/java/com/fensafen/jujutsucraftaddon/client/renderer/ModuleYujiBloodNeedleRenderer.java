/*
 * Draws a blood-needle projectile on the client in one of two styles chosen per entity. The
 * default style draws the GeckoLib model, a camera-facing ribbon built from the entity's trail
 * samples, and a short tip streak. The streams style skips the model and draws a spear head, a
 * spline ribbon and short impact and fork bursts. Each frame the scratch arrays (trail points,
 * then curve points) are refilled from the entity's samples, cut to an age window and a length,
 * turned into curve points and drawn, and the quad count is summed into lastRibbonQuads. Tuning
 * values come from GameChangeManager keys, and each use clamps them to a fixed range.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.client.model.ModuleYujiBloodNeedleModel;
import com.fensafen.jujutsucraftaddon.entity.ModuleYujiBloodNeedleEntity;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiMultiPiercingBloodProcedure;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiVisualMath;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ModuleYujiBloodNeedleRenderer extends GeoEntityRenderer<ModuleYujiBloodNeedleEntity> {
	/**
	 * Ribbon textures: RIBBON is the default, GUARD_RIBBON is used when the entity uses the guard
	 * appearance, and STREAMS_RIBBON is used by every streams-style draw, including event bursts.
	 */
	private static final ResourceLocation RIBBON = new ResourceLocation("jujutsucraftaddon", "textures/entity/blood_trail.png");
	private static final ResourceLocation STREAMS_RIBBON = new ResourceLocation("jujutsucraftaddon", "textures/entity/blood_streams_trail.png");
	private static final ResourceLocation GUARD_RIBBON = new ResourceLocation("jujutsucraftaddon", "textures/entity/blood_guard_trail.png");
	/**
	 * Weakly keyed sets, so each entity is logged at most once per event in debug mode and the
	 * sets never keep a removed entity alive.
	 */
	private final Set<ModuleYujiBloodNeedleEntity> rendered = Collections.newSetFromMap(new WeakHashMap<>());
	private final Set<ModuleYujiBloodNeedleEntity> skipped = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Trail scratch buffers for up to 260 points, ordered oldest to newest, so the needle's own
	 * position is the last entry. sampledAt holds each point's age in ticks and trailD its
	 * distance along the trail.
	 */
	private final double[] trailX = new double[260];
	private final double[] trailY = new double[260];
	private final double[] trailZ = new double[260];
	private final double[] sampledAt = new double[260];
	private final double[] trailD = new double[260];
	/**
	 * Rear offset in model space, filled with the model's rear point or, for streams, a fixed 0.6
	 * behind, before it is rotated by aim yaw and pitch.
	 */
	private final double[] rear = new double[3];
	/**
	 * Curve buffers with 4097 entries. The curve drawers read points 0 to segments inclusive, and
	 * all positions are stored relative to the needle's position for this frame.
	 */
	private final double[] curveX = new double[4097];
	private final double[] curveY = new double[curveX.length];
	private final double[] curveZ = new double[curveX.length];
	private final double[] axisX = new double[curveX.length];
	private final double[] axisY = new double[curveX.length];
	private final double[] axisZ = new double[curveX.length];
	private final double[] curveAge = new double[curveX.length];
	private final double[] curveD = new double[curveX.length];
	/**
	 * Per-span step counts and their lower bounds, written by streamsPlan and indexed by the
	 * span's start point.
	 */
	private final int[] streamsSteps = new int[260];
	private final int[] streamsMinimum = new int[260];
	/**
	 * Per-curve-point join data from prepareStreamsCurve: miter width scale, outgoing side axis,
	 * and whether the join is bevelled instead of mitred.
	 */
	private final double[] streamsMiter = new double[curveX.length];
	private final double[] streamsOutX = new double[curveX.length];
	private final double[] streamsOutY = new double[curveX.length];
	private final double[] streamsOutZ = new double[curveX.length];
	private final boolean[] streamsBevel = new boolean[curveX.length];
	/**
	 * Fork point of the current streams trail. prepareStreamsCurve never removes a trail point
	 * lying on it.
	 */
	private Vec3 streamsProtectedFork;
	/**
	 * trailCount is the number of valid trail points. The last* fields record the last frame's
	 * output for getLastRibbonQuads and the debug log.
	 */
	private int trailCount, lastRibbonQuads, lastSegments;
	private float lastWidth, lastAlpha;

	/**
	 * Counts quads from the reset at the start of ribbon drawing onward, so it also includes the
	 * tip streak, spear head and burst quads added later in the same frame.
	 */
	public int getLastRibbonQuads() {
		return lastRibbonQuads;
	}

	/**
	 * Shared scratch quaternion. rotationY and rotationX overwrite it rather than compose onto it,
	 * so reusing it for both poseStack rotations is correct.
	 */
	private static final Quaternionf ROTATION = new Quaternionf();
	/**
	 * Spear head drawer for the streams style, and the quad budget that limits it and the streams
	 * curve.
	 */
	private final ModuleYujiSpearHeadRenderer spearHead = new ModuleYujiSpearHeadRenderer();
	private final ModuleYujiRenderBudget budget = new ModuleYujiRenderBudget();

	public ModuleYujiBloodNeedleRenderer(EntityRendererProvider.Context context) {
		super(context, new ModuleYujiBloodNeedleModel());
		this.f_114477_ = 0.0F;
	}

	@Override
	public RenderType getRenderType(ModuleYujiBloodNeedleEntity animatable, ResourceLocation texture,
			MultiBufferSource bufferSource, float partialTick) {
		return RenderType.m_110470_(texture);
	}

	@Override
	public boolean m_6512_(ModuleYujiBloodNeedleEntity entity) {
		return false;
	}

	/**
	 * Combines the budget's per-entity check with the inherited frustum test. It tells the entity
	 * when it passes, so the entity knows it was on screen this frame.
	 */
	@Override
	public boolean m_5523_(ModuleYujiBloodNeedleEntity entity, Frustum frustum, double camX, double camY,
			double camZ) {
		boolean visible = ModuleYujiRenderBudget.visible(entity) && super.m_5523_(entity, frustum, camX, camY, camZ);
		if (visible)
			entity.markVisualVisible();
		return visible;
	}

	/**
	 * Orients the model along the aim direction, yaw first and then pitch, then scales it
	 * uniformly by QScale. The last call gets offsets of 0, -0.01 and -10/16 of the model's axis-2
	 * root scale; a root scale of 1.0 gives -0.625. Because it comes after the scale, the offset
	 * is in scaled units.
	 */
	@Override
	protected void applyRotations(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, float ageInTicks,
			float rotationYaw, float partialTick) {
		poseStack.m_252781_(ROTATION.rotationY((float) Math.toRadians(entity.getAimYaw(partialTick))));
		poseStack.m_252781_(ROTATION.rotationX((float) Math.toRadians(entity.getAimPitch(partialTick))));
		float q = entity.getQScale();
		poseStack.m_85841_(q, q, q);
		poseStack.m_85837_(0.0, -0.01F, -10.0F * ModuleYujiBloodNeedleModel.rootScaleAxis(entity, partialTick, 2) / 16.0);
	}

	/**
	 * Ignores the incoming light and tint: the model is always drawn full-bright (15728880) in
	 * white, and only alpha follows the entity's fade.
	 */
	@Override
	public void actuallyRender(PoseStack poseStack, ModuleYujiBloodNeedleEntity animatable, BakedGeoModel model,
			RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
			float partialTick, int packedLight, int packedOverlay, float red, float green, float blue,
			float alpha) {
		super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender, partialTick,
				15728880, packedOverlay, 1.0F, 1.0F, 1.0F, animatable.getAlpha(partialTick));
	}

	/**
	 * Per-frame entry. It records the distance LOD on the entity, returns early when the visual is
	 * disabled or has no intensity, wraps the buffer source in a budget, and then runs either the
	 * streams pipeline (ribbon, spear head, bursts) or the default pipeline (model, ribbon, tip
	 * streak).
	 */
	@Override
	public void m_7392_(ModuleYujiBloodNeedleEntity entity, float entityYaw, float partialTicks,
			PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		if (!ModuleYujiRenderBudget.visible(entity))
			return;
		// The LOD is stored on the entity before the hidden check, so even hidden needles carry
		// the current distance tier.
		entity.setVisualLod(ModuleYujiRenderBudget.lod(entity.m_20238_(this.f_114476_.f_114358_.m_90583_())));
		boolean streams = entity.isStreamsVisual();
		double distanceSq = entity.m_20238_(this.f_114476_.f_114358_.m_90583_());
		boolean hidden = !entity.isVisualEnabled() || entity.getVisualIntensity() <= 0.0F;
		// Debug logging fires only for hidden needles here. The add calls return true just the
		// first time per entity, which keeps each event to one log line.
		if (ModuleYujiMultiPiercingBloodProcedure.debugEnabled()) {
			if (hidden && rendered.add(entity))
				logRender(entity, partialTicks, "first-render");
			if (hidden && skipped.add(entity))
				logRender(entity, partialTicks, "render-skipped");
		}
		if (hidden)
			return;
		// Streams draws use the streams budget path; the default path passes the fixed values 240,
		// 160 and 112 to begin.
		bufferSource = streams ? budget.beginStreams(bufferSource, distanceSq)
				: budget.begin(bufferSource, distanceSq, 240, 160, 112);
		// The outer finally closes the streams budget even if one of the draws throws.
		try {
			if (streams) {
				// Every ribbon draw sits between begin and end of ModuleYujiBloodRibbonRenderer,
				// and the finally ends that context on exceptions too. The streams ribbon must
				// come first, because it fills the trail buffers and stats for this frame.
				ModuleYujiBloodRibbonRenderer.begin(entity, -1, entity.getPhase());
				try {
					renderRibbon(entity, poseStack, bufferSource, partialTicks, packedLight);
					renderStreamsHead(entity, poseStack, bufferSource, partialTicks, distanceSq);
					renderStreamsEvents(entity, poseStack, bufferSource, partialTicks);
				} finally {
					ModuleYujiBloodRibbonRenderer.end();
				}
			}
			if (entity.getAlpha(partialTicks) > 0.0F && !streams) {
				// The paired pose-stack calls in try/finally keep the stack balanced even if the
				// model draw fails. Scales are reset to 1 so the model's size comes only from
				// QScale in applyRotations.
				poseStack.m_85836_();
				try {
					this.scaleWidth = 1.0F;
					this.scaleHeight = 1.0F;
					super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, 15728880);
				} finally {
					poseStack.m_85849_();
				}
			}
			if (!streams) {
				ModuleYujiBloodRibbonRenderer.begin(entity, -1, entity.getPhase());
				try {
					renderRibbon(entity, poseStack, bufferSource, partialTicks, packedLight);
					renderTipStreak(entity, poseStack, bufferSource, partialTicks, packedLight);
				} finally {
					ModuleYujiBloodRibbonRenderer.end();
				}
			}
		} finally {
			if (streams)
				budget.finishStreams();
		}
		// The first successful draw of an entity is logged once, after all stats for the frame are
		// set.
		if (ModuleYujiMultiPiercingBloodProcedure.debugEnabled() && rendered.add(entity))
			logRender(entity, partialTicks, "first-render");
	}

	/**
	 * Draws one or two short tapered quads just behind the needle origin, along the aim direction,
	 * in the default style. It needs flight and at least 1 tick of visual age, and the camera
	 * within 64 blocks. Within 24 blocks a second, longer and fainter streak and a bloom pass are
	 * added.
	 */
	private void renderTipStreak(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight) {
		// The writer label is set before the early returns, so labels stay consistent even when
		// nothing is drawn.
		ModuleYujiBloodRibbonRenderer.writer("Needle.tip");
		if (entity.isStreamsVisual() || !entity.isFlyingVisual() || entity.getVisualAge(partialTick) < 1.0F)
			return;
		Vec3 camera = f_114476_.f_114358_.m_90583_();
		double vx = camera.f_82479_ - Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
		double vy = camera.f_82480_ - Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
		double vz = camera.f_82481_ - Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
		// Squared distance is compared with squared thresholds, 64² and 24², so no square root is
		// needed.
		double distanceSq = vx * vx + vy * vy + vz * vz;
		if (distanceSq >= 64.0 * 64.0 || entity.isStreamsVisual() && (distanceSq > 24.0 * 24.0 || !entity.streamsDetailsVisible()))
			return;
		boolean near = distanceSq < 24.0 * 24.0;
		double yaw = Math.toRadians(entity.getAimYaw(partialTick));
		double pitch = Math.toRadians(entity.getAimPitch(partialTick));
		// Unit aim direction from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1). The streak runs
		// from -dir*tail to -dir*tip, behind the origin.
		double dx = Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
		float size = entity.getQScale() * entity.getVisualIntensity();
		if (entity.isStreamsVisual()) size = Math.min(0.8F, size);
		// Only passes 0 and 2 run: pass 0 is the base layer and pass 2 the translucent bloom
		// layer, which uses the other render-type factory.
		for (int pass = 0; pass <= 2; pass += 2) {
			if (pass == 2 && !near)
				continue;
			VertexConsumer buffer = bufferSource.m_6299_(pass == 2
					? RenderType.m_234338_(entity.isStreamsVisual() ? STREAMS_RIBBON : entity.usesGuardAppearance() ? GUARD_RIBBON : RIBBON)
					: RenderType.m_110470_(entity.isStreamsVisual() ? STREAMS_RIBBON : entity.usesGuardAppearance() ? GUARD_RIBBON : RIBBON));
			for (int s = 0; s < (near ? 2 : 1); s++) {
				// With size 1, the first streak spans 0.9 to 0.12 behind the origin and the second
				// spans 1.55 to 0.57; half-widths go from 0.025·size at the tail to 0.14·size at
				// the tip.
				double tail = size * (0.9 + s * 0.65), tip = size * (0.12 + s * 0.45);
				float alpha = (s == 0 ? 0.48F : 0.22F) * Math.min(1.0F, entity.getVisualIntensity());
				if (entity.isStreamsVisual()) alpha = Math.min(1.0F, alpha + entity.getStreamsFlash(partialTick) * 0.5F);
				lastRibbonQuads += ModuleYujiBloodRibbonRenderer.needleSegmentRaw(buffer, poseStack,
						-dx * tail, -dy * tail, -dz * tail, -dx * tip, -dy * tip, -dz * tip,
						0.025F * size, 0.14F * size, 0.0F, alpha, 0.0, Math.PI / 4.0,
						entity.m_9236_().m_46467_() + partialTick, 0.0, tail - tip, 0.0, 0.0, 0.0, 0.0,
						pass, vx, vy, vz, entity.getVisualIntensity(), packedLight);
			}
		}
	}

	/**
	 * Draws the streams spear head at the needle origin while it flies and has alpha left. It
	 * coarsens the LOD until the head fits the remaining budget, and skips the head if it still
	 * does not fit at the coarsest level.
	 */
	private void renderStreamsHead(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, double distanceSq) {
		if (!entity.isFlyingVisual() || entity.getAlpha(partialTick) <= 0.0F)
			return;
		ModuleYujiBloodRibbonRenderer.writer("Needle.streamsHead");
		spearHead.configure();
		int lod = ModuleYujiRenderBudget.lod(distanceSq);
		while (lod < 2 && spearHead.quads(lod) > budget.remainingQuads()) lod++;
		if (spearHead.quads(lod) > budget.remainingQuads()) return;
		spearHead.limitQuads(budget.remainingQuads());
		Vec3 camera = f_114476_.f_114358_.m_90583_();
		double vx = camera.f_82479_ - Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
		double vy = camera.f_82480_ - Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
		double vz = camera.f_82481_ - Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
		double yaw = Math.toRadians(entity.getAimYaw(partialTick)), pitch = Math.toRadians(entity.getAimPitch(partialTick));
		double dx = Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
		lastRibbonQuads += spearHead.draw(bufferSource.m_6299_(ModuleYujiSpearHeadRenderer.MATERIAL), poseStack, lod, true,
				entity.m_19879_(), 0, entity.getVisualAge(partialTick), entity.getAlpha(partialTick),
				0.0, 0.0, 0.0, dx, dy, dz, vx, vy, vz);
	}

	/**
	 * Writes one debug line with the entity's visual state and the renderer's last-frame trail
	 * stats. The trail stats are from the previous ribbon draw, not this entity's draw if it was
	 * skipped.
	 */
	private void logRender(ModuleYujiBloodNeedleEntity entity, float partialTicks, String event) {
		ModuleYujiMultiPiercingBloodProcedure.debugLog(
				"{} needle={} uuid={} alpha={} visualEnabled={} scale={} sheathScale={} intensity={} phase={} distance={} trailCount={} segments={} width={} trailAlpha={} samples={} quality={} scene={} guard={} swarm={} streamsCast={}",
				event, entity.m_19879_(), entity.m_20148_(), entity.getAlpha(partialTicks), entity.isVisualEnabled(),
				entity.getQScale(), entity.getSheathScale(), entity.getVisualIntensity(), entity.getPhase(),
				entity.m_20182_().m_82554_(this.f_114476_.f_114358_.m_90583_()), this.trailCount, this.lastSegments,
				this.lastWidth, this.lastAlpha, entity.getTrailSampleCount(), GameChangeManager.getValue("module_yuji.visual_quality", 1.0), entity.getSceneEntityId(), entity.usesGuardAppearance(),
				entity.isSwarm(), entity.isStreamsCast());
	}

	/**
	 * Reads from a snapshot of the values map with a fallback; callers clamp the result
	 * themselves.
	 */
	private double legacyTrailValue(String key, double fallback) {
		return GameChangeManager.getValueSnapshot().getOrDefault(key, fallback);
	}

	/**
	 * Writes one trail point at the given index without changing trailCount.
	 */
	private void putPoint(int index, double x, double y, double z, double age, double distance) {
		trailX[index] = x; trailY[index] = y; trailZ[index] = z; sampledAt[index] = age; trailD[index] = distance;
	}

	private void appendSample(ModuleYujiBloodNeedleEntity.BloodSample sample) {
		// Adds a sample at trailCount and then increments it. Callers reset trailCount to 0 before
		// each rebuild.
		putPoint(trailCount++, sample.point().f_82479_, sample.point().f_82480_, sample.point().f_82481_, sample.age(), sample.distance());
	}

	/**
	 * Pulls the newest end of the trail back by overshoot along the path, then appends the given
	 * point as the new newest point. It walks segments from newest to oldest, using up overshoot;
	 * the first longer segment has its newer end moved back, and all later points are dropped.
	 * Example: points at z=0,1,2 and overshoot 0.4 give a segment of length 1, t=0.6, so point 2
	 * moves to z=1.6. Returns false when overshoot is longer than the whole trail, leaving the
	 * points unchanged.
	 */
	private boolean trimAtRear(double overshoot, double frontX, double frontY, double frontZ) {
		for (int index = trailCount - 1; index > 0; index--) {
			double dx = trailX[index] - trailX[index - 1];
			double dy = trailY[index] - trailY[index - 1];
			double dz = trailZ[index] - trailZ[index - 1];
			double segmentLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (segmentLength <= 1.0E-9 || overshoot > segmentLength) {
				overshoot -= segmentLength;
				continue;
			}
			double t = 1.0 - overshoot / segmentLength;
			putPoint(index, Mth.m_14139_(t, trailX[index - 1], trailX[index]),
					Mth.m_14139_(t, trailY[index - 1], trailY[index]),
					Mth.m_14139_(t, trailZ[index - 1], trailZ[index]),
					Mth.m_14139_(t, sampledAt[index - 1], sampledAt[index]),
					Mth.m_14139_(t, trailD[index - 1], trailD[index]));
			trailCount = index + 1;
			dx = frontX - trailX[index]; dy = frontY - trailY[index]; dz = frontZ - trailZ[index];
			segmentLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// A point within 1e-5 of the appended one is replaced instead of duplicated, which
			// avoids a zero-length segment. Otherwise the new point's distance continues from the
			// cut point.
			if (segmentLength > 1.0E-5)
				putPoint(trailCount++, frontX, frontY, frontZ, sampledAt[index], trailD[index] + segmentLength);
			else
				putPoint(index, frontX, frontY, frontZ, sampledAt[index], trailD[index]);
			return true;
		}
		return false;
	}

	/**
	 * Keeps only the newest part of the trail, trail_length_blocks long (clamped 4 to 24, default
	 * 10), measured from the given front point. The gap from front to newest point counts first;
	 * if that alone uses the whole length, the trail is emptied. Example: keep 10, gap 1, segments
	 * of 4: 9, then 5, then 1 remain, and the next 4-block segment is cut at t=0.25 from its newer
	 * end.
	 */
	private void trimTail(double frontX, double frontY, double frontZ) {
		if (trailCount < 2) {
			return;
		}
		double keep = Mth.m_14008_(
				legacyTrailValue("module_yuji.multi_piercing_blood.trail_length_blocks", 10.0), 4.0, 24.0);
		int tail = trailCount - 1;
		keep -= Math.sqrt(Math.pow(frontX - trailX[tail], 2) + Math.pow(frontY - trailY[tail], 2)
				+ Math.pow(frontZ - trailZ[tail], 2));
		if (keep <= 0.0) {
			trailCount = 0;
			return;
		}
		for (int index = tail; index > 0; index--) {
			double segmentLength = Math.sqrt(Math.pow(trailX[index] - trailX[index - 1], 2)
					+ Math.pow(trailY[index] - trailY[index - 1], 2)
					+ Math.pow(trailZ[index] - trailZ[index - 1], 2));
			if (segmentLength > keep) {
				double t = keep / segmentLength;
				putPoint(index - 1,
						Mth.m_14139_(t, trailX[index], trailX[index - 1]),
						Mth.m_14139_(t, trailY[index], trailY[index - 1]),
						Mth.m_14139_(t, trailZ[index], trailZ[index - 1]),
						Mth.m_14139_(t, sampledAt[index], sampledAt[index - 1]),
						Mth.m_14139_(t, trailD[index], trailD[index - 1]));
				// The cut point becomes the new index 0: later points are shifted down by offset
				// and the count shrinks by the same amount.
				int offset = index - 1;
				for (int copy = offset; copy < trailCount; copy++)
					putPoint(copy - offset, trailX[copy], trailY[copy], trailZ[copy],
							sampledAt[copy], trailD[copy]);
				trailCount -= offset;
				return;
			}
			keep -= segmentLength;
		}
	}

	/**
	 * Builds and draws the default-style trail. Streams entities take their own path. Samples
	 * younger than the age cutoff are collected, the needle position and rear point are attached,
	 * and the result is trimmed to length. It is then drawn as a straight-segment ribbon, or as
	 * the legacy spline for swarm needles.
	 */
	private void renderRibbon(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight) {
		if (entity.isStreamsVisual()) {
			renderStreamsRibbon(entity, poseStack, bufferSource, partialTick, packedLight);
			return;
		}
		ModuleYujiBloodRibbonRenderer.writer("Needle.ribbon");
		// Each call resets the shared buffers and stats; nothing from a previous entity or frame
		// is read.
		trailCount = 0;
		lastRibbonQuads = 0;
		lastSegments = 0;
		lastWidth = 0.0F;
		lastAlpha = 0.0F;
		double generatedAge = entity.getVisualAge(partialTick);
		// Cutoff age: samples older than visual age minus the trail's age span are dropped. It
		// never goes below 0.
		double cutoff = Math.max(0.0, generatedAge - entity.getTrailAgeTicks());
		double frontX = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
		double frontY = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
		double frontZ = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
		boolean dissolving = entity.getPhase() == 3;
		boolean streams = entity.isStreamsVisual();
		ModuleYujiBloodNeedleEntity.BloodSample previous = null;
		for (int index = 0; index < entity.getTrailSampleCount(); index++) {
			ModuleYujiBloodNeedleEntity.BloodSample sample = entity.getTrailSample(index);
			if (sample.age() >= cutoff) {
				// Where the window cuts between an older and a newer sample, a point is inserted
				// exactly at the cutoff. Example: cutoff 10, ages 8 and 12 give t=0.5. The age
				// check skips pairs whose ages do not increase, which would divide by zero or a
				// negative.
				if (previous != null && previous.age() < cutoff && sample.age() > previous.age()) {
					double t = (cutoff - previous.age()) / (sample.age() - previous.age());
					putPoint(trailCount++,
							Mth.m_14139_(t, previous.point().f_82479_, sample.point().f_82479_),
							Mth.m_14139_(t, previous.point().f_82480_, sample.point().f_82480_),
							Mth.m_14139_(t, previous.point().f_82481_, sample.point().f_82481_),
							cutoff, Mth.m_14139_(t, previous.distance(), sample.distance()));
				}
				appendSample(sample);
			}
			previous = sample;
		}
		double roll = entity.getRoll(partialTick);
		// Distance value given to the needle's own point: roll minus 30 per stream index, divided
		// by 30. Roll 90 with stream index 1 gives 2.0. The twist phase below subtracts it again.
		double frontDistance = (roll - entity.getStreamIndex() * 30) / 30.0;
		// While dissolving (phase 3) the needle's own point is left out, so the trail no longer
		// follows the needle.
		if (!dissolving) {
			putPoint(trailCount++, frontX, frontY, frontZ, generatedAge, frontDistance);
			if (streams) {
				rear[0] = 0.0;
				rear[1] = 0.0;
				rear[2] = -0.6;
			} else {
				ModuleYujiBloodNeedleModel.fillRearOffset(entity, partialTick, rear);
			}
			double startYaw = Math.toRadians(entity.getAimYaw(partialTick));
			double startPitch = Math.toRadians(entity.getAimPitch(partialTick));
			// The rear offset is rotated about X by pitch and then about Y by yaw, the same order
			// applyRotations uses, giving the world-space offset from the origin to the needle's
			// rear.
			double leadY = rear[1] * Math.cos(startPitch) - rear[2] * Math.sin(startPitch);
			double leadZ = rear[1] * Math.sin(startPitch) + rear[2] * Math.cos(startPitch);
			double leadX = rear[0] * Math.cos(startYaw) + leadZ * Math.sin(startYaw);
			leadZ = -rear[0] * Math.sin(startYaw) + leadZ * Math.cos(startYaw);
			// The trail is cut back by the rear offset's length and ends at the rear point, so it
			// does not pass through the model. If the trail is too short for that, guard needles
			// draw nothing.
			if (!trimAtRear(Math.sqrt(leadX * leadX + leadY * leadY + leadZ * leadZ), frontX + leadX, frontY + leadY,
					frontZ + leadZ)) {
				if (!streams && entity.usesGuardAppearance()) return;
				// The trail does not reach the rear yet: use a short segment behind the needle instead.
				double length = Math.sqrt(leadX * leadX + leadY * leadY + leadZ * leadZ);
				length = Math.max(1.0E-8, length);
				double liveLength = Mth.m_14008_(legacyTrailValue("module_yuji.multi_piercing_blood.trail_length_blocks", 10.0), 4.0, 24.0);
				double back = Math.min(length, liveLength * 0.55), forward = Math.min(liveLength, back + 0.6);
				trailCount = 2;
				putPoint(0, frontX + leadX / length * forward, frontY + leadY / length * forward, frontZ + leadZ / length * forward,
						generatedAge, frontDistance - forward);
				putPoint(1, frontX + leadX / length * back, frontY + leadY / length * back, frontZ + leadZ / length * back,
						generatedAge, frontDistance - back);
			}
		}
		// Guard needles keep their full sample window; others are trimmed to the configured
		// length.
		if (streams || !entity.usesGuardAppearance()) trimTail(frontX, frontY, frontZ);
		if (trailCount < 2) {
			return;
		}
		// The total path length is passed to the ribbon renderer before any vertices for this path
		// are written.
		double fullLength = 0.0;
		for (int index = 1; index < trailCount; index++)
			fullLength += Math.sqrt(Math.pow(trailX[index] - trailX[index - 1], 2)
					+ Math.pow(trailY[index] - trailY[index - 1], 2)
					+ Math.pow(trailZ[index] - trailZ[index - 1], 2));
		ModuleYujiBloodRibbonRenderer.path(trailCount, fullLength);
		Vec3 camera = this.f_114476_.f_114358_.m_90583_();
		double toCameraX = camera.f_82479_ - frontX, toCameraY = camera.f_82480_ - frontY, toCameraZ = camera.f_82481_ - frontZ;
		double distanceSq = toCameraX * toCameraX + toCameraY * toCameraY + toCameraZ * toCameraZ;
		// Swarm needles without guard appearance switch to the legacy spline when visual_quality
		// is at least 0.5.
		if (!streams && entity.isSwarm() && !entity.usesGuardAppearance() && GameChangeManager.getValue("module_yuji.visual_quality", 1.0) >= 0.5) {
			renderLegacyStreamsCurve(entity, poseStack, bufferSource, partialTick, packedLight, generatedAge, frontX, frontY, frontZ, toCameraX, toCameraY, toCameraZ, distanceSq, dissolving);
			return;
		}
		if (streams) {
			ModuleYujiBloodRibbonRenderer.streamsDistance(Math.sqrt(distanceSq));
			renderStreamsCurve(entity, poseStack, bufferSource, partialTick, packedLight, generatedAge, frontX, frontY, frontZ,
					toCameraX, toCameraY, toCameraZ, distanceSq, dissolving);
			return;
		}
		// Sag lowers every point by an amount based on its age. The newest point stays fixed
		// unless dissolving, so the ribbon stays attached to the needle.
		for (int index = 0; index < trailCount; index++) {
			if (dissolving || index < trailCount - 1)
				trailY[index] -= ModuleYujiVisualMath.needleBloodSag(generatedAge - sampledAt[index],
						entity.getVisualIntensity());
		}
		// Points per drawn segment: 2 at LOD 0, 4 at LOD 1 and 8 at LOD 2.
		int step = 2 << ModuleYujiRenderBudget.lod(distanceSq);
		float liveWidthScale = (float) Mth.m_14008_(
				legacyTrailValue("module_yuji.multi_piercing_blood.trail_width_mult", 3.0), 1.0, 6.0);
		int layers = Mth.m_14045_(GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_layers", 2), 1, 2);
		// Base width is 0.216 × trail_width_mult (1 to 6, default 3), so 0.648 × intensity ×
		// QScale. Non-guard needles cap it at 0.48 and at 0.035 per block of distance; at 8 blocks
		// the cap is 0.28.
		float width = 0.12F * 1.8F * liveWidthScale * entity.getVisualIntensity() * entity.getQScale();
		if (!entity.usesGuardAppearance())
			width = (float) Math.min(width, Math.min(0.48, Math.sqrt(distanceSq) * 0.035));
		float alpha = Math.min(1.0F, entity.getVisualIntensity()) * (dissolving ? 1.0F : entity.getAlpha(partialTick));
		lastWidth = width;
		lastAlpha = alpha;
		// Segments drawn, rounded up: 11 points with step 2 give (9+2)/2 = 5.
		lastSegments = (trailCount - 2 + step) / step;
		// The width profile receives distance normalised from the oldest point (0) to the newest
		// (1).
		double frontLimit = trailD[0];
		double length = Math.max(1.0E-9, trailD[trailCount - 1] - frontLimit);
		// Twist reference frame from the aim yaw: cos(yaw) and -sin(yaw) form the horizontal axis
		// that sideForward's angle is measured against.
		double cameraYaw = Math.toRadians(entity.getAimYaw(partialTick)), cameraRight = Math.cos(cameraYaw), cameraForwardX = -Math.sin(cameraYaw);
		for (int pass = 0; pass <= 2; pass += 2) {
			// The bloom pass only runs within 24 blocks when two layers are configured.
			if (pass == 2 && (layers == 1 || distanceSq >= 24.0 * 24.0)) continue;
			VertexConsumer buffer = bufferSource.m_6299_(pass == 2
					? RenderType.m_234338_(entity.usesGuardAppearance() ? GUARD_RIBBON : RIBBON)
					: RenderType.m_110470_(entity.usesGuardAppearance() ? GUARD_RIBBON : RIBBON));
			for (int newestIndex = 0; newestIndex < trailCount - 1; newestIndex += step) {
				// Guard ribbons are drawn from the oldest point forward; others from the newest
				// end back. With 11 points and step 2, the first segment is 8 to 10 and the last
				// is 0 to 2. Each segment's end point comes from its start point and the step.
				int startIndex = entity.usesGuardAppearance() ? newestIndex : Math.max(0, trailCount - 1 - newestIndex - step);
				int endIndex = entity.usesGuardAppearance() ? Math.min(trailCount - 1, startIndex + step) : trailCount - 1 - newestIndex;
				double dx = trailX[endIndex] - trailX[startIndex];
				double dy = trailY[endIndex] - trailY[startIndex];
				double dz = trailZ[endIndex] - trailZ[startIndex];
				double segmentLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (segmentLength < 1.0E-5) continue;
				dx /= segmentLength; dy /= segmentLength; dz /= segmentLength;
				// The side vector is horizontal and perpendicular to the segment. For a vertical
				// segment it would be zero, so a vertical-plane perpendicular (0, dz, -dy) is used
				// instead.
				double sideX = -dz, sideY = 0.0, sideZ = dx;
				double sideLength = Math.hypot(sideX, sideZ);
				if (sideLength < 1.0E-8) {
					sideX = 0.0; sideY = dz; sideZ = -dy; sideLength = Math.hypot(sideY, sideZ);
				}
				sideX /= sideLength; sideY /= sideLength; sideZ /= sideLength;
				double upX = dy * sideZ - dz * sideY, upZ = dx * sideY - dy * sideX;
				double sideForward = Math.atan2(cameraRight * upX + cameraForwardX * upZ,
						cameraRight * sideX + cameraForwardX * sideZ);
				// Twist phase combines the side vector's angle in the aim frame with roll. The
				// roll term removes frontDistance again, so the phase does not jump as the
				// needle's distance value changes.
				double twistPhase = sideForward + Math.toRadians(roll - frontDistance * 30.0);
				double maxSegment = Mth.m_14008_(
						GameChangeManager.getValue("module_yuji.multi_piercing_blood.ribbon_max_segment_blocks", 6.0), 2.0, 16.0);
				// Long segments are sliced into pieces no longer than ribbon_max_segment_blocks (2
				// to 16, default 6); a 13-block segment gives 3 pieces. Width, alpha, twist,
				// dryness and fray are sampled at each piece's ends.
				int pieces = (int) Math.ceil(segmentLength / maxSegment);
				for (int slice = 0; slice < pieces; slice++) {
					double t0 = slice / (double) pieces, t1 = (slice + 1) / (double) pieces;
					double d0 = Mth.m_14139_(t0, trailD[startIndex], trailD[endIndex]);
					double d1 = Mth.m_14139_(t1, trailD[startIndex], trailD[endIndex]);
					double age0 = Mth.m_14139_(t0, sampledAt[startIndex], sampledAt[endIndex]);
					double age1 = Mth.m_14139_(t1, sampledAt[startIndex], sampledAt[endIndex]);
					lastRibbonQuads += ModuleYujiBloodRibbonRenderer.needleSegmentRaw(buffer, poseStack,
							Mth.m_14139_(t0, trailX[startIndex], trailX[endIndex]) - frontX,
							Mth.m_14139_(t0, trailY[startIndex], trailY[endIndex]) - frontY,
							Mth.m_14139_(t0, trailZ[startIndex], trailZ[endIndex]) - frontZ,
							Mth.m_14139_(t1, trailX[startIndex], trailX[endIndex]) - frontX,
							Mth.m_14139_(t1, trailY[startIndex], trailY[endIndex]) - frontY,
							Mth.m_14139_(t1, trailZ[startIndex], trailZ[endIndex]) - frontZ,
							width * (float) ModuleYujiVisualMath.needleBloodProfile((d0 - frontLimit) / length),
							width * (float) ModuleYujiVisualMath.needleBloodProfile((d1 - frontLimit) / length),
							alpha * (float) ModuleYujiVisualMath.needleTrailAlpha(generatedAge, age0, entity.getTrailAgeTicks()),
							alpha * (float) ModuleYujiVisualMath.needleTrailAlpha(generatedAge, age1, entity.getTrailAgeTicks()),
							ModuleYujiVisualMath.piercingTwist(d0, twistPhase), ModuleYujiVisualMath.piercingTwist(d1, twistPhase),
							entity.m_9236_().m_46467_() + partialTick, d0, d1,
							ModuleYujiVisualMath.needleBloodDryness(generatedAge - age0, entity.getTrailAgeTicks()),
							ModuleYujiVisualMath.needleBloodDryness(generatedAge - age1, entity.getTrailAgeTicks()),
							ModuleYujiVisualMath.needleBloodFray(generatedAge - age0, entity.getTrailAgeTicks()),
							ModuleYujiVisualMath.needleBloodFray(generatedAge - age1, entity.getTrailAgeTicks()),
							pass, toCameraX, toCameraY, toCameraZ, entity.getVisualIntensity(), packedLight);
				}
			}
		}
	}

	/**
	 * Legacy spline ribbon for swarm needles. It resamples the trail with a cubic through four
	 * neighbouring points, builds a camera-facing side axis at each sample and clips the curve at
	 * the trail length. It then draws a two-sided base layer, a short bloom near the head and a
	 * few hanging drops.
	 */
	private void renderLegacyStreamsCurve(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack,
			MultiBufferSource bufferSource, float partialTick, int packedLight, double age, double frontX,
			double frontY, double frontZ, double vx, double vy, double vz, double distanceSq,
			boolean dissolving) {
		ModuleYujiBloodRibbonRenderer.writer("Needle.streamsCurve");
		int lod = ModuleYujiRenderBudget.lod(distanceSq);
		int step = 2 << lod;
		// Bloom and drops are allowed only at LOD 0, and drops are clamped to 0 to 3.
		boolean allowBloom = lod == 0
				&& GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_layers", 2) > 1;
		int allowanceDrops = lod == 0 ? Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_drops", 3), 0, 3) : 0;
		// Rough quad estimate: drawn segments × 5 with bloom (4 without). Example: 11 points, step
		// 2, bloom gives 5 × 5 = 25, allowing up to (25-3)/2 = 11 drops, so the configured 3 are
		// kept.
		int oldBudget = (((trailCount - 2 + step) / step) * (allowBloom ? 5 : 4));
		allowanceDrops = Math.min(allowanceDrops, Math.max(0, (oldBudget - 3) / 2));
		int legacySubdivision = lod == 0 ? Mth.m_14045_(
				GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_subdivision", 2), 1, 3) : 1;
		int segments = ModuleYujiVisualMath.streamsSegments(trailCount, legacySubdivision, oldBudget, allowanceDrops,
				allowBloom);
		double liveLength = Mth.m_14008_(
				legacyTrailValue("module_yuji.multi_piercing_blood.trail_length_blocks", 10.0), 4.0, 24.0);
		// At least one curve segment per 2 blocks of trail length: 10 blocks give 5.
		segments = Math.max(segments, (int) Math.ceil(liveLength / 2.0));
		float width = 0.12F * (float) Mth.m_14008_(
				legacyTrailValue("module_yuji.multi_piercing_blood.trail_width_mult", 3.0), 1.0, 6.0)
				* entity.getVisualIntensity() * entity.getQScale();
		float alpha = Math.min(1.0F, entity.getVisualIntensity()) * (dissolving ? 1.0F : entity.getAlpha(partialTick))
				* (float) Mth.m_14008_(legacyTrailValue("module_yuji.multi_piercing_blood.trail_alpha", 0.9), 0.0, 1.0);
		// Width is 0.12 × trail_width_mult × intensity × QScale, capped at 0.31 before it is
		// stored in the stats.
		width = Math.min(0.31F, width);
		lastWidth = width;
		lastAlpha = alpha;
		lastSegments = segments;
		for (int index = 0; index < trailCount; index++) {
			if (dissolving || index < trailCount - 1)
				trailY[index] -= ModuleYujiVisualMath.streamsSag(age - sampledAt[index], entity.getVisualIntensity());
		}
		// Curve samples are spread evenly over point indices, not over distance. p0 and p3 are
		// clamped at the ends, so the first and last spans reuse the end point. Curve positions
		// are stored relative to the needle position.
		for (int index = 0; index <= segments; index++) {
			double sample = index * (trailCount - 1.0) / segments;
			int segment = Math.min(trailCount - 2, (int) sample);
			double fraction = sample - segment;
			int p0 = Math.max(0, segment - 1), p1 = segment, p2 = segment + 1, p3 = Math.min(trailCount - 1, segment + 2);
			curveX[index] = ModuleYujiVisualMath.streamsCubic(trailX[p0], trailX[p1], trailX[p2], trailX[p3], fraction) - frontX;
			curveY[index] = ModuleYujiVisualMath.streamsCubic(trailY[p0], trailY[p1], trailY[p2], trailY[p3], fraction) - frontY;
			curveZ[index] = ModuleYujiVisualMath.streamsCubic(trailZ[p0], trailZ[p1], trailZ[p2], trailZ[p3], fraction) - frontZ;
			curveAge[index] = Mth.m_14139_(fraction, sampledAt[p1], sampledAt[p2]);
			curveD[index] = Mth.m_14139_(fraction, trailD[p1], trailD[p2]);
			double tx = ModuleYujiVisualMath.streamsTangent(trailX[p0], trailX[p1], trailX[p2], trailX[p3], fraction);
			double ty = ModuleYujiVisualMath.streamsTangent(trailY[p0], trailY[p1], trailY[p2], trailY[p3], fraction);
			double tz = ModuleYujiVisualMath.streamsTangent(trailZ[p0], trailZ[p1], trailZ[p2], trailZ[p3], fraction);
			// Side axis perpendicular to both the tangent and the direction to the camera.
			double rx = ty * (vz - curveZ[index]) - tz * (vy - curveY[index]);
			double ry = tz * (vx - curveX[index]) - tx * (vz - curveZ[index]);
			double rz = tx * (vy - curveY[index]) - ty * (vx - curveX[index]);
			double length = Math.sqrt(rx * rx + ry * ry + rz * rz);
			// When the tangent points at the camera the cross product is zero; the previous
			// sample's axis, or +X for the first sample, is used instead.
			if (length < 1.0E-8) {
				rx = index > 0 ? axisX[index - 1] : 1.0;
				ry = index > 0 ? axisY[index - 1] : 0.0;
				rz = index > 0 ? axisZ[index - 1] : 0.0;
				length = 1.0;
			}
			rx /= length; ry /= length; rz /= length;
			// The axis is flipped when it opposes the previous one, so the ribbon does not twist
			// half a turn between samples.
			if (index > 0 && rx * axisX[index - 1] + ry * axisY[index - 1] + rz * axisZ[index - 1] < 0.0) {
				rx = -rx; ry = -ry; rz = -rz;
			}
			// A small twist of at most 0.12 rad, varying with distance and stream index. It turns
			// the axis about the tangent; the term along the tangent is left out because the
			// cross-product axis is perpendicular to it.
			double twistAngle = 0.12 * Math.sin(curveD[index] * 0.52 + entity.getStreamIndex());
			double tangentLength = Math.max(1.0E-8, Math.sqrt(tx * tx + ty * ty + tz * tz));
			double cosine = Math.cos(twistAngle), sine = Math.sin(twistAngle) / tangentLength;
			axisX[index] = rx * cosine + (ty * rz - tz * ry) * sine;
			axisY[index] = ry * cosine + (tz * rx - tx * rz) * sine;
			axisZ[index] = rz * cosine + (tx * ry - ty * rx) * sine;
		}
		double maxTrail = Mth.m_14008_(
				legacyTrailValue("module_yuji.multi_piercing_blood.trail_length_blocks", 10.0), 4.0, 24.0);
		// Distances are recomputed as arc length from the needle: the newest sample gets its
		// straight distance (lead), and older samples add each chord. curveD therefore falls as
		// the index rises.
		double lead = Math.sqrt(curveX[segments] * curveX[segments] + curveY[segments] * curveY[segments]
				+ curveZ[segments] * curveZ[segments]);
		curveD[segments] = lead;
		for (int index = segments - 1; index >= 0; index--)
			curveD[index] = curveD[index + 1] + Math.sqrt(Math.pow(curveX[index] - curveX[index + 1], 2.0)
					+ Math.pow(curveY[index] - curveY[index + 1], 2.0) + Math.pow(curveZ[index] - curveZ[index + 1], 2.0));
		// The one sample pair that crosses maxTrail has its older point pulled in to exactly
		// maxTrail. Segments whose newer end is already past maxTrail are skipped when drawing.
		for (int index = segments - 1; index >= 0; index--) {
			if (curveD[index] <= maxTrail || curveD[index + 1] >= maxTrail)
				continue;
			double fraction = (maxTrail - curveD[index + 1]) / (curveD[index] - curveD[index + 1]);
			curveX[index] = Mth.m_14139_(fraction, curveX[index + 1], curveX[index]);
			curveY[index] = Mth.m_14139_(fraction, curveY[index + 1], curveY[index]);
			curveZ[index] = Mth.m_14139_(fraction, curveZ[index + 1], curveZ[index]);
			curveAge[index] = Mth.m_14139_(fraction, curveAge[index + 1], curveAge[index]);
			curveD[index] = maxTrail;
		}
		int dropCount = allowanceDrops;
		for (int pass = 0; pass <= 2; pass += 2) {
			ModuleYujiBloodRibbonRenderer.writer("Needle.streamsCurve");
			ModuleYujiBloodRibbonRenderer.path(segments + 1, Math.min(maxTrail, curveD[0]));
			if (pass == 2 && !allowBloom)
				continue;
			VertexConsumer buffer = bufferSource.m_6299_(pass == 2
					? RenderType.m_234338_(RIBBON) : RenderType.m_110470_(RIBBON));
			// Traverse from the head toward the tail.
			for (int index = segments - 1; index >= 0; index--) {
				// Bloom covers only the newest quarter of segments, rounded up (2 of 8), and only
				// the first quarter of the length between lead and maxTrail.
				if (curveD[index + 1] >= maxTrail || pass == 2 && (index < segments - (segments + 3) / 4
						|| curveD[index] > lead + (maxTrail - lead) * 0.25))
					continue;
				for (int side = 0; side < (pass == 2 ? 1 : 2); side++) for (int vertex = 0; vertex < 4; vertex++) {
					// Pass 0 draws each quad twice with opposite vertex order so it shows from
					// both sides; bloom draws one reversed copy. Corners 1 and 2 use the sample at
					// index+1, and corners 0 and 1 sit on the negative side of the axis.
					int local = pass != 2 && side != 1 ? vertex : 3 - vertex;
					int sample = index + (local == 1 || local == 2 ? 1 : 0);
					// front is 1 at the head and 0 at maxTrail. Example: lead 1, maxTrail 10,
					// distance 5.5 give 0.5. That makes the width factor 0.025 + 0.975·0.25 ≈
					// 0.27, and smoothstep alpha 0.5.
					double front = Mth.m_14008_(1.0 - (curveD[sample] - lead) / Math.max(.001, maxTrail - lead), 0.0, 1.0);
					double halfDistance = Math.sqrt(Math.pow(vx - curveX[sample], 2.0)
							+ Math.pow(vy - curveY[sample], 2.0) + Math.pow(vz - curveZ[sample], 2.0));
					double halfWidth = ModuleYujiBloodRibbonRenderer.width((float) Math.min(
							width * (0.025 + 0.975 * front * front) * (pass == 2 ? 0.1 : 1.55),
							halfDistance * 0.035));
					double face = local < 2 ? -1.0 : 1.0;
					float vertexAlpha = alpha * (float) (front * front * (3.0 - 2.0 * front))
							* (float) ModuleYujiVisualMath.needleTrailAlpha(age, curveAge[sample],
							entity.getTrailAgeTicks());
					double vertexDryness = Math.max(1.0 - front, ModuleYujiVisualMath.needleBloodDryness(
							age - curveAge[sample], entity.getTrailAgeTicks()));
					// Bloom vertices are moved 0.003 blocks toward the camera, so the bloom layer
					// sits in front of the base layer.
					double offscreen = pass == 2 ? 0.003 / Math.max(1e-8, Math.sqrt(Math.pow(vx - curveX[sample], 2)
							+ Math.pow(vy - curveY[sample], 2) + Math.pow(vz - curveZ[sample], 2))) : 0.0;
					ModuleYujiBloodRibbonRenderer.streamsVertex(buffer, poseStack,
							curveX[sample] + axisX[sample] * halfWidth * face + (vx - curveX[sample]) * offscreen,
							curveY[sample] + axisY[sample] * halfWidth * face + (vy - curveY[sample]) * offscreen,
							curveZ[sample] + axisZ[sample] * halfWidth * face + (vz - curveZ[sample]) * offscreen,
							vertexAlpha * (pass == 2 ? 0.30F * (float) (1.0 - vertexDryness) : 1.0F),
							vertexDryness, (float) ((pass * 64 + (local < 2 ? pass == 2 ? 26.5 : .5 : pass == 2 ? 37.5 : 63.5)) / 192.0),
							(float) ModuleYujiVisualMath.needleBloodUv(curveD[sample], entity.m_9236_().m_46467_() + partialTick, pass),
							pass == 2 ? 15728880 : packedLight);
				}
				lastRibbonQuads += pass == 2 ? 1 : 2;
			}
			ModuleYujiBloodRibbonRenderer.writer("Needle.drops");
			// Drops are drawn on pass 0 only, using that pass's buffer, at the newest curve points
			// (index at least 1). They are skipped beyond maxTrail−0.5 or lead+2. Each hangs 0.14
			// below the curve and sinks a further 0.006 per tick of age.
			if (pass == 0) for (int drop = 0; drop < dropCount; drop++) {
				int index = Math.max(1, segments - 1 - drop);
				if (curveD[index] > Math.min(maxTrail - .5, lead + 2.0))
					continue;
				double elapsed = Math.max(0.0, age - curveAge[index]);
				double radius = Math.min(width * (0.045 + 0.012 * drop), Math.sqrt(distanceSq) * 0.015);
				lastRibbonQuads += ModuleYujiBloodRibbonRenderer.streamsDrop(buffer, poseStack,
						curveX[index], curveY[index] - .14 - .006 * elapsed, curveZ[index],
						axisX[index] * radius, axisY[index] * radius, axisZ[index] * radius, radius * 2.4,
						alpha * (float) ModuleYujiVisualMath.needleTrailAlpha(age,
								curveAge[index], entity.getTrailAgeTicks()), packedLight);
			}
		}
	}

	/**
	 * Builds the streams trail: samples within the streams age window, the needle position with
	 * distance 0, and a rear point 0.6 behind along the aim. It then trims to the streams length,
	 * recomputes distances from the oldest point and draws the spline curve. A finished dissolve
	 * draws nothing.
	 */
	private void renderStreamsRibbon(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight) {
		trailCount = 0; lastRibbonQuads = 0; lastSegments = 0; lastWidth = 0; lastAlpha = 0;
		boolean dissolve = entity.getPhase() == 3;
		if (dissolve && entity.getDissolveProgress(partialTick) >= 1.0F) return;
		double frontX = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
		double frontY = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
		double frontZ = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
		// The fork point is captured before trimming, so the simplification in prepareStreamsCurve
		// keeps it.
		streamsProtectedFork = entity.getStreamsEventPoint(true);
		double cutoff = entity.getStreamsWindowAge(partialTick) - entity.getTrailAgeTicks();
		ModuleYujiBloodNeedleEntity.BloodSample previous = null;
		for (int index = 0; index < entity.getTrailSampleCount(); index++) {
			ModuleYujiBloodNeedleEntity.BloodSample sample = entity.getTrailSample(index);
			if (sample.age() >= cutoff) {
				if (previous != null && previous.age() < cutoff && sample.age() > previous.age()) {
					double t = (cutoff - previous.age()) / (sample.age() - previous.age());
					Vec3 point = previous.point().m_165921_(sample.point(), t);
					putPoint(trailCount++, point.f_82479_, point.f_82480_, point.f_82481_, cutoff,
							Mth.m_14139_(t, previous.distance(), sample.distance()));
				}
				appendSample(sample);
			}
			previous = sample;
		}
		if (!dissolve) {
			putPoint(trailCount++, frontX, frontY, frontZ, entity.getVisualAge(partialTick), 0.0);
			double yaw = Math.toRadians(entity.getAimYaw(partialTick)), pitch = Math.toRadians(entity.getAimPitch(partialTick));
			// The rear cut only happens when the oldest sample is more than 0.6 from the needle.
			// Aim direction y is -sin(pitch), so subtracting 0.6 of the direction adds
			// sin(pitch)·0.6 to y.
			if (trailCount > 1 && entity.getTrailSample(0).point().m_82554_(new Vec3(frontX, frontY, frontZ)) > 0.6)
				trimAtRear(0.6, frontX - Math.sin(yaw) * Math.cos(pitch) * 0.6, frontY + Math.sin(pitch) * 0.6,
						frontZ - Math.cos(yaw) * Math.cos(pitch) * 0.6);
		}
		trimStreamsLength();
		if (trailCount < 2) return;
		// Distances are rebuilt as cumulative chord length from the oldest point, replacing the
		// sample values, so trailD[last] is the total length.
		trailD[0] = 0.0;
		for (int index = 1; index < trailCount; index++)
			trailD[index] = trailD[index - 1] + Math.sqrt(Math.pow(trailX[index] - trailX[index - 1], 2)
					+ Math.pow(trailY[index] - trailY[index - 1], 2) + Math.pow(trailZ[index] - trailZ[index - 1], 2));
		Vec3 camera = f_114476_.f_114358_.m_90583_();
		double vx = camera.f_82479_ - frontX, vy = camera.f_82480_ - frontY, vz = camera.f_82481_ - frontZ;
		renderStreamsCurve(entity, poseStack, bufferSource, partialTick, packedLight, entity.getVisualAge(partialTick),
				frontX, frontY, frontZ, vx, vy, vz, vx * vx + vy * vy + vz * vz, dissolve);
	}

	/**
	 * Same tail cut as trimTail, but with trail_length_blocks defaulting to 160 (clamped 4 to 256)
	 * and no gap term, since the newest point is already part of the trail.
	 */
	private void trimStreamsLength() {
		double remaining = Mth.m_14008_(GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_length_blocks", 160.0), 4.0, 256.0);
		for (int index = trailCount - 1; index > 0; index--) {
			double length = streamsPoint(index).m_82554_(streamsPoint(index - 1));
			if (length <= remaining) {
				remaining -= length;
				continue;
			}
			double t = remaining / length;
			putPoint(index - 1, Mth.m_14139_(t, trailX[index], trailX[index - 1]), Mth.m_14139_(t, trailY[index], trailY[index - 1]),
					Mth.m_14139_(t, trailZ[index], trailZ[index - 1]), Mth.m_14139_(t, sampledAt[index], sampledAt[index - 1]),
					Mth.m_14139_(t, trailD[index], trailD[index - 1]));
			int offset = index - 1;
			for (int copy = offset; copy < trailCount; copy++) putPoint(copy - offset, trailX[copy], trailY[copy], trailZ[copy], sampledAt[copy], trailD[copy]);
			trailCount -= offset;
			return;
		}
	}

	/**
	 * Half-width of the streams ribbon: 0.05 × trail_width_mult (0.5 to 3) as the base. Beyond 24
	 * blocks it is raised to the minimum screen half-width, and it is always capped at 0.08. At 10
	 * blocks with the default multiplier it is 0.05.
	 */
	private double streamsWidth(double distance) {
		double authored = 0.05 * Mth.m_14008_(GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_width_mult", 1.0), 0.5, 3.0);
		double legibility = ModuleYujiVisualMath.streamsScreenHalfWidth(distance,
				GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_min_screen_half_width", 0.0012));
		double legible = distance <= 24.0 ? 0.0 : legibility;
		return Math.min(0.08, Math.max(authored, legible));
	}

	/**
	 * Draws the prepared streams curve from the oldest end. Each quad is camera-facing, mitred or
	 * bevelled per prepareStreamsCurve, with a thin offset strip on pass 2 and bevel fill
	 * triangles and drops on pass 0. Dissolving removes segments from the oldest end by the
	 * dissolve progress.
	 */
	private void renderStreamsCurve(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight, double age, double frontX, double frontY, double frontZ, double vx, double vy, double vz, double distanceSq, boolean dissolving) {
		double trailLength = trailD[trailCount - 1];
		if (trailLength < 1.0E-6) return;
		int segments = prepareStreamsCurve(frontX, frontY, frontZ, vx, vy, vz);
		lastSegments = segments;
		lastWidth = (float) streamsWidth(Math.sqrt(distanceSq));
		float alpha = (float) Mth.m_14008_(GameChangeManager.getValue("module_yuji.multi_piercing_blood.trail_alpha", 1.0), 0.0, 1.0);
		lastAlpha = alpha;
		double removed = dissolving ? entity.getDissolveProgress(partialTick) : 0.0;
		for (int pass = 0; pass <= 2; pass += 2) {
			ModuleYujiBloodRibbonRenderer.writer("Needle.streamsCurve");
			ModuleYujiBloodRibbonRenderer.path(segments + 1, trailLength);
			VertexConsumer buffer = bufferSource.m_6299_(pass == 2 ? RenderType.m_234338_(STREAMS_RIBBON) : RenderType.m_110470_(STREAMS_RIBBON));
			for (int index = 0; index < segments; index++) {
				// A segment is hidden once its end falls within the removed fraction: removed 0.5
				// with 10 segments hides indices 0 to 4.
				if (dissolving && (index + 1.0) / segments <= removed) continue;
				for (int vertex = 0; vertex < (pass == 2 ? 1 : 2); vertex++) for (int corner = 0; corner < 4; corner++) {
					int local = pass != 2 && vertex != 1 ? corner : 3 - corner;
					int sample = index + (local == 1 || local == 2 ? 1 : 0);
					double face = local < 2 ? -1.0 : 1.0;
					double halfDistance = Math.sqrt(Math.pow(vx - curveX[sample], 2)
							+ Math.pow(vy - curveY[sample], 2) + Math.pow(vz - curveZ[sample], 2));
					// The oldest 8 ticks of the window taper from zero to full width, so the tail
					// end narrows instead of ending square.
					double age01 = Mth.m_14008_((curveAge[sample] - (entity.getStreamsWindowAge(partialTick) - entity.getTrailAgeTicks())) / 8.0, 0.0, 1.0);
					double halfWidth = streamsWidth(halfDistance) * age01;
					// While dissolving, width rises from zero over the next tenth of the length
					// after the removed part, and the whole ribbon shrinks by (1 − removed).
					if (dissolving) halfWidth *= Mth.m_14008_(((double) sample / segments - removed) * 10.0, 0.0, 1.0) * (1.0 - removed);
					// Pass 2 offsets both edges to one side, at −0.355 and −0.245 of the
					// half-width, to make a thin parallel strip. Miter scaling (up to 2 when the
					// axes meet at 120°) keeps the width even at joins.
					halfWidth *= pass == 2 ? (-0.3 + face * 0.055) : face;
					halfWidth *= streamsMiter[sample];
					// At a bevelled point the segment's start vertices use the outgoing axis.
					boolean startBevel = sample == index && streamsBevel[sample];
					double ox = startBevel ? streamsOutX[sample] : axisX[sample];
					double oy = startBevel ? streamsOutY[sample] : axisY[sample];
					double oz = startBevel ? streamsOutZ[sample] : axisZ[sample];
					double offscreen = pass == 2 ? 0.001 / Math.max(1e-8, halfDistance) : 0.0;
					ModuleYujiBloodRibbonRenderer.streamsVertex(buffer, poseStack,
							curveX[sample] + ox * halfWidth + (vx - curveX[sample]) * offscreen,
							curveY[sample] + oy * halfWidth + (vy - curveY[sample]) * offscreen,
							curveZ[sample] + oz * halfWidth + (vz - curveZ[sample]) * offscreen,
							alpha, 0.0, (float) ((pass * 64 + (local < 2 ? .5 : 63.5)) / 192.0),
							0.5F, 15728880);
				}
				lastRibbonQuads += pass == 2 ? 1 : 2;
			}
			// Fills the gap at each bevelled interior join with a quad on each side, reaching from
			// the centre to the incoming and the outgoing axis. It is drawn and counted only on
			// pass 0.
			for (int index = 1; index < segments; index++) {
				if (!streamsBevel[index] || dissolving && (double) index / segments <= removed) continue;
				double halfDistance = Math.sqrt(Math.pow(vx - curveX[index], 2)
						+ Math.pow(vy - curveY[index], 2) + Math.pow(vz - curveZ[index], 2));
				double age01 = Mth.m_14008_((curveAge[index] - (entity.getStreamsWindowAge(partialTick) - entity.getTrailAgeTicks())) / 8.0, 0.0, 1.0);
				double halfWidth = streamsWidth(halfDistance) * age01;
				if (dissolving) halfWidth *= Mth.m_14008_(((double) index / segments - removed) * 10.0, 0.0, 1.0) * (1.0 - removed);
				for (int sign = -1; sign <= 1; sign += 2) for (int vertex = 0; vertex < (pass == 2 ? 1 : 2); vertex++) {
					for (int corner = 0; corner < 4; corner++) {
						int local = vertex == 0 ? corner : 3 - corner;
						double face = local == 0 || local == 3 ? 0.0 : halfWidth * sign;
						double ox = local == 1 ? axisX[index] : streamsOutX[index];
						double oy = local == 1 ? axisY[index] : streamsOutY[index];
						double oz = local == 1 ? axisZ[index] : streamsOutZ[index];
						if (pass == 0) ModuleYujiBloodRibbonRenderer.streamsVertex(buffer, poseStack, curveX[index] + ox * face,
								curveY[index] + oy * face, curveZ[index] + oz * face,
								alpha, 0.0, (float) ((sign < 0 ? .5 : 63.5) / 192.0), 0.5F, 15728880);
					}
					if (pass == 0) lastRibbonQuads++;
				}
			}
			// Drops appear when dissolving, or within 24 blocks when details are visible. Normally
			// they sit at the quarter marks (8 segments, 3 drops give 2, 4 and 6). When dissolving
			// they start at the removal edge, lower each time, and fade out as the dissolve
			// advances.
			if (pass == 0 && (dissolving || distanceSq <= 24.0 * 24.0 && entity.streamsDetailsVisible())) {
				ModuleYujiBloodRibbonRenderer.writer("Needle.drops");
				int drops = Mth.m_14045_(GameChangeManager.getValueInt("module_yuji.multi_piercing_blood.trail_drops", 3), 0, 3);
				for (int drop = 0; drop < drops; drop++) {
					int index = dissolving ? Math.min(segments, (int) (removed * segments) + drop)
							: Math.max(1, segments * (drop + 1) / 4);
					double radius = .008 + drop * .002;
					lastRibbonQuads += ModuleYujiBloodRibbonRenderer.streamsDrop(buffer, poseStack,
							curveX[index], curveY[index] - (dissolving ? .08 * drop : .05), curveZ[index],
							axisX[index] * radius, axisY[index] * radius, axisZ[index] * radius,
							radius * 2, alpha * (float) (1 - removed), 15728880);
				}
			}
		}
	}

	private Vec3 streamsPoint(int index) {
		return new Vec3(trailX[index], trailY[index], trailZ[index]);
	}

	/**
	 * Turn angle in degrees between the incoming and outgoing direction at a point: 0 when
	 * straight, 90 for a right angle, and 0 at either end. The dot product is clamped, so rounding
	 * never makes acos return NaN.
	 */
	private double streamsTurn(int index) {
		if (index <= 0 || index >= trailCount - 1) return 0.0;
		Vec3 p = streamsPoint(index);
		Vec3 in = p.m_82546_(streamsPoint(index - 1)).m_82541_();
		Vec3 out = streamsPoint(index + 1).m_82546_(p).m_82541_();
		return Math.toDegrees(Math.acos(Mth.m_14008_(in.m_82526_(out), -1.0, 1.0)));
	}

	/**
	 * Evaluates span p1 to p1+1 at t in [0,1] with the spline helper. Missing outer neighbours are
	 * made by mirroring the span's far point through the end. Each knot span is the square root of
	 * its chord length, which limits overshoot on uneven spacing.
	 */
	private Vec3 streamsAt(int p1, double t) {
		Vec3 a = streamsPoint(p1), b = streamsPoint(p1 + 1);
		Vec3 p0 = p1 > 0 ? streamsPoint(p1 - 1) : a.m_82549_(a.m_82546_(b));
		Vec3 p2 = p1 + 2 < trailCount ? streamsPoint(p1 + 2) : b.m_82549_(b.m_82546_(a));
		// Knot spacing uses the square root of each chord length.
		double span01 = Math.sqrt(p0.m_82554_(a)), span12 = Math.sqrt(a.m_82554_(b)), span23 = Math.sqrt(b.m_82554_(p2));
		return new Vec3(ModuleYujiVisualMath.streamsCentripetal(p0.f_82479_, a.f_82479_, b.f_82479_, p2.f_82479_, span01, span12, span23, t),
				ModuleYujiVisualMath.streamsCentripetal(p0.f_82480_, a.f_82480_, b.f_82480_, p2.f_82480_, span01, span12, span23, t),
				ModuleYujiVisualMath.streamsCentripetal(p0.f_82481_, a.f_82481_, b.f_82481_, p2.f_82481_, span01, span12, span23, t));
	}

	/**
	 * Side axis for a piece of curve: its direction × (camera − midpoint), normalised, so the
	 * ribbon faces the camera. If the camera lies on the line it falls back to the cross product
	 * with world up, and then to +X.
	 */
	private Vec3 streamsAxis(Vec3 from, Vec3 to, Vec3 camera) {
		Vec3 out = to.m_82546_(from);
		Vec3 focus = from.m_165921_(to, 0.5);
		Vec3 inward = camera.m_82546_(focus);
		Vec3 axis = out.m_82537_(inward).m_82541_();
		if (axis.m_82556_() < 1e-12) {
			axis = out.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
			if (axis.m_82556_() < 1e-12)
				axis = new Vec3(1.0, 0.0, 0.0);
		}
		return axis;
	}

	/**
	 * Plans how many curve steps each trail span gets and returns their total. The step size
	 * depends on distance: 0.5 under 16 blocks, 1 under 48, 2 beyond, measured from the camera to
	 * the nearest point on the chord. A size measure comes from four spline samples. Sharp turns
	 * add minimums of 3 (over 4°) or 6 (over 30°).
	 */
	private int streamsPlan(Vec3 camera) {
		int total = 0;
		for (int p1 = 0; p1 < trailCount - 1; p1++) {
			Vec3 a = streamsPoint(p1), b = streamsPoint(p1 + 1);
			Vec3 chord = b.m_82546_(a);
			double fraction = Mth.m_14008_(camera.m_82546_(a).m_82526_(chord) / Math.max(1e-12, chord.m_82556_()), 0.0, 1.0);
			double distance = camera.m_82554_(a.m_165921_(b, fraction));
			double perceptual = distance < 16.0 ? .5 : distance < 48.0 ? 1.0 : 2.0;
			double turn = Math.max(streamsTurn(p1), streamsTurn(p1 + 1));
			Vec3 p0 = streamsAt(p1, 0.0), c0 = streamsAt(p1, 1.0 / 3.0), c1 = streamsAt(p1, 2.0 / 3.0), p3 = streamsAt(p1, 1.0);
			// Gets the two inner controls of a cubic that passes through the samples at 0, 1/3,
			// 2/3 and 1. Three times the longest leg of the derived polyline serves as the span's
			// size for choosing steps.
			Vec3 control0 = c0.m_82490_(27).m_82546_(p0.m_82490_(8)).m_82546_(p3).m_82490_(1.0 / 6.0);
			Vec3 control1 = c1.m_82490_(27).m_82546_(p0).m_82546_(p3.m_82490_(8)).m_82490_(1.0 / 6.0);
			Vec3 split0 = control0.m_82490_(2).m_82546_(control1).m_82490_(1.0 / 3.0);
			Vec3 split1 = control1.m_82490_(2).m_82546_(control0).m_82490_(1.0 / 3.0);
			double curvature = 3.0 * Math.max(p0.m_82554_(split0), Math.max(split0.m_82554_(split1), split1.m_82554_(p3)));
			// Example: size 6 at 20 blocks gives a minimum of max(1, ceil(6/5.5)) = 2 and max(2,
			// ceil(6/1)) = 6 steps.
			int curveMinimum = Math.max(turn > 30.0 ? 6 : turn > 4.0 ? 3 : 1, (int) Math.ceil(curvature / 5.5));
			streamsMinimum[p1] = curveMinimum;
			int steps = Math.max(curveMinimum, (int) Math.ceil(curvature / perceptual));
			streamsSteps[p1] = steps;
			total += steps;
		}
		return total;
	}

	/**
	 * Turns the trimmed trail into curve points within the streams segment allowance and returns
	 * the segment count. It removes nearly straight interior points, then lowers step counts, then
	 * samples the spline and works out join axes. If bevel geometry pushes past the allowance, it
	 * shrinks the allowance and repeats.
	 */
	private int prepareStreamsCurve(double frontX, double frontY, double frontZ, double vx, double vy, double vz) {
		// Over the allowance: first drop nearly straight points, then lower per-span steps to their minimum.
		Vec3 camera = new Vec3(frontX + vx, frontY + vy, frontZ + vz);
		int capacity = ModuleYujiRenderBudget.streamsSegmentAllowance();
		int allowance = capacity;
		int segments = 0;
		while (true) {
			int raw = streamsPlan(camera);
			// Each removal takes the interior point with the shortest span over it, under 5.5
			// blocks, with a turn under 2° and not on the protected fork, then plans again.
			// Removed points stay removed in later rounds.
			while (raw > allowance && trailCount > 2) {
				int remove = -1; double smallest = Double.POSITIVE_INFINITY;
				for (int i = 1; i < trailCount - 1; i++) {
					if (streamsTurn(i) >= 2.0) continue;
					if (streamsProtectedFork != null && streamsPoint(i).m_82557_(streamsProtectedFork) <= 1e-12) continue;
					double span = streamsPoint(i - 1).m_82554_(streamsPoint(i + 1));
					if (span < 5.5 && span < smallest) { smallest = span; remove = i; }
				}
				if (remove < 0) break;
				for (int i = remove; i < trailCount - 1; i++) putPoint(i, trailX[i + 1], trailY[i + 1], trailZ[i + 1], sampledAt[i + 1], trailD[i + 1]);
				trailCount--; raw = streamsPlan(camera);
			}
			// Steps are lowered one at a time on the span with the most, never below a span's
			// minimum, so sharp turns keep their detail.
			while (raw > allowance) {
				int reduce = -1;
				for (int i = 0; i < trailCount - 1; i++) if (streamsSteps[i] > streamsMinimum[i] && (reduce < 0 || streamsSteps[i] > streamsSteps[reduce])) reduce = i;
				if (reduce < 0) break;
				streamsSteps[reduce]--; raw--;
			}
			segments = 0;
			// The first span includes t=0; later spans start at r=1 because their t=0 point is the
			// previous span's t=1. So the point count is the total number of steps plus 1.
			for (int p1 = 0; p1 < trailCount - 1; p1++) for (int r = p1 == 0 ? 0 : 1; r <= streamsSteps[p1]; r++) {
				double t = r / (double) streamsSteps[p1]; Vec3 p = streamsAt(p1, t);
				curveX[segments] = p.f_82479_ - frontX; curveY[segments] = p.f_82480_ - frontY;
				curveZ[segments] = p.f_82481_ - frontZ; curveD[segments] = Mth.m_14139_(t, trailD[p1], trailD[p1 + 1]);
				curveAge[segments] = Mth.m_14139_(t, sampledAt[p1], sampledAt[p1 + 1]); segments++;
			}
			for (int i = 0; i < segments; i++) {
				Vec3 center = new Vec3(curveX[i] + frontX, curveY[i] + frontY, curveZ[i] + frontZ);
				Vec3 previous = i > 0 ? new Vec3(curveX[i - 1] + frontX, curveY[i - 1] + frontY, curveZ[i - 1] + frontZ) : center;
				Vec3 next = i + 1 < segments ? new Vec3(curveX[i + 1] + frontX, curveY[i + 1] + frontY, curveZ[i + 1] + frontZ) : center;
				Vec3 in = i > 0 ? streamsAxis(previous, center, camera) : streamsAxis(center, next, camera);
				Vec3 out = i + 1 < segments ? streamsAxis(center, next, camera) : in;
				Vec3 bisector = in.m_82549_(out).m_82541_();
				// bisector·out is the cosine of half the join angle. Above 0.5 the join is mitred
				// with scale 1/dot (at most 2). At 0.5 or below (joins of 120° or more) it is
				// bevelled, and the point uses the incoming axis, with the outgoing one kept for
				// the next segment.
				double dot = bisector.m_82526_(out); streamsMiter[i] = dot > .5 ? 1.0 / dot : 1.0; streamsBevel[i] = dot <= .5;
				streamsOutX[i] = out.f_82479_; streamsOutY[i] = out.f_82480_; streamsOutZ[i] = out.f_82481_;
				if (streamsBevel[i]) bisector = in; axisX[i] = bisector.f_82479_; axisY[i] = bisector.f_82480_; axisZ[i] = bisector.f_82481_;
			}
			int bevels = 0; for (int i = 1; i < segments - 1; i++) if (streamsBevel[i]) bevels++;
			// Bevel cost is estimated as 4 triangles each plus 2, converted to segments at 3 per
			// segment. Example: capacity 100 and 5 bevels give 100 − 22/3 = 93; a plan of 95 then
			// runs again with an allowance of 93.
			int polygonTriangles = 4 * bevels + 2;
			int polygonSegments = Math.max(1, capacity - polygonTriangles / 3);
			// Bevels add geometry; shrink the allowance and plan again if needed.
			if (polygonSegments >= allowance || raw <= polygonSegments) break;
			allowance = polygonSegments;
		}
		return segments - 1;
	}

	/**
	 * Draws short camera-facing bursts for the impact event (mode 0) and the fork event (mode 1)
	 * during the 6 ticks after each. Both use the streams texture and fade linearly (half alpha at
	 * age 3), with positions relative to the needle.
	 */
	private void renderStreamsEvents(ModuleYujiBloodNeedleEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick) {
		// Nothing is drawn once dissolving has finished.
		if (entity.getPhase() == 3 && entity.getDissolveProgress(partialTick) >= 1.0F) return;
		Vec3 camera = f_114476_.f_114358_.m_90583_();
		for (int mode = 0; mode < 2; mode++) {
			boolean fork = mode == 1; float age = entity.getStreamsEventAge(fork, partialTick);
			Vec3 point = entity.getStreamsEventPoint(fork);
			if (point == null || age < 0 || age >= 6) continue;
			ModuleYujiBloodRibbonRenderer.writer(fork ? "Needle.fork" : "Needle.impact");
			// Billboard basis from the direction to the camera. If the camera is straight above or
			// below, the cross product with up is degenerate and +X is used as right.
			Vec3 toCamera = camera.m_82546_(point).m_82541_(); Vec3 right = toCamera.m_82537_(new Vec3(0, 1, 0)).m_82541_();
			if (right.m_82556_() < 1.0E-8) right = new Vec3(1, 0, 0); Vec3 up = right.m_82537_(toCamera).m_82541_();
			Vec3 origin = point.m_82546_(new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_())));
			VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_234338_(STREAMS_RIBBON));
			int rays = fork ? 5 : 10; float alpha = 1.0F - age / 6.0F;
			for (int ray = 0; ray < rays; ray++) {
				// Rays are spaced evenly, plus a per-entity angle offset of (id mod 97)·0.137 rad.
				// Impact rays are 0.6 to 1.4 long, fork rays 0.3 to 0.5.
				double angle = ray * Math.PI * 2.0 / rays + entity.m_19879_() % 97 * .137;
				double length = fork ? .30 + .05 * (ray % 5) : .60 + .20 * (ray % 5);
				double half = fork ? .024 : .030;
				Vec3 direction = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
				Vec3 lateral = right.m_82490_(-Math.sin(angle) * half).m_82549_(up.m_82490_(Math.cos(angle) * half));
				for (int i = 0; i < 4; i++) {
					Vec3 vertex = origin.m_82549_(direction.m_82490_(i == 1 || i == 2 ? length : 0)).m_82549_(lateral.m_82490_(i < 2 ? -1 : 1));
					ModuleYujiBloodRibbonRenderer.streamsVertex(buffer, poseStack, vertex.f_82479_, vertex.f_82480_, vertex.f_82481_,
							alpha, 0.0, 1.0F / 192.0F, .5F, 15728880);
				}
				lastRibbonQuads++;
			}
			for (int drop = 0; drop < (fork ? 3 : 8); drop++) {
				// Drops are spaced by 2.399963 rad. Impact drops lie on rings of radius 0.20 to
				// 0.56; fork drops all have radius 0 and size 0.12, so they stack at the fork
				// point.
				double angle = drop * 2.399963 + entity.m_19879_() % 31, radius = fork ? 0 : .20 + .12 * (drop % 4), size = fork ? .12 : .015 + .005 * (drop % 3);
				Vec3 p = origin.m_82549_(right.m_82490_(Math.cos(angle) * radius)).m_82549_(up.m_82490_(Math.sin(angle) * radius));
				lastRibbonQuads += ModuleYujiBloodRibbonRenderer.streamsDrop(buffer, poseStack, p.f_82479_, p.f_82480_, p.f_82481_,
						right.f_82479_ * size, right.f_82480_ * size, right.f_82481_ * size, size * (fork ? 1.0 : 1.8), alpha, 15728880);
			}
		}
	}
}
