package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

/**
 * Cleave hits: per hit a wound outline sliced through the body's hitbox, bright slash strokes
 * (or, for the finisher, two crossing bands with sparks), a black cut line, a starburst at the
 * hit point, blood spikes and falling droplets.
 *
 * <p>Time runs on ticks since each hit. Every direction is derived from the cast seed via
 * {@link SukunaMath}, and all geometry is built from small hexagonal prisms.
 */
final class CleaveRenderer {

	private CleaveRenderer() {}

	/** A hit is drawn for this many ticks. */
	static final int WOUND_LIFE = 34;
	/** The wound fades out over its last this many ticks. */
	static final int WOUND_FADE = 10;

	/** Stroke colours: near-white core, pink rim, warm tail, and the black cut line. */
	private static final int CORE = 0xFEF5F1;
	private static final int RIM = 0xFFABA5;
	private static final int TAIL = 0xF7D189;
	private static final int BLACK = 0x0A0808;
	private static final int WOUND = 0xD02030;
	/** Blood; the second tint is a darker red. */
	private static final int BLOOD_A = 0xB8051E;
	private static final int BLOOD_B = 0x9A0F27;
	/** Spark colour, and the red core of the starburst. */
	private static final int SPARK = 0xFCF65C;
	private static final int STAR_RED = 0xE0141E;

	/** Emits the cast's geometry for one render pass. */
	static void emit(BufferBuilder buffer, SukunaMath.Pass pass, SukunaClient.Cast cast,
					 SukunaClient.Frame frame) {
		var pose = frame.matrix();
		double[] basis = cast.basis;

		// Only the x and z parts of the basis are used, so right and fwd stay horizontal. fwd is
		// right turned a quarter turn about the vertical, which keeps the two perpendicular.
		V right = new V(basis[3], 0.0, basis[5]).norm();
		V fwd = new V(basis[5], 0.0, -basis[3]).norm();
		V up = new V(0.0, 1.0, 0.0);
		V center = new V(cast.x - frame.cameraX(), cast.y - frame.cameraY(), cast.z - frame.cameraZ());

		// The engagement's main arc orientation: a random lean to either side.
		long masterSeed = cast.seed;
		// The lean is 20° to 70° with a random sign. It is drawn from the cast seed alone, so
		// every hit in the cast leans the same way.
		double mainTheta = SukunaMath.range(masterSeed, 1, Math.toRadians(20), Math.toRadians(70))
				* (SukunaMath.unit(masterSeed, 2) < 0.5 ? 1 : -1);

		for (int i = 0; i < cast.hitTick.length; i++) {
			// Ticks elapsed since hit i. A hit not reached yet, or older than WOUND_LIFE, draws
			// nothing; hitTick equal to WOUND_LIFE still draws.
			double hitTick = frame.now() - cast.hitTick[i];
			if (hitTick < 0 || hitTick > WOUND_LIFE) {
				continue;
			}
			boolean finishers = i == CleaveMath.FINISHER;
			// Each hit gets its own seed, 7919 apart, so the same salt gives different draws on
			// different hits.
			long seed = masterSeed + i * 7919L;
			// Camera-relative hit point.
			V hit = new V(cast.hitX[i] - frame.cameraX(), cast.hitY[i] - frame.cameraY(), cast.hitZ[i] - frame.cameraZ());

			double bodyH = cast.bodyH;
			// The 1.9 floor keeps the blade long on small bodies. For bodyH 2.0 a finisher reaches
			// 3.0 and a normal hit 2.3.
			double reach = Math.max(1.9, bodyH * (finishers ? 1.5 : 1.15)); // blade center → tip
			// Counting from 0, the quarter turn falls on hits 2, 5, 8 and so on.
			double theta = (mainTheta + SukunaMath.range(seed, 3, -0.4, 0.4)
					+ (i % 3 == 2 ? Math.PI / 2 : 0.0)); // every third hit slashes perpendicular
			double tilt = SukunaMath.range(seed, 4, -0.35, 0.35);
			V slash = dir(right, up, fwd, theta, tilt);

			// Offset from the body centre, across and up.
			V axis = right.scale(SukunaMath.range(seed, 5, -0.35, 0.35) * cast.bodyW)
					.add(up.scale(SukunaMath.range(seed, 6, -0.32, 0.32) * bodyH));

			if (finishers) {
				// Two crossing cuts, each with a wound, a band and sparks, plus a large star.
				V slashB = dir(right, up, fwd, mainTheta + Math.toRadians(95), 0.2);
				// The two cuts sit on opposite sides of the centre, at plus and minus a fifth of
				// the offset. The second band and spark burst start one tick after the first.
				wound(buffer, pass, frame, pose, center, axis.scale(0.2), slash, fwd, cast, hitTick, 2.2);
				wound(buffer, pass, frame, pose, center, axis.scale(-0.2), slashB, fwd, cast, hitTick, 2.2);
				band(buffer, pass, pose, center.add(axis.scale(0.2)), slash, reach, hitTick);
				band(buffer, pass, pose, center.add(axis.scale(-0.2)), slashB, reach, hitTick - 1);
				sparks(buffer, pass, pose, center.add(slash.scale(reach * 0.5)), seed + 1, hitTick);
				sparks(buffer, pass, pose, center.sub(slashB.scale(reach * 0.5)), seed + 2, hitTick - 1);
				star(buffer, pass, pose, hit, 1.4, hitTick);
			} else {
				wound(buffer, pass, frame, pose, center, axis, slash, fwd, cast, hitTick, 1.0);
				// 2-3 staggered strokes; the third one runs perpendicular.
				int n = 2 + (SukunaMath.unit(seed, 7) < 0.5 ? 1 : 0);
				// n is 2 or 3. Stroke 0 follows theta exactly; stroke 2 also gets a quarter turn.
				for (int e = 0; e < n; e++) {
					double dTheta = e == 0 ? 0.0 : SukunaMath.range(seed, 10 + e, -0.5, 0.5)
							+ (e == 2 ? Math.PI / 2 : 0.0);
					V d = dir(right, up, fwd, theta + dTheta, SukunaMath.range(seed, 20 + e, -0.5, 0.5));
					// Stroke 0 sits at the full offset, and later strokes sit on the other side at
					// 0.6 of it.
					V off = center.add(axis.scale(e == 0 ? 1.0 : -0.6))
							.add(up.scale(SukunaMath.range(seed, 30 + e, -0.25, 0.25) * bodyH));
					// Each later stroke starts half a tick after the one before.
					stroke(buffer, pass, frame, pose, off, d, reach * SukunaMath.range(seed, 40 + e, 0.7, 1.0), hitTick - e * 0.5);
				}
				blackLine(buffer, pass, frame, pose, center.add(axis), slash, reach * 1.6, hitTick);
				star(buffer, pass, pose, hit, 0.75, hitTick);
			}

			// Blood + droplets: a short burst at spawn (the "blood pop"), then quadratic gravity fall.
			bloodSpikes(buffer, pass, pose, hit, slash, seed, hitTick, finishers ? 7 : 4);
			droplets(buffer, pass, pose, hit, slash, seed, hitTick, finishers ? 26 : 12);
		}
	}

	/** A unit direction in the swing plane: rotated from the right axis toward up, tilted forward. */
	private static V dir(V right, V up, V fwd, double theta, double tilt) {
		return right.scale(Math.cos(theta)).add(up.scale(Math.sin(theta))).add(fwd.scale(tilt)).norm();
	}

	/** One slash stroke sliding along its line: a tapered tail into a bright head. */
	private static void stroke(BufferBuilder buffer, SukunaMath.Pass pass, SukunaClient.Frame frame,
							   Matrix4f pose, V center, V d, double length, double hitTick) {
		if (hitTick < 0 || hitTick >= 2.5 || pass == SukunaMath.Pass.UNDER) {
			return;
		}
		// At hitTick 0 the tip is 0.05·length behind the centre and the tail 1.05·length behind.
		// By 2.5 the tip would reach 1.05·length ahead.
		double travel = -length * 0.55 + (hitTick / 2.5) * length * 1.10; // slides hilt → tip
		V tip = center.add(d.scale(travel + length * 0.5));
		V tail = center.add(d.scale(travel - length * 0.5));
		V neck = tip.sub(d.scale(length * 0.12));

		// The width never falls below 0.028, whatever minHalf returns.
		double w = Math.max(0.028, frame.minHalf(tip.x, tip.y, tip.z, 2.0));
		if (pass == SukunaMath.Pass.OVER) {
			// The body widens from a point at the tail to full width at the neck, then narrows to
			// 0.4 of it at the tip.
			tube(buffer, pose, tail, neck, 0.0, w, TAIL, CORE, 1.0, 1.0);
			tube(buffer, pose, neck, tip, w, w * 0.4, CORE, CORE, 1.0, 1.0); // solid bright core
		} else {
			// Any pass other than OVER and UNDER gets a translucent rim 2.6 times wider.
			tube(buffer, pose, tail, neck, 0.0, w * 2.6, RIM, RIM, 0.25, 0.65);
			tube(buffer, pose, neck, tip, w * 2.6, w, RIM, RIM, 0.65, 0.5); // the glow hugs the HEAD
		}
	}

	/** The black cut line, shown for two ticks. */
	private static void blackLine(BufferBuilder buffer, SukunaMath.Pass pass, SukunaClient.Frame frame,
								  Matrix4f pose, V center, V d, double length, double hitTick) {
		if (hitTick < 0 || hitTick >= 2.0 || pass != SukunaMath.Pass.UNDER) {
			return;
		}
		V a = center.sub(d.scale(length * 0.5));
		V b = center.add(d.scale(length * 0.5));
		double w = Math.max(0.016, frame.minHalf(center.x, center.y, center.z, 1.5));
		// With zero radius at both ends, the line is thickest at its centre.
		tube(buffer, pose, a, center, 0.0, w, BLACK, BLACK, 1.0, 1.0);
		tube(buffer, pose, center, b, w, 0.0, BLACK, BLACK, 1.0, 1.0);
	}

	/** The finisher's band: a glowing core with a black line drawn over it. */
	private static void band(BufferBuilder buffer, SukunaMath.Pass pass, Matrix4f pose, V center, V d,
							 double length, double hitTick) {
		// Nothing is drawn on the UNDER pass. The width is fixed and not scaled by body size.
		if (hitTick < 0 || hitTick >= 2.5) {
			return;
		}
		V a = center.sub(d.scale(length * 0.5));
		V b = center.add(d.scale(length * 0.5));
		double w = 0.11;
		if (pass == SukunaMath.Pass.GLOW) {
			tube(buffer, pose, a, center, 0.0, w * 1.7, CORE, CORE, 0.9, 0.9);
			tube(buffer, pose, center, b, w * 1.7, 0.0, CORE, CORE, 0.9, 0.9);
		} else if (pass == SukunaMath.Pass.OVER) {
			tube(buffer, pose, a, center, 0.0, w, BLACK, BLACK, 1.0, 1.0);
			tube(buffer, pose, center, b, w, 0.0, BLACK, BLACK, 1.0, 1.0);
		}
	}

	/** Sparks spraying out from a strike point, shrinking and fading. */
	private static void sparks(BufferBuilder buffer, SukunaMath.Pass pass, Matrix4f pose, V at, long seed,
							   double hitTick) {
		if (hitTick < 0 || hitTick >= 4.0 || pass != SukunaMath.Pass.GLOW) {
			return;
		}
		// a falls from 1 to 0 over four ticks. Sparks start 0.25 further out each tick and shorten
		// as a falls.
		double a = 1.0 - hitTick / 4.0;
		for (int i = 0; i < 14; i++) {
			// Salts step by 3 because randomDir also reads salt + 1.
			V d = randomDir(seed, 100 + i * 3);
			double r0 = hitTick * 0.25;
			double r1 = r0 + SukunaMath.range(seed, 300 + i, 0.35, 0.9) * a;
			tube(buffer, pose, at.add(d.scale(r0)), at.add(d.scale(r1)), 0.02, 0.0, 0xFFFFFF, SPARK, a, a);
		}
	}

	/** The starburst at the hit point: glowing rays, with a red core on the over pass. */
	private static void star(BufferBuilder buffer, SukunaMath.Pass pass, Matrix4f pose, V at, double size,
							 double hitTick) {
		if (hitTick < 0 || hitTick >= 1.6) {
			return;
		}
		if (pass == SukunaMath.Pass.GLOW) {
			for (int k = 0; k < 5; k++) {
				// 3 cardinal axes + 2 shorter diagonal axes
				double[][] axes = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {0.7, 0.7, 0.0}, {0.7, -0.7, 0.0}};
				V d = new V(axes[k][0], axes[k][1], axes[k][2]).norm();
				double len = size * (k < 3 ? 1.0 : 0.45);
				double w = size * 0.07;
				tube(buffer, pose, at.sub(d.scale(len)), at, 0.0, w, SPARK, 0xFFFFFF, 1.0, 1.0);
				tube(buffer, pose, at, at.add(d.scale(len)), w, 0.0, 0xFFFFFF, SPARK, 1.0, 1.0);
			}
		} else if (pass == SukunaMath.Pass.OVER) {
			ball(buffer, pose, at, size * 0.09, STAR_RED);
		}
	}

	/** Blood spikes thrown along both directions of the cut, growing for two ticks and then shrinking. */
	private static void bloodSpikes(BufferBuilder buffer, SukunaMath.Pass pass, Matrix4f pose, V at, V d,
									long seed, double hitTick, int count) {
		if (hitTick < 0 || hitTick >= 5.0 || pass != SukunaMath.Pass.UNDER) {
			return;
		}
		// r rises from 0 to 1 over two ticks, then falls back to 0 at tick 5. At hitTick 3.5 it is
		// 0.5.
		double r = hitTick < 2.0 ? hitTick / 2.0 : 1.0 - (hitTick - 2.0) / 3.0;
		for (int i = 0; i < count; i++) {
			V spread = randomDir(seed, 500 + i * 3).scale(0.55);
			// Even spikes follow the cut forward and odd ones backward, each bent by a random
			// spread of up to 0.55.
			V dir = d.scale(i % 2 == 0 ? 1.0 : -1.0).add(spread).norm();
			double len = SukunaMath.range(seed, 600 + i, 0.4, 1.0) * r;
			V end = at.add(dir.scale(len));
			double w = 0.05 * r;
			tube(buffer, pose, at, end, w, 0.0, BLOOD_A, BLOOD_B, 1.0, 1.0);
		}
	}

	/** Falling droplets: seeded velocities along the cut plus quadratic gravity, drawn as tiny balls. */
	private static void droplets(BufferBuilder buffer, SukunaMath.Pass pass, Matrix4f pose, V at, V d,
								 long seed, double hitTick, int count) {
		if (hitTick < 0 || hitTick >= 12.0 || pass != SukunaMath.Pass.OVER) {
			return;
		}
		for (int i = 0; i < count; i++) {
			V v = d.scale(i % 2 == 0 ? 0.16 : -0.16).add(randomDir(seed, 700 + i * 3).scale(
					SukunaMath.range(seed, 800 + i, 0.04, 0.2)));
			// The position is start + v·t, dropped by 0.0175·t². At t = 10 a droplet is 1.75 below
			// its straight path. Nothing stops it at the ground.
			V p = at.add(v.scale(hitTick)).add(new V(0, -0.0175 * hitTick * hitTick, 0));
			double s = SukunaMath.range(seed, 900 + i, 0.012, 0.03);
			ball(buffer, pose, p, s, i % 2 == 0 ? BLOOD_A : BLOOD_B);
		}
	}

	/**
	 * The wound outline: the body's hitbox is sliced by the cut plane and the cross-section is drawn
	 * as a ring of tubes, fading out over the last {@link #WOUND_FADE} ticks.
	 */
	private static void wound(BufferBuilder buffer, SukunaMath.Pass pass, SukunaClient.Frame frame,
							  Matrix4f pose, V center, V offset, V d, V fwd, SukunaClient.Cast cast, double hitTick,
							  double streamScale) {
		// The wound starts half a tick after the hit; its end comes from the caller's WOUND_LIFE
		// check.
		if (pass != SukunaMath.Pass.OVER || hitTick < 0.5) {
			return;
		}
		// Alpha stays full up to tick 24, then falls linearly to 0 at tick 34; at 29 it is 0.5.
		double alpha = hitTick < WOUND_LIFE - WOUND_FADE ? 1.0
				: (WOUND_LIFE - hitTick) / WOUND_FADE;
		// The cut plane contains both the slash direction and fwd.
		V normal = d.cross(fwd).norm();
		// The 0.03 padding puts the outline just outside the body. bodyW serves both x and z, so
		// the box is square in plan, centred on the body, with offset relative to that centre.
		double halfW = cast.bodyW * 0.5 + 0.03;
		double halfH = cast.bodyH * 0.5 + 0.03;
		// Hitbox corners centred on the body, 8 of them.
		double[][] c = new double[8][];
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i picks x, bit 1 picks y and bit 2 picks z.
			c[i] = new double[]{(i & 1) == 0 ? -halfW : halfW, (i & 2) == 0 ? -halfH : halfH, (i & 4) == 0 ? -halfW : halfW};
		}
		// Slice the 12 box edges against the cut plane through `offset` with that normal.
		int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
		List<V> cross = new ArrayList<>();
		// Each edge joins corners that differ in one bit. An edge counts only when its ends lie
		// strictly on opposite sides, so an end exactly on the plane yields no point.
		for (int[] e : edges) {
			double[] a = c[e[0]];
			double[] b = c[e[1]];
			double da = (a[0] - offset.x) * normal.x + (a[1] - offset.y) * normal.y + (a[2] - offset.z) * normal.z;
			double db = (b[0] - offset.x) * normal.x + (b[1] - offset.y) * normal.y + (b[2] - offset.z) * normal.z;
			if (da * db >= 0) {
				continue;
			}
			// t lies strictly between 0 and 1 because da and db differ in sign.
			double t = da / (da - db);
			cross.add(new V(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t));
		}
		// Fewer than three points means the plane misses or only grazes the box, and nothing is
		// drawn. A full crossing gives 3 to 6 points.
		if (cross.size() < 3) {
			return;
		}
		// Order the cross-section into a ring around its centroid (angle in the cut plane).
		V mid = new V(0, 0, 0);
		// A box section is convex, so its centroid lies inside, and sorting by angle around it
		// gives the ring order.
		for (V p : cross) {
			mid = mid.add(p);
		}
		V middle = mid.scale(1.0 / cross.size());
		V u = cross.get(0).sub(middle).norm();
		V w = normal.cross(u);
		cross.sort((p, q) -> Double.compare(
				Math.atan2(p.sub(middle).dot(w), p.sub(middle).dot(u)),
				Math.atan2(q.sub(middle).dot(w), q.sub(middle).dot(u))));

		// The floor grows with streamScale: 0.014 for a normal hit and 0.0308 for a finisher.
		double inner = Math.max(0.014 * streamScale, frame.minHalf(center.x, center.y, center.z, 1.5));
		for (int i = 0; i < cross.size(); i++) {
			V a = center.add(cross.get(i));
			V b = center.add(cross.get((i + 1) % cross.size()));
			tube(buffer, pose, a, b, inner, inner, WOUND, WOUND, alpha, alpha);
		}
	}

	/** Deterministic unit direction for a salt. */
	private static V randomDir(long seed, int salt) {
		// u is the height and t the angle. s makes s² + u² = 1, which puts the result on the unit
		// sphere.
		double u = SukunaMath.range(seed, salt, -1.0, 1.0);
		double t = SukunaMath.range(seed, salt + 1, 0.0, Math.PI * 2);
		double s = Math.sqrt(1 - u * u);
		return new V(s * Math.cos(t), u, s * Math.sin(t));
	}

	/** A faceted near-sphere (tiny hex prism). */
	private static void ball(BufferBuilder buffer, Matrix4f pose, V p, double r, int color) {
		tube(buffer, pose, p.add(new V(0, -r, 0)), p.add(new V(0, r, 0)), r, r, color, color, 1.0, 1.0);
	}

	/**
	 * A hexagonal prism from a to b — the fill primitive of this renderer. {@code ra/rb} are the end
	 * radii (0 = sharp taper), {@code ca/cb} the colors, {@code aa/ab} the end alphas.
	 */
	private static void tube(BufferBuilder buffer, Matrix4f pose, V a, V b, double ra, double rb,
							 int ca, int cb, double aa, double ab) {
		V d = b.sub(a);
		if (d.length() < 1e-6) {
			return;
		}
		d = d.norm();
		// The reference axis must not be near-parallel to d, or the cross product would collapse.
		V ref = Math.abs(d.y) < 0.9 ? new V(0, 1, 0) : new V(1, 0, 0);
		V u = ref.cross(d).norm();
		V v = d.cross(u);
		// Each tube is six side quads of four vertices; the end caps stay open.
		for (int k = 0; k < 6; k++) {
			double t0 = k * Math.PI / 3.0;
			double t1 = (k + 1) * Math.PI / 3.0;
			V r0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
			V r1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
			put(buffer, pose, a.add(r0.scale(ra)), ca, aa);
			put(buffer, pose, a.add(r1.scale(ra)), ca, aa);
			put(buffer, pose, b.add(r1.scale(rb)), cb, ab);
			put(buffer, pose, b.add(r0.scale(rb)), cb, ab);
		}
	}

	private static void put(BufferBuilder buffer, Matrix4f pose, V p, int color, double alpha) {
		SukunaDraw.put(buffer, pose, p.x, p.y, p.z, color, alpha);
	}

	/** Tiny immutable vector — render code only. */
	private record V(double x, double y, double z) {
		V add(V o) { return new V(x + o.x, y + o.y, z + o.z); }
		V sub(V o) { return new V(x - o.x, y - o.y, z - o.z); }
		V scale(double s) { return new V(x * s, y * s, z * s); }
		double dot(V o) { return x * o.x + y * o.y + z * o.z; }
		V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
		double length() { return Math.sqrt(dot(this)); }
		/**
		 * Near-zero vectors come back unchanged, so the result is not always unit length.
		 */
		V norm() { double l = length(); return l < 1e-9 ? this : scale(1.0 / l); }
	}
}
