/*
 * Queues wheel model draws submitted during a frame, copying each one's pose and the render
 * system's model-view and projection matrices, then replays them together when the level render
 * event reaches AFTER_LEVEL. Draw objects are recycled from a pool indexed by queue position, so
 * steady frames allocate nothing once the pool has grown. The queue is emptied at AFTER_SKY and
 * whenever the client level changes; a level change also resets the GPU timer and the statistics
 * window. CPU time, carrier counts, GPU draw and upload deltas and preparation time reported
 * through prepared accumulate until report logs them and starts a new window.
 */
package com.fensafen.jujutsucraftaddon.client.renderer;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/// Collects wheel draws during the frame and renders them together after the level pass.
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MahoragaWheelRenderQueue {
	private MahoragaWheelRenderQueue() {}

	/**
	 * One queued draw. Its matrices are owned and overwritten in place when the slot is reused,
	 * and clearQueue nulls model so pooled entries hold no model between frames.
	 */
	private static final class Draw {
		StaticMeshModelData.Model model;
		final PoseStack pose = new PoseStack();
		final Matrix4f view = new Matrix4f();
		final Matrix4f projection = new Matrix4f();
		int stage;
		int light;
		int overlay;
	}

	/**
	 * Grows only when the queue outgrows it, so at most 256 entries; queue slot i is always
	 * POOL.get(i).
	 */
	private static final ArrayList<Draw> POOL = new ArrayList<>();
	private static final ArrayList<Draw> QUEUE = new ArrayList<>();
	/**
	 * Shared buffer source for models that do not take the GPU path; it is flushed once after all
	 * queued draws, not per draw.
	 */
	private static final MultiBufferSource.BufferSource FALLBACK =
			MultiBufferSource.m_109898_(new BufferBuilder(256));
	/**
	 * The level the queued draws and statistics belong to; any mismatch with the client's current
	 * level discards both.
	 */
	private static Level level;
	private static long nanos;
	private static long maxNanos;
	private static long draws;
	private static long uploads;
	private static long carriers;
	private static long frames;
	private static long flushes;
	/**
	 * Nanoseconds reported through prepared, added to the next AFTER_LEVEL frame's elapsed time
	 * and zeroed at AFTER_SKY.
	 */
	private static long preparation;
	private static int maxCarriers;
	/**
	 * Counts frames with draws while profiling, so the GPU timer starts only on every fourth one.
	 */
	private static int gpuFrames;
	private static final MahoragaWheelGpuTimer GPU = new MahoragaWheelGpuTimer();

	/// Snapshots the pose and the current model-view and projection matrices; at most 256
	/// draws are queued per frame.
	public static void submit(StaticMeshModelData.Model model, PoseStack source, int stage,
			int light, int overlay) {
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		// A submit that arrives on a new level drops draws queued for the old one before queuing
		// its own.
		if (level != current) {
			clearQueue();
			level = current;
			GPU.clear();
			reset();
		}
		if (QUEUE.size() >= 256)
			return;
		// With 3 pooled draws and 3 queued, a fourth submit adds a new Draw; with 5 pooled it
		// reuses POOL.get(3).
		int slot = QUEUE.size();
		if (slot == POOL.size())
			POOL.add(new Draw());
		Draw draw = POOL.get(slot);
		draw.model = model;
		draw.stage = stage;
		draw.light = light;
		draw.overlay = overlay;
		// Both matrices of the top pose entry are copied into the draw's own stack, because the
		// caller keeps changing its stack after submit returns.
		draw.pose.m_85850_().m_252922_().set(source.m_85850_().m_252922_());
		draw.pose.m_85850_().m_252943_().set(source.m_85850_().m_252943_());
		draw.view.set(RenderSystem.getModelViewMatrix());
		draw.projection.set(RenderSystem.getProjectionMatrix());
		QUEUE.add(draw);
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
			clearQueue();
			preparation = 0L;
			return;
		}
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ != level) {
			clearQueue();
			level = mc.f_91073_;
			GPU.clear();
			reset();
		}
		if (level == null)
			return;
		long started = System.nanoTime();
		boolean fallback = false;
		int count = QUEUE.size();
		boolean debug = MahoragaWheelClientProfiler.enabled();
		if (debug) {
			GPU.poll();
			// gpuFrames values 0, 4 and 8 start a GPU sample; 1 to 3 skip, matching
			// gpuSampleStride=4 in report.
			if (count > 0 && (gpuFrames++ & 3) == 0)
				GPU.begin();
		}
		// The profiler section is popped in finally so an exception cannot leave it open.
		mc.m_91307_().m_6180_("jjkur_wheel");
		try {
			for (Draw draw : QUEUE) {
				long before = draw.model.gpuDraws();
				long beforeUploads = draw.model.gpuUploads();
				fallback |= !draw.model.usesGpu();
				draw.model.renderWheelDeferred(draw.pose, FALLBACK, draw.stage, draw.light,
						draw.overlay, draw.view, draw.projection);
				// The models' counters are cumulative, so the before/after difference is what this
				// one call added.
				draws += draw.model.gpuDraws() - before;
				uploads += draw.model.gpuUploads() - beforeUploads;
			}
			// Flush the shared buffer only when some model drew without the GPU path.
			if (fallback) {
				FALLBACK.m_109911_();
				flushes++;
			}
		} finally {
			GPU.end();
			clearQueue();
			mc.m_91307_().m_7238_();
		}
		// Example: 0.3 ms here plus 0.2 ms from prepared records 0.5 ms. If a draw throws, the
		// finally block still runs but these statistics are not recorded.
		long elapsed = System.nanoTime() - started + preparation;
		preparation = 0L;
		nanos += elapsed;
		maxNanos = Math.max(maxNanos, elapsed);
		frames++;
		carriers += count;
		maxCarriers = Math.max(maxCarriers, count);
		MahoragaWheelClientProfiler.wheel(elapsed, count);
	}

	/**
	 * Unlike reset, also empties the queue, restarts the GPU sampling cadence and adopts the
	 * current level, so the next submit or render does not reset again.
	 */
	static void resetDiagnostics() {
		clearQueue();
		level = Minecraft.m_91087_().f_91073_;
		GPU.clear();
		gpuFrames = 0;
		reset();
	}

	static void warmTimer(boolean debug) {
		if (debug)
			GPU.warm();
	}

	public static void prepared(long elapsed) { preparation += elapsed; }

	static long preparationNanos() { return preparation; }

	/**
	 * Averages divide by max(1, frames), so an empty window logs 0 rather than dividing by zero;
	 * reset then opens a new window.
	 */
	static void report(String extra, double seconds) {
		JujutsucraftaddonMod.LOGGER.info("[MahoragaWheel] client frames={} carriersAvg={} carriersMax={} "
				+ "cpuMsAvg={} cpuMsMax={} draws={} flushes={} cache={} uploads={} vramBytes={} fps={} "
				+ "gpu={} gpuMsAvg={} gpuMsMax={} gpuSamples={} gpuSkipped={} gpuSampleStride=4{}",
				frames, (double) carriers / Math.max(1L, frames), maxCarriers,
				nanos / 1.0e6 / Math.max(1L, frames), maxNanos / 1.0e6, draws, flushes,
				StaticMeshGpuCache.isEnabled(), uploads,
				MahoragaWheelModelData.RELOAD_LISTENER.current().gpuBytes()
						+ MahoragaWheelModelData.ENTITY_LOD.current().gpuBytes()
						+ MahoragaWheelModelData.LOD2.current().gpuBytes(),
				frames / seconds, GPU.supported() ? "timer" : "unsupported", GPU.averageMs(),
				GPU.maximumMs(), GPU.samples(), GPU.skipped(), extra);
		reset();
	}

	private static void clearQueue() { for (Draw draw : QUEUE) draw.model = null; QUEUE.clear(); }
	private static void reset() { GPU.resetWindow(); nanos = maxNanos = draws = uploads = carriers = frames = flushes = 0; maxCarriers = 0; }
}
