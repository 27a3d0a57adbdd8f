package com.fensafen.jujutsucraftaddon.vfx;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class FugaFx {

	enum VfxBlend {
		ALPHA,
		ADDITIVE,
		SOFT_ADD,
		DISTORTION
	}

	/** A fixed-length effect made of layers and particle emitters. */
	record VfxEffect(int lengthTicks, List<VfxLayer> layers, List<VfxEmitter> emitters) {
		public VfxEffect {
			// Length must be at least one tick. List.copyOf makes both lists immutable and throws
			// on null elements.
			if (lengthTicks <= 0) {
				throw new IllegalArgumentException("positive effect length required");
			}
			layers = List.copyOf(layers);
			emitters = List.copyOf(emitters);
		}

		public VfxEffect(int lengthTicks, List<VfxLayer> layers) {
			this(lengthTicks, layers, List.of());
		}

		public static VfxEffect of(int lengthTicks, VfxLayer... layers) {
			return new VfxEffect(lengthTicks, List.of(layers), List.of());
		}

		/**
		 * The original effect is left unchanged, and a new one is returned with the extra emitter.
		 */
		public VfxEffect withEmitter(VfxEmitter emitter) {
			ArrayList<VfxEmitter> result = new ArrayList<>(emitters);
			result.add(emitter);
			return new VfxEffect(lengthTicks, layers, result);
		}
	}

	static final class FugaEffects {

		/**
		 * These are built when the class loads, in this order.
		 */
		public static final VfxEffect CHARGE = chargeEffect();
		public static final VfxEffect RELEASE = release();
		public static final VfxEffect ARROW = arrow();
		public static final VfxEffect IMPACT = impactEffect();

		/** The span the arrow's formation layers follow in flight; falls back to the resting hold span. */
		public static VfxInstance.Span flightSpan(Vec3 left, Vec3 heldSpan, Vec3 direction) {
			// A zero-length direction has no normal form, so it falls back to +Z.
			Vec3 forward = direction.m_82556_() < 1e-10 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
			// A zero held span means none was captured. It is rebuilt from the direction, so the
			// formation still has a length.
			if (heldSpan.m_82556_() < 1e-10) {
				// Yaw and pitch are taken from the flight direction. The clamp keeps asin defined
				// when rounding pushes y just past ±1.
				float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
				float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(forward.f_82480_, -1.0, 1.0)));
				FugaChargeChoreography.Hand local = FugaReleasePlan.worldHoldSpan(yaw, yaw, pitch);
				heldSpan = new Vec3(local.x(), local.y(), local.z());
			}
			// The span runs from left minus the held span up to left.
			return new VfxInstance.Span(left.m_82546_(heldSpan), left, forward);
		}

		static List<VfxInstance> arrowInstances(Vec3 heldSpan, Function<Float, Vec3> position,
				Function<Float, Vec3> direction, long seed, float time, int releaseChargeTick, boolean frozen,
				BooleanSupplier alive) {
			List<VfxInstance> instances = new ArrayList<>();
			int index = 0;
			for (VfxLayer material : ARROW.layers()) {
				// The multiplier is odd, so long multiplication, even when it wraps, gives a
				// distinct seed offset for each layer index.
				VfxInstance instance = new VfxInstance(VfxEffect.of(ARROW.lengthTicks(), material),
						position.apply(0.0F), direction.apply(0.0F), seed + index++ * 0x9E3779B97F4A7C15L)
						.persistent().whileAlive(alive).visualPhase(releaseChargeTick - formationPhaseDelay(material));
				if (material.anchor == VfxLayer.Anchor.FORMATION) {
					instance.followSpan(pt -> flightSpan(position.apply(pt), heldSpan, direction.apply(pt)), direction);
				} else {
					instance.follow(position, direction);
				}
				if (frozen) {
					instance.freeze(time);
				} else {
					instance.seek(time);
				}
				instances.add(VfxManager.spawn(instance));
			}
			// Emitters run in their own instance. XOR with a nonzero constant always moves its
			// seed off the base seed used by layer 0.
			VfxInstance sparks = new VfxInstance(new VfxEffect(ARROW.lengthTicks(), List.of(), ARROW.emitters()),
					position.apply(0.0F), direction.apply(0.0F), seed ^ 0xa220fL).persistent().whileAlive(alive)
					.follow(position, direction);
			if (frozen) {
				sparks.freeze(time);
			} else {
				sparks.seek(time);
			}
			instances.add(VfxManager.spawn(sparks));
			return instances;
		}

		static List<VfxInstance> impactInstances(Vec3 hit, Vec3 ground, long seed, float time, boolean frozen) {
			List<VfxInstance> instances = new ArrayList<>();
			int index = 0;
			// This reads the client camera, so it only works on the client.
			Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
			Vec3 toEye = eye.m_82546_(hit);
			double dist = toEye.m_82553_();
			// Non-ground layers are pulled from the hit point toward the camera
			Vec3 front = dist > 16.0 ? hit.m_82549_(toEye.m_82490_((dist - 12.0) / dist))
					: dist > 1.0 ? hit.m_82549_(toEye.m_82490_(Math.min(4.0, dist * 0.3) / dist)) : hit;
			// Layers face the camera horizontally. When the camera is almost straight above or
			// below, they face +Z instead.
			Vec3 facing = toEye.f_82479_ * toEye.f_82479_ + toEye.f_82481_ * toEye.f_82481_ > 1e-06
					? new Vec3(toEye.f_82479_, 0.0, toEye.f_82481_).m_82541_() : new Vec3(0.0, 0.0, 1.0);
			for (VfxLayer material : IMPACT.layers()) {
				VfxInstance instance = new VfxInstance(VfxEffect.of(IMPACT.lengthTicks(), material),
						material.anchor == VfxLayer.Anchor.GROUND ? ground : front, facing,
						seed + index++ * 0x9E3779B97F4A7C15L);
				if (frozen) {
					instance.freeze(time);
				} else {
					instance.seek(time);
				}
				instances.add(VfxManager.spawn(instance));
			}
			VfxInstance particles = new VfxInstance(new VfxEffect(IMPACT.lengthTicks(), List.of(), IMPACT.emitters()),
					ground, new Vec3(0.0, 0.0, 1.0), seed);
			if (frozen) {
				particles.freeze(time);
			} else {
				particles.seek(time);
			}
			instances.add(VfxManager.spawn(particles));
			return instances;
		}

		public static void preview(String phase, float u, Vec3 anchor, Vec3 axis) {
			// The clear runs before the phase check, so an unknown phase throws and leaves nothing
			// spawned.
			VfxManager.clear();
			VfxEffect e = switch (phase) {
				case "charge" -> CHARGE;
				case "arrow" -> ARROW;
				case "release" -> RELEASE;
				case "impact" -> IMPACT;
				default -> throw new IllegalArgumentException("Unknown capture phase: " + phase);
			};
			if (phase.equals("arrow")) {
				// A zero held span makes flightSpan derive one from the axis. Release tick 130
				// matches the live path.
				arrowInstances(Vec3.f_82478_, t -> anchor, t -> axis, 61546L, u, 130, true,
						() -> true);
			} else if (phase.equals("impact")) {
				impactInstances(anchor, anchor, 61546L, u, true);
			} else {
				VfxInstance inst = VfxManager.spawn(new VfxInstance(e, anchor, axis, 61546L));
				inst.freeze(u);
			}
			if (phase.equals("arrow")) previewGroundTrail(u, anchor, axis);
			if (phase.equals("arrow"))
				for (int i = 0; i <= Math.min(7, (int) u); i++) {
					VfxInstance ghost = VfxManager.spawn(new VfxInstance(
							trail(((int) u - i) * 43),
							anchor.m_82546_(axis.m_82541_().m_82490_(i * 3.0)), axis, 61546L + i));
					ghost.freeze(i);
				}
		}

		static List<VfxInstance> chargeInstances(LivingEntity p, long s, float u, boolean frozen) {
			List<VfxInstance> out = new ArrayList<>();
			for (int i = 0; i < CHARGE.layers().size(); i++) {
				VfxLayer template = CHARGE.layers().get(i);
				// Each layer gets its own single-layer effect and instance
				VfxEffect own = VfxEffect.of(CHARGE.lengthTicks(), template);
				VfxInstance inst = new VfxInstance(own, p.m_20182_(), p.m_20154_(), s + (long) i * 0x9E3779B97F4A7C15L)
						.persistent()
						.visualPhase(-formationPhaseDelay(template));
				if (template.anchor == VfxLayer.Anchor.FORMATION)
					inst.followSpan(t -> formationSpan(p, frozen ? u : FugaClient.useTime(p, t.floatValue()),
							frozen ? 0.0F : t.floatValue()), p::m_20252_);
				else {
					inst.follow(t -> layerAnchor(p, template.anchor, frozen ? 0.0F : t.floatValue(),
							frozen ? u : FugaClient.useTime(p, t.floatValue())), p::m_20252_);
				}
				if (frozen)
					inst.freeze(u);
				else inst.followTime(t -> chargeClock(p, t));
				out.add(VfxManager.spawn(inst));
			}
			VfxInstance emit = new VfxInstance(
					new VfxEffect(CHARGE.lengthTicks(), List.of(), CHARGE.emitters()), p.m_20182_(),
					p.m_20154_(), s).followSpan(t -> formationSpan(p,
					frozen ? u : FugaClient.useTime(p, t.floatValue()), frozen ? 0.0F : t.floatValue()), p::m_20252_)
					.persistent();
			if (frozen)
				emit.freeze(u);
			else emit.followTime(t -> FugaClient.useTime(p, t));
			out.add(VfxManager.spawn(emit));
			return out;
		}

		/** The charge clock: runs straight up to tick 130, then loops over a 40-tick cycle. */
		private static float chargeClock(LivingEntity p, float t) {
			float use = FugaClient.useTime(p, t);
			int commit = 130;
			// Example: a use time of 175 maps to 130 + 45 % 40 = 135. Anything under 130 passes
			// through unchanged.
			return use < commit ? use : commit + (use - commit) % 40f;
		}

		/** Full-radius fire-form layers start one tick later than the rest. */
		static int formationPhaseDelay(VfxLayer l) {
			return l.meshType == VfxLayer.MeshType.FIRE_FORM && l.radius > 0.99f ? 1 : 0;
		}

		public static VfxInstance.Span formationSpan(LivingEntity player, float tick, float pt) {
			Vec3 right = FugaPose.handPosition(player, HumanoidArm.RIGHT, pt);
			Vec3 left = FugaPose.handPosition(player, HumanoidArm.LEFT, pt);
			FugaFlameSpace.HandSpan span = FugaFlameSpace.formingSpan(right, left,
					FugaPose.palmDirection(player, HumanoidArm.RIGHT, pt), player.m_20252_(pt), tick);
			return new VfxInstance.Span(span.from(), span.to(), span.facing());
		}

		static double smooth(double u) {
			// The input is clamped to [0,1] first. Example: 0.25 gives 0.15625, and 0.5 stays 0.5.
			u = Math.max(0.0, Math.min(1.0, u));
			return u * u * (3.0 - 2.0 * u);
		}

		/** Midpoint between the two hands. */
		static Vec3 gatherPosition(LivingEntity player, float pt) {
			Vec3 right = FugaPose.handPosition(player, HumanoidArm.RIGHT, pt);
			Vec3 left = FugaPose.handPosition(player, HumanoidArm.LEFT, pt);
			return right.m_82549_(left).m_82490_(0.5);
		}

		static Vec3 layerAnchor(LivingEntity player, VfxLayer.Anchor anchor, float pt, float tick) {
			return switch (anchor) {
				case RIGHT_HAND -> FugaPose.handPosition(player, HumanoidArm.RIGHT, pt);
				case LEFT_HAND -> FugaPose.handPosition(player, HumanoidArm.LEFT, pt);
				case GATHER -> gatherPosition(player, pt);
				case COLUMN -> {
					Vec3 mid = gatherPosition(player, pt);
					// The column sits horizontally between the hands, 1.175 above the player's
					// interpolated position.
					yield new Vec3(mid.f_82479_, player.m_20318_(pt).f_82480_ + 1.175, mid.f_82481_);
				}
				case AIMED_HAND -> FugaAim.launchPosition(player, pt);
				case FORMATION -> formationSpan(player, tick, pt).center();
				// World and ground layers stay at the player's interpolated position.
				case WORLD, GROUND -> player.m_20318_(pt);
			};
		}

		static List<VfxInstance> releaseInstances(LivingEntity player, long seed, float time, boolean frozen) {
			List<VfxInstance> instances = new ArrayList<>();
			for (int index = 0; index < RELEASE.layers().size(); index++) {
				VfxLayer material = RELEASE.layers().get(index);
				VfxInstance instance = new VfxInstance(VfxEffect.of(RELEASE.lengthTicks(), material), player.m_20182_(),
						player.m_20154_(), seed + index * 0x9E3779B97F4A7C15L)
						.follow(pt -> layerAnchor(player, material.anchor, frozen ? 0.0F : pt.floatValue(), 130.0F),
						player::m_20252_);
				if (frozen) {
					instance.freeze(time);
				} else {
					instance.seek(time);
				}
				instances.add(VfxManager.spawn(instance));
			}
			VfxInstance sparks = new VfxInstance(new VfxEffect(RELEASE.lengthTicks(), List.of(), RELEASE.emitters()),
					player.m_20182_(), player.m_20154_(), seed ^ 0x5e1ea5eL)
					.follow(pt -> layerAnchor(player, VfxLayer.Anchor.RIGHT_HAND, frozen ? 0.0F : pt.floatValue(),
					130.0F), player::m_20252_);
			if (frozen) {
				sparks.freeze(time);
			} else {
				sparks.seek(time);
			}
			instances.add(VfxManager.spawn(sparks));
			return instances;
		}

		public static void previewRelease(LivingEntity player, float time) {
			VfxManager.clear();
			releaseInstances(player, 61546L, time, true);
			Vec3 forward = player.m_20252_(0.0F).m_82541_();
			Vec3 launch = FugaAim.launchPosition(player, 0.0F);
			// The preview arrow travels 3 blocks per tick, so time 4 puts it 12 blocks ahead.
			// Trail ghosts use the same spacing.
			Vec3 flight = launch.m_82549_(forward.m_82490_(time * 3.0));
			Vec3 heldSpan = FugaAim.heldSpan(player, 0.0F);
			arrowInstances(heldSpan, pt -> flight, pt -> forward, 984746L, time, 130, true, () -> true);
			previewGroundTrail(time, flight, forward);
			for (int age = 0; age <= Math.min(7, (int) time); age++) {
				VfxInstance trail = new VfxInstance(trail(((int) time - age) * 43),
						flight.m_82546_(forward.m_82490_(age * 3.0)), forward, 984746L + age);
				trail.freeze(age);
				VfxManager.spawn(trail);
			}
		}

		public static void previewAimLine(LivingEntity p) {
			VfxLayer strip = layer(VfxLayer.MeshType.BEAM, "arrow_core", 0, 1)
					.beam(Vec3.f_82478_, new Vec3(0, 0, 6.0))
					.geometry(1f, 180, 0.035f, 1f).colors(-2336, -336519, -943316, 1f).build();
			VfxInstance segs = new VfxInstance(VfxEffect.of(1, strip), p.m_146892_(), p.m_20154_(), 41242L);
			segs.freeze(0f);
			VfxManager.spawn(segs);
		}
	}

	static final class FugaExplosionRecipe {
		/**
		 * Colors are packed ARGB ints. A full alpha byte makes every value except white's -1 more
		 * negative than -1.
		 */
		static final int WHITE = -1;
		static final int GOLD = -8128;
		static final int YELLOW = -15846;
		static final int ORANGE = -34288;
		static final int RED = -1566202;
		static final int DARK_RED = -7467772;
		static final int BLACK = -16777216;
		public static final int DOME = 3;
		public static final int ERUPT = 26;
		public static final int PEAK = 30;
		public static final int COLLAPSE = 96;
		/**
		 * END is the length of the built effect.
		 */
		public static final int END = 150;

		/**
		 * This sets ground anchoring, the gold-orange-red palette and posterize 4. Later builder
		 * calls can override each of them.
		 */
		static VfxLayer.Builder layer(VfxLayer.MeshType mesh, String tex, int a, int b) {
			return VfxLayer.builder(mesh, tex).anchor(VfxLayer.Anchor.GROUND)
					.timing(a, b).colors(GOLD, ORANGE, RED, 1f).dark(DARK_RED).posterize(4f);
		}

		static VfxLayer.Builder glowLayer(VfxLayer.MeshType mesh, String tex, int a, int b) {
			return VfxLayer.builder(mesh, tex).anchor(VfxLayer.Anchor.GROUND)
					.timing(a, b).soft().blend(VfxBlend.SOFT_ADD);
		}

		static VfxEmitter.ColorKey ck(float t, int c) {
			return new VfxEmitter.ColorKey(t, c);
		}

		/**
		 * Layers and emitters are appended in call order, and that is their order in the effect.
		 */
		public static VfxEffect build() {
			List<VfxLayer> l = new ArrayList<>();
			List<VfxEmitter> e = new ArrayList<>();
			strike(l);
			dome(l, e);
			erupt(l, e);
			collapse(l, e);
			screenStars(l);
			starStorm(e);
			flungFlames(l, e);
			return new VfxEffect(END, l, e);
		}

		/** A single tapered light needle that grows along its length and fades out at the end. */
		static VfxLayer needle(int start, int life, double x, double y, double z,
				float roll, float len, float w, int core, int mid, float hdr) {
			// Length starts at 40%, reaches full at 30% of life, and ends 5% over. Alpha stays
			// full until 70% of life, then fades to zero.
			return glowLayer(VfxLayer.MeshType.BILLBOARD, "needle", start, life)
					.offset(x, y, z).rotation(0, 0, roll, 0)
					.scale(Curve.constant(w),
							Curve.of(0f, len * 0.4f, 0.30f, len, 1f, len * 1.05f),
							Curve.constant(1f))
					.colors(WHITE, core, mid, hdr)
					.alpha(Curve.of(0f, 1f, 0.70f, 1f, 1f, 0f)).build();
		}

		static VfxLayer star(int start, int life, double x, double y, double z,
				float size, boolean black) {
			// Black stars are opaque black with ALPHA blending. Bright stars use SOFT_ADD at an
			// HDR of 1.7. Size goes 30% to full by 35% of life, then shrinks to 20%.
			return VfxLayer.builder(VfxLayer.MeshType.BILLBOARD, "star_fat")
					.anchor(VfxLayer.Anchor.GROUND).timing(start, life).soft()
					.blend(black ? VfxBlend.ALPHA : VfxBlend.SOFT_ADD).offset(x, y, z)
					.scale(Curve.of(0f, size * 0.3f, 0.35f, size, 1f, size * 0.2f))
					.colors(black ? BLACK : WHITE, black ? BLACK : -2360,
							black ? BLACK : GOLD, black ? 1f : 1.7f)
					.dark(black ? BLACK : WHITE)
					.alpha(Curve.of(0f, 1f, 0.70f, 1f, 1f, 0f)).build();
		}

		static void strike(List<VfxLayer> l) {
			// Opening flash plus an expanding fire cage
			l.add(glowLayer(VfxLayer.MeshType.BILLBOARD, "glow_soft", 0, 6)
					.offset(0, 3.0, 0).scale(Curve.of(0f, 5f, 1f, 10f))
					.colors(WHITE, GOLD, ORANGE, 1.3f)
					.alpha(Curve.of(0f, 1f, 0.70f, 1f, 1f, 0f)).build());
			// The cage lasts 23 ticks. Alpha dips to 0.8 by mid-life, then fades out.
			l.add(layer(VfxLayer.MeshType.BILLBOARD, "fire_cage", 0, 23)
					.soft().blend(VfxBlend.SOFT_ADD).offset(0, 2.5, 0)
					.rotation(0, 0, 0, 9)
					.scale(Curve.of(0f, 6f, 0.20f, 8f, 1f, 9f))
					.colors(-3936, ORANGE, RED, 1.4f)
					.alpha(Curve.of(0f, 1f, 0.50f, 0.80f, 1f, 0f)).build());
		}
	}
}
