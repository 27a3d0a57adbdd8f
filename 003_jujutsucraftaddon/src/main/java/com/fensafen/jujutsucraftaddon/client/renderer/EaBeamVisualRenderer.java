/*
 * Draws short-lived client-side beams described by EaBeamVisualPacket: accept stores one BeamState
 * per caster, the end-of-tick handler drops beams that expired or belong to another dimension, and
 * the level-render handler draws every stored beam after translucent blocks. Each beam is a black
 * core with a thinner red core inside, wrapped by red and black strands spiralling on opposite
 * sides, all built from the beacon beam drawing routine rotated to the beam direction. The static
 * ACTIVE map is the only shared state, and a beam lives only until its expiry tick.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.network.EaBeamVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class EaBeamVisualRenderer {
	private static final ResourceLocation BEAM_TEXTURE = new ResourceLocation("textures/entity/beacon_beam.png");
	private static final float[] RED_BEAM_COLOR = new float[]{0.96F, 0.08F, 0.09F};
	private static final float[] BLACK_BEAM_COLOR = new float[]{0.13F, 0.02F, 0.02F};
	private static final int MAX_TTL_TICKS = 12;
	/**
	 * 38416 is 196 squared, so beams whose midpoint is more than 196 blocks from the camera are
	 * not drawn.
	 */
	private static final double MAX_RENDER_DISTANCE_SQ = 38416.0D;
	/**
	 * 12100 is 110 squared; past 110 blocks the spiral segments are lengthened so fewer are drawn.
	 */
	private static final double HELIX_LOD_DISTANCE_SQ = 12100.0D;
	/**
	 * Keyed by caster id, so a new packet from the same caster replaces its previous beam instead
	 * of adding a second one.
	 */
	private static final Map<UUID, BeamState> ACTIVE = new HashMap<>();

	private EaBeamVisualRenderer() {
	}

	public static void accept(EaBeamVisualPacket packet) {
		if (packet == null) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return;
		}

		// The packet lifetime is clamped to 2..12 ticks; for example ttl 30 becomes 12, so a
		// packet received at game time 1000 expires at 1012.
		int ttl = Mth.m_14045_(packet.getTtlTicks(), 2, MAX_TTL_TICKS);
		long expireTick = minecraft.f_91073_.m_46467_() + ttl;
		ACTIVE.put(packet.getCasterId(), BeamState.fromPacket(packet, minecraft.f_91073_.m_46472_(), expireTick));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			// With no level loaded every beam is dropped, so none carry over into the next world.
			ACTIVE.clear();
			return;
		}

		long now = minecraft.f_91073_.m_46467_();
		ResourceKey<Level> currentDimension = minecraft.f_91073_.m_46472_();
		Iterator<BeamState> iterator = ACTIVE.values().iterator();
		while (iterator.hasNext()) {
			BeamState beam = iterator.next();
			// A beam is removed once game time reaches its expiry tick, or as soon as the current
			// dimension differs from the one stamped when it arrived.
			if (beam == null || beam.expireTick <= now || beam.dimension != currentDimension) {
				iterator.remove();
			}
		}
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// Only this one stage draws; an empty map returns before any buffer work.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) {
			return;
		}

		PoseStack poseStack = event.getPoseStack();
		Vec3 cameraPos = event.getCamera().m_90583_();
		float partialTick = event.getPartialTick();
		long gameTime = minecraft.f_91073_.m_46467_();

		MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
		for (BeamState beam : ACTIVE.values()) {
			if (beam == null) {
				continue;
			}
			renderBeamState(beam, poseStack, bufferSource, cameraPos, partialTick, gameTime);
		}
		// Both variants of the beam render type are flushed here so the geometry queued above is
		// drawn within this stage.
		bufferSource.m_109912_(RenderType.m_110460_(BEAM_TEXTURE, true));
		bufferSource.m_109912_(RenderType.m_110460_(BEAM_TEXTURE, false));
	}

	private static void renderBeamState(BeamState beam, PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPos, float partialTick, long gameTime) {
		// startAlong is floored at 0 and endAlong kept at least 0.2 past it, so a reversed or
		// empty span still draws a short stub; a non-positive radius draws nothing.
		double startAlong = Math.max(0.0D, beam.startAlong);
		double endAlong = Math.max(startAlong + 0.2D, beam.endAlong);
		if (endAlong <= startAlong || beam.radius <= 0.0D) {
			return;
		}

		Vec3 dir = beam.forward.m_82541_();
		double length = endAlong - startAlong;
		Vec3 start = beam.origin.m_82549_(dir.m_82490_(startAlong));
		Vec3 midpoint = start.m_82549_(dir.m_82490_(length * 0.5D));
		// Both culling and the spiral detail level use the squared distance from the camera to the
		// beam's midpoint.
		double cameraDistanceSq = cameraPos.m_82557_(midpoint);
		if (cameraDistanceSq > MAX_RENDER_DISTANCE_SQ) {
			return;
		}

		// Example: radius 10 gives coreInner 0.10 + 0.20 = 0.30 and coreOuter 0.57; the red core
		// drawn next uses 0.56 of those, 0.168 and 0.319, so it sits inside the black one.
		float coreInner = (float)Mth.m_14008_(0.10D + beam.radius * 0.020D, 0.10D, 1.05D);
		float coreOuter = coreInner * 1.90F;
		renderOrientedBeam(poseStack, bufferSource, cameraPos, start, dir, partialTick, gameTime, length, coreInner, coreOuter, BLACK_BEAM_COLOR);
		renderOrientedBeam(poseStack, bufferSource, cameraPos, start, dir, partialTick, gameTime, length, coreInner * 0.56F, coreOuter * 0.56F, RED_BEAM_COLOR);

		// With radius 10 and charge 1, helixRadius is 0.22 + 1.6 = 1.82 and segmentLength 1.05 +
		// 0.70 = 1.75; step is then max(0.70, 1.26) = 1.26, so neighbouring segments overlap by
		// about half a block.
		double helixRadius = Mth.m_14008_(0.22D + beam.radius * 0.16D, 0.22D, 3.20D);
		double segmentLength = Mth.m_14008_(1.05D + beam.charge * 0.70D, 0.85D, 2.40D);
		if (cameraDistanceSq > HELIX_LOD_DISTANCE_SQ) {
			// Beyond 110 blocks, 1.75 becomes about 2.36 and step about 1.70, cutting the segment
			// count by roughly a quarter.
			segmentLength *= 1.35D;
		}
		double step = Math.max(0.70D, segmentLength * 0.72D);
		// phaseTick sets the starting twist, and each block along the beam adds 0.25 + 0.14 ×
		// charge radians, so a higher charge winds the spiral tighter.
		double twistBase = beam.phaseTick * 0.34D;
		for (double along = startAlong; along <= endAlong; along += step) {
			// The last segment is cut to the remaining span plus 0.15, and pieces of 0.08 or less
			// are skipped.
			double clampedLen = Math.min(segmentLength, (endAlong - along) + 0.15D);
			if (clampedLen <= 0.08D) {
				continue;
			}
			Vec3 segmentStart = beam.origin.m_82549_(dir.m_82490_(along));
			double phase = twistBase + along * (0.25D + beam.charge * 0.14D);
			// The up component is scaled by 0.90, flattening the orbit slightly; red uses +offset
			// and black −offset, putting the two strands on opposite sides of the core.
			Vec3 orbitOffset = beam.right.m_82490_(Math.cos(phase) * helixRadius)
				.m_82549_(beam.up.m_82490_(Math.sin(phase) * helixRadius * 0.90D));

			Vec3 redStart = segmentStart.m_82549_(orbitOffset);
			Vec3 blackStart = segmentStart.m_82546_(orbitOffset);
			renderOrientedBeam(poseStack, bufferSource, cameraPos, redStart, dir, partialTick, gameTime, clampedLen, coreInner * 0.42F, coreOuter * 0.42F, RED_BEAM_COLOR);
			renderOrientedBeam(poseStack, bufferSource, cameraPos, blackStart, dir, partialTick, gameTime, clampedLen, coreInner * 0.32F, coreOuter * 0.36F, BLACK_BEAM_COLOR);
		}
	}

	private static void renderOrientedBeam(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPos, Vec3 beamStart, Vec3 direction, float partialTick, long gameTime, double beamLength, float innerRadius, float outerRadius, float[] color) {
		if (beamStart == null || direction == null || beamLength <= 0.0D) {
			return;
		}
		// A near-zero direction falls back to straight up rather than normalising a zero vector.
		Vec3 normalizedDir = direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.m_82541_();
		Quaternionf orient = orientYAxisTo(normalizedDir);
		// The beacon routine takes a whole-number height, so the length is rounded up: 2.3 draws
		// as 3, and any positive length draws at least 1.
		int height = Math.max(1, Mth.m_14165_(beamLength));

		// The pose is moved to the start point relative to the camera and rotated so the routine's
		// vertical beam points along the direction; push and pop keep both changes out of the
		// caller's pose.
		poseStack.m_85836_();
		poseStack.m_85837_(beamStart.f_82479_ - cameraPos.f_82479_, beamStart.f_82480_ - cameraPos.f_82480_, beamStart.f_82481_ - cameraPos.f_82481_);
		poseStack.m_252781_(orient);
		BeaconRenderer.m_112184_(poseStack, bufferSource, BEAM_TEXTURE, partialTick, 1.0F, gameTime, 0, height, color, innerRadius, outerRadius);
		poseStack.m_85849_();
	}

	private static Quaternionf orientYAxisTo(Vec3 direction) {
		Vector3f from = new Vector3f(0.0F, 1.0F, 0.0F);
		Vector3f to = new Vector3f((float)direction.f_82479_, (float)direction.f_82480_, (float)direction.f_82481_);
		// rotateTo gives the rotation carrying +Y onto the direction; a near-zero vector is
		// replaced by +Y, which yields no rotation.
		if (to.lengthSquared() < 1.0E-6F) {
			to.set(0.0F, 1.0F, 0.0F);
		} else {
			to.normalize();
		}
		return new Quaternionf().rotateTo(from, to);
	}

	/**
	 * Holds one packet's beam, with the dimension and expiry tick stamped on receipt; all fields
	 * are final.
	 */
	private static final class BeamState {
		private final UUID casterId;
		private final ResourceKey<Level> dimension;
		private final Vec3 origin;
		private final Vec3 forward;
		private final Vec3 right;
		private final Vec3 up;
		private final double startAlong;
		private final double endAlong;
		private final double radius;
		private final float charge;
		private final int phaseTick;
		private final long expireTick;

		private BeamState(UUID casterId, ResourceKey<Level> dimension, Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double startAlong, double endAlong, double radius, float charge, int phaseTick, long expireTick) {
			this.casterId = casterId;
			this.dimension = dimension;
			this.origin = origin;
			this.forward = forward;
			this.right = right;
			this.up = up;
			this.startAlong = startAlong;
			this.endAlong = endAlong;
			this.radius = radius;
			this.charge = charge;
			this.phaseTick = phaseTick;
			this.expireTick = expireTick;
		}

		private static BeamState fromPacket(EaBeamVisualPacket packet, ResourceKey<Level> dimension, long expireTick) {
			// Each axis is normalised, falling back to world +Z, +X and +Y when missing or near
			// zero length, so the scaling in renderBeamState works with unit vectors.
			Vec3 forward = normalizeOrFallback(packet.getForward(), new Vec3(0.0D, 0.0D, 1.0D));
			Vec3 right = normalizeOrFallback(packet.getRight(), new Vec3(1.0D, 0.0D, 0.0D));
			Vec3 up = normalizeOrFallback(packet.getUp(), new Vec3(0.0D, 1.0D, 0.0D));
			return new BeamState(packet.getCasterId(), dimension, packet.getOrigin(), forward, right, up, packet.getStartAlong(), packet.getEndAlong(), packet.getRadius(), packet.getCharge(), packet.getPhaseTick(), expireTick);
		}

		private static Vec3 normalizeOrFallback(Vec3 vector, Vec3 fallback) {
			if (vector == null || vector.m_82556_() < 1.0E-6D) {
				return fallback;
			}
			return vector.m_82541_();
		}
	}
}
