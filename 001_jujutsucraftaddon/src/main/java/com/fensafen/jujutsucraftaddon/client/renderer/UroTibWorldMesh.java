/*
 * Draws a sheet's glass-break effect in the world, in the sheet's own rotated and scaled frame,
 * from the ticks elapsed since its strike. render checks the timing fields and runs the stages: an
 * intact cell disk, cracks that spread edge by edge, shards that fly out after the shatter tick,
 * and a short flash beam or a fading ring. Each stage builds its geometry from cell meshes keyed
 * by seed and cached here. Every stroke goes through beam, ribbon, filledRibbon or face3, which
 * write vertices into two private buffer sources. render flushes both buffers itself. The static
 * coreSlope and sceneScale are set by render and read by the helpers during the same call, so the
 * helpers are only valid inside it.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.UroSkySurfaceEntity;
import com.fensafen.jujutsucraftaddon.util.UroTibGlassGeometry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class UroTibWorldMesh {
	private static final ResourceLocation WHITE = new ResourceLocation("jujutsucraftaddon",
			"textures/effect/uro_tib_white.png");
	/**
	 * Angular slots per ring used by point; slot indexes wrap modulo this count.
	 */
	private static final int SECTORS = 36;
	/**
	 * Number of radial rings in point; ring BANDS is the unjittered outer rim.
	 */
	private static final int BANDS = 7;
	private static final int CIRCLE_SEGMENTS = 96;
	/**
	 * Seed-keyed mesh cache in insertion order, so mesh evicts the oldest-inserted seed once eight
	 * are stored.
	 */
	private static final Map<Integer, UroTibGlassGeometry.Mesh> MESHES = new LinkedHashMap<>();
	private static final double TAU = Math.PI * 2.0;
	/**
	 * Private buffer for the fill vertex layout (position, color, uv, overlay, light, normal), 1
	 * << 20 bytes; render ends its batch before returning.
	 */
	private static final MultiBufferSource.BufferSource TIB_FILL = MultiBufferSource
			.m_109898_(new BufferBuilder(1 << 20));
	/**
	 * Private buffer for the position-and-color layout written by lightVertex; only ribbon output
	 * may go here, or the vertex layouts would mismatch.
	 */
	private static final MultiBufferSource.BufferSource TIB_LIGHT = MultiBufferSource
			.m_109898_(new BufferBuilder(1 << 19));
	/**
	 * Limit on stroke width per unit of eye distance, recomputed each render from the projection
	 * matrix.
	 */
	private static float coreSlope;
	/**
	 * World units per local unit; shard multiplies local distances by it to get world distances
	 * for nearVisibility.
	 */
	private static float sceneScale;

	private UroTibWorldMesh() {
	}

	static void render(UroSkySurfaceEntity sheet, float partial, PoseStack pose, MultiBufferSource buffers) {
		double now = sheet.m_9236_().m_46467_() + partial;
		// A strike tick of Long.MIN_VALUE means the sheet has not been struck, so nothing is
		// drawn.
		boolean impacted = sheet.tibStrikeTick() != Long.MIN_VALUE;
		if (!impacted)
			return;
		double age = impacted ? now - sheet.tibStrikeTick() : -1;
		float half = sheet.tibFullPlaneSize() * 0.5F;
		UroTibGlassGeometry.Mesh mesh = mesh(sheet.tibSeed());
		// This and the other early returns come before the pose push below, so push and pop stay
		// balanced.
		if (half <= 0)
			return;
		Quaternionf basis = Axis.f_252436_.m_252977_(-sheet.surfaceYaw())
				.mul(Axis.f_252529_.m_252977_(sheet.surfacePitch()));
		// Camera position relative to the sheet, still in world axes and world scale.
		Vec3 eyeOffset = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(sheet.m_20182_());
		Vector3f eye = new Vector3f((float) eyeOffset.f_82479_, (float) eyeOffset.f_82480_,
				(float) eyeOffset.f_82481_);
		// Rotating by the inverse basis and dividing by the scale below puts the eye in the same
		// unscaled local frame as every vertex, which the camera-facing ribbons and width limits
		// need.
		new Quaternionf(basis).invert().transform(eye);
		sceneScale = sheet.tibSizeScale();
		if (sceneScale <= 0)
			return;
		eye.div(sceneScale);
		pose.m_85836_();
		pose.m_252781_(basis);
		pose.m_85841_(sceneScale, sceneScale, sceneScale);
		// Width limit per unit of view distance, derived from the vertical projection scale.
		coreSlope = 0.012F / Math.max(0.01F, Math.abs(RenderSystem.getProjectionMatrix().m11()));
		VertexConsumer fill = TIB_FILL.m_6299_(RenderType.m_234338_(WHITE));
		// The intact disk shows only until the shatter tick, when the shards replace it.
		if (age < sheet.tibShatterTick())
			disk(fill, pose, half, sheet.tibSeed(), mesh);
		VertexConsumer light = TIB_LIGHT.m_6299_(RenderType.m_110502_());
		// Shards get time since the shatter tick and stop after tibShardLife ticks.
		if (age >= sheet.tibShatterTick() && age < sheet.tibShatterTick() + sheet.tibShardLife())
			shards(fill, light, pose, eye, half, age - sheet.tibShatterTick(), sheet.tibShardLife(), sheet.tibSeed(),
					mesh);
		// Cracks grow from tibCrackTick and vanish at the shatter tick along with the disk.
		if (age >= sheet.tibCrackTick() && age < sheet.tibShatterTick())
			cracks(light, pose, eye, half, age, sheet.tibCrackTick(), sheet.tibCrackFullTick(), sheet.tibShatterTick(),
					sheet.tibSeed(), mesh);
		// Flushing here draws the main stages while the pose and basis are still pushed; the ring
		// and flash below reuse the same buffers afterward.
		TIB_FILL.m_109911_();
		TIB_LIGHT.m_109911_();
		if (age >= sheet.tibHoldTicks()) {
			double ringAge = age - sheet.tibHoldTicks();
			if (ringAge < sheet.tibRingTicks()) {
				// Ring radius grows from 1.05 to 3.2 local units while its alpha falls from 0.88
				// toward zero; with tibRingTicks 20 and ringAge 9.5, t is 0.5, radius 2.125 and
				// alpha about 0.46.
				float t = (float) (ringAge / Math.max(1, sheet.tibRingTicks() - 1));
				float r = 1.05F + 2.15F * Math.min(1, t);
				VertexConsumer ring = TIB_FILL.m_6299_(RenderType.m_234338_(WHITE));
				ringContour(ring, pose, eye, r, 0.16F, 0.88F * (float) (1 - ringAge / sheet.tibRingTicks()));
				TIB_FILL.m_109911_();
			}
		} else if (age < Math.min(sheet.tibFlashTicks(), sheet.tibCrackTick())) {
			float fade = (float) (1 - age / Math.max(1, sheet.tibFlashTicks()));
			light = TIB_LIGHT.m_6299_(RenderType.m_110502_());
			beam(light, pose, eye, -0.13F, -0.04F, 0.04F, 0.13F, 0.04F, 0.04F, 0.012F, 0.045F, 0xF5FCFF, fade);
			TIB_LIGHT.m_109911_();
		}
		pose.m_85849_();
	}

	/**
	 * Draws eight star arms, longer and shorter in turn, plus a small circle, all fading linearly
	 * over lifetime; arm length is 0.38 of the half-size but capped at 6.
	 */
	private static void flash(VertexConsumer light, PoseStack pose, Vector3f eye, float half, double pictureAge,
			int lifetime) {
		float fade = (float) Math.max(0, 1 - pictureAge / Math.max(1, lifetime));
		float armLength = Math.min(6, half * 0.38F);
		for (int index = 0; index < 8; index++) {
			double angle = TAU * index / 8.0;
			float width = armLength * (index % 2 == 0 ? 1 : 0.68F);
			beam(light, pose, eye, 0, 0, 0.35F, (float) Math.cos(angle) * width, (float) Math.sin(angle) * width, 0.35F,
					0.22F, 1, 0xffffff, fade);
		}
		circle(light, pose, eye, 0.48F, 0.38F, 1.2F, 0.38F, fade, 0xffffff, 0);
	}

	/**
	 * Returns the cached mesh for a seed, building it with UroTibGlassGeometry.create on a miss;
	 * the cache holds at most eight meshes.
	 */
	private static UroTibGlassGeometry.Mesh mesh(int seed) {
		UroTibGlassGeometry.Mesh mesh = MESHES.get(seed);
		if (mesh == null) {
			if (MESHES.size() >= 8)
				MESHES.remove(MESHES.keySet().iterator().next());
			mesh = UroTibGlassGeometry.create(seed);
			MESHES.put(seed, mesh);
		}
		return mesh;
	}

	/**
	 * Turns a mesh point into local plane units by multiplying both coordinates by the half-size.
	 */
	private static Point scaled(UroTibGlassGeometry.Point point, float half) {
		return new Point(point.x() * half, point.y() * half);
	}

	/**
	 * Draws each cell triangle as faint blue glass with alpha 0.085 + 0.075 * noise; cells whose
	 * noise is above 0.72 get a second, brighter layer raised by 0.002 so it doesn't share depth
	 * with the base.
	 */
	private static void disk(VertexConsumer fill, PoseStack pose, float half, int seed, UroTibGlassGeometry.Mesh mesh) {
		for (UroTibGlassGeometry.Cell cell : mesh.cells()) {
			Point a = scaled(cell.a(), half);
			Point b = scaled(cell.b(), half);
			Point c = scaled(cell.c(), half);
			float reflection = UroTibGlassGeometry.noise(seed, cell.id(), 9);
			face(fill, pose, a, b, c, 0, 0xc9e9ff, 0.085F + 0.075F * reflection);
			if (reflection > 0.72F)
				face(fill, pose, a, b, c, 0.002F, 0xf5fcff, 0.060F * reflection);
		}
	}

	/**
	 * Fills the quad a-b-c-d as two triangles of the same alpha; a hash value above 0.88 adds a
	 * faint highlight triangle.
	 */
	private static void glassCell(VertexConsumer fill, PoseStack pose, Point a, Point b, Point c, Point d, int band,
			int sector, int seed) {
		float reflection = (float) unit(hash(seed, band, sector, 9));
		float glass = 0.045F + 0.018F * reflection;
		face(fill, pose, a, b, c, 0, 0xc9e9ff, glass);
		face(fill, pose, a, c, d, 0, 0xc9e9ff, glass);
		if (reflection > 0.88F)
			face(fill, pose, a, b, d, 0.002F, 0xf5fcff, 0.012F);
	}

	/**
	 * Four circles whose radius fraction is (wave * 0.22 + 0.16 + drift) mod 0.88, so each wraps
	 * back inward as it grows; wave 1 with no drift sits at 0.38 of the half-size.
	 */
	private static void waves(VertexConsumer out, PoseStack pose, Vector3f eye, float half, double clock,
			boolean impact) {
		for (int wave = 0; wave < 4; wave++) {
			// Impact mode moves the rings about fifteen times faster per tick than the idle drift.
			double drift = impact ? clock * 0.28 : clock * 0.018;
			double face = wave * 0.22 + 0.16 + drift;
			face %= 0.88;
			float r = (float) (half * face);
			circle(out, pose, eye, r, 0.055F, 0.26F, 0.035F, 0.73F, 0xedf8ff, clock * 0.08 + wave);
		}
	}

	/**
	 * Six wavy vertical streaks placed evenly about x = 0 (streak 0 at -0.735 * half, streak 5 at
	 * +0.735 * half), each made of eight segments from y = -half to y = +half.
	 */
	private static void streaks(VertexConsumer out, PoseStack pose, Vector3f eye, float half, double clock, int seed) {
		for (int streak = 0; streak < 6; streak++) {
			float base = half * (streak - 2.5F) / 3.4F;
			for (int segment = 0; segment < 8; segment++) {
				float y0 = half * (segment / 4.0F - 1);
				float y1 = half * ((segment + 1) / 4.0F - 1);
				float x0 = base + (float) Math.sin(y0 * 0.8 + clock * 0.045 + streak) * 0.11F;
				float x1 = base + (float) Math.sin(y1 * 0.8 + clock * 0.045 + streak) * 0.11F;
				// Alpha peaks at 0.35 mid-plane and falls to zero at both ends; the two middle
				// segments get about 0.306.
				float edge1 = (float) (0.35 * (1 - Math.abs((y0 + y1) * 0.5 / half)));
				beam(out, pose, eye, x0, y0, 0.015F, x1, y1, 0.015F, 0.018F, 0.1F, 0xa7a6ff, edge1);
			}
		}
	}

	private static void cracks(VertexConsumer out, PoseStack pose, Vector3f eye, float half, double clock,
			int crackStart, int crackEnd, int shatter, int seed, UroTibGlassGeometry.Mesh mesh) {
		// Crack progress is clamped to 0..1 over crackStart..crackEnd, and the divisor is at least
		// 1 so equal ticks don't divide by zero.
		float progress = (float) Math.max(0, Math.min(1, (clock - crackStart) / Math.max(1, crackEnd - crackStart)));
		for (UroTibGlassGeometry.Edge edge : mesh.edges()) {
			// An edge appears once progress reaches its arrival value and stays visible after
			// that.
			if (progress < edge.arrival())
				continue;
			Point a = scaled(edge.a(), half);
			Point b = scaled(edge.b(), half);
			float width = 0.055F + 0.055F * edge.strength();
			// A wide blue underlay at z 0.070 with a white beam just above it at 0.080, so both
			// sit in front of the disk's highlight layer.
			ribbon(out, pose, eye, a.x(), a.y(), 0.070F, b.x(), b.y(), 0.070F,
					boundedWidth(eye, a.x(), a.y(), 0.070F, b.x(), b.y(), 0.070F, width) * 1.7F, 0x7db8e8, 0.42F);
			beam(out, pose, eye, a.x(), a.y(), 0.080F, b.x(), b.y(), 0.080F, width, width * 3.0F, 0xffffff,
					edge.strength());
		}
	}

	private static void shards(VertexConsumer fill, VertexConsumer light, PoseStack pose, Vector3f eye, float half,
			double clock, int life, int seed, UroTibGlassGeometry.Mesh mesh) {
		for (UroTibGlassGeometry.Cell cell : mesh.cells())
			shard(fill, light, pose, eye, cell, seed, half, clock, life);
	}

	/**
	 * Moves one cell as a rigid triangle: it spins in-plane about its centroid, tilts by a z
	 * offset linear in its local coordinates, then moves to the flight position and depth.
	 */
	private static void shard(VertexConsumer fill, VertexConsumer light, PoseStack pose, Vector3f eye,
			UroTibGlassGeometry.Cell cell, int seed, float half, double clock, int life) {
		Point first = scaled(cell.a(), half);
		Point second = scaled(cell.b(), half);
		Point third = scaled(cell.c(), half);
		float centerX = cell.x() * half;
		float centerY = cell.y() * half;
		UroTibGlassGeometry.Flight flight = UroTibGlassGeometry.flight(cell, seed, half, clock, life);
		float elapsed = flight.elapsed();
		// Spin and tilt rates come from per-cell noise shifted by 0.5, so cells turn both ways and
		// the amounts grow with elapsed time.
		float spin = elapsed * (UroTibGlassGeometry.noise(seed, cell.id(), 15) - 0.5F) * 0.65F;
		float tipX = elapsed * (UroTibGlassGeometry.noise(seed, cell.id(), 16) - 0.5F) * 0.3F;
		float tipY = elapsed * (UroTibGlassGeometry.noise(seed, cell.id(), 17) - 0.5F) * 0.3F;
		float flightX = flight.x() - centerX;
		float flightY = flight.y() - centerY;
		float depth = flight.z();
		GlassPoint[] vertices = { glassPoint(first, centerX, centerY, spin, tipX, tipY, flightX, flightY, depth),
				glassPoint(second, centerX, centerY, spin, tipX, tipY, flightX, flightY, depth),
				glassPoint(third, centerX, centerY, spin, tipX, tipY, flightX, flightY, depth) };
		Vector3f edgeA = new Vector3f(vertices[1].x - vertices[0].x, vertices[1].y - vertices[0].y,
				vertices[1].z - vertices[0].z);
		Vector3f edgeB = new Vector3f(vertices[2].x - vertices[0].x, vertices[2].y - vertices[0].y,
				vertices[2].z - vertices[0].z);
		Vector3f normal = edgeA.cross(edgeB, new Vector3f());
		// Skips shards whose moved triangle has almost no area, since their normal can't be
		// normalized.
		if (normal.lengthSquared() < 1.0e-8F)
			return;
		normal.normalize();
		Vector3f view = new Vector3f(eye).sub(flight.x(), flight.y(), depth);
		if (view.lengthSquared() > 1.0e-5F)
			view.normalize();
		// The absolute dot product lights both faces the same way; a shard facing the eye with
		// noise 0.5 gets 0.35 + 0.5 + 0.075 = 0.925.
		float reflection = Math
				.min(1, 0.35F + 0.5F * Math.abs(normal.dot(view)) + 0.15F * UroTibGlassGeometry.noise(seed, cell.id(), 18));
		// Packs the RGB tint; reflection 0.925 gives roughly 239, 245, 252, and reflection 1 gives
		// 245, 250, 255.
		int surfaceColor = (int) (170.0F + 75.0F * reflection) << 16 | (int) (195.0F + 55.0F * reflection) << 8
				| (int) (225.0F + 30.0F * reflection);
		float distance = UroTibGlassGeometry.triangleDistance(eye.x, eye.y, eye.z, vertices[0].x, vertices[0].y,
				vertices[0].z, vertices[1].x, vertices[1].y, vertices[1].z, vertices[2].x, vertices[2].y, vertices[2].z);
		// The distance is measured in local units, so it is multiplied by sceneScale to give world
		// distance.
		float nearVisibility = UroTibGlassGeometry.nearVisibility(distance * sceneScale);
		float glass = (0.11F + 0.24F * reflection) * flight.fade() * nearVisibility;
		if (fill != null)
			glassVolume(fill, pose, vertices, normal, surfaceColor, glass);
		if (light != null)
			for (int index = 0; index < vertices.length; index++) {
				GlassPoint a = vertices[index];
				GlassPoint b = vertices[(index + 1) % vertices.length];
				beam(light, pose, eye, a.x, a.y, a.z, b.x, b.y, b.z, 0.045F, 0.16F, 0xffffff,
						flight.fade() * 0.85F * nearVisibility);
			}
	}

	private static GlassPoint glassPoint(Point point, float centerX, float centerY, float spin, float tipX,
			float tipY, float flightX, float flightY, float depth) {
		float rotatedX = point.x - centerX;
		float rotatedY = point.y - centerY;
		// Standard 2D rotation of the offset from the centroid by spin radians.
		float localX = (float) Math.cos(spin) * rotatedX - (float) Math.sin(spin) * rotatedY;
		float localY = (float) Math.sin(spin) * rotatedX + (float) Math.cos(spin) * rotatedY;
		return new GlassPoint(centerX + flightX + localX, centerY + flightY + localY,
				depth + localX * tipX + localY * tipY);
	}

	/**
	 * Builds a thin slab 0.05 thick by offsetting the shape 0.025 both ways along its normal; it
	 * handles triangles and quads.
	 */
	private static void glassVolume(VertexConsumer fill, PoseStack pose, GlassPoint[] vertices, Vector3f normal,
			int surfaceColor, float glassAlpha) {
		GlassPoint[] front = new GlassPoint[vertices.length];
		GlassPoint[] back = new GlassPoint[vertices.length];
		for (int index = 0; index < vertices.length; index++) {
			front[index] = new GlassPoint(vertices[index].x + normal.x * 0.025F, vertices[index].y + normal.y * 0.025F,
					vertices[index].z + normal.z * 0.025F);
			back[index] = new GlassPoint(vertices[index].x - normal.x * 0.025F, vertices[index].y - normal.y * 0.025F,
					vertices[index].z - normal.z * 0.025F);
		}
		glassTriangle(fill, pose, front[0], front[1], front[2], surfaceColor, glassAlpha);
		if (vertices.length == 4)
			glassTriangle(fill, pose, front[0], front[2], front[3], surfaceColor, glassAlpha);
		// The back face uses reversed winding and 72% of the front alpha.
		glassTriangle(fill, pose, back[2], back[1], back[0], surfaceColor, glassAlpha * 0.72F);
		if (vertices.length == 4)
			glassTriangle(fill, pose, back[3], back[2], back[0], surfaceColor, glassAlpha * 0.72F);
		// Each side wall between front and back is two triangles in a lighter tint.
		for (int index = 0; index < vertices.length; index++) {
			int next = (index + 1) % vertices.length;
			glassTriangle(fill, pose, front[index], back[index], back[next], 0xcfe8ff, glassAlpha * 0.80F);
			glassTriangle(fill, pose, front[index], back[next], front[next], 0xcfe8ff, glassAlpha * 0.80F);
		}
	}

	private static void glassTriangle(VertexConsumer fill, PoseStack pose, GlassPoint a, GlassPoint b, GlassPoint c,
			int color, float alpha) {
		face3(fill, pose, a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, color, alpha);
	}

	/**
	 * Draws 96 beam segments around a ring whose radius wobbles by plus or minus 3.5% in three
	 * lobes; phase turns the wobble around the ring.
	 */
	private static void circle(VertexConsumer out, PoseStack pose, Vector3f eye, float radius, float core, float halo,
			float z, float alpha, int color, double phase) {
		for (int segment = 0; segment < CIRCLE_SEGMENTS; segment++) {
			double a0 = TAU * segment / CIRCLE_SEGMENTS, a1 = TAU * (segment + 1) / CIRCLE_SEGMENTS;
			float radius0 = radius * (float) (1 + 0.035 * Math.sin(a0 * 3 + phase)),
					radius1 = radius * (float) (1 + 0.035 * Math.sin(a1 * 3 + phase));
			beam(out, pose, eye, (float) Math.cos(a0) * radius0, (float) Math.sin(a0) * radius0, z,
					(float) Math.cos(a1) * radius1, (float) Math.sin(a1) * radius1, z, core, halo, color, alpha);
		}
	}

	private static void beam(VertexConsumer out, PoseStack pose, Vector3f eye, float ax, float ay, float az, float bx,
			float by, float bz, float core, float halo, int color, float alpha) {
		float coreBeforeLimit = core;
		core = boundedWidth(eye, ax, ay, az, bx, by, bz, core);
		// The halo shrinks by the same ratio as the limited core, keeping their proportion: a
		// 0.045 core cut to 0.03 turns a 0.16 halo into about 0.107. A zero core leaves a zero
		// halo.
		float coreScale = coreBeforeLimit > 0 ? core / coreBeforeLimit : 0;
		halo *= coreScale;
		// The halo goes first at 16% alpha so the core is drawn over it.
		ribbon(out, pose, eye, ax, ay, az, bx, by, bz, halo, color, alpha * 0.16F);
		ribbon(out, pose, eye, ax, ay, az, bx, by, bz, core, color, alpha);
	}

	/**
	 * Passes the nearest distance from the eye to the segment, with coreSlope, to
	 * UroTibGlassGeometry.limitedWidth.
	 */
	private static float boundedWidth(Vector3f eye, float ax, float ay, float az, float bx, float by, float bz,
			float width) {
		float depth = UroTibGlassGeometry.segmentDistance(eye.x, eye.y, eye.z, ax, ay, az, bx, by, bz);
		return UroTibGlassGeometry.limitedWidth(width, depth, coreSlope);
	}

	private static void ringContour(VertexConsumer out, PoseStack pose, Vector3f eye, float radius, float z,
			float alpha) {
		// Three passes drawn wide to narrow: a faint pale glow five times the capped width, a dark
		// band at 1.9 times, then a white core.
		for (int layer = 0; layer < 3; layer++)
			for (int segment = 0; segment < CIRCLE_SEGMENTS; segment++) {
				double a0 = TAU * segment / CIRCLE_SEGMENTS, a1 = TAU * (segment + 1) / CIRCLE_SEGMENTS;
				float radius0 = radius * (float) (1 + 0.035 * Math.sin(a0 * 3)),
						radius1 = radius * (float) (1 + 0.035 * Math.sin(a1 * 3));
				float x0 = (float) Math.cos(a0) * radius0, y0 = (float) Math.sin(a0) * radius0,
						x1 = (float) Math.cos(a1) * radius1, y1 = (float) Math.sin(a1) * radius1;
				float depthCap = 0.22F;
				float widthCap = boundedWidth(eye, x0, y0, z, x1, y1, z, depthCap);
				float width = layer == 0 ? widthCap * 5 : layer == 1 ? widthCap * 1.9F : widthCap;
				int color = layer == 0 ? 0xb5ddff : layer == 1 ? 0x28475a : 0xffffff;
				float alpha1 = alpha * (layer == 0 ? 0.20F : layer == 1 ? 0.75F : 1);
				filledRibbon(out, pose, eye, x0, y0, z, x1, y1, z, width, color, alpha1);
			}
	}

	/**
	 * Like ribbon but without end extension, and written as filled triangles for the fill buffer;
	 * it draws nothing when the segment is parallel to the view.
	 */
	private static void filledRibbon(VertexConsumer out, PoseStack pose, Vector3f eye, float ax, float ay, float az,
			float bx, float by, float bz, float width, int color, float alpha) {
		Vector3f direction = new Vector3f(bx - ax, by - ay, bz - az);
		Vector3f view = new Vector3f(eye).sub((ax + bx) * 0.5F, (ay + by) * 0.5F, (az + bz) * 0.5F);
		Vector3f normal = direction.cross(view, new Vector3f());
		if (normal.lengthSquared() < 1.0e-6F)
			return;
		normal.normalize(width * 0.5F);
		float x1 = ax - normal.x, y1 = ay - normal.y, z1 = az - normal.z;
		float x2 = bx - normal.x, y2 = by - normal.y, z2 = bz - normal.z;
		float x3 = bx + normal.x, y3 = by + normal.y, z3 = bz + normal.z;
		float x4 = ax + normal.x, y4 = ay + normal.y, z4 = az + normal.z;
		face3(out, pose, x1, y1, z1, x2, y2, z2, x3, y3, z3, color, alpha);
		face3(out, pose, x1, y1, z1, x3, y3, z3, x4, y4, z4, color, alpha);
	}

	/**
	 * Camera-facing quad for the light buffer; the ends are pushed out by 0.55 of the width so
	 * neighboring segments overlap at the joints.
	 */
	private static void ribbon(VertexConsumer out, PoseStack pose, Vector3f eye, float ax, float ay, float az, float bx,
			float by, float bz, float width, int color, float alpha) {
		Vector3f direction = new Vector3f(bx - ax, by - ay, bz - az);
		if (direction.lengthSquared() < 1.0e-6F)
			return;
		Vector3f extension = new Vector3f(direction).normalize(width * 0.55F);
		ax -= extension.x();
		ay -= extension.y();
		az -= extension.z();
		bx += extension.x();
		by += extension.y();
		bz += extension.z();
		Vector3f view = new Vector3f(eye).sub((ax + bx) * 0.5F, (ay + by) * 0.5F, (az + bz) * 0.5F);
		Vector3f normal = direction.cross(view, new Vector3f());
		// When the view runs along the segment, an in-plane perpendicular is used instead of
		// skipping the segment.
		if (normal.lengthSquared() < 1.0e-6F)
			normal.set(-(by - ay), bx - ax, 0);
		normal.normalize(width * 0.5F);
		float nx = normal.x, ny = normal.y, nz = normal.z;
		lightVertex(out, pose, ax - nx, ay - ny, az - nz, color, alpha);
		lightVertex(out, pose, bx - nx, by - ny, bz - nz, color, alpha);
		lightVertex(out, pose, bx + nx, by + ny, bz + nz, color, alpha);
		lightVertex(out, pose, ax + nx, ay + ny, az + nz, color, alpha);
		// The same quad again in reverse order, so one of the two windings faces the camera.
		lightVertex(out, pose, ax + nx, ay + ny, az + nz, color, alpha);
		lightVertex(out, pose, bx + nx, by + ny, bz + nz, color, alpha);
		lightVertex(out, pose, bx - nx, by - ny, bz - nz, color, alpha);
		lightVertex(out, pose, ax - nx, ay - ny, az - nz, color, alpha);
	}

	private static void lightVertex(VertexConsumer out, PoseStack pose, float x, float y, float z, int color,
			float alpha) {
		// Alpha is clamped to 0..1 before it is scaled to a byte.
		out.m_252986_(pose.m_85850_().m_252922_(), x, y, z)
				.m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255,
						Math.round(255 * Math.max(0, Math.min(1, alpha))))
				.m_5752_();
	}

	private static void face(VertexConsumer out, PoseStack pose, Point a, Point b, Point c, float z, int color,
			float alpha) {
		face3(out, pose, a.x, a.y, z, b.x, b.y, z, c.x, c.y, z, color, alpha);
	}

	// Each side is emitted as a quad with the last corner repeated.
	private static void face3(VertexConsumer out, PoseStack pose, float x1, float y1, float z1, float x2, float y2,
			float z2, float x3, float y3, float z3, int color, float alpha) {
		fillVertex(out, pose, x1, y1, z1, color, alpha, 1);
		fillVertex(out, pose, x2, y2, z2, color, alpha, 1);
		fillVertex(out, pose, x3, y3, z3, color, alpha, 1);
		fillVertex(out, pose, x3, y3, z3, color, alpha, 1);
		// The reversed copy carries normal -1 so the back side is lit like the front.
		fillVertex(out, pose, x3, y3, z3, color, alpha, -1);
		fillVertex(out, pose, x2, y2, z2, color, alpha, -1);
		fillVertex(out, pose, x1, y1, z1, color, alpha, -1);
		fillVertex(out, pose, x1, y1, z1, color, alpha, -1);
	}

	private static void fillVertex(VertexConsumer out, PoseStack pose, float x, float y, float z, int color,
			float alpha, int faceDirection) {
		// The texture is sampled at its center, and 15728880 is Minecraft's packed full-bright
		// light value.
		out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_6122_((color >> 16) & 255, (color >> 8) & 255,
				color & 255, Math.round(255 * alpha))
				.m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
				.m_252939_(pose.m_85850_().m_252943_(), 0, 0, faceDirection).m_5752_();
	}

	/**
	 * Jittered polar grid point: ring 0 is the center, inner rings vary the radius by plus or
	 * minus 17% and the angle by plus or minus 0.06 rad, and ring BANDS is an exact circle. With
	 * half 10, ring 3 starts from radius 4.29.
	 */
	private static Point point(int seed, int ring, int slot, float half) {
		if (ring == 0)
			return new Point(0, 0);
		float radius = half * ring / (float) BANDS;
		// Hashing slot % SECTORS makes slot SECTORS give the same point as slot 0, which closes
		// the seam.
		if (ring < BANDS)
			radius *= 1 + (float) (unit(hash(seed, ring, slot % SECTORS, 2)) - 0.5) * 0.34F;
		double angle = TAU * slot / (float) SECTORS;
		if (ring < BANDS)
			angle += (unit(hash(seed, ring, slot % SECTORS, 3)) - 0.5) * 0.12;
		return new Point((float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius);
	}

	/**
	 * Maps the low 16 bits to a double from 0 to 1 inclusive.
	 */
	private static double unit(int value) {
		return (value & 0xffff) / 65535.0;
	}

	/**
	 * Mixes the seed and three ints through xor-shift and multiply rounds, so neighboring inputs
	 * give unrelated outputs.
	 */
	private static int hash(int seed, int a, int b, int c) {
		int value = seed ^ (a * 0x9e3779b9) ^ (b * 0x7f4a7c15) ^ (c * 0x5f356495);
		value ^= value >>> 16;
		value *= 0x7feb352d;
		value ^= value >>> 15;
		value *= 0x846ca68b;
		value ^= value >>> 16;
		return value;
	}

	/**
	 * 2D point in local plane units.
	 */
	private record Point(float x, float y) {
	}

	/**
	 * 3D point in local units, used for moving shards.
	 */
	private record GlassPoint(float x, float y, float z) {
	}
}
