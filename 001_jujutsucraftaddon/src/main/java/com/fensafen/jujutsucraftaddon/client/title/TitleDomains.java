/*
 * Draws the title-screen domain scenes with immediate vertex calls through TitleGfx: a
 * camera-facing sky backdrop, a red dome floor with flickering black patches, a sparse dome shell,
 * a shrine ringed by skulls, a sphere model with its hole and splat effects, an outside view with
 * a black hemisphere, and several slash overlays. Callers choose the pieces: drawSolid for
 * geometry, drawFx for blended effects, and the remaining static draw methods for overlays. Floor
 * cells, shell faces and baked models are built lazily on first use and then cached in static
 * fields. Every textured batch is one beginRaw/end pair, so each new texture needs its own pair.
 * POSE and V are shared scratch state that each draw call overwrites.
 */
package com.fensafen.jujutsucraftaddon.client.title;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;

final class TitleDomains {

	private static final String JJC = "jujutsucraft";
	private static final ResourceLocation RED = new ResourceLocation(JJC, "textures/block/red.png");
	private static final ResourceLocation BLACK = new ResourceLocation(JJC, "textures/block/black.png");
	private static final ResourceLocation WHITE = new ResourceLocation(JJC, "textures/block/white.png");
	private static final ResourceLocation SHRINE_TEX = new ResourceLocation(JJC,
		"textures/entities/malevolent_shrine.png");
	private static final ResourceLocation SKULL_TEX = new ResourceLocation(JJC, "textures/entities/skull1.png");
	private static final ResourceLocation VOID_TEX = new ResourceLocation(JJC,
		"textures/entities/entity_unlimited_void.png");
	private static final ResourceLocation HOLE_TEX = new ResourceLocation(JJC,
		"textures/particle/particle_unlimited_void_hole.png");
	private static final ResourceLocation VOID_GEO = new ResourceLocation(JJC,
		"geo/entity_unlimited_void.geo.json");
	/**
	 * Eight splat textures with file suffixes 1 to 8, filled by the static block below; drawSplats
	 * masks its index with & 7, so the index always stays inside this array.
	 */
	private static final ResourceLocation[] SPLATS = new ResourceLocation[8];

	static {
		for (int i = 0; i < 8; i++) {
			SPLATS[i] = new ResourceLocation(JJC, "textures/particle/particle_unlimited_void_" + (i + 1) + ".png");
		}
	}

	private static final float DOME_X = 4f, DOME_Z = -11f;
	private static final float SHRINE_X = 6.5f, SHRINE_Z = -15f;
	private static final float VOID_X = -5.5f, VOID_Y = 0.4f, VOID_Z = -10f;
	/**
	 * Cells of the floor and shell loops run from -22 to 22 around the dome centre. drawFloor
	 * keeps cells with x*x + z*z < 400 and buildRings keeps blocks at distance 20 up to 21.
	 * drawOutside uses the full 22 for its hemisphere.
	 */
	private static final int RADIUS = 22;
	/**
	 * Shared matrix stack: place rebuilds it for each model, so a model must be rendered before
	 * the next place call.
	 */
	private static final PoseStack POSE = new PoseStack();
	private static final Vector3f V = new Vector3f();

	/**
	 * Fake directional lighting for model faces: l = 0.62 + 0.38 * max(0, n·(-0.25, 0.5, 0.82)),
	 * tinted toward red. For an upward normal, the dot product is 0.5, so l = 0.81 and the colour
	 * is (0.63, 0.50, 0.50). Faces turned away from the light floor at l = 0.62.
	 */
	private static final TitleModelSink SINK = new TitleModelSink((nx, ny, nz, c) -> {
		float l = 0.62f + 0.38f * Math.max(0f, nx * -0.25f + ny * 0.5f + nz * 0.82f);
		c[0] = l * 0.78f;
		c[1] = c[2] = l * 0.62f;
	});

	/**
	 * Resolves a texture location to the int handle that beginRaw takes; it is looked up again on
	 * every draw call.
	 */
	private static int texture(ResourceLocation id) {
		return Minecraft.m_91087_().m_91097_().m_118506_(id).m_117963_();
	}

	private TitleDomains() {
	}

	private static ModelPart shrine, skull;
	private static boolean modelsBroken;

	/**
	 * Bakes both layers on first call. Any RuntimeException sets modelsBroken for good, so the
	 * error is logged once and drawShrine then skips every later frame. If the shrine bakes but
	 * the skull fails, this still returns false.
	 */
	private static boolean models() {
		if (shrine == null && !modelsBroken) {
			try {
				shrine = bake("modelmalevolent_shrine");
				skull = bake("modelskull_1");
			} catch (RuntimeException ex) {
				modelsBroken = true;
				JujutsucraftaddonMod.LOGGER.error("Title scene: JJC domain models missing", ex);
			}
		}
		return !modelsBroken;
	}

	static ModelPart bake(String layer) {
		return Minecraft.m_91087_().m_167973_()
			.m_171103_(new ModelLayerLocation(new ResourceLocation(JJC, layer), "main"));
	}

	/**
	 * Sky quad hung on the camera plane, 50 blocks ahead; its left edge stays dark
	 * while neither the bright sky nor the vanished domain applies.
	 */
	static void drawBackdrop(boolean brightSky, boolean gojoDomainGone) {
		// The forward vector is the cross product up × right. The quad's centre sits 50 units
		// along it, and the quad spans ±200 along right and up.
		float fx = TitleGfx.upY * TitleGfx.rightZ - TitleGfx.upZ * TitleGfx.rightY;
		float fy = TitleGfx.upZ * TitleGfx.rightX - TitleGfx.upX * TitleGfx.rightZ;
		float fz = TitleGfx.upX * TitleGfx.rightY - TitleGfx.upY * TitleGfx.rightX;
		float cx = TitleGfx.camX + fx * 50;
		float cy = TitleGfx.camY + fy * 50;
		float cz = TitleGfx.camZ + fz * 50;
		float rx = TitleGfx.rightX * 200, ry = TitleGfx.rightY * 200, rz = TitleGfx.rightZ * 200;
		float ux = TitleGfx.upX * 200, uy = TitleGfx.upY * 200, uz = TitleGfx.upZ * 200;
		// left scales only the two left-hand vertices. With neither flag set, the left edge is
		// black while the right edge is grey (0.53) on the red texture, giving a horizontal
		// gradient. With either flag set, the colour is uniform.
		float left = (brightSky || gojoDomainGone) ? 1f : 0f;
		float r = brightSky ? 0.9f : 0.53f;
		float g = brightSky ? 0.03f : 0.53f;
		TitleGfx.beginRaw(texture(brightSky ? WHITE : RED), false);
		TitleGfx.v(cx - rx - ux, cy - ry - uy, cz - rz - uz, 0, 0, r * left, g * left, g * left, 1);
		TitleGfx.v(cx + rx - ux, cy + ry - uy, cz + rz - uz, 1, 0, r, g, g, 1);
		TitleGfx.v(cx + rx + ux, cy + ry + uy, cz + rz + uz, 1, 1, r, g, g, 1);
		TitleGfx.v(cx - rx + ux, cy - ry + uy, cz - rz + uz, 0, 1, r * left, g * left, g * left, 1);
		TitleGfx.end();
	}

	/**
	 * Whether a floor cell inside Gojo's square currently flickers black; each cell
	 * re-rolls on its own hashed beat.
	 */
	private static boolean gojoPatch(int ix, int iz, float t) {
		// Cells outside the square are never patches. The square holds ix from -8 to 3 and iz from
		// -8 to 2, since |ix + 2.5| ≤ 5.5 and |iz + 3| ≤ 5.5.
		if (Math.abs(ix + 2.5f) > 5.5f || Math.abs(iz + 3f) > 5.5f) return false;
		int cell = ix * 7349 + iz * 1913;
		// Each cell's period is 1.5 + 3 * hash(cell). The beat counter is t divided by that period
		// and floored; for example, with a period of 3 at t = 7, beat = 2. The cell keeps its
		// state until the beat changes, then re-rolls with the new hash.
		int beat = Mth.m_14143_(t / (1.5f + TitleGfx.hash(cell) * 3f));
		return TitleGfx.hash(cell + beat * 101) <= 0.7f;
	}

	/** Dome floor cells as x/z pairs: drawn red, with Gojo's flickering patches drawn black. */
	private static int[] floorCells;

	private static void drawFloor(float t, boolean patches) {
		// Built once, without regard to the patches flag, because patch state is decided each
		// frame rather than stored.
		if (floorCells == null) {
			List<Integer> cells = new ArrayList<>();
			int cx = Mth.m_14143_(DOME_X), cz = Mth.m_14143_(DOME_Z);
			for (int x = -RADIUS; x <= RADIUS; x++)
				for (int z = -RADIUS; z <= RADIUS; z++) {
					if (x * x + z * z < 400) {
						cells.add(cx + x);
						cells.add(cz + z);
					}
				}
			floorCells = cells.stream().mapToInt(Integer::intValue).toArray();
		}
		// Pass 0 emits non-patch cells with the red texture and pass 1 emits patch cells with the
		// black texture. The test patch != (pass == 1) skips the cells of the other pass. Both
		// passes use the same t, so every cell lands in exactly one pass.
		for (int pass = 0; pass < 2; pass++) {
			TitleGfx.beginRaw(texture(pass == 0 ? RED : BLACK), false);
			for (int i = 0; i < floorCells.length; i += 2) {
				int x = floorCells[i], z = floorCells[i + 1];
				boolean patch = patches && gojoPatch(x, z, t);
				if (patch != (pass == 1)) continue;
				TitleGfx.v(x, 0, z, 0, 0, 1, 1, 1, 1);
				TitleGfx.v(x + 1, 0, z, 1, 0, 1, 1, 1, 1);
				TitleGfx.v(x + 1, 0, z + 1, 1, 1, 1, 1, 1, 1);
				TitleGfx.v(x, 0, z + 1, 0, 1, 1, 1, 1, 1);
			}
			TitleGfx.end();
		}
	}

	/** Cached dome shell faces: 12 corner coordinates plus one shade value per face. */
	private static float[] ringQuads;

	/** Shell blocks at radius 20..21, kept only on every fifth x column and the y = -1 layer. */
	private static void buildRings() {
		List<Float> out = new ArrayList<>();
		for (int x = -RADIUS; x <= RADIUS; x++)
			for (int y = -1; y <= RADIUS; y++)
				for (int z = -RADIUS; z <= RADIUS; z++) {
					float d = Mth.m_14116_(x * x + y * y + z * z);
					if (d < 20 || d >= 21) continue;
					// Every block in the y = -1 layer is kept; above it, only columns with |x| % 5
					// == 2 survive (x = ±2, ±7, ±12, ±17 ...). For example, x = 2, y = 0, z = 20
					// has d ≈ 20.1, so it is kept.
					if (Math.abs(x) % 5 != 2 && y != -1) continue;
					// Drops blocks whose world z exceeds 7, that is z > 18 relative to the centre
					// at -11.
					if (Mth.m_14143_(DOME_Z) + z > 7) continue;
					cube(out, Mth.m_14143_(DOME_X) + x, y, Mth.m_14143_(DOME_Z) + z);
				}
		ringQuads = new float[out.size()];
		for (int i = 0; i < ringQuads.length; i++) ringQuads[i] = out.get(i);
	}

	/**
	 * Appends six faces of 13 floats each (78 per block): four corners, then a shade value. Shades
	 * are 1 for the top, 0.5 for the bottom, 0.8 for the z-facing sides and 0.6 for the x-facing
	 * sides.
	 */
	private static void cube(List<Float> out, float x, float y, float z) {
		float[][] faces = {
			{x, y + 1, z, x + 1, y + 1, z, x + 1, y + 1, z + 1, x, y + 1, z + 1, 1},
			{x, y, z, x + 1, y, z, x + 1, y, z + 1, x, y, z + 1, 0.5f},
			{x, y, z, x + 1, y, z, x + 1, y + 1, z, x, y + 1, z, 0.8f},
			{x, y, z + 1, x + 1, y, z + 1, x + 1, y + 1, z + 1, x, y + 1, z + 1, 0.8f},
			{x, y, z, x, y, z + 1, x, y + 1, z + 1, x, y + 1, z, 0.6f},
			{x + 1, y, z, x + 1, y, z + 1, x + 1, y + 1, z + 1, x + 1, y + 1, z, 0.6f}};
		for (float[] f : faces) for (float v : f) out.add(v);
	}

	private static void drawRings() {
		if (ringQuads == null) buildRings();
		TitleGfx.beginRaw(texture(WHITE), false);
		float[] q = ringQuads;
		// Walks the cache in 13-float strides. Shade scales a reddish base, so a top face gets
		// (0.74, 0.58, 0.58).
		for (int i = 0; i < q.length; i += 13) {
			float s = q[i + 12];
			float r = 0.74f * s, g = 0.58f * s;
			TitleGfx.v(q[i], q[i + 1], q[i + 2], 0, 0, r, g, g, 1);
			TitleGfx.v(q[i + 3], q[i + 4], q[i + 5], 1, 0, r, g, g, 1);
			TitleGfx.v(q[i + 6], q[i + 7], q[i + 8], 1, 1, r, g, g, 1);
			TitleGfx.v(q[i + 9], q[i + 10], q[i + 11], 0, 1, r, g, g, 1);
		}
		TitleGfx.end();
	}

	/**
	 * Starts the shared pose from scratch, moves it to the target, turns it by 180 - yaw degrees
	 * and flips it with the (-1, -1, 1) scale. It then shifts by -1.501 so the flipped model
	 * stands on the given height.
	 */
	private static void place(float x, float y, float z, float yaw) {
		POSE.m_166856_();
		POSE.m_252880_(x, y, z);
		POSE.m_252781_(Axis.f_252436_.m_252977_(180 - yaw));
		POSE.m_85841_(-1, -1, 1);
		POSE.m_252880_(0, -1.501f, 0);
	}

	private static void drawShrine() {
		if (!models()) return;
		TitleGfx.beginRaw(texture(SHRINE_TEX), false);
		place(SHRINE_X, -1, SHRINE_Z, 0);
		shrine.m_104306_(POSE, SINK, 15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
		TitleGfx.end();
		TitleGfx.beginRaw(texture(SKULL_TEX), false);
		// Eighteen skulls spaced 20° apart on a radius of 5.5 around the shrine. Each is turned by
		// its own angle so the ring faces consistently; 0.017453292 converts degrees to radians.
		for (int i = 0; i < 18; i++) {
			float a = i * 20f * 0.017453292f;
			place(SHRINE_X + Mth.m_14031_(a) * 5.5f, -1, SHRINE_Z + Mth.m_14089_(a) * 5.5f, i * 20f);
			skull.m_104306_(POSE, SINK, 15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
		}
		TitleGfx.end();
	}

	private static void drawVoidBall() {
		BakedGeoModel model = GeckoLibCache.getBakedModels().get(VOID_GEO);
		// If the model is not yet in GeckoLib's baked cache, nothing is drawn this frame.
		if (model == null) return;
		TitleGfx.beginRaw(texture(VOID_TEX), false);
		Matrix4f root = new Matrix4f().translate(VOID_X, VOID_Y, VOID_Z).scale(5f);
		for (GeoBone bone : model.topLevelBones()) {
			walkVoid(bone, root);
		}
		TitleGfx.end();
	}

	private static void walkVoid(GeoBone bone, Matrix4f parent) {
		// Returning here also skips every child of these bones, because recursion happens only at
		// the end.
		if ("bone2".equals(bone.getName()) || "bone8".equals(bone.getName())) return; // these bones are left out
		Matrix4f m = new Matrix4f(parent);
		BoneSnapshot rest = bone.getInitialSnapshot();
		// Rest rotations from the initial snapshot are preferred, so the ball keeps its bind pose
		// whatever animation state the bone carries. The live rotation is used only when no
		// snapshot exists.
		float rx = rest != null ? rest.getRotX() : bone.getRotX();
		float ry = rest != null ? rest.getRotY() : bone.getRotY();
		float rz = rest != null ? rest.getRotZ() : bone.getRotZ();
		// Pivots are in 1/16-block units. Rotating about a pivot is done by translating to it,
		// rotating in Z, Y, X order, then translating back. Each bone works on a copy of the
		// parent matrix, so siblings do not see each other's rotation.
		float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;
		m.translate(px, py, pz).rotateZ(rz).rotateY(ry).rotateX(rx).translate(-px, -py, -pz);
		for (GeoCube cube : bone.getCubes()) {
			Vec3 cp = cube.pivot(), cr = cube.rotation();
			Matrix4f c = new Matrix4f(m)
				.translate((float) cp.f_82479_ / 16f, (float) cp.f_82480_ / 16f, (float) cp.f_82481_ / 16f)
				.rotateZ((float) cr.f_82481_).rotateY((float) cr.f_82480_).rotateX((float) cr.f_82479_)
				.translate((float) -cp.f_82479_ / 16f, (float) -cp.f_82480_ / 16f, (float) -cp.f_82481_ / 16f);
			for (GeoQuad quad : cube.quads()) {
				if (quad == null) continue;
				for (GeoVertex vertex : quad.vertices()) {
					// V is reused for every vertex; it is transformed in place and its result read
					// immediately.
					c.transformPosition(V.set(vertex.position()));
					// Writes straight into TitleGfx.buf with white colour instead of using
					// TitleGfx.v, so the model's own texture coordinates are kept.
					TitleGfx.buf.m_5483_(V.x, V.y, V.z)
						.m_7421_(vertex.texU(), vertex.texV())
						.m_85950_(1, 1, 1, 1).m_5752_();
				}
			}
		}
		for (GeoBone child : bone.getChildBones()) walkVoid(child, m);
	}

	// ── effects ─────────────────────────────────────────────────

	private static void drawVoidDisc(float t) {
		// a new hole sprite every 6 ticks; the previous one stays until it is 10 ticks old
		float tick = t * 20;
		// Example: at t = 1.0, tick = 20 and newest = 18. The new sprite is 2 ticks old (argument
		// 0.06), and the previous one is 8 ticks old, so it is still drawn (0.24). At tick 22 the
		// previous one would be 10 ticks old and is dropped. The older sprite therefore shows
		// during the first 4 of every 6 ticks.
		float newest = Mth.m_14143_(tick / 6) * 6;
		TitleGfx.beginRaw(texture(HOLE_TEX), false);
		float y = 1.0250001f;
		TitleGfx.sprite(VOID_X, y, VOID_Z, 7, 7, (tick - newest) * 0.03f, 1, 1, 1, 1);
		if (tick - (newest - 6) < 10)
			TitleGfx.sprite(VOID_X, y, VOID_Z, 7, 7, (tick - newest + 6) * 0.03f, 1, 1, 1, 1);
		TitleGfx.end();
	}

	private static void drawSplats(float t) {
		for (int i = 0; i < 12; i++) {
			float period = 4f;
			// Each of the 12 slots cycles every 4 units of t, offset by its own hash. life counts
			// completed cycles and feeds id, so every cycle rolls a new position, size and
			// texture. Example: t = 9 with a hash of 0.25 gives life 2 and age 2.
			int life = Mth.m_14143_(t / period + TitleGfx.hash(i + 40));
			int id = life * 97 + i * 13;
			float age = (t / period + TitleGfx.hash(i + 40) - life) * period;
			// A splat is visible only while age ≤ 2 + 2 * hash, then stays hidden for the rest of
			// its 4-unit cycle.
			if (age > 2.0f + TitleGfx.hash(id + 7) * 2.0f) continue;
			float yaw = (-170f + TitleGfx.hash(id) * 130f) * 0.017453292f;
			float up = TitleGfx.hash(id + 1) * 1.1f;
			// Points lie on a sphere of radius 14 centred at (0.5, 0.5, -7). yaw comes from -170 +
			// 130 * hash degrees, and up from 1.1 * hash radians of elevation.
			float x = 0.5f + Mth.m_14031_(yaw) * Mth.m_14089_(up) * 14f;
			float y = 0.5f + Mth.m_14031_(up) * 14f;
			float z = -7f + Mth.m_14089_(yaw) * Mth.m_14089_(up) * 14f;
			float half = 1.6f + TitleGfx.hash(id + 2) * 1.6f;
			// A batch per splat, because each may use a different texture.
			TitleGfx.beginRaw(texture(SPLATS[(int) (TitleGfx.hash(id + 3) * 8f) & 7]), false);
			TitleGfx.sprite(x, y, z, half, half, 0, 1, 1, 1, 1);
			TitleGfx.end();
		}
	}

	private static void drawDust(float t) {
		// dark red motes rising around the shrine, fading in and out over each cycle
		TitleGfx.begin(TitleGfx.SOFT, true);
		for (int i = 0; i < 40; i++) {
			// Motes are scattered on an ellipse up to 7 wide in x and 4.2 deep in z, centred at z
			// = -13. Each rises from 0 to 3.2 as its phase goes from 0 to 1. Alpha is 0.5 *
			// sin(phase * π), so a mote is invisible at both ends of its climb and peaks at 0.5
			// halfway.
			float a = TitleGfx.hash(i + 900) * 6.2831855f;
			float r = TitleGfx.hash(i + 920) * 7;
			float phase = (t * (0.08f + TitleGfx.hash(i + 940) * 0.1f) + TitleGfx.hash(i + 960)) % 1;
			float size = 0.8f + TitleGfx.hash(i + 980) * 1.2f;
			TitleGfx.sprite(SHRINE_X + Mth.m_14031_(a) * r, phase * 3.2f, -13f + Mth.m_14089_(a) * r * 0.6f,
				size, size, 0, 0.5f, 0, 0, 0.5f * Mth.m_14031_(phase * 3.1415927f));
		}
		TitleGfx.end();
	}

	static void drawSolid(float t, boolean voidAlive) {
		// Floor patches are on exactly when the void is alive, so they appear and vanish with the
		// ball and its effects.
		drawFloor(t, voidAlive);
		drawRings();
		drawShrine();
		if (voidAlive) drawVoidBall();
	}

	static void drawFx(float t, boolean voidAlive) {
		drawDust(t);
		if (voidAlive) {
			drawVoidDisc(t);
			drawSplats(t);
		}
	}

	/** Purple, blue, cyan and red whorls orbiting far behind the shrine. */
	static void drawSwirl(float t) {
		// Duplicate entries weight the pick: purple and blue each 2 of 6, cyan and red each 1 of
		// 6. Math.min(5, ...) keeps the index inside the table.
		float[][] colors = {{0.86f, 0.06f, 0.95f}, {0.86f, 0.06f, 0.95f}, {0.05f, 0.46f, 1f},
			{0.05f, 0.46f, 1f}, {0.1f, 0.8f, 0.98f}, {0.95f, 0.2f, 0.22f}};
		float cx = 6.5f, cy = 9, z = -24;
		TitleGfx.begin(TitleGfx.BAND, true);
		for (int i = 0; i < 70; i++) {
			// Arcs turn at 0.1, 0.15 or 0.2 radians per unit t, by i % 3. Squaring the hash biases
			// radius toward the inner end of 2 to 32, and width grows with radius.
			float a0 = TitleGfx.hash(i + 2000) * 6.2831855f + t * (0.1f + (i % 3) * 0.05f);
			float r0 = 2 + TitleGfx.hash(i + 2010) * TitleGfx.hash(i + 2010) * 30;
			float sweep = 0.25f + TitleGfx.hash(i + 2020) * 0.4f;
			float grow = 0.3f + TitleGfx.hash(i + 2030) * 0.4f;
			float width = 0.3f + r0 * 0.035f;
			float[] c = colors[Math.min(5, (int) (TitleGfx.hash(i + 2040) * 6))];
			// Six segments per arc, spiralling outward by grow. Alpha follows sin(f * π) * 0.9, so
			// every arc fades to zero at both ends.
			for (int s = 0; s < 6; s++) {
				float f0 = s / 6.0f, f1 = (s + 1) / 6.0f;
				float aa = a0 + sweep * f0, ab = a0 + sweep * f1;
				float ra = r0 * (1 + grow * f0), rb = r0 * (1 + grow * f1);
				TitleGfx.ribbon(cx + Mth.m_14089_(aa) * ra, cy + Mth.m_14031_(aa) * ra, z,
					cx + Mth.m_14089_(ab) * rb, cy + Mth.m_14031_(ab) * rb, z, width, width,
					c[0], c[1], c[2], Mth.m_14031_(f0 * 3.1415927f) * 0.9f, Mth.m_14031_(f1 * 3.1415927f) * 0.9f);
			}
		}
		TitleGfx.end();
	}

	// A bent, tapered slash; flat lays it in the XZ plane at height z instead of the XY plane.
	private static void blade(float x0, float y0, float x1, float y1, float bend, float width, float z, boolean flat) {
		// The normal (-dy, dx) is not normalised, so the bend offset scales with the blade's
		// length.
		float nx = -(y1 - y0), ny = x1 - x0;
		for (int i = 0; i < 8; i++) {
			float f0 = i / 8.0f, f1 = (i + 1) / 8.0f;
			float b0 = Mth.m_14031_(f0 * 3.1415927f) * bend, b1 = Mth.m_14031_(f1 * 3.1415927f) * bend;
			float ax = x0 + (x1 - x0) * f0 + nx * b0, ay = y0 + (y1 - y0) * f0 + ny * b0;
			float bx = x0 + (x1 - x0) * f1 + nx * b1, by = y0 + (y1 - y0) * f1 + ny * b1;
			// Width follows sin(f * π), tapering to zero at both tips. Bend uses the same curve,
			// so the midpoint is displaced most.
			float wa = width * Mth.m_14031_(f0 * 3.1415927f), wb = width * Mth.m_14031_(f1 * 3.1415927f);
			if (flat) {
				// In flat mode the second coordinate becomes world z and the given z becomes the
				// height.
				TitleGfx.ribbon(ax, z, ay, bx, z, by, wa, wb, 1, 1, 1, 1, 1);
			} else {
				TitleGfx.ribbon(ax, ay, z, bx, by, z, wa, wb, 1, 1, 1, 1, 1);
			}
		}
	}

	private static final ResourceLocation STONE = new ResourceLocation("minecraft", "textures/block/stone.png");

	static void drawCuts(float t) {
		TitleGfx.beginRaw(texture(WHITE), false);
		// slot / 2 changes every 1/6 of t, re-rolling all six blades at once. Blades stay within
		// ±3.5 in x and ±2 in y on the z = 0 plane.
		int slot = Mth.m_14143_(t * 12);
		for (int i = 0; i < 6; i++) {
			int id = (slot / 2) * 37 + i * 11;
			float x0 = (TitleGfx.hash(id) - 0.5f) * 7, y0 = (TitleGfx.hash(id + 1) - 0.5f) * 4;
			float x1 = (TitleGfx.hash(id + 2) - 0.5f) * 7, y1 = (TitleGfx.hash(id + 3) - 0.5f) * 4;
			blade(x0, y0, x1, y1, (TitleGfx.hash(id + 4) - 0.5f) * 0.5f, 0.03f + TitleGfx.hash(id + 5) * 0.09f, 0, false);
		}
		for (int i = 0; i < 70; i++) {
			float a = TitleGfx.hash(i + 2100) * 6.2831855f;
			// Streaks sit at radius 0.2 to 4.2, moving outward at 0.9 per unit t and wrapping back
			// to the centre.
			float r = 0.2f + ((TitleGfx.hash(i + 2110) + t * 0.9f) % 1) * 4;
			TitleGfx.ribbon(Mth.m_14089_(a) * r, Mth.m_14031_(a) * r, 0, Mth.m_14089_(a) * (r + 0.07f), Mth.m_14031_(a) * (r + 0.07f), 0,
				0.004f, 0.004f, 1, 1, 1, 0.7f, 0.7f);
		}
		TitleGfx.end();
	}

	// Outside view: a stone plaza with the dome as a black hemisphere above it.
	static void drawOutside(float t, float f) {
		TitleGfx.beginRaw(texture(STONE), false);
		// A 160 by 96 plaza of 4-block tiles, centred on the origin.
		for (int x = -80; x < 80; x += 4)
			for (int z = -48; z < 48; z += 4) {
				TitleGfx.v(x, 0, z, 0, 0, 0.72f, 0.72f, 0.72f, 1);
				TitleGfx.v(x + 4, 0, z, 1, 0, 0.72f, 0.72f, 0.72f, 1);
				TitleGfx.v(x + 4, 0, z + 4, 1, 1, 0.72f, 0.72f, 0.72f, 1);
				TitleGfx.v(x, 0, z + 4, 0, 1, 0.72f, 0.72f, 0.72f, 1);
			}
		TitleGfx.end();
		TitleGfx.beginRaw(texture(BLACK), false);
		for (int x = -RADIUS; x < RADIUS; x++)
			for (int z = -RADIUS; z < RADIUS; z++) {
				int d = RADIUS * RADIUS - x * x - z * z;
				if (d <= 0) continue;
				// Each column's top sits at the floor of the square root of 484 - x² - z². At x =
				// z = 0 that gives h = 22, and at x = z = 10 it gives floor(16.85) = 16. The
				// hemisphere is centred on the origin, not on DOME_X/DOME_Z.
				float h = (float) Math.floor(Mth.m_14116_(d));
				TitleGfx.v(x, h, z, 0, 0, 1, 1, 1, 1);
				TitleGfx.v(x + 1, h, z, 1, 0, 1, 1, 1, 1);
				TitleGfx.v(x + 1, h, z + 1, 1, 1, 1, 1, 1, 1);
				TitleGfx.v(x, h, z + 1, 0, 1, 1, 1, 1, 1);
			}
		TitleGfx.end();
		// With depth testing off, the bolts and blades below draw over the hemisphere whatever
		// their distance.
		RenderSystem.disableDepthTest();
		TitleGfx.beginRaw(texture(WHITE), false);
		for (int i = 0; i < 5; i++) { // wandering bolts that grow longer as f rises
			float a = TitleGfx.hash(i + 2200) * 6.2831855f, x = 0, z = 0;
			// f sets the number of 3-block steps each bolt takes. Each step turns by up to ±0.55
			// radians, and a step's hash depends only on bolt and step index, so growing f extends
			// the same path.
			int steps = Mth.m_14167_(f * 8);
			for (int s = 0; s < steps; s++) {
				a += (TitleGfx.hash(i * 17 + s + 2300) - 0.5f) * 1.1f;
				float nx = x + Mth.m_14089_(a) * 3, nz = z + Mth.m_14031_(a) * 3;
				TitleGfx.ribbon(x, 30, z, nx, 30, nz, 0.14f, 0.14f, 1, 1, 1, 1, 1);
				x = nx;
				z = nz;
			}
		}
		// Four flat blades at height 40, re-rolled every 0.2 units of t, spanning ±40 in x and ±28
		// in z.
		int slot = Mth.m_14143_(t * 10);
		for (int i = 0; i < 4; i++) {
			int id = (slot / 2) * 41 + i * 13;
			blade((TitleGfx.hash(id) - 0.5f) * 80, (TitleGfx.hash(id + 1) - 0.5f) * 56,
				(TitleGfx.hash(id + 2) - 0.5f) * 80, (TitleGfx.hash(id + 3) - 0.5f) * 56,
				(TitleGfx.hash(id + 4) - 0.5f) * 0.4f, 0.5f + TitleGfx.hash(id + 5) * 1.2f, 40, true);
		}
		TitleGfx.end();
		RenderSystem.enableDepthTest();
	}

	/** A thin black cut across the fighter's neck with blood droplets falling away. */
	static void drawNeckCut(TitleFigures.Fighter f, float age) {
		// Neck height is 1.46 above the fighter's feet. Drawing 0.3 in front of it, with depth
		// testing off, keeps the cut visible over the model.
		float y = f.y + 1.46f, z = f.z + 0.3f;
		RenderSystem.disableDepthTest();
		TitleGfx.beginRaw(texture(BLACK), false);
		TitleGfx.ribbon(f.x - 0.32f, y + 0.05f, z, f.x + 0.32f, y - 0.05f, z, 0.012f, 0.012f, 1, 1, 1, 1, 1);
		TitleGfx.end();
		// blood droplets flung sideways and falling
		TitleGfx.beginRaw(texture(WHITE), false);
		for (int i = 0; i < 16; i++) {
			float speed = 0.5f + TitleGfx.hash(i + 2400) * 1.2f;
			float drop = TitleGfx.hash(i + 2410) - 0.2f;
			float size = 0.008f + TitleGfx.hash(i + 2420) * 0.02f;
			// Droplets move left at speed and follow drop * age - 1.4 * age². Example: speed 1,
			// drop 0.3, age 0.5 gives an offset of (-0.7, -0.2).
			TitleGfx.sprite(f.x - 0.2f - age * speed, y + drop * age - age * age * 1.4f, z, size, size, 0, 0.5f, 0, 0, 1);
		}
		TitleGfx.end();
		RenderSystem.enableDepthTest();
	}

	/** Slash lines across the fighter plus a particle shower spreading outward. */
	static void drawCutLines(TitleFigures.Fighter f, float t) {
		RenderSystem.disableDepthTest();
		TitleGfx.beginRaw(texture(BLACK), false);
		// Lines re-roll every 0.625 units of t. Angles span only 0 to π because each line extends
		// 7 both ways, which already covers every direction. The offset moves a line up to ±1.3
		// perpendicular to itself.
		int slot = Mth.m_14143_(t * 1.6f);
		float z = f.z + 0.2f, cy = f.y + 1.2f;
		for (int i = 0; i < 7; i++) {
			int id = slot * 53 + i * 17;
			float a = TitleGfx.hash(id) * 3.1415927f, off = (TitleGfx.hash(id + 1) - 0.5f) * 2.6f, len = 7;
			float mx = f.x + Mth.m_14089_(a + 1.57f) * off, my = cy + Mth.m_14031_(a + 1.57f) * off;
			float w = 0.012f + TitleGfx.hash(id + 2) * 0.022f;
			TitleGfx.ribbon(mx - Mth.m_14089_(a) * len, my - Mth.m_14031_(a) * len, z,
				mx + Mth.m_14089_(a) * len, my + Mth.m_14031_(a) * len, z, w, w, 1, 1, 1, 1, 1);
		}
		// particles drifting outward and shrinking over their life
		for (int i = 0; i < 46; i++) {
			// Each particle's life cycles from 0 to 1. Its radius grows from 0.25 while its size
			// shrinks to zero as life nears 1. These sprites share the black-texture batch opened
			// for the lines.
			float life = (t * (0.3f + TitleGfx.hash(i + 2500) * 0.3f) + TitleGfx.hash(i + 2510)) % 1;
			float a = TitleGfx.hash(i + 2520) * 6.2831855f, r = 0.25f + life * (0.8f + TitleGfx.hash(i + 2530));
			float size = (0.02f + TitleGfx.hash(i + 2540) * 0.05f) * (1 - life);
			TitleGfx.sprite(f.x + Mth.m_14089_(a) * r, cy + Mth.m_14031_(a) * r * 0.9f, z, size, size, a, 1, 1, 1, 1);
		}
		TitleGfx.end();
		RenderSystem.enableDepthTest();
	}
}
