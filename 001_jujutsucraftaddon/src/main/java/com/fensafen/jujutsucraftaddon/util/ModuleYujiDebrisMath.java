package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoublePredicate;

/**
 * Geometry and timing for the Radial Release debris: lifted blocks, the one or two planes that cut
 * a lifted block, the fragments those planes leave, and how far the fragments drift apart.
 * Fragment coordinates span the unit block from 0 to 1.
 */
public final class ModuleYujiDebrisMath {
	private static final double EPSILON = 1.0E-9D;
	/** Largest drift a fragment reaches: split drift plus release drift. */
	public static final double MAX_SPREAD = 1.0D;
	private static final double SPLIT_SPREAD = 0.25D;
	private static final double RELEASE_SPREAD = 0.75D;
	/** Spread steps tried by safeFragmentSpread, widest first. */
	private static final double[] SPREAD_STEPS = {1.0D, 0.75D, 0.5D, 0.25D, 0.125D};
	/** Share of maxLift each ring may take, inner ring first. */
	private static final int[] RING_WEIGHTS = {1, 2, 3, 4};

	private ModuleYujiDebrisMath() {
	}

	public record Point(double x, double y, double z) {
		public Point add(Point o) {
			return new Point(x + o.x, y + o.y, z + o.z);
		}

		public Point sub(Point o) {
			return new Point(x - o.x, y - o.y, z - o.z);
		}

		public Point scale(double s) {
			return new Point(x * s, y * s, z * s);
		}

		public double dot(Point o) {
			return x * o.x + y * o.y + z * o.z;
		}

		public Point cross(Point o) {
			return new Point(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
		}

		public double length() {
			return Math.sqrt(dot(this));
		}

		/** A near-zero vector stays zero. */
		public Point unit() {
			double l = length();
			return l < EPSILON ? new Point(0.0D, 0.0D, 0.0D) : scale(1.0D / l);
		}
	}

	/** The plane n·p = d, in the block's unit coordinates. */
	public record Plane(double nx, double ny, double nz, double d) {
		public Point normal() {
			return new Point(nx, ny, nz);
		}

		/** Positive on the side the normal points to, zero on the plane. */
		public double signed(Point p) {
			return nx * p.x() + ny * p.y() + nz * p.z() - d;
		}
	}

	/** Up to two cut planes; a null plane is absent. */
	public record Cuts(Plane first, Plane second) {
		public List<Plane> planes() {
			List<Plane> planes = new ArrayList<>(2);
			if (first != null)
				planes.add(first);
			if (second != null)
				planes.add(second);
			return planes;
		}

		public int planeCount() {
			return (first != null ? 1 : 0) + (second != null ? 1 : 0);
		}
	}

	/**
	 * One polygon of a fragment, counter-clockwise seen from outside. sourceFace is the Direction
	 * ordinal of the block face it comes from, or -1 for a surface made by a cut.
	 */
	public record Face(List<Point> vertices, Point normal, int sourceFace) {
	}

	/** One fragment: its faces, its centre, and the unit direction it drifts in. */
	public record Part(List<Face> faces, Point center, Point direction) {
		public Point offset(double spread) {
			return direction.scale(spread);
		}
	}

	/** A column offset from the grid centre, its ring (0 inner to 3 outer) and its order hash. */
	public record LiftCandidate(int x, int z, int ring, long hash) {
	}

	// ===== Cuts and fragments =====

	/**
	 * Cut planes for a block whose centre lies at (dx, dy, dz) from the release origin. The first
	 * plane runs along the radial line through the block centre, so the block splits across the
	 * slash; blocks off the diagonal of the radial direction get a second, slanted plane. A block
	 * right at the origin is not cut.
	 */
	public static Cuts cuts(double dx, double dy, double dz) {
		double h = Math.sqrt(dx * dx + dz * dz);
		if (h < 1.0E-4D)
			return new Cuts(null, null);
		double rx = dx / h;
		double rz = dz / h;
		Point center = new Point(0.5D, 0.5D, 0.5D);
		// A small tilt that follows the height difference keeps the cut from looking flat.
		double tilt = Math.max(-0.35D, Math.min(0.35D, dy / Math.max(1.0D, h)));
		Point n1 = new Point(-rz, tilt, rx).unit();
		Plane first = new Plane(n1.x(), n1.y(), n1.z(), n1.dot(center));
		long hash = mix(Math.round(dx * 16.0D), Math.round(dz * 16.0D));
		if ((hash & 3L) == 0L)
			return new Cuts(first, null);
		double shift = ((hash >>> 8) & 0xFF) / 255.0D * 0.3D - 0.15D;
		Point n2 = new Point(rx, 1.2D, rz).unit();
		Plane second = new Plane(n2.x(), n2.y(), n2.z(), n2.dot(center) + shift);
		return new Cuts(first, second);
	}

	/** Fragments of the unit block after every plane of {@code cuts}. An uncut block is one part. */
	public static List<Part> parts(Cuts cuts) {
		List<List<Face>> pieces = new ArrayList<>();
		pieces.add(cube());
		for (Plane plane : cuts.planes()) {
			List<List<Face>> next = new ArrayList<>();
			for (List<Face> piece : pieces) {
				List<Face> below = clip(piece, plane, false);
				List<Face> above = clip(piece, plane, true);
				if (below.size() >= 4)
					next.add(below);
				if (above.size() >= 4)
					next.add(above);
			}
			pieces = next;
		}
		Point middle = new Point(0.5D, 0.5D, 0.5D);
		List<Part> parts = new ArrayList<>();
		for (List<Face> piece : pieces) {
			Point c = centroid(piece);
			Point dir = pieces.size() > 1 ? c.sub(middle).unit() : new Point(0.0D, 0.0D, 0.0D);
			parts.add(new Part(piece, c, dir));
		}
		return parts;
	}

	/** Unit cube faces in Direction order: down, up, north, south, west, east. */
	private static List<Face> cube() {
		Point p000 = new Point(0, 0, 0), p100 = new Point(1, 0, 0), p010 = new Point(0, 1, 0), p001 = new Point(0, 0, 1);
		Point p110 = new Point(1, 1, 0), p101 = new Point(1, 0, 1), p011 = new Point(0, 1, 1), p111 = new Point(1, 1, 1);
		List<Face> faces = new ArrayList<>();
		faces.add(new Face(List.of(p000, p100, p101, p001), new Point(0, -1, 0), 0));
		faces.add(new Face(List.of(p010, p011, p111, p110), new Point(0, 1, 0), 1));
		faces.add(new Face(List.of(p000, p010, p110, p100), new Point(0, 0, -1), 2));
		faces.add(new Face(List.of(p001, p101, p111, p011), new Point(0, 0, 1), 3));
		faces.add(new Face(List.of(p000, p001, p011, p010), new Point(-1, 0, 0), 4));
		faces.add(new Face(List.of(p100, p110, p111, p101), new Point(1, 0, 0), 5));
		return faces;
	}

	/**
	 * Keeps the side of a convex piece where the plane is positive (keepAbove) or negative, and
	 * closes the cut with a new face.
	 */
	private static List<Face> clip(List<Face> piece, Plane plane, boolean keepAbove) {
		double sign = keepAbove ? 1.0D : -1.0D;
		List<Face> out = new ArrayList<>();
		List<Point> capPoints = new ArrayList<>();
		for (Face face : piece) {
			List<Point> kept = new ArrayList<>();
			List<Point> v = face.vertices();
			for (int i = 0; i < v.size(); i++) {
				Point a = v.get(i);
				Point b = v.get((i + 1) % v.size());
				double sa = sign * plane.signed(a);
				double sb = sign * plane.signed(b);
				if (sa >= -EPSILON)
					kept.add(a);
				if (Math.abs(sa) <= EPSILON)
					capPoints.add(a);
				if ((sa > EPSILON && sb < -EPSILON) || (sa < -EPSILON && sb > EPSILON)) {
					Point cut = a.add(b.sub(a).scale(sa / (sa - sb)));
					kept.add(cut);
					capPoints.add(cut);
				}
			}
			if (kept.size() >= 3)
				out.add(new Face(kept, face.normal(), face.sourceFace()));
		}
		// The cap faces away from the kept side, so its outward normal is the plane normal
		// turned against the kept side.
		Point capNormal = plane.normal().unit().scale(-sign);
		List<Point> cap = orderAround(dedupe(capPoints), capNormal);
		if (cap.size() >= 3)
			out.add(new Face(cap, capNormal, -1));
		return out;
	}

	private static List<Point> dedupe(List<Point> points) {
		List<Point> out = new ArrayList<>();
		for (Point p : points) {
			boolean seen = false;
			for (Point q : out) {
				if (p.sub(q).length() < 1.0E-6D) {
					seen = true;
					break;
				}
			}
			if (!seen)
				out.add(p);
		}
		return out;
	}

	/** Sorts coplanar points counter-clockwise around their centre, seen from the normal's side. */
	private static List<Point> orderAround(List<Point> points, Point normal) {
		if (points.size() < 3)
			return points;
		Point c = new Point(0, 0, 0);
		for (Point p : points)
			c = c.add(p);
		final Point center = c.scale(1.0D / points.size());
		Point helper = Math.abs(normal.y()) < 0.9D ? new Point(0, 1, 0) : new Point(1, 0, 0);
		final Point u = helper.cross(normal).unit();
		final Point w = normal.cross(u);
		List<Point> sorted = new ArrayList<>(points);
		sorted.sort(Comparator.comparingDouble(p -> Math.atan2(p.sub(center).dot(w), p.sub(center).dot(u))));
		return sorted;
	}

	private static Point centroid(List<Face> faces) {
		List<Point> all = new ArrayList<>();
		for (Face f : faces)
			all.addAll(f.vertices());
		List<Point> unique = dedupe(all);
		Point c = new Point(0, 0, 0);
		for (Point p : unique)
			c = c.add(p);
		return unique.isEmpty() ? new Point(0.5D, 0.5D, 0.5D) : c.scale(1.0D / unique.size());
	}

	// ===== Timing =====

	public static double clampLiftSpeed(double liftSpeed) {
		return Math.max(0.05D, Math.min(1.0D, liftSpeed));
	}

	/** Height above the source block after {@code age} ticks, easing toward the target height. */
	public static double liftHeight(double age, double liftSpeed, double targetHeight) {
		if (age <= 0.0D)
			return 0.0D;
		return targetHeight * (1.0D - Math.exp(-clampLiftSpeed(liftSpeed) * age));
	}

	/**
	 * Drift of the fragments: a short push right after the split, then a wider one once the block
	 * is released. Never above MAX_SPREAD.
	 */
	public static double fragmentSpread(double splitAge, double releaseAge) {
		if (splitAge < 0.0D)
			return 0.0D;
		double split = SPLIT_SPREAD * (1.0D - Math.exp(-splitAge / 4.0D));
		double release = Math.min(RELEASE_SPREAD, Math.max(0.0D, releaseAge) * 0.05D);
		return Math.min(MAX_SPREAD, split + release);
	}

	/** The widest spread step the test accepts, or 0 when none does. */
	public static float safeFragmentSpread(DoublePredicate fits) {
		for (double step : SPREAD_STEPS) {
			if (fits.test(step))
				return (float) step;
		}
		return 0.0F;
	}

	// ===== Lift selection =====

	/**
	 * Every column within liftRadius but outside safeFootRadius, in an order fixed by the seed.
	 * The ring splits the band between the two radii into four equal widths.
	 */
	public static List<LiftCandidate> liftCandidates(double liftRadius, double safeFootRadius, long seed) {
		List<LiftCandidate> out = new ArrayList<>();
		int r = (int) Math.ceil(liftRadius);
		double band = Math.max(EPSILON, liftRadius - safeFootRadius);
		for (int x = -r; x <= r; x++) {
			for (int z = -r; z <= r; z++) {
				double dist = Math.hypot(x, z);
				if (dist <= safeFootRadius || dist > liftRadius)
					continue;
				int ring = Math.max(0, Math.min(3, (int) ((dist - safeFootRadius) / band * 4.0D)));
				out.add(new LiftCandidate(x, z, ring, mix(seed, mix(x, z))));
			}
		}
		out.sort(Comparator.comparingLong(LiftCandidate::hash));
		return out;
	}

	/** Lifts allowed in one ring: maxLift shared 1:2:3:4 from the inner ring out, rounded up. */
	public static int liftQuota(int maxLift, int ring) {
		if (maxLift <= 0 || ring < 0 || ring >= RING_WEIGHTS.length)
			return 0;
		int total = 0;
		for (int w : RING_WEIGHTS)
			total += w;
		return (int) Math.ceil(maxLift * (double) RING_WEIGHTS[ring] / total);
	}

	/** Two lifted columns must not touch, not even at a corner. */
	public static boolean liftSpaced(int x1, int z1, int x2, int z2) {
		return Math.max(Math.abs(x1 - x2), Math.abs(z1 - z2)) >= 2;
	}

	/**
	 * Target height of a lifted block: higher near the centre, lower at the edge, with a small
	 * per-column jitter from the hash, within min..max.
	 */
	public static float targetHeight(long hash, double distance, double liftRadius, double minHeight, double maxHeight) {
		double lo = Math.min(minHeight, maxHeight);
		double hi = Math.max(minHeight, maxHeight);
		double t = 1.0D - Math.max(0.0D, Math.min(1.0D, distance / Math.max(EPSILON, liftRadius)));
		double jitter = ((hash >>> 16) & 0xFFFF) / 65535.0D;
		double h = lo + (hi - lo) * (0.6D * t + 0.4D * jitter);
		return (float) Math.max(lo, Math.min(hi, h));
	}

	private static long mix(long a, long b) {
		long h = a * 0x9E3779B97F4A7C15L + b;
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		return h;
	}
}
