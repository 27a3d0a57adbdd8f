/*
 * Draws client-side effects for wood-technique entities. Each end-of-tick pass scans the world's
 * entities, keeps per-shot state and a list of ring pulses, and spawns chip and smoke particles.
 * The camera handler turns recent pulses into a decaying shake, and the render handler draws the
 * rings and a three-strand trail behind each fired shot after particles. The static collections
 * are filled by the tick handler, read by the other two, and cleared whenever the world object
 * changes.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.entity.WoodFragmentEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodShootingEntity;
import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.util.WoodTechnique;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class WoodVfx {
	/**
	 * Keyed by entity id; holds the last position and fired flag so the tick can derive a
	 * direction and spot the first tick a shot is fired.
	 */
	private static final Map<Integer, Track> TRACKS = new HashMap<>();
	/**
	 * Fragment ids seen on the previous tick, so a burst pulse is only considered for fragments
	 * not seen before.
	 */
	private static final Set<Integer> PIECES = new HashSet<>();
	private static final List<Pulse> PULSES = new ArrayList<>();
	/**
	 * Compared by identity; when it changes, including to null, all state is dropped so ids from
	 * another world do not carry over.
	 */
	private static Object world;

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase proceeds, so the scan runs once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (world != mc.f_91073_) {
			TRACKS.clear();
			PIECES.clear();
			PULSES.clear();
			world = mc.f_91073_;
		}
		if (mc.f_91073_ == null)
			return;
		long time = mc.f_91073_.m_46467_();
		// A pulse expires once its age exceeds the configured ring lifetime.
		PULSES.removeIf(p -> time - p.born > WoodTechnique.value("wood.vfx.ring_ticks"));
		Set<Integer> live = new HashSet<>();
		Set<Integer> pieces = new HashSet<>();
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (entity instanceof WoodSlamEntity) {
				// Slam entities get no trail or pulse here.
			} else if (entity instanceof WoodShootingEntity shot) {
				live.add(shot.m_19879_());
				var track = TRACKS.computeIfAbsent(shot.m_19879_(), id -> new Track(shot.m_20182_()));
				if (shot.fired()) {
					// Direction comes from the movement since last tick; no movement normalizes to
					// a zero vector, so the owner's look direction is used instead.
					Vec3 dir = shot.m_20182_().m_82546_(track.previous).m_82541_();
					if (dir.m_82556_() < .1 && shot.visualOwner() != null)
						dir = shot.visualOwner().m_20154_();
					// On the first fired tick, add a launch ring sized by side() and born two
					// ticks before launch, plus eight chips thrown backward with random jitter.
					if (!track.fired) {
						PULSES.add(new Pulse(shot.launchOrigin(), shot.flightStep().m_82541_(), shot.side(),
								shot.launchTime() - 2, false));
						for (int i = 0; i < 8; i++)
							chip(mc, shot.m_20182_(), dir.m_82490_(-0.12).m_82520_(mc.f_91073_.f_46441_.m_188583_() * .15,
									mc.f_91073_.f_46441_.m_188500_() * .15, mc.f_91073_.f_46441_.m_188583_() * .15));
					}
					if (dir.m_82556_() > .1) {
						// Chips trail at 0, 0.6 and 1.2 times side() behind the shot.
						for (int i = 0; i < 3; i++)
							chip(mc, shot.m_20182_().m_82546_(dir.m_82490_(i * shot.side() * .6)), dir.m_82490_(-0.06));
						// Smoke only on even ticks halves the particle count.
						if (time % 2 == 0)
							mc.f_91073_.m_7106_(ParticleTypes.f_123759_, shot.m_20185_(), shot.m_20186_(), shot.m_20189_(),
									0, .015, 0);
					}
				}
				// Updated after use so the next tick measures movement from here.
				track.previous = shot.m_20182_();
				track.fired = shot.fired();
			} else if (entity instanceof WoodFragmentEntity piece) {
				if (piece.slamPiece() || piece.burstSize() <= 0)
					continue;
				pieces.add(piece.m_19879_());
				// Every fragment of one burst shares its origin and time, so the distance-under-1
				// and same-born check lets only the first new fragment (at most 3 ticks old) add
				// the impact ring.
				if (!PIECES.contains(piece.m_19879_()) && piece.f_19797_ <= 3 && piece.burstSize() > 0
						&& PULSES.stream().noneMatch(p -> p.impact && p.born == piece.burstTime()
								&& p.center.m_82557_(piece.burstOrigin()) < 1))
					PULSES.add(new Pulse(piece.burstOrigin(), new Vec3(0, 1, 0), piece.burstSize(), piece.burstTime(), true));
			}
		}
		// Tracks of shots no longer present are dropped.
		TRACKS.keySet().retainAll(live);
		PIECES.clear();
		PIECES.addAll(pieces);
	}

	private static void chip(Minecraft mc, Vec3 p, Vec3 v) {
		mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()), p.f_82479_,
				p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
	}

	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null)
			return;
		double now = mc.f_91073_.m_46467_() + event.getPartialTick(), shake = 0;
		for (Pulse p : PULSES) {
			double age = now - p.born, distance = event.getCamera().m_90583_().m_82554_(p.center);
			// Only pulses aged 0 to 7 ticks move the camera.
			if (age < 0 || age > 7)
				continue;
			// Impact pulses reach 24 blocks and launch pulses 10; at distance 12 an impact gives
			// 0.5 and a launch gives 0.
			double influence = p.impact ? Math.max(0, 1 - distance / 24) : Math.max(0, 1 - distance / 10);
			// Damped sine: at age 3.5 the envelope is (1 - 0.5)^2 = 0.25.
			shake += Math.sin(age * 3.3) * Math.pow(1 - age / 7, 2) * influence;
		}
		// The summed shake is clamped to [-1, 1] before scaling, and yaw gets 35% of the pitch
		// offset.
		float amount = (float) (Math.max(-1, Math.min(1, shake)) * WoodTechnique.value("wood.vfx.camera_degrees"));
		event.setPitch(event.getPitch() + amount);
		event.setYaw(event.getYaw() + amount * .35F);
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || TRACKS.isEmpty() && PULSES.isEmpty())
			return;
		double now = (double) mc.f_91073_.m_46467_() + event.getPartialTick();
		Vec3 camera = event.getCamera().m_90583_();
		PoseStack pose = event.getPoseStack();
		pose.m_85836_();
		// Shifting by the negative camera position lets vertices be given in world coordinates.
		pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		RenderSystem.enableDepthTest();
		// Depth testing stays on, but depth writes are off so overlapping translucent quads do not
		// hide each other; the finally block restores writes, culling, blending and the pose.
		RenderSystem.depthMask(false);
		try {
			RenderSystem.setShader(GameRenderer::m_172811_);
			var buffer = Tesselator.m_85913_().m_85915_();
			// All rings and trails go into one quad batch that is uploaded once at the end.
			buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			var matrix = pose.m_85850_().m_252922_();
			for (Pulse p : PULSES) {
				double age = now - p.born, life = WoodTechnique.value("wood.vfx.ring_ticks");
				if (age < 0 || age >= life)
					continue;
				// Radius grows from 0.4 to 2.7 times size while width narrows from 0.16 to 0.06
				// and alpha fades from 0.72 to 0; size 2 at progress 0.5 gives radius 3.1.
				double progress = age / life, radius = p.size * (.4 + progress * 2.3);
				ring(buffer, matrix, p.center, p.normal, radius, .06 + .1 * (1 - progress),
						(float) ((1 - progress) * .72));
				// Impact pulses add a wider, fainter flat ring slightly above the first.
				if (p.impact)
					ring(buffer, matrix, p.center.m_82520_(0, .15, 0), new Vec3(0, 1, 0), radius * 1.15, .09,
							(float) ((1 - progress) * .35));
			}
			for (var entry : TRACKS.entrySet()) {
				// The shot is looked up again by id; removed or unfired shots are skipped.
				if (!(mc.f_91073_.m_6815_(entry.getKey()) instanceof WoodShootingEntity shot) || !shot.fired())
					continue;
				float pt = event.getPartialTick();
				Vec3 front = shot.visualPosition(pt), delta = shot.flightStep();
				if (delta.m_82556_() < .01)
					continue;
				double distance = front.m_82554_(shot.launchOrigin());
				// Trail length is capped by the distance from the launch origin, so the trail
				// never reaches behind where the shot started.
				Vec3 dir = delta.m_82541_(), back = front
						.m_82546_(dir.m_82490_(Math.min(WoodTechnique.value("wood.vfx.trail_length"), distance)));
				// Width is perpendicular to the flight and to up; for vertical flight the cross
				// product vanishes, so the x axis is used.
				Vec3 width = dir.m_82537_(new Vec3(0, 1, 0));
				if (width.m_82556_() < .01)
					width = new Vec3(1, 0, 0);
				width = width.m_82541_();
				// Three thin strands, 0.09 wide, are stacked at -0.34, 0 and +0.34 times the
				// shot's visual size.
				for (int i = -1; i <= 1; i++) {
					Vec3 offset = new Vec3(0, i * shot.visualSize(pt) * .34, 0), w = width.m_82490_(.045);
					quad(buffer, matrix, front.m_82549_(offset).m_82549_(w), front.m_82549_(offset).m_82546_(w),
							back.m_82549_(offset).m_82546_(w), back.m_82549_(offset).m_82549_(w), .28F);
				}
			}
			BufferUploader.m_231202_(buffer.m_231175_());
		} finally {
			RenderSystem.depthMask(true);
			RenderSystem.enableCull();
			RenderSystem.disableBlend();
			pose.m_85849_();
		}
	}

	/**
	 * Builds a basis u, v perpendicular to the normal and draws 64 segments, each a quad spanning
	 * radius to radius plus width.
	 */
	private static void ring(BufferBuilder b, Matrix4f m, Vec3 center, Vec3 normal, double radius, double width,
			float alpha) {
		// A near-zero normal falls back to the z axis.
		Vec3 n = normal.m_82556_() < .1 ? new Vec3(0, 0, 1) : normal.m_82541_();
		Vec3 u = n.m_82537_(new Vec3(0, 1, 0));
		// A normal parallel to up gives a zero cross product, so x is used instead.
		if (u.m_82556_() < .01)
			u = n.m_82537_(new Vec3(1, 0, 0));
		u = u.m_82541_();
		Vec3 v = n.m_82537_(u);
		for (int i = 0; i < 64; i++) {
			double a = i * Math.PI / 32, c = (i + 1) * Math.PI / 32;
			Vec3 p = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a))),
					q = u.m_82490_(Math.cos(c)).m_82549_(v.m_82490_(Math.sin(c)));
			quad(b, m, center.m_82549_(p.m_82490_(radius)), center.m_82549_(q.m_82490_(radius)),
					center.m_82549_(q.m_82490_(radius + width)), center.m_82549_(p.m_82490_(radius + width)), alpha);
		}
	}

	/**
	 * Emits the four corners in the given order with one warm tint and the given alpha.
	 */
	private static void quad(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 c, Vec3 d, Vec3 e, float alpha) {
		for (Vec3 p : new Vec3[] { a, c, d, e })
			b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(.96F, .92F, .83F, alpha)
					.m_5752_();
	}

	private static class Track {
		boolean fired;
		Vec3 previous;

		Track(Vec3 p) {
			previous = p;
		}
	}

	/**
	 * The normal sets the ring's plane, size scales its radius, born is the tick its age counts
	 * from, and impact selects the wider camera reach and the extra ring.
	 */
	private record Pulse(Vec3 center, Vec3 normal, double size, long born, boolean impact) {
	}
}
