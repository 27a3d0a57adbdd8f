/*
 * Draws a wood slam entity as a mass of plank cubes, one per cell from WoodSlamMassMath. Before
 * impact the cells move and spin together; in phase 2 each cell follows its own simulated pose.
 * Block model quads are cached per block state and rebuilt when the model instance changes.
 * Per-entity cell, quad and vertex counts are kept for stats(). Both caches are dropped whenever
 * the client level object differs from the stored one, which render and renderWood each check
 * before emitting.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.entity.WoodSlamEntity;
import com.fensafen.jujutsucraftaddon.util.WoodSlamMassMath;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

public final class WoodSlamRenderer extends EntityRenderer<WoodSlamEntity> {
	/**
	 * The model is kept so mesh() can tell a rebuilt model from the cached one by identity; faces
	 * holds quads per cull direction and general holds the quads fetched with a null direction.
	 */
	private record Mesh(BakedModel model, Map<Direction, List<BakedQuad>> faces, List<BakedQuad> general) {}

	/**
	 * vertices is always quads * 4 because each BakedQuad is four vertices; groupedCells only
	 * grows in the impact phase.
	 */
	public record Stats(int cells, int quads, int vertices, int groupedCells) {}

	private static final BlockState PLANKS = Blocks.f_50705_.m_49966_();
	/**
	 * Cached quads per block state, rebuilt in mesh() when the model instance no longer matches.
	 */
	private static final Map<BlockState, Mesh> MESHES = new HashMap<>();
	/**
	 * Last counts per entity id, kept in insertion order so the oldest key can be evicted first.
	 */
	private static final Map<Integer, Stats> STATS = new LinkedHashMap<>();
	// Level the caches belong to; both caches are dropped when it changes.
	private static Object world;

	/**
	 * Unknown ids, including every id just after a level change cleared the cache, read as
	 * all-zero stats.
	 */
	public static Stats stats(int id) {
		return STATS.getOrDefault(id, new Stats(0, 0, 0, 0));
	}

	/**
	 * Lets other code draw a block state's cached quads with the same level-change reset; the
	 * shell is null, so every face is emitted and the quad count is returned.
	 */
	public static int renderWood(BlockState state, VertexConsumer buffer, PoseStack pose, int light) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (world != level) {
			STATS.clear();
			MESHES.clear();
			world = level;
		}
		return emit(state, buffer, pose, light, null);
	}

	public WoodSlamRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0;
	}

	@Override public ResourceLocation m_5478_(WoodSlamEntity entity) {
		return InventoryMenu.f_39692_;
	}

	@Override public void m_7392_(WoodSlamEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel level = mc.f_91073_;
		if (world != level) {
			STATS.clear();
			MESHES.clear();
			world = level;
		}
		// Entity position interpolated between the previous and current tick by partial; cell
		// positions are taken relative to it because the pose stack is already placed at the
		// entity's rendered position.
		Vec3 tracked = new Vec3(Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()),
			Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()));
		VertexConsumer buffer = buffers.m_6299_(RenderType.m_110451_());
		int cells = 0;
		int quads = 0;
		int grouped = 0;
		CompoundTag data = entity.impactData();
		// Default seed from the UUID halves XORed together; the impact branch replaces it with the
		// stored Seed so every client scatters the cells the same way.
		long seed = entity.m_20148_().getMostSignificantBits() ^ entity.m_20148_().getLeastSignificantBits();
		double time = (double) entity.m_9236_().m_46467_() + partial;
		if (entity.phase() == 2) {
			// Impact phase: every cell follows its own simulated pose in world space.
			CompoundTag d = entity.impactData();
			// Ticks since the stored impact Time, e.g. game time 105, partial 0.5, Time 100 gives
			// age 5.5; a negative age or a zero alpha draws nothing.
			double age = (double) entity.m_9236_().m_46467_() + partial - d.m_128454_("Time");
			double alpha = WoodSlamMassMath.fade(age, d.m_128451_("Life"), d.m_128459_("FadeTicks"));
			if (age >= 0 && alpha > 0) {
				double[] center = {d.m_128459_("MassX"), d.m_128459_("MassY"), d.m_128459_("MassZ")};
				seed = d.m_128454_("Seed");
				for (WoodSlamMassMath.Cell cell : WoodSlamMassMath.cells(d.m_128459_("MassSize"))) {
					WoodSlamMassMath.CellLook look = WoodSlamMassMath.look(cell, seed, d.m_128454_("Time"), d.m_128459_("CellSeam"),
						d.m_128459_("CellInset"), d.m_128459_("CellWobble"));
					// Base pose from the physics inputs, then renderPose layers the visual
					// opening, dropping and sinking on top of it.
					WoodSlamMassMath.Pose base = WoodSlamMassMath.pose(cell, center, seed, d.m_128459_("Yaw"), entity.charge(), age,
						d.m_128459_("GroundY"), d.m_128459_("Speed"), d.m_128459_("Gravity"), d.m_128459_("Drag"));
					WoodSlamMassMath.Pose part = WoodSlamMassMath.renderPose(cell, seed, base, look, d.m_128459_("Yaw"), age,
						d.m_128459_("GroundY"), alpha, d.m_128459_("EarlyOpen"), d.m_128459_("EarlyDrop"), d.m_128459_("EndSink"));
					pose.m_85836_();
					// Cell poses are in world space, so the tracked position is subtracted to make
					// them relative to the entity's origin.
					pose.m_85837_(part.x() - tracked.f_82479_, part.y() - tracked.f_82480_, part.z() - tracked.f_82481_);
					// Yaw is applied first, then tiltX, then tiltZ; swapping the order gives a
					// different orientation.
					pose.m_252781_(Axis.f_252436_.m_252977_((float)part.yaw()));
					pose.m_252781_(Axis.f_252529_.m_252977_((float)part.tiltX()));
					pose.m_252781_(Axis.f_252403_.m_252977_((float)part.tiltZ()));
					// Scaling by alpha shrinks each cell toward nothing as it fades out.
					double scale = WoodSlamMassMath.renderScale(look, age) * alpha;
					pose.m_85841_((float)(cell.sx() * scale), (float)(cell.sy() * scale), (float)(cell.sz() * scale));
					// Applied after scaling, this centers the unit block model on the cell origin
					// at the cell's scaled size.
					pose.m_85837_(-0.5, -0.5, -0.5);
					quads += emit(PLANKS, buffer, pose, light, null);
					pose.m_85849_();
					cells++;
					if (part.grouped()) grouped++;
				}
			}
		} else {
			// Before impact the mass moves and spins as one block around its visual position.
			Vec3 offset = entity.visualPosition(partial).m_82546_(tracked);
			pose.m_85836_();
			pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
			pose.m_252781_(Axis.f_252436_.m_252977_(entity.spin(partial) % 360));
			for (WoodSlamMassMath.Cell cell : WoodSlamMassMath.cells(entity.visualSize(partial))) {
				WoodSlamMassMath.CellLook look = WoodSlamMassMath.look(cell, seed, time, data.m_128459_("CellSeam"),
					data.m_128459_("CellInset"), data.m_128459_("CellWobble"));
				pose.m_85836_();
				// The cell offset plus its per-cell jitter sits inside the spun frame, so the
				// whole mass rotates as one piece.
				pose.m_85837_(cell.x() + look.x(), cell.y() + look.y(), cell.z() + look.z());
				pose.m_85841_((float)(cell.sx() * look.scale()), (float)(cell.sy() * look.scale()), (float)(cell.sz() * look.scale()));
				pose.m_85837_(-0.5, -0.5, -0.5);
				quads += emit(PLANKS, buffer, pose, light, null);
				pose.m_85849_();
				cells++;
			}
			// Pops the frame pushed before the spin, leaving the stack as it was received.
			pose.m_85849_();
		}
		STATS.put(entity.m_19879_(), new Stats(cells, quads, quads * 4, grouped));
		// Keep only the most recent entries.
		while (STATS.size() > 128) STATS.remove(STATS.keySet().iterator().next());
		super.m_7392_(entity, yaw, partial, pose, buffers, light);
	}

	/**
	 * The fixed random seed 42 makes models with random variants give the same quads on every
	 * rebuild; List.copyOf keeps snapshots of the quad lists.
	 */
	private static Mesh mesh(BlockState state) {
		BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
		Mesh cached = MESHES.get(state);
		if (cached != null && cached.model() == model) return cached;
		Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
		for (Direction direction : Direction.values()) {
			faces.put(direction, List.copyOf(model.getQuads(state, direction, RandomSource.m_216335_(42), ModelData.EMPTY, RenderType.m_110451_())));
		}
		Mesh result = new Mesh(model, faces, List.copyOf(model.getQuads(state, null, RandomSource.m_216335_(42), ModelData.EMPTY, RenderType.m_110451_())));
		MESHES.put(state, result);
		return result;
	}

	/**
	 * Returns the number of quads written; with one quad per face and no general quads that is 6,
	 * recorded as 24 vertices.
	 */
	private static int emit(BlockState state, VertexConsumer buffer, PoseStack pose, int light, WoodSlamMassMath.Cell shell) {
		Mesh mesh = mesh(state);
		int count = 0;
		for (Direction direction : Direction.values()) {
			// Maps the face axis to the index surface() expects: X is 0, Y is 1, Z is 2.
			int axis = direction.m_122434_() == Direction.Axis.X ? 0 : direction.m_122434_() == Direction.Axis.Y ? 1 : 2;
			if (shell != null && !WoodSlamMassMath.surface(shell, axis, direction.m_122421_() == Direction.AxisDirection.POSITIVE)) continue;
			// Fixed directional shading per face.
			float shade = direction == Direction.UP ? 1 : direction == Direction.DOWN ? 0.5f
				: direction.m_122434_() == Direction.Axis.Z ? 0.8f : 0.6f;
			for (BakedQuad quad : mesh.faces().get(direction)) {
				buffer.m_85987_(pose.m_85850_(), quad, shade, shade, shade, light, OverlayTexture.f_118083_);
				count++;
			}
		}
		// Quads without a cull face get no directional shading.
		for (BakedQuad quad : mesh.general()) {
			buffer.m_85987_(pose.m_85850_(), quad, 1, 1, 1, light, OverlayTexture.f_118083_);
			count++;
		}
		return count;
	}
}
