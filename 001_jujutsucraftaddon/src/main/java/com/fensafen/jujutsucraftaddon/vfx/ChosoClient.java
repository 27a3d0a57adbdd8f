/*
 * Draws client-side blood effects for a set of entities, found by registry-id suffix or through
 * the static entry points converge, pierce, redScale, bloodWater and wing. The client tick handler
 * advances shared static state: per-entity maps keyed by entity id, a global list of falling drops
 * and a list of ground stains, all timed against the ticks counter. A falling drop that enters a
 * solid cell may become a stain. The level-render handler adds one closure to BlueFx.QUEUE, and
 * that closure draws every effect from the same state. While anything is active, lastActive and
 * lastAt keep certain named particle classes hidden around the most recent activity.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Client-side Choso effects: Slicing Exorcism sawheads, blood balls, Piercing Blood,
 * the blood wave, red scale, wings and blood bullets, plus the drops and stains they leave.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class ChosoClient {
	/**
	 * Holds only static state and handlers; no instance is ever made.
	 */
	private ChosoClient() {
	}

	/** Ticks a wing stays after its last sign. */
	static final int WING_KEEP = 25;
	/**
	 * WING_DRIP is the tick period of the back drips in tickWings. WING_GROW and WING_KICK are the
	 * tick lengths of the wing grow-in and of the shot recoil in WingLayer. WING_ROWS and
	 * WING_SIDES set the grid of each blade mesh.
	 */
	static final int WING_DRIP = 7, WING_GROW = 12, WING_KICK = 6, WING_ROWS = 14, WING_SIDES = 4;
	/**
	 * SHOT_TRAIL caps the positions kept per bullet. SHOT_SMOOTH is the number of resampled points
	 * per path segment in shot. SHOT_FADE is how many ticks a vanished bullet's trail stays before
	 * removal.
	 */
	static final int SHOT_TRAIL = 14, SHOT_SMOOTH = 3, SHOT_FADE = 8;
	/**
	 * Number of drops thrown back when a tracked bullet disappears.
	 */
	static final int SHOT_SPLASH = 16;
	/**
	 * WAVE_KEEP is how long a blood-water mark lasts and WAVE_STALL how many ticks a wave may go
	 * without advancing. WAVE_ROWS and WAVE_COLS set the surface mesh, and WAVE_SPRAY is the
	 * number of drops per growing tick.
	 */
	static final int WAVE_KEEP = 12, WAVE_STALL = 4, WAVE_ROWS = 36, WAVE_COLS = 56, WAVE_SPRAY = 16;
	/**
	 * Upper bound on ground stains laid per tick by a growing wave, and further limited by
	 * MAX_STAINS.
	 */
	static final int WAVE_POOLS = 5;
	/**
	 * Life spans in ticks for red-scale marks, steam wisps and blood-ball bursts, plus the burst's
	 * drop, spike and ring counts.
	 */
	static final int SCALE_KEEP = 12, STEAM_LIFE = 22, NOVA_DROPS = 45, NOVA_LIFE = 16, NOVA_SPIKES = 16, NOVA_RINGS = 3;
	/**
	 * RED_TICKS is the length of the red screen grade after a burst. PIERCE_TAIL is how long a
	 * Pierce survives without a message, and it is also its fade length.
	 */
	static final int RED_TICKS = 6, PIERCE_TAIL = 6;
	/**
	 * Streak count and duration in ticks of the splash drawn where a beam hits.
	 */
	static final int SPLASH = 9, SPLASH_TICKS = 7;
	/**
	 * DARK_TICKS is the beam screen-grade length. SPECKS is the number of orbiting streaks per
	 * blood ball, ARCS the ribbons per swirl, SICKLE_STEPS the segments per ribbon and GHOSTS the
	 * trailing swirls behind a thrown sawhead.
	 */
	static final int DARK_TICKS = 4, SPECKS = 4, ARCS = 11, SICKLE_STEPS = 22, GHOSTS = 2;
	/**
	 * BURST_TICKS is the life of a vanish flash, and TRAIL caps the positions kept per flying
	 * sawhead.
	 */
	static final int BURST_TICKS = 8, TRAIL = 9;
	/**
	 * Hard caps checked before every drop and stain is added; new ones are dropped silently once
	 * full. Stains expire STAIN_LIFE ticks after they are made.
	 */
	static final int MAX_DROPS = 700, MAX_STAINS = 600, STAIN_LIFE = 100;
	/** Ticks after the last activity during which the mod's own particles stay hidden. */
	static final int HIDE_AFTER = 30;
	/**
	 * Ticks a resting sawhead takes to grow from CHARGE_MIN to CHARGE_MAX.
	 */
	static final int CHARGE_GROW = 25;
	/**
	 * SHOT_NEAR is the camera distance below which bullet trails thin. SHOT_ORIGIN is the largest
	 * distance from a winged owner at which a new bullet is adopted.
	 */
	static final double SHOT_NEAR = 4.0, SHOT_ORIGIN = 6.0;
	/**
	 * WING_HUM is the fast flutter frequency per tick. The WING_ROOT values place each blade's
	 * root in the body part's model space, mirrored in x per side.
	 */
	static final double WING_HUM = 1.9, WING_ROOT_X = 0.08, WING_ROOT_Y = 0.2, WING_ROOT_Z = 0.13;
	static final double SHOT_HEAD = 0.6;
	/**
	 * WAVE_HEIGHT is the full crest height in blocks. A water entity must move at least
	 * WAVE_MIN_SPEED per tick to push the front. The wave's half-arc angle stays between the two
	 * HALF bounds, in radians.
	 */
	static final double WAVE_HEIGHT = 3.6, WAVE_MIN_SPEED = 0.15, WAVE_MIN_HALF = 0.35, WAVE_MAX_HALF = 1.05;
	/**
	 * Per-tick factors for a collapsing wave (power and speed), and the margin by which the front
	 * must beat the radius to count as advancing.
	 */
	static final double WAVE_COLLAPSE = 0.82, WAVE_DRAG = 0.85, WAVE_ADVANCE = 1.0;
	/**
	 * How far behind the radius the front may lag and still feed growth, and the highest a water
	 * entity may be above the motion-blocking heightmap to count.
	 */
	static final double WAVE_FRONT_GAP = 3.0, WAVE_MAX_AIR = 3.5;
	/**
	 * RADIUS is a flying sawhead's full radius, and SPIN its angular speed per tick. ROLL and FACE
	 * tilt the spin axis, as shown in normal.
	 */
	static final double RADIUS = 2.8, SPIN = 0.85, ROLL = 0.3, FACE = 0.32;
	static final double CHARGE_MIN = 0.15, CHARGE_MAX = 0.6;
	static final double CORE_SIZE = 0.17;
	static final double BALL_RADIUS = 0.2, HAND_RADIUS = 0.1;
	static final double BEAM_OUTER = 0.075, BEAM_INNER = 0.034;
	static final double HEAD_SIZE = 1.9;
	static final float KICK_TICKS = 5F;
	/** How far the beam arms swing inward (radians). */
	static final float ARM_IN = 0.42F;

	/**
	 * Packed colours handed to vert, BlueFx.tube and GojoFx.lerpColor.
	 */
	static final int EDGE = 0x470306;
	static final int CORE = 0xB5141A;
	static final int BODY = 0xA80F16;
	static final int SHADOW = 0x4C0408;
	static final int RIMLIGHT = 0xDC1F24;
	static final int GLINT = 0xFFC4BC;
	static final int BEAM_HOT = 0xF2201F;
	static final int DROP_COL = 0x700009;
	static final int STAIN_COL = 0x3C0005;
	static final int STAIN_WET = 0x5E0207;
	static final int STAIN_SHEEN = 0xB0262A;
	static final int BLOOD_DEEP = 0x240003;
	static final int BLOOD_MID = 0x6A0308;
	static final int BLOOD_LIT = 0xA80C12;

	/** Particle classes hidden near active effects. */
	static final Set<String> HIDE = Set.of("DustParticle", "CritParticle", "HugeExplosionParticle",
			"HugeExplosionSeedParticle", "ExplodeParticle", "PlayerCloudParticle", "ParticleBloodRedParticle",
			"ParticleRedParticle", "ParticleBlood2Particle");

	/**
	 * State for one sawhead entity. now and old are the last two tick positions, used for
	 * interpolation. path holds up to TRAIL positions once it is flying. born and thrown are the
	 * ticks it was first seen and first flew. seen is cleared every tick to detect a vanished
	 * entity.
	 */
	static final class Saw {
		final ArrayDeque<Vec3> path = new ArrayDeque<>();
		Vec3 now;
		Vec3 old;
		Vec3 look = new Vec3(0, 0, 1);
		int born;
		int thrown;
		boolean seen;
		boolean flying;
	}

	/**
	 * One falling blood drop. old is last tick's position for interpolation, v is its per-tick
	 * velocity and age its tick count; stepDrops ends it after 50 ticks or on contact with a solid
	 * cell.
	 */
	static final class Drop {
		Vec3 p;
		Vec3 old;
		Vec3 v;
		final double size;
		int age;

		Drop(Vec3 position, Vec3 velocity, double size) {
			p = position;
			old = position;
			v = velocity;
			this.size = size;
		}
	}

	/**
	 * A ground puddle: centre, radius, the tick it was made (which drives its fade) and a seed for
	 * its wobbly edge.
	 */
	record Stain(Vec3 p, double r, int born, int seed) {
	}

	/**
	 * Keyed by entity id, filled and pruned each tick by the world scan in tick.
	 */
	static final Map<Integer, Saw> SAWS = new HashMap<>();
	/** owner -> {born, count}; the count drives the size. */
	static final Map<Integer, int[]> CONVERGING = new HashMap<>();
	/**
	 * Shared by every emitter; only drop() adds to it, and only below MAX_DROPS.
	 */
	static final List<Drop> DROPS = new ArrayList<>();
	static final List<Stain> STAINS = new ArrayList<>();
	/**
	 * The birth tick is stored in the x component of the second vector and read back with an int
	 * cast.
	 */
	static final List<Vec3[]> FLASHES = new ArrayList<>(); // {at, birth tick, axis}: an exorcism burst
	/**
	 * Counts client ticks only while a world exists, effects are on and the game is not paused;
	 * every timer in this class compares against it.
	 */
	static int ticks;
	/**
	 * Starting far in the past keeps hideJjc idle until something actually happens, since ticks
	 * minus -1000 is well over HIDE_AFTER.
	 */
	static int lastActive = -1000;
	static Vec3 lastAt = Vec3.f_82478_;

	/**
	 * Called once per tick of convergence; an entry not refreshed for more than 2 ticks is dropped
	 * in tick, and cnt sets the growing sphere's size.
	 */
	static void converge(int owner, int cnt) {
		CONVERGING.put(owner, new int[] {ticks, cnt});
	}

	/**
	 * Sawheads are recognised purely by the suffix of GraniteClient.typeId, so any entity type
	 * ending this way counts.
	 */
	static boolean saw(Entity entity) {
		return GraniteClient.typeId(entity).endsWith("slicing_exorcism");
	}

	static boolean bloodBall(Entity entity) {
		return GraniteClient.typeId(entity).endsWith("blood_ball");
	}

	/** Sawheads and blood balls are drawn as effects only; their own models never render. */
	@SubscribeEvent
	public static void hide(RenderLivingEvent.Pre<?, ?> event) {
		if (VfxJjkuAddon.VFX_ENABLED.get() && (saw(event.getEntity()) || bloodBall(event.getEntity())))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Both tick phases fire; using only END makes the state advance once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		restoreArmor(); // belt-and-braces against a render frame that skipped the Post event
		Minecraft mc = Minecraft.m_91087_();
		// With no world or with effects off, every map and list is emptied so nothing stale draws
		// once effects come back; ticks itself is kept.
		if (mc.f_91073_ == null || !VfxJjkuAddon.VFX_ENABLED.get()) {
			WINGS.clear();
			SHOTS.clear();
			BLOOD_WATER.clear();
			WAVES.clear();
			RED_SCALE.clear();
			STEAM.clear();
			NOVAS.clear();
			BLOWN.clear();
			PIERCES.clear();
			CONVERGING.clear();
			SAWS.clear();
			DROPS.clear();
			STAINS.clear();
			FLASHES.clear();
			return;
		}
		// While paused nothing advances and ticks stays frozen, so every fade holds still.
		if (mc.m_91104_())
			return;
		ticks++;
		// Drops entries older than 2 ticks, entries whose owner is gone and entries whose owner
		// passes GojoClient.technique with 6.0. This guarantees that the owner looked up in the
		// loop below is never null.
		CONVERGING.entrySet().removeIf(en -> ticks - en.getValue()[0] > 2
				|| mc.f_91073_.m_6815_(en.getKey()) == null || GojoClient.technique(mc.f_91073_.m_6815_(en.getKey()), 6.0));
		for (int id : CONVERGING.keySet()) {
			Entity owner = mc.f_91073_.m_6815_(id);
			lastActive = ticks;
			lastAt = owner.m_20182_();
			// Every third tick a slow drip falls from in front of the owner, just under where
			// converging draws the sphere.
			if (ticks % 3 == 0)
				drop(owner.m_20182_().m_82549_(owner.m_20252_(1f).m_82490_(0.6 + owner.m_20205_())).m_82520_(0, owner.m_20206_() * 0.75 - 0.1, 0),
						new Vec3(0, -0.02, 0), 0.01);
		}
		// The subsystem ticks run after ticks++, so any state they touch this tick is stamped with
		// the new tick.
		tickPierces(mc);
		tickNovas(mc);
		tickRedScale(mc);
		tickWaves(mc);
		tickWings(mc);
		// seen is cleared before the scan and set again for every sawhead found; those left unseen
		// are handled by the removeIf below.
		for (Saw saw : SAWS.values())
			saw.seen = false;
		for (Entity entity : mc.f_91073_.m_104735_()) {
			// A slow drip from each blood ball.
			if (bloodBall(entity) && ((ticks + entity.m_19879_()) % 9 == 0))
				drop(entity.m_20318_(1f).m_82520_(0, entity.m_20206_() * 0.5 - 0.2, 0), new Vec3(0, -0.02, 0), 0.012);
			if (!saw(entity))
				continue;
			Saw saw = SAWS.computeIfAbsent(entity.m_19879_(), i -> new Saw());
			// A sawhead is tracked at half its height, not at its feet.
			Vec3 at = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0);
			// On first sighting now and born are set together, so old equals now and the first
			// step shows no motion.
			if (saw.now == null) {
				saw.now = at;
				saw.born = ticks;
			}
			saw.old = saw.now;
			saw.now = at;
			saw.seen = true;
			saw.look = entity.m_20252_(1f);
			// A jump of more than 0.9 blocks in one tick marks the throw; for example, a 1.2-block
			// step sets flying and records thrown. flying is never cleared afterwards.
			if (!saw.flying && at.m_82554_(saw.old) > 0.9) {
				saw.flying = true;
				saw.thrown = ticks;
			}
			// The path fills only while flying, so a resting sawhead's direction falls back to its
			// look vector in dir.
			if (saw.flying) {
				saw.path.addLast(at);
				if (saw.path.size() > TRAIL)
					saw.path.removeFirst();
				spray(mc, saw, at);
			}
			lastActive = ticks;
			lastAt = at;
		}
		// Vanished Sawheads burst where last seen.
		SAWS.values().removeIf(saw -> {
			// Only flying sawheads burst when they vanish; a resting one is dropped without
			// effect.
			if (saw.seen)
				return false;
			if (saw.flying)
				burst(saw, 45, 0.8);
			return true;
		});
		// Drops are stepped after every emitter has run, so drops made this tick already move
		// once.
		stepDrops(mc);
		STAINS.removeIf(stain -> ticks - stain.born() > STAIN_LIFE);
		// Flashes outlive their drawn fade by at most one tick, since the render loop already
		// skips amt of 1 or more.
		FLASHES.removeIf(flash -> ticks - (int) flash[1].f_82479_ > BURST_TICKS);
		// Also called at AFTER_SKY in render, so particles added between ticks are handled too.
		hideJjc(mc);
	}

	/** The flying Sawhead: blood peeling off its rim, and a spray from every body it is hurting. */
	private static void spray(Minecraft mc, Saw saw, Vec3 at) {
		// The spin axis comes from normal, and the first two vectors of GojoFx.basis(up) serve as
		// the disc's in-plane axes.
		Vec3 dir = dir(saw);
		Vec3 up = normal(saw, dir);
		Vec3[] B = GojoFx.basis(up);
		// Droplets peeling off the spinning blood film, tangential plus outward.
		for (int n = 0; n < 2; n++) {
			// Two droplets per tick, each at an angle hashed from the tick, so the spots move
			// around the rim.
			double a = DomainClient.hash(ticks + n * 37, 820) * Math.PI * 2;
			Vec3 out = B[0].m_82490_(Math.cos(a)).m_82549_(B[1].m_82490_(Math.sin(a)));
			Vec3 tangent = up.m_82537_(out);
			// A drop starts 2.52 blocks out (0.9 of RADIUS), moving along the rim tangent with a
			// little outward and forward push, so it peels off like spray from a spinning edge.
			drop(at.m_82549_(out.m_82490_(2.52)), tangent.m_82490_(0.3 + 0.3 * DomainClient.hash(ticks + n, 821)).m_82549_(out.m_82490_(0.1)).m_82549_(dir.m_82490_(0.25)), 0.018 + 0.025 * DomainClient.hash(ticks + n, 822));
		}
		// Looks within 4 blocks for mobs and players other than sawheads whose f_20916_ is at
		// least 9.
		for (LivingEntity body : mc.f_91073_.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(4), e -> (e instanceof Mob || e instanceof Player) && !saw(e) && e.f_20916_ >= 9)) {
			Vec3 chest = body.m_20182_().m_82520_(0, body.m_20206_() * 0.6, 0);
			// Sixteen drops per body per tick, thrown from 0.6 of its height, scattered and
			// carried along the sawhead's direction with a small upward lift.
			for (int n = 0; n < 16; n++) {
				int id = ticks * 31 + body.m_19879_() + n * 7;
				drop(chest, DomainClient.hashDir(id, 823).m_82490_(0.2 + 0.35 * DomainClient.hash(id, 824)).m_82549_(dir.m_82490_(0.35)).m_82520_(0, 0.12, 0), 0.018 + 0.03 * DomainClient.hash(id, 825));
			}
		}
	}

	/** A burst of drops plus a flash of the swirl where the Sawhead vanished. */
	private static void burst(Saw saw, int amount, double power) {
		Vec3 at = saw.now;
		// The flash records the current axis, so the burst swirl keeps the plane the sawhead had
		// when it vanished.
		FLASHES.add(new Vec3[] {at, new Vec3(ticks, 0, 0), normal(saw, dir(saw))});
		for (int i = 0; i < amount; i++) {
			// Directions and speeds are hashed from tick and index; power scales speed between 25%
			// and 100%, and sizes range from 0.018 to 0.058.
			int id = ticks * 13 + i * 7;
			drop(at, DomainClient.hashDir(id, 826).m_82490_(power * (0.25 + 0.75 * DomainClient.hash(id, 827))).m_82520_(0, 0.15, 0), 0.018 + 0.04 * DomainClient.hash(id, 828));
		}
	}

	/**
	 * Above MAX_DROPS a new drop is discarded without notice.
	 */
	private static void drop(Vec3 at, Vec3 velocity, double size) {
		if (DROPS.size() < MAX_DROPS)
			DROPS.add(new Drop(at, velocity, size));
	}

	/**
	 * Each tick saves old for interpolation, damps velocity by 0.97 and adds 0.055 of gravity.
	 * Starting still, v.y goes 0, -0.055, then about -0.108. If the cell the drop would enter has
	 * a non-empty collision shape, the drop dies there. Drops larger than 0.03 leave a stain six
	 * times their size, so a 0.04 drop leaves a 0.24-radius puddle.
	 */
	private static void stepDrops(Minecraft mc) {
		DROPS.removeIf(drop -> {
			drop.old = drop.p;
			drop.age++;
			drop.v = drop.v.m_82490_(0.97).m_82520_(0, -0.055, 0);
			Vec3 next = drop.p.m_82549_(drop.v);
			BlockPos cell = BlockPos.m_274446_(next);
			if (!mc.f_91073_.m_8055_(cell).m_60812_(mc.f_91073_, cell).m_83281_()) {
				if (drop.size > 0.03 && STAINS.size() < MAX_STAINS)
					STAINS.add(new Stain(new Vec3(next.f_82479_, cell.m_123342_() + 1.03, next.f_82481_), drop.size * 6, ticks, ticks * 17 + drop.age));
				return true;
			}
			drop.p = next;
			// Drops that never land expire after 50 ticks.
			return drop.age > 50;
		});
	}

	/** Hides the listed particles near the last activity while effects are running. */
	private static void hideJjc(Minecraft mc) {
		// Runs only within HIDE_AFTER ticks of the last activity. 4900 is 70 squared, so only
		// matching particles within 70 blocks of lastAt are hidden.
		if (VfxJjkuAddon.VFX_ENABLED.get() && ticks - lastActive <= HIDE_AFTER) {
			GraniteClient.eachParticle(mc, particle -> {
				if (HIDE.contains(particle.getClass().getSimpleName()) && particle.m_107277_().m_82399_().m_82557_(lastAt) < 4900)
					particle.m_6569_(0f).m_107274_();
			});
		}
	}

	/** Direction of travel; falls back to the aim when the saw is standing still. */
	static Vec3 dir(Saw saw) {
		// Compares now with the oldest kept path point, up to TRAIL ticks back, which smooths the
		// heading. Below a squared length of 1e-4 (0.01 blocks) it falls back to look.
		Vec3 against = saw.path.isEmpty() ? saw.now : saw.path.peekFirst();
		Vec3 along = saw.now.m_82546_(against);
		return along.m_82556_() < 1e-4 ? saw.look : along.m_82541_();
	}

	/** The spin axis: tilted off the direction of travel, never quite along it. */
	static Vec3 normal(Saw saw, Vec3 dir) {
		// side is perpendicular to travel; if travel is vertical the cross product vanishes and
		// the x axis stands in.
		Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
		side = side.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
		Vec3 up = side.m_82537_(dir).m_82541_();
		// Blends the up vector and side with a backward lean, then normalises. Because up and side
		// are perpendicular to dir, the unnormalised result has a dir component of exactly -0.32;
		// after normalising by about 1.05, the axis still leans back by about 0.305.
		return up.m_82490_(Math.cos(ROLL)).m_82549_(side.m_82490_(Math.sin(ROLL))).m_82549_(dir.m_82490_(-FACE)).m_82541_();
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Running hideJjc at this stage as well as on tick also covers particles added since the
		// last client tick, before the particle stage draws.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY)
			hideJjc(Minecraft.m_91087_());
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		// Pose stack and camera position are captured now and reused inside the queued closure.
		GojoFx.Frame f = new GojoFx.Frame(event.getPoseStack(), event.getCamera().m_90583_());
		float pt = event.getPartialTick();
		// The list of Saw objects is copied here; the objects themselves stay shared, and every
		// other collection is read live inside the closure.
		List<Saw> saws = List.copyOf(SAWS.values());
		// Nothing is drawn in this event itself; drawing happens whenever BlueFx.QUEUE runs the
		// closure.
		BlueFx.QUEUE.add(() -> {
			// Brief screen grades for a bursting blood ball and a fresh beam.
			for (Nova nova : NOVAS) {
				// Strength falls linearly over RED_TICKS and is scaled by BlueFx.sight of the
				// distance. Three ticks after a burst it is 0.75 × (1 - 3/6) = 0.375 before that
				// factor.
				if (ticks - nova.born() < RED_TICKS)
					BlueFx.grade(f, 0.75f * (1f - ((ticks - nova.born()) + pt) / (float) RED_TICKS) * BlueFx.sight(f.cam().m_82554_(nova.at())), 0.85f, 0.1f, 0.12f);
			}
			for (Pierce pierce : PIERCES.values())
				if (pierce.beamBorn >= 0 && ticks - pierce.beamBorn < DARK_TICKS)
					BlueFx.grade(f, 0.6f * (1f - ((ticks - pierce.beamBorn) + pt) / (float) DARK_TICKS) * BlueFx.sight(f.cam().m_82554_(pierce.from)), 0.3f, 0.38f, 0.48f);
			// The blood wave is drawn with depth writes so its surface occludes itself.
			if (!WAVES.isEmpty()) {
				// Depth writes are on only for the wave pass and are turned off again before the
				// shared buffer, so the other effects do not occlude each other.
				RenderSystem.depthMask(true);
				BufferBuilder wb = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
				for (Wave wave : WAVES.values())
					wave(wb, f, wave, pt);
				BlueFx.end(wb);
				RenderSystem.depthMask(false);
			}
			// Every other effect shares this one buffer, drawn in order from stains first to drops
			// last.
			BufferBuilder b = BlueFx.begin(BlueFx.alpha, BlueFx.GLOW);
			Minecraft mc = Minecraft.m_91087_();
			for (Stain stain : STAINS)
				stain(b, f, stain, pt);
			for (Map.Entry<Integer, int[]> en : CONVERGING.entrySet()) {
				Entity owner = mc.f_91073_.m_6815_(en.getKey());
				// The owner can be missing here because converging entries are pruned only on
				// tick.
				if (owner != null)
					converging(b, f, owner, en.getValue()[1], pt);
			}
			for (Entity entity : mc.f_91073_.m_104735_())
				if (bloodBall(entity) && entity.m_6084_())
					ball(b, f, entity, pt);
			for (Nova nova : NOVAS)
				nova(b, f, nova, pt);
			for (Steam puff : STEAM)
				steam(b, f, puff, pt);
			for (Shot shot : SHOTS.values())
				shot(b, f, shot, pt);
			for (Map.Entry<Integer, Pierce> en : PIERCES.entrySet())
				drawPierce(b, f, mc.f_91073_.m_6815_(en.getKey()), en.getValue(), pt);
			for (Saw saw : saws)
				if (saw.now != null && saw.old != null)
					saw(b, f, saw, pt);
			for (Vec3[] flash : FLASHES) {
				// Fraction of the flash's life; at 4 ticks of 8 it is 0.5, giving a radius of 2.8
				// × 1.65 = 4.62 and half-thickness ribbons.
				float amt = (ticks - (float) flash[1].f_82479_ + pt) / (float) BURST_TICKS;
				if (amt < 1)
					swirl(b, f, flash[0], flash[2], RADIUS * (1 + 1.3 * amt), (int) flash[1].f_82479_, 1 - amt);
			}
			for (Drop drop : DROPS)
				droplet(b, f, drop, pt);
			BlueFx.end(b);
		});
	}

	/**
	 * Resting: grows from CHARGE_MIN to CHARGE_MAX over CHARGE_GROW ticks, so 10 ticks gives 0.15
	 * + 0.45 × 0.4 = 0.33. Flying: grows to RADIUS within 3 ticks of the throw, so 1.5 ticks gives
	 * 0.6 + 2.2 × 0.5 = 1.7.
	 */
	private static double size(Saw saw, float pt) {
		if (!saw.flying)
			return CHARGE_MIN + (CHARGE_MAX - CHARGE_MIN) * Math.min(1f, (ticks - saw.born + pt) / (float) CHARGE_GROW);
		return CHARGE_MAX + (RADIUS - CHARGE_MAX) * Math.min(1f, (ticks - saw.thrown + pt) / 3f);
	}

	/**
	 * Linear interpolation from the previous tick position to the current one by the partial tick.
	 */
	private static Vec3 pos(Saw saw, float pt) {
		return saw.old.m_82549_(saw.now.m_82546_(saw.old).m_82490_(pt));
	}

	// the blood core ----------------------------------------------------------------------

	/** The spiraling blood ribbons: each a tapered band sweeping its own arc around the centre. */
	static void swirl(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 n, double R, int seed, double thin) {
		// Ribbon radii scale with q, which runs from 0.34 to 1.0 over the eleven ribbons. Angular
		// speed is SPIN × (1.25 - 0.5q): about 1.08 × SPIN for the innermost ribbon and 0.75 ×
		// SPIN for the outermost. Every third ribbon is 40% narrower, and thin scales all widths
		// down for fading or ghost copies.
		Vec3[] B = GojoFx.basis(n);
		for (int i = 0; i < ARCS; i++) {
			int id = seed + i * 71;
			double q = 0.34 + 0.66 * i / 10.0; // inner ribbons spin faster
			double span = 1.1 + 2.4 * DomainClient.hash(id, 831); // each sweeps a different arc
			double a0 = DomainClient.hash(id, 832) * Math.PI * 2 + ticks * SPIN * (1.25 - 0.5 * q);
			sickle(b, f, c, B, n, R * q * 0.7, R * q * (1 + 0.12 * DomainClient.hash(id, 833)), a0, span, R * (0.035 + 0.085 * DomainClient.hash(id, 834)) * thin * (i % 3 == 2 ? 0.6 : 1.0), R, id);
		}
	}

	/** The core: a jagged double cone around the spin axis and a few small blades orbiting it. */
	static void core(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3 n, double R, int seed) {
		// Two cones, one per sign of s, with apexes 0.42r up and down the axis.
		Vec3[] B = GojoFx.basis(n);
		Matrix4f m = f.ps().m_85850_().m_252922_();
		Vec3 cam = f.cam();
		double r = R * CORE_SIZE;
		double spin = ticks * SPIN * 1.4;
		int steps = 28;
		// Each quad passes the apex twice, so it draws as a triangle from the apex to a rim edge.
		for (int s = -1; s <= 1; s += 2)
			for (int i = 0; i < steps; i++) {
				double a0 = spin + 2 * Math.PI * i / steps, a1 = spin + 2 * Math.PI * (i + 1) / steps;
				// Rim radii are rehashed only every second tick (ticks / 2), which gives a slower
				// jitter between 0.9r and 1.1r. The (i + 1) % steps index makes the last edge
				// reuse the first radius, so the ring closes without a seam.
				double r0 = r * (0.9 + 0.2 * DomainClient.hash(seed + (ticks / 2) * 13 + i, 836)), r1 = r * (0.9 + 0.2 * DomainClient.hash(seed + (ticks / 2) * 13 + (i + 1) % steps, 836));
				Vec3 top = c.m_82549_(n.m_82490_(s * r * 0.42));
				Vec3 p0 = c.m_82549_(B[0].m_82490_(Math.cos(a0) * r0)).m_82549_(B[1].m_82490_(Math.sin(a0) * r0));
				Vec3 p1 = c.m_82549_(B[0].m_82490_(Math.cos(a1) * r1)).m_82549_(B[1].m_82490_(Math.sin(a1) * r1));
				vert(b, m, cam, top, CORE, 1f);
				vert(b, m, cam, top, CORE, 1);
				vert(b, m, cam, p1, EDGE, 1);
				vert(b, m, cam, p0, EDGE, 1);
			}
		// Seven small blades orbit between 1.15r and 2.05r, turning with the core's spin.
		for (int i = 0; i < 7; i++) {
			int id = seed + 400 + i * 71;
			double q = 1.15 + 0.9 * i / 6;
			double a0 = DomainClient.hash(id, 837) * Math.PI * 2 + spin;
			sickle(b, f, c, B, n, r * q, r * (q + 0.5), a0, 1.6 + 1.6 * DomainClient.hash(id, 838), r * 0.32, r * 3, id);
		}
	}

	/** A blood sphere growing in front of the owner while blood converges. */
	static void converging(BufferBuilder b, GojoFx.Frame f, Entity owner, int cnt, float pt) {
		Vec3 look = owner.m_20252_(pt);
		Vec3 at = owner.m_20318_(pt).m_82549_(look.m_82490_(0.6 + owner.m_20205_())).m_82520_(0, owner.m_20206_() * 0.75, 0);
		// Size grows with cnt and is full at 20: cnt 10 gives 0.1 × (0.2 + 0.4) = 0.06 blocks.
		bloodSphere(b, f, at, HAND_RADIUS * (0.2 + 0.8 * Math.min(1f, (cnt + pt) / 20f)), owner.m_19879_() * 53);
	}

	/** A blood ball: the sphere plus a few short streaks orbiting it. */
	static void ball(BufferBuilder b, GojoFx.Frame f, Entity ball, float pt) {
		Vec3 c = ball.m_20318_(pt).m_82520_(0, ball.m_20206_() * 0.5, 0);
		int seed = ball.m_19879_() * 53;
		bloodSphere(b, f, c, BALL_RADIUS, seed);
		// Each streak is three points spread 0.5 radians behind its head on a horizontal circle of
		// 1.5 to 2.6 ball radii, within one radius above or below the centre. It advances 0.05 to
		// 0.1 radians per tick.
		for (int k = 0; k < SPECKS; k++) {
			int id = seed + k * 71;
			double a = DomainClient.hash(id, 850) * Math.PI * 2 + (ticks + pt) * (0.05 + 0.05 * DomainClient.hash(id, 851));
			double far = BALL_RADIUS * (1.5 + 1.1 * DomainClient.hash(id, 852)), h = BALL_RADIUS * (DomainClient.hash(id, 853) - 0.5) * 2;
			Vec3 head = c.m_82520_(Math.cos(a) * far, h, Math.sin(a) * far);
			Vec3 mid = c.m_82520_(Math.cos(a - 0.25) * far, h, Math.sin(a - 0.25) * far);
			Vec3 tail = c.m_82520_(Math.cos(a - 0.5) * far, h, Math.sin(a - 0.5) * far);
			BlueFx.tube(b, f, new Vec3[] {tail, mid, head}, new double[] {0.002, 0.012, 0.02}, new int[] {BODY, BODY, BODY}, new float[] {1f, 1, 1}, 5, 0);
		}
	}

	/** A lit, gently wobbling blood sphere with highlight, shadow and rim colours; back faces are skipped. */
	static void bloodSphere(BufferBuilder b, GojoFx.Frame f, Vec3 c, double r, int seed) {
		Matrix4f m = f.ps().m_85850_().m_252922_();
		Vec3 cam = f.cam();
		Vec3 light = new Vec3(0.35, 0.9, 0.25).m_82541_();
		int lat = 24, lon = 36;
		double t = (ticks + seed) * 0.12;
		Vec3[][] p = new Vec3[lat + 1][lon + 1];
		int[][] col = new int[lat + 1][lon + 1];
		for (int i = 0; i <= lat; i++)
			for (int j = 0; j <= lon; j++) {
				double th = Math.PI * i / lat, ph = 2 * Math.PI * j / lon;
				Vec3 n = new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
				p[i][j] = c.m_82549_(n.m_82490_(r * (1 + 0.03 * Math.sin(n.f_82479_ * 4 + t) * Math.sin(n.f_82481_ * 4 - t * 0.7))));
				Vec3 view = cam.m_82546_(p[i][j]).m_82541_();
				Vec3 half = light.m_82549_(view).m_82541_();
				double lit = n.m_82526_(light);
				// Colour per vertex, checked in order: GLINT where the normal nearly meets the
				// half vector (dot above 0.975), SHADOW where the light barely reaches (below
				// 0.02), RIMLIGHT at grazing view angles, otherwise BODY.
				col[i][j] = n.m_82526_(half) > 0.975 ? GLINT : lit < 0.02 ? SHADOW : 1 - n.m_82526_(view) > 0.62 ? RIMLIGHT : BODY;
			}
		for (int i = 0; i < lat; i++)
			for (int j = 0; j < lon; j++) {
				Vec3 mid = p[i][j].m_82549_(p[i + 1][j + 1]).m_82490_(0.5);
				// A quad is skipped when the outward direction at its diagonal midpoint faces away
				// from the camera, which drops the far side.
				if (mid.m_82546_(c).m_82526_(cam.m_82546_(mid)) <= 0) continue;
				vert(b, m, cam, p[i][j], col[i][j], 1f);
				vert(b, m, cam, p[i][j + 1], col[i][j + 1], 1);
				vert(b, m, cam, p[i + 1][j + 1], col[i + 1][j + 1], 1);
				vert(b, m, cam, p[i + 1][j], col[i + 1][j], 1);
			}
	}

	// piercing blood -----------------------------------------------------------------------

	static final class Pierce {
		/**
		 * last is the tick of the latest message. beamBorn is -1 while charging. hit is the tick
		 * of the first impact or -1, and g is the charge sent with charging messages. from, to and
		 * oldTo are the beam start and the last two head positions. fist is the draw start, fixed
		 * once when the beam begins.
		 */
		int last;
		int beamBorn = -1;
		int hit = -1;
		double g;
		Vec3 from;
		Vec3 to;
		Vec3 oldTo;
		Vec3 hitAt;
		Vec3 fist;
		boolean stopped;
	}

	static final Map<Integer, Pierce> PIERCES = new HashMap<>();

	static {
		// Adds an ArmPose layer at priority 3100 to every player's animation stack when playerAnim
		// sets it up.
		PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register((player, stack) -> stack.addAnimLayer(3100, new ArmPose(player)));
	}

	/**
	 * One message per update. An expired or missing state is replaced, so a new cast starts clean.
	 * Mode 13 only updates the charge; any other mode starts the beam once, then shifts the head
	 * so drawPierce can interpolate between oldTo and to.
	 */
	static void pierce(KashimoServer.Bolt bolt) {
		Entity who = Minecraft.m_91087_().f_91073_.m_6815_(bolt.owner());
		if (who != null && GojoClient.technique(who, 6.0))
			return;
		Pierce state = PIERCES.get(bolt.owner());
		if (state == null || ticks - state.last > PIERCE_TAIL)
			PIERCES.put(bolt.owner(), state = new Pierce());
		state.last = ticks;
		if (bolt.mode() == 13) { // charging: x1 carries the charge
			state.g = bolt.x1();
			return;
		}
		if (state.beamBorn < 0) {
			state.beamBorn = ticks;
			state.from = new Vec3(bolt.x0(), bolt.y0(), bolt.z0());
			// Setting to equal from means the first head update yields oldTo at the start point,
			// so the beam grows out from there.
			state.to = state.from;
			state.fist = who != null ? fists(who, 1f) : state.from;
		}
		state.oldTo = state.to;
		state.to = new Vec3(bolt.x1(), bolt.y1(), bolt.z1());
	}

	private static void tickPierces(Minecraft mc) {
		// Removed PIERCE_TAIL ticks after the last message, or at once if a present owner passes
		// GojoClient.technique with 6.0.
		PIERCES.entrySet().removeIf(en -> ticks - en.getValue().last > PIERCE_TAIL
				|| mc.f_91073_.m_6815_(en.getKey()) != null && GojoClient.technique(mc.f_91073_.m_6815_(en.getKey()), 6.0));
		for (Map.Entry<Integer, Pierce> en : PIERCES.entrySet()) {
			Pierce state = en.getValue();
			Entity owner = mc.f_91073_.m_6815_(en.getKey());
			// States not updated since the previous tick skip the effects below but stay drawn
			// while they fade.
			if (state.last < ticks - 1)
				continue;
			lastActive = ticks;
			// lastAt is the beam's midpoint once fired, else the owner, else left unchanged.
			lastAt = state.to != null ? state.from.m_82549_(state.to).m_82490_(0.5) : owner != null ? owner.m_20182_() : lastAt;
			// First hurt body the beam head swept over: blood sprays back toward the shooter.
			if (state.to != null && state.hit < 0) {
				// Searches the box between the last two head positions, grown by 1.5, for a living
				// entity other than the owner whose f_20916_ is above 0; only the first one found
				// counts, and only once per beam.
				Iterator<LivingEntity> hits = mc.f_91073_.m_6443_(LivingEntity.class, new AABB(state.oldTo, state.to).m_82400_(1.5),
						living -> living != owner && living.f_20916_ > 0).iterator();
				if (hits.hasNext()) {
					LivingEntity victim = hits.next();
					state.hit = ticks;
					state.hitAt = victim.m_20191_().m_82399_();
					Vec3 back = state.from.m_82546_(state.to).m_82541_();
					for (int i = 0; i < 30; i++) {
						int id = ticks * 23 + i * 7;
						drop(state.hitAt, DomainClient.hashDir(id, 866).m_82490_(0.15 + 0.35 * DomainClient.hash(id, 867)).m_82549_(back.m_82490_(0.2)), 0.012 + 0.02 * DomainClient.hash(id, 868));
					}
				}
			}
			// The head stopped moving: it struck something; a big splash once, then a trickle.
			if (state.to != null && state.oldTo != null && state.to.m_82554_(state.oldTo) < 0.3 && state.to.m_82554_(state.from) > 1.0) {
				int n = state.stopped ? 3 : 30;
				if (!state.stopped) {
					state.stopped = true;
					// If no body was found first, the impact point is taken as the stopped head.
					if (state.hit < 0) {
						state.hit = ticks;
						state.hitAt = state.to;
					}
				}
				for (int i = 0; i < n; i++) {
					int id = ticks * 19 + i * 7;
					drop(state.to, DomainClient.hashDir(id, 860).m_82490_(0.15 + 0.3 * DomainClient.hash(id, 861)).m_82549_(state.from.m_82546_(state.to).m_82541_().m_82490_(0.2)), 0.012 + 0.02 * DomainClient.hash(id, 862));
				}
			}
		}
	}

	/** Where the held hands meet in front of the chest. */
	static Vec3 fists(Entity owner, float pt) {
		// 0.8 ahead along the look vector at 76% of the owner's height.
		return owner.m_20318_(pt).m_82549_(owner.m_20252_(pt).m_82490_(0.8)).m_82520_(0, owner.m_20206_() * 0.76, 0);
	}

	/** Charging: a blood sphere at the fists. Fired: the beam, its arrow head and the splash at the hit. */
	static void drawPierce(BufferBuilder b, GojoFx.Frame f, Entity owner, Pierce state, float pt) {
		if (state.beamBorn < 0) {
			if (owner == null)
				return;
			Vec3 at = fists(owner, pt);
			// The charging sphere shrinks as g rises: g of 0.5 gives 0.1 × 0.725 = 0.0725 blocks.
			bloodSphere(b, f, at, HAND_RADIUS * (1 - 0.55 * state.g), owner.m_19879_() * 53);
			// On even ticks two needles cross the sphere along the first two basis vectors of the
			// look direction, lengthening with g.
			if (ticks % 2 == 0) {
				Vec3[] B = GojoFx.basis(owner.m_20252_(pt));
				for (int k = 0; k < 2; k++)
					needle(b, f, at, B[k].m_82490_((k == 0 ? 0.45 : 0.25) * (0.25 + 0.75 * state.g)), 0.016);
			}
			return;
		}
		// Fades over PIERCE_TAIL from the last message, so 3 ticks after it the beam is at half
		// thickness.
		float fade = Math.max(0f, 1f - (ticks - state.last + pt) / (float) PIERCE_TAIL);
		Vec3 head = state.oldTo.m_82549_(state.to.m_82546_(state.oldTo).m_82490_(pt));
		Vec3 start = state.fist;
		Vec3 line = head.m_82546_(start);
		double len = line.m_82553_();
		// power is 1 + 0.5g, and pulse adds a per-tick flicker between 0.85 and 1.15 of it.
		double power = 1 + 5 * state.g * 0.1;
		double pulse = (0.85 + 0.3 * DomainClient.hash(ticks, 863)) * power;
		// Very short beams are skipped, which also keeps the division by len below away from zero.
		if (len < 0.05)
			return;
		beam(b, f, start, line, len, BEAM_OUTER * fade * pulse, BODY);
		beam(b, f, start, line, len, BEAM_INNER * fade * pulse, BEAM_HOT);
		Vec3 dir = line.m_82490_(1 / len);
		if (!state.stopped)
			arrowHead(b, f, head, dir, HEAD_SIZE * power * fade * Math.min(1, Math.max(0, (head.m_82554_(f.cam()) - 2) / 5)));
		if (state.hit >= 0) {
			int age = ticks - state.hit;
			if (age < SPLASH_TICKS) {
				for (int i = 0; i < SPLASH; i++) {
					int id = state.hit * 7 + i * 71;
					double u = (age + pt) / (float) SPLASH_TICKS;
					// Each streak reaches 1.4 to 3.8 blocks with ease-out 1 - (1 - u)², thinning
					// as u nears 1.
					double far = (1.4 + 2.4 * DomainClient.hash(id, 864)) * (1 - (1 - u) * (1 - u));
					// Streaks point back toward the shooter (the negated beam direction), each
					// jittered by a hashed direction of length 0.75 before normalising.
					Vec3 to = state.hitAt.m_82549_(dir.m_82548_().m_82549_(DomainClient.hashDir(id, 865).m_82490_(0.75)).m_82541_().m_82490_(far));
					BlueFx.tube(b, f, new Vec3[] {state.hitAt, state.hitAt.m_82549_(to.m_82546_(state.hitAt).m_82490_(0.6)), to},
							new double[] {0.09 * (1 - u), 0.05 * (1 - u), 0.002}, new int[] {BODY, BODY, BEAM_HOT}, new float[] {1f, 1f, 1f}, 5, 0);
				}
			}
		}
	}

	/** A pointed head with four barbs swept back from the tip. */
	private static void arrowHead(BufferBuilder b, GojoFx.Frame f, Vec3 tip, Vec3 dir, double L) {
		// Heads shorter than 0.05 are skipped.
		if (L < 0.05)
			return;
		Vec3 back = tip.m_82546_(dir.m_82490_(L));
		Vec3[] B = GojoFx.basis(dir);
		BlueFx.tube(b, f, new Vec3[] {tip, tip.m_82546_(dir.m_82490_(L * 0.45)), back}, new double[] {0.002, L * 0.1, 0.075},
				new int[] {BEAM_HOT, BEAM_HOT, BODY}, new float[] {1f, 1f, 1f}, 6, 0);
		// Four barbs pointing along the plus and minus first two basis vectors, each rooted 0.35 L
		// behind the tip and sweeping back and out.
		for (int k = 0; k < 4; k++) {
			Vec3 side = (k < 2 ? B[0] : B[1]).m_82490_(k % 2 == 0 ? 1 : -1);
			Vec3 root = tip.m_82546_(dir.m_82490_(L * 0.35));
			BlueFx.tube(b, f, new Vec3[] {root, root.m_82546_(dir.m_82490_(L * 0.3)).m_82549_(side.m_82490_(L * 0.2)),
					root.m_82546_(dir.m_82490_(L * 0.75)).m_82549_(side.m_82490_(L * 0.34))},
					new double[] {L * 0.045, L * 0.035, 0.002}, new int[] {BODY, BODY, BEAM_HOT}, new float[] {1f, 1f, 1f}, 5, 0);
		}
	}

	/** Raises both arms toward the beam (or the view while charging), with a recoil when the beam fires. */
	static final class ArmPose implements IAnimation {
		/**
		 * weight is how strongly the pose applies, from 0 to 1, and oldWeight keeps the previous
		 * tick's value for interpolation.
		 */
		final AbstractClientPlayer owner;
		float weight;
		float oldWeight;

		ArmPose(AbstractClientPlayer owner) {
			this.owner = owner;
		}

		@Override
		public void tick() {
			oldWeight = weight;
			Pierce state = ChosoClient.PIERCES.get(owner.m_19879_());
			// Rises by 0.34 per tick while the owner's Pierce was updated within 2 ticks and falls
			// by 0.25 otherwise, so it is full after 3 ticks and gone 4 ticks after stopping.
			weight = state != null && ChosoClient.ticks - state.last <= 2 ? Math.min(1f, weight + 0.34f) : Math.max(0f, weight - 0.25f);
		}

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public void setupAnim(float tickDelta) {
		}

		@Override
		public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f base) {
			// Only the rotations of the two arms change; every other part and transform passes
			// through.
			boolean right = part.equals("rightArm");
			if (type == TransformType.ROTATION && (right || part.equals("leftArm"))) {
				float w = oldWeight + (weight - oldWeight) * tickDelta;
				if (w <= 0f)
					return base;
				Pierce state = ChosoClient.PIERCES.get(owner.m_19879_());
				// Once fired, the arms aim from the fist toward the head; before that they follow
				// the view pitch and head yaw relative to the body.
				boolean shot = state != null && state.beamBorn >= 0 && state.to != state.from && state.to.m_82557_(state.fist) > 0.01;
				Vec3 aim = shot ? state.to.m_82546_(state.fist).m_82541_() : null;
				float pitch = shot ? (float) Math.asin(-aim.f_82480_) : (float) Math.toRadians(owner.m_5686_(tickDelta));
				float headYaw = shot
						? (float) Math.toRadians(Mth.m_14177_((float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_)) - Mth.m_14189_(tickDelta, owner.f_20884_, owner.f_20883_)))
						: (float) Math.toRadians(Mth.m_14177_(Mth.m_14189_(tickDelta, owner.f_20886_, owner.m_6080_()) - Mth.m_14189_(tickDelta, owner.f_20884_, owner.f_20883_)));
				boolean ego = owner == Minecraft.m_91087_().f_91074_ && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
				// kick is 1 when the beam starts and falls to 0 over KICK_TICKS; it stays 0 when
				// ego is true.
				float kick = state != null && state.beamBorn >= 0 && !ego
						? Math.max(0f, 1f - (ChosoClient.ticks - state.beamBorn + tickDelta) / KICK_TICKS) : 0f;
				// -π/2 raises the arms straight ahead; pitch then tilts them, and the squared kick
				// adds up to 0.55 radians of extra lift.
				float x = -1.5707964f + pitch - 0.55f * kick * kick;
				float y = headYaw + (right ? -ARM_IN : ARM_IN);
				// Blends x and y from the base rotation toward the target by w, and scales z
				// toward 0.
				return new Vec3f(base.getX() + (x - base.getX()) * w, base.getY() + (y - base.getY()) * w, base.getZ() * (1f - w));
			}
			return base;
		}

		@Override
		public FirstPersonMode getFirstPersonMode(float tickDelta) {
			// While weight is above zero, the first-person view shows the model's arms.
			return weight > 0f ? FirstPersonMode.THIRD_PERSON_MODEL : FirstPersonMode.NONE;
		}

		@Override
		public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
			return new FirstPersonConfiguration(true, true, false, false);
		}
	}

	/** A straight tube along the beam, tapered at both ends and thinned close to the camera. */
	private static void beam(BufferBuilder b, GojoFx.Frame f, Vec3 from, Vec3 line, double len, double thick, int color) {
		// About one sample per block plus two, clamped to 3 through 40, so a 10-block beam gets 12
		// points.
		int n = Math.max(3, Math.min(40, (int) len + 2));
		Vec3[] p = new Vec3[n];
		double[] r = new double[n];
		int[] col = new int[n];
		float[] al = new float[n];
		for (int i = 0; i < n; i++) {
			double u = i / (n - 1.0);
			double d = len * u;
			p[i] = from.m_82549_(line.m_82490_(u));
			// Tapers to a point within 0.8 of the head and 0.5 of the start. It thins near the
			// camera, down to 12% at under about 1.8 blocks and full from 8 blocks.
			r[i] = thick * Math.min(1, (len - d) / 0.8 + 0.02) * Math.min(1, (d + 0.1) / 0.5)
					* Math.max(0.12, Math.min(1, (p[i].m_82554_(f.cam()) - 1) / 7));
			col[i] = color;
			al[i] = 1f;
		}
		BlueFx.tube(b, f, p, r, col, al, 6, 0);
	}

	private static void needle(BufferBuilder b, GojoFx.Frame f, Vec3 at, Vec3 d, double thick) {
		BlueFx.tube(b, f, new Vec3[] {at.m_82546_(d), at, at.m_82549_(d)}, new double[] {0.002, thick, 0.002},
				new int[] {BEAM_HOT, BEAM_HOT, BEAM_HOT}, new float[] {1f, 1f, 1f}, 5, 0);
	}

	// blood ball bursts --------------------------------------------------------------------

	record Nova(Vec3 at, int born, int seed) {
	}

	static final List<Nova> NOVAS = new ArrayList<>();
	/** Blood balls whose burst was already played. */
	static final Set<Integer> BLOWN = new HashSet<>();

	private static void tickNovas(Minecraft mc) {
		for (Entity entity : mc.f_91073_.m_104735_()) {
			// A blood ball fails the m_6084_ check while still in the level; that first tick plays
			// its burst.
			if (bloodBall(entity) && !entity.m_6084_() && BLOWN.add(entity.m_19879_())) {
				Vec3 at = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0);
				NOVAS.add(new Nova(at, ticks, entity.m_19879_() * 53));
				for (int i = 0; i < NOVA_DROPS; i++) {
					int id = entity.m_19879_() * 11 + i * 7;
					drop(at, DomainClient.hashDir(id, 870).m_82490_(0.25 + 0.6 * DomainClient.hash(id, 871)).m_82520_(0, 0.12, 0), 0.014 + 0.03 * DomainClient.hash(id, 872));
				}
				// The camera shakes only when the local player is within 30 blocks of the burst.
				if (mc.f_91074_ != null && mc.f_91074_.m_20182_().m_82554_(at) < 30)
					ClientShake.add(0.45f);
			}
		}
		BLOWN.removeIf(id -> mc.f_91073_.m_6815_(id) == null);
		NOVAS.removeIf(nova -> ticks - nova.born() > NOVA_LIFE);
		// While any nova lives, the hiding window stays open around the newest burst.
		if (!NOVAS.isEmpty()) {
			lastActive = ticks;
			lastAt = NOVAS.get(NOVAS.size() - 1).at();
		}
	}

	/** Spikes shooting out of the burst and a few rings running along the ground. */
	static void nova(BufferBuilder b, GojoFx.Frame f, Nova nova, float pt) {
		double age = ticks - nova.born() + pt;
		// Spikes grow to full length over 4 ticks and thin to nothing over NOVA_LIFE.
		double grow = Math.min(1, age / 4);
		double fade = Math.max(0, 1 - age / NOVA_LIFE);
		for (int i = 0; i < NOVA_SPIKES; i++) {
			int id = nova.seed() + i * 71;
			Vec3 dir = DomainClient.hashDir(id, 873);
			// Each spike is 3.5 to 8 blocks long, with two midpoints jittered sideways so it
			// kinks.
			double len = (3.5 + 4.5 * DomainClient.hash(id, 874)) * grow;
			double thick = (0.1 + 0.14 * DomainClient.hash(id, 875)) * fade;
			Vec3 a = nova.at();
			Vec3 m1 = a.m_82549_(dir.m_82490_(len * 0.35)).m_82549_(DomainClient.hashDir(id, 876).m_82490_(len * 0.09));
			Vec3 m2 = a.m_82549_(dir.m_82490_(len * 0.7)).m_82549_(DomainClient.hashDir(id, 877).m_82490_(len * 0.08));
			Vec3 z = a.m_82549_(dir.m_82490_(len));
			BlueFx.tube(b, f, new Vec3[] {a, m1, m2, z}, new double[] {thick * 1.4, thick, thick * 0.55, 0.002},
					new int[] {BODY, BODY, BEAM_HOT, BEAM_HOT}, new float[] {1f, 1f, 1f, 1f}, 5, 0);
		}
		for (int w = 0; w < NOVA_RINGS; w++) {
			// Each ring starts 2.5 ticks after the previous one and runs 12 ticks.
			double u = (age - w * 2.5) / 12;
			if (u > 0 && u < 1) {
				// The radius eases out toward 12 blocks, reduced 22% per ring: 12, 9.36 and 6.72.
				double radius = 12 * (1 - (1 - u) * (1 - u)) * (1 - w * 0.22);
				Vec3[] ring = new Vec3[65];
				double[] r = new double[65];
				int[] col = new int[65];
				float[] al = new float[65];
				// 65 points with i % 64, so the last point equals the first and the ring closes;
				// each point goes through KashimoClient.ground from one block below the centre.
				for (int i = 0; i <= 64; i++) {
					double a = i % 64 * Math.PI * 2 / 64;
					double rr = radius + (DomainClient.hash(nova.seed() + w * 97 + i % 64, 878) - 0.5) * 0.5;
					ring[i] = KashimoClient.ground(nova.at().m_82520_(Math.cos(a) * rr, -1, Math.sin(a) * rr));
					r[i] = 0.05 * (1 - u) * (0.4 + 0.9 * DomainClient.hash(nova.seed() + w + i % 64, 879));
					col[i] = w == 0 ? BEAM_HOT : BODY;
					al[i] = 1f;
				}
				BlueFx.tube(b, f, ring, r, col, al, 5, 0);
			}
		}
	}

	// red scale ----------------------------------------------------------------------------

	/** owner -> {last seen, started}. */
	static final Map<Integer, int[]> RED_SCALE = new HashMap<>();
	static final ResourceLocation VEINS = new ResourceLocation("jujutsucraftaddon", "textures/vfx/choso/red_scale.png");
	static final List<Steam> STEAM = new ArrayList<>();

	/**
	 * A fresh entry starts {ticks, ticks}; within SCALE_KEEP only the last-seen tick moves, so
	 * s[1] keeps the start that drives the flash in VeinLayer.
	 */
	static void redScale(int owner) {
		int[] s = RED_SCALE.get(owner);
		if (s == null || ticks - s[0] > SCALE_KEEP) {
			s = new int[] {ticks, ticks};
			RED_SCALE.put(owner, s);
		}
		s[0] = ticks;
	}

	private static void tickRedScale(Minecraft mc) {
		RED_SCALE.values().removeIf(s -> ticks - s[0] > SCALE_KEEP);
		for (Map.Entry<Integer, int[]> en : RED_SCALE.entrySet()) {
			Entity owner = mc.f_91073_.m_6815_(en.getKey());
			if (owner != null) {
				// Hides SpellParticle within 5 blocks (25 squared) of each red-scale owner.
				GraniteClient.eachParticle(mc, particle -> {
					if (particle.getClass().getSimpleName().equals("SpellParticle") && particle.m_107277_().m_82399_().m_82557_(owner.m_20182_()) < 25)
						particle.m_6569_(0f).m_107274_();
				});
			}
			// Every third tick a steam wisp starts at a hashed spot on the body. The local player
			// is skipped under the same camera check that ArmPose uses for ego.
			if (owner != null && (owner != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_()) && ticks % 3 == 0) {
				int id = ticks * 29 + en.getKey();
				Vec3 at = owner.m_20182_().m_82520_((DomainClient.hash(id, 880) - 0.5) * 0.7, owner.m_20206_() * (0.25 + 0.7 * DomainClient.hash(id, 881)), (DomainClient.hash(id, 882) - 0.5) * 0.7);
				STEAM.add(new Steam(at, ticks, id));
			}
		}
		STEAM.removeIf(s -> ticks - s.born() > STEAM_LIFE);
	}

	record Steam(Vec3 at, int born, int seed) {
	}

	/** A thin wisp rising and swaying off the body. */
	static void steam(BufferBuilder b, GojoFx.Frame f, Steam s, float pt) {
		// u runs from 0 to 1 over STEAM_LIFE.
		double u = (ticks - s.born() + pt) / (float) STEAM_LIFE;
		Vec3[] p = new Vec3[6];
		double[] r = new double[6];
		int[] col = new int[6];
		float[] al = new float[6];
		for (int i = 0; i < 6; i++) {
			double v = i / 5.0;
			// The six points span 0.22 of u, rising 1.3 blocks over the wisp's life; sway widens
			// with height.
			double h = (u + v * 0.22) * 1.3;
			p[i] = s.at().m_82520_(Math.sin(h * 7 + s.seed()) * 0.09 * (1 + h), h, Math.cos(h * 6 + s.seed()) * 0.09 * (1 + h));
			// The sine profile pins both ends near zero thickness; thickness and alpha (from 0.55)
			// fall to zero as u reaches 1.
			r[i] = 0.022 * (1 - u) * Math.sin(Math.PI * Math.min(1, v + 0.02));
			col[i] = BODY;
			al[i] = (float) ((1 - u) * 0.55);
		}
		BlueFx.tube(b, f, p, r, col, al, 4, 0);
	}

	/** Glowing veins over the player model while red scale is active, pulsing like a heartbeat. */
	static final class VeinLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		VeinLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p, float limb,
				float limbAmount, float partial, float age, float headYaw, float headPitch) {
			int[] s = ChosoClient.RED_SCALE.get(p.m_19879_());
			if (s != null && !p.m_20145_()) {
				// beat is |sin(0.22 t)| cubed, a sharp periodic pulse, and on is an extra flash
				// fading over 14 ticks from the start.
				double beat = Math.pow(Math.abs(Math.sin((ChosoClient.ticks + partial) * 0.22)), 3);
				double on = Math.max(0f, 1f - (ChosoClient.ticks - s[1] + partial) / 14f);
				// Alpha starts clamped at 1 and then pulses between 0.62 and 0.92.
				float a = (float) Math.min(1, 0.62 + 0.3 * beat + on);
				m_117386_().m_7695_(pose, buffers.m_6299_(RenderType.m_110473_(ChosoClient.VEINS)), 15728880,
						LivingEntityRenderer.m_115338_(p, 0f), 1f, 1f, 1f, a);
			}
		}
	}

	@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	static final class Layers {
		/**
		 * Runs on the mod bus and adds both the vein layer and the wing layer to every player skin
		 * renderer.
		 */
		@SubscribeEvent
		public static void add(EntityRenderersEvent.AddLayers event) {
			for (String skin : event.getSkins()) {
				PlayerRenderer r = event.getSkin(skin);
				if (r != null) {
					r.m_115326_(new VeinLayer(r));
					r.m_115326_(new WingLayer(r));
				}
			}
		}
	}

	// blood wave ---------------------------------------------------------------------------

	static final class Wave {
		/**
		 * origin is the grounded caster position and dir its horizontal heading. side is dir
		 * turned 90 degrees in the horizontal plane. radius and power are the growth state, kept
		 * alongside last tick's values for interpolation. half is the arc's half-angle, which only
		 * widens. advanced is the last tick the front gained ground.
		 */
		final Vec3 origin;
		final Vec3 dir;
		final Vec3 side;
		final int born;
		int advanced;
		boolean dying;
		double radius;
		double oldRadius;
		double speed;
		double half = WAVE_MIN_HALF;
		double power;
		double oldPower;

		Wave(Vec3 origin, Vec3 dir, int born) {
			this.origin = origin;
			this.dir = dir;
			side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
			this.born = born;
		}

		/**
		 * Full height needs both power 1 and radius at least 11.2. At power 1 and radius 7 it is
		 * 3.6 × 0.7 = 2.52 blocks.
		 */
		double height(double pow, double rad) {
			return WAVE_HEIGHT * pow * Math.min(1, 0.2 + rad / 14);
		}
	}

	/**
	 * Keyed by caster id; a caster has at most one wave at a time.
	 */
	static final Map<Integer, Wave> WAVES = new HashMap<>();
	/** entity -> last tick it was marked as blood water. */
	static final Map<Integer, Integer> BLOOD_WATER = new HashMap<>();
	/** Cross-section of the wave: {forward offset, height}, both in units of the wave height. */
	private static final double[][] WAVE_PROFILE = new double[][] {{-5.5, 0.0}, {-3.4, 0.05}, {-2.0, 0.22}, {-1.15, 0.55}, {-0.55, 0.88},
			{0.0, 1.06}, {0.5, 1.04}, {0.88, 0.84}, {1.02, 0.6}, {0.82, 0.48}, {0.52, 0.52}, {0.32, 0.38},
			{0.3, 0.18}, {0.55, 0.04}, {0.9, 0.0}};
	private static final double[][] WAVE_SHAPE = new double[WAVE_ROWS + 1][2];

	static {
		// Catmull-Rom resample of the profile into WAVE_ROWS + 1 evenly spaced rows.
		int last = WAVE_PROFILE.length - 1;
		// Samples the 14 profile segments at 37 evenly spaced rows: s = i × 14 / 36, so row 18
		// lands exactly on profile point 7. Neighbour indices are clamped at the ends, and k is
		// capped at last - 1, so the final row takes u = 1 and lands on the last point.
		for (int i = 0; i <= WAVE_ROWS; i++) {
			double s = (double) i * last / WAVE_ROWS;
			int k = Math.min((int) s, last - 1);
			double u = s - k;
			double[] a = WAVE_PROFILE[Math.max(k - 1, 0)];
			double[] b = WAVE_PROFILE[k];
			double[] c = WAVE_PROFILE[k + 1];
			double[] d = WAVE_PROFILE[Math.min(k + 2, last)];
			for (int n = 0; n < 2; n++)
				WAVE_SHAPE[i][n] = 0.5 * (2 * b[n] + (c[n] - a[n]) * u
						+ (2 * a[n] - 5 * b[n] + 4 * c[n] - d[n]) * u * u
						+ (3 * b[n] - a[n] - 3 * c[n] + d[n]) * u * u * u);
		}
	}

	/**
	 * Each call refreshes the mark, so a wave survives only while its caster keeps being marked.
	 */
	static void bloodWater(int id) {
		BLOOD_WATER.put(id, ticks);
		lastActive = ticks;
	}

	private static void tickWaves(Minecraft mc) {
		// Marks older than WAVE_KEEP are dropped before anything else reads them.
		BLOOD_WATER.values().removeIf(at -> ticks - at > WAVE_KEEP);
		if (!BLOOD_WATER.isEmpty()) {
			// While any mark exists, ParticleCursePowerBlueParticle is hidden within 70 blocks of
			// lastAt.
			GraniteClient.eachParticle(mc, particle -> {
				if (particle.getClass().getSimpleName().equals("ParticleCursePowerBlueParticle") && particle.m_107277_().m_82399_().m_82557_(lastAt) < 4900)
					particle.m_6569_(0f).m_107274_();
			});
		}
		List<Entity> waters = new ArrayList<>();
		List<Entity> casters = new ArrayList<>();
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (BLOOD_WATER.containsKey(entity.m_19879_()) && entity.m_6084_()) {
				lastAt = entity.m_20182_();
				// Marked entities whose type id ends in entity_water feed the wave front; every
				// other marked entity is a caster.
				if (GraniteClient.typeId(entity).endsWith("entity_water")) {
					waters.add(entity);
					continue;
				}
				casters.add(entity);
				// Each caster bleeds at a hashed ground spot within 1.3 blocks, with a rising drop
				// each tick and a stain every other tick.
				int id = ticks * 37 + entity.m_19879_();
				Vec3 spot = KashimoClient.ground(entity.m_20182_().m_82549_(DomainClient.hashDir(id, 886).m_82542_(1.3, 0, 1.3)));
				if (ticks % 2 == 0 && STAINS.size() < MAX_STAINS)
					STAINS.add(new Stain(spot.m_82520_(0, -0.05, 0), 0.35 + 0.5 * DomainClient.hash(id, 887), ticks, id));
				drop(spot.m_82520_(0, 0.05, 0), new Vec3(0, 0.12 + 0.14 * DomainClient.hash(id, 888), 0), 0.012 + 0.018 * DomainClient.hash(id, 889));
			}
		}
		// A caster with its water nearby starts a wave in the direction it looks.
		for (Entity caster : casters) {
			// A caster without a wave starts one when any water is within 15 blocks (225 is 15
			// squared). A purely vertical look falls back to +z.
			if (!WAVES.containsKey(caster.m_19879_()) && waters.stream().anyMatch(water -> water.m_20280_(caster) < 225)) {
				Vec3 look = caster.m_20252_(1f).m_82542_(1, 0, 1);
				WAVES.put(caster.m_19879_(), new Wave(KashimoClient.ground(caster.m_20182_()), look.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : look.m_82541_(), ticks));
			}
		}
		for (Wave w : WAVES.values()) {
			w.oldRadius = w.radius;
			w.oldPower = w.power;
			// The wave front follows the farthest moving water ahead of it that is near the ground.
			double front = -1;
			for (Entity water : waters) {
				Vec3 rel = water.m_20182_().m_82546_(w.origin);
				double q = rel.m_82526_(w.dir);
				double s = Math.abs(rel.m_82526_(w.side));
				// A water entity counts only if it is ahead of the origin, moved at least
				// WAVE_MIN_SPEED since its previous position, and is no more than WAVE_MAX_AIR
				// above the heightmap.
				if (q > 0 && water.m_20182_().m_82554_(new Vec3(water.f_19854_, water.f_19855_, water.f_19856_)) >= WAVE_MIN_SPEED
						&& water.m_20186_() - mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(water.m_20185_()), (int) Math.floor(water.m_20189_())) <= WAVE_MAX_AIR) {
					front = Math.max(front, q);
					// Waters more than 2 ahead widen the arc to their bearing; one 4 ahead and 2
					// to the side gives atan2(2, 4) ≈ 0.46 radians, within 0.35 to 1.05.
					if (q > 2)
						w.half = Math.min(WAVE_MAX_HALF, Math.max(w.half, Math.atan2(s, q)));
				}
			}
			// The front must beat the current radius by more than WAVE_ADVANCE to count as
			// progress.
			if (front > w.radius + WAVE_ADVANCE)
				w.advanced = ticks;
			// More than WAVE_STALL ticks without progress, counted from birth at first, sets dying
			// for good.
			if (ticks - Math.max(w.advanced, w.born) > WAVE_STALL)
				w.dying = true;
			if (!w.dying && front >= w.radius - WAVE_FRONT_GAP) {
				// The radius moves 60% of the way to the front and never back: radius 5 with front
				// 10 becomes 8. Power eases 20% toward 1, from 0 to 0.2 and then 0.36.
				w.radius += (Math.max(w.radius, front) - w.radius) * 0.6;
				w.speed = w.radius - w.oldRadius;
				w.power += (1 - w.power) * 0.2;
				double H = w.height(w.power, w.radius);
				for (int i = 0; i < WAVE_SPRAY; i++) {
					int seed = ticks * 31 + i * 13;
					// Larger drops (size near 1) get less upward push but more volume through
					// 0.012 + 0.05 × size².
					double size = DomainClient.hash(seed, 891);
					double v = (DomainClient.hash(seed, 892) - 0.5) * 2;
					double ang = v * w.half;
					Vec3 out = w.dir.m_82490_(Math.cos(ang)).m_82549_(w.side.m_82490_(Math.sin(ang)));
					Vec3 at = w.origin.m_82549_(out.m_82490_(w.radius + H * (0.3 + 0.7 * DomainClient.hash(seed, 893))));
					// Drop height follows the crest, falling toward the arc's ends through 1 - v⁴.
					drop(new Vec3(at.f_82479_, w.origin.f_82480_ + H * (0.5 + 0.55 * DomainClient.hash(seed, 894)) * (1 - v * v * v * v), at.f_82481_),
							out.m_82490_(0.2 + 0.55 * DomainClient.hash(seed, 895)).m_82520_(0, 0.08 + 0.3 * DomainClient.hash(seed, 896) * (1.2 - size), 0),
							0.012 + 0.05 * size * size);
				}
				// Pools land behind the front, up to 3H short of the radius, and stop early once
				// MAX_STAINS is reached.
				for (int i = 0; i < WAVE_POOLS && STAINS.size() < MAX_STAINS; i++) {
					int seed = ticks * 41 + i * 17;
					double ang = (DomainClient.hash(seed, 897) - 0.5) * 2 * w.half;
					Vec3 at = w.origin.m_82549_(w.dir.m_82490_(Math.cos(ang)).m_82549_(w.side.m_82490_(Math.sin(ang)))
							.m_82490_(Math.max(0, w.radius - H * DomainClient.hash(seed, 898) * 3)));
					STAINS.add(new Stain(KashimoClient.ground(at).m_82520_(0, -0.05, 0), 0.9 + 1.3 * DomainClient.hash(seed, 899), ticks, seed));
				}
				// A growing tick skips the collapse below.
				continue;
			}
			// Collapsing: the wave sinks and rolls on, slowing down.
			w.power *= WAVE_COLLAPSE;
			w.speed *= WAVE_DRAG;
			w.radius += w.speed;
		}
		// A wave goes once its power is below 0.03, it is older than 5 ticks and its caster is no
		// longer marked.
		WAVES.entrySet().removeIf(en -> en.getValue().power < 0.03 && ticks - en.getValue().born > 5 && !BLOOD_WATER.containsKey(en.getKey()));
	}

	/** The wave surface: the profile swept along an arc that hugs the ground, shaded per vertex. */
	static void wave(BufferBuilder b, GojoFx.Frame f, Wave w, float pt) {
		double rad = w.oldRadius + (w.radius - w.oldRadius) * pt;
		double pow = w.oldPower + (w.power - w.oldPower) * pt;
		double H = w.height(pow, rad);
		double t = (ticks + pt) * 0.35;
		// Waves lower than 0.05 blocks are not drawn.
		if (H < 0.05)
			return;
		Vec3 cam = f.cam();
		Vec3 light = new Vec3(0.35, 0.9, 0.25).m_82541_();
		double[] base = new double[WAVE_COLS + 1];
		// Ground heights are sampled at the interpolated radius for each column across the arc.
		for (int j = 0; j <= WAVE_COLS; j++) {
			double ang = (j / (double) WAVE_COLS * 2 - 1) * w.half;
			base[j] = KashimoClient.ground(w.origin.m_82549_(w.dir.m_82490_(Math.cos(ang)).m_82549_(w.side.m_82490_(Math.sin(ang))).m_82490_(rad))).f_82480_;
		}
		// smooth the ground line so the wave doesn't step with the blocks
		for (int j = 1; j < WAVE_COLS; j++)
			base[j] = (base[j - 1] + base[j] * 2 + base[j + 1]) / 4;
		Vec3[][] p = new Vec3[WAVE_ROWS + 1][WAVE_COLS + 1];
		for (int j = 0; j <= WAVE_COLS; j++) {
			// v runs from -1 to 1 across the arc. Height tapers through 1 - v⁴ (0.9375 at v = 0.5)
			// and ripples by up to 12%, while the front is pulled in by 12% at the ends.
			double v = j / (double) WAVE_COLS * 2 - 1;
			double ang = v * w.half;
			Vec3 out = w.dir.m_82490_(Math.cos(ang)).m_82549_(w.side.m_82490_(Math.sin(ang)));
			double h = H * (1 - v * v * v * v) * (1 + 0.07 * Math.sin(ang * 5 + t) + 0.05 * Math.sin(ang * 13 - t * 1.6));
			double film = H * (1 - v * v * v * v);
			double front = rad * (1 - 0.12 * v * v);
			for (int i = 0; i <= WAVE_ROWS; i++) {
				double[] s = WAVE_SHAPE[i];
				// Rows behind the crest are spaced by the smooth film height and rows ahead by the
				// rippled height; every point stays at least 0.2 blocks from the origin.
				Vec3 at = w.origin.m_82549_(out.m_82490_(Math.max(0.2, front + s[0] * (s[0] < 0 ? film : h))));
				// Negative profile heights are clamped to 0, and 0.03 lifts the sheet off the
				// ground.
				p[i][j] = new Vec3(at.f_82479_, base[j] + 0.03 + Math.max(0, s[1]) * h, at.f_82481_);
			}
		}
		Matrix4f m = f.ps().m_85850_().m_252922_();
		int[][] col = new int[WAVE_ROWS + 1][WAVE_COLS + 1];
		for (int i = 0; i <= WAVE_ROWS; i++)
			for (int j = 0; j <= WAVE_COLS; j++) {
				// Normals come from central differences, clamped at the mesh edges, and are
				// flipped toward the camera so both faces shade the same.
				Vec3 dU = p[Math.min(i + 1, WAVE_ROWS)][j].m_82546_(p[Math.max(i - 1, 0)][j]);
				Vec3 dV = p[i][Math.min(j + 1, WAVE_COLS)].m_82546_(p[i][Math.max(j - 1, 0)]);
				Vec3 n = dV.m_82537_(dU);
				Vec3 view = cam.m_82546_(p[i][j]).m_82541_();
				n = n.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : n.m_82541_();
				if (n.m_82526_(view) < 0)
					n = n.m_82548_();
				Vec3 half = light.m_82549_(view).m_82541_();
				double lit = Math.max(0, n.m_82526_(light));
				double facing = n.m_82526_(view);
				double spec = Math.pow(Math.max(0, n.m_82526_(half)), 70);
				// Shading goes from deep to mid by diffuse light, then toward lit by cubed light
				// and grazing view, then darkens slightly by a moving pattern. A specular term
				// with exponent 70 finally mixes toward GLINT.
				int c = GojoFx.lerpColor(BLOOD_DEEP, BLOOD_MID, lit * 1.15);
				c = GojoFx.lerpColor(c, BLOOD_LIT, Math.pow(lit, 3) * 0.6 + Math.pow(1 - facing, 3) * 0.35);
				c = GojoFx.lerpColor(c, BLOOD_DEEP, 0.12 * (0.5 + 0.5 * Math.sin(j * 0.37 + i * 0.35 + t * 0.6) * Math.sin(j * 0.9 - t * 0.3)));
				col[i][j] = GojoFx.lerpColor(c, GLINT, spec * 1.2);
			}
		for (int i = 0; i < WAVE_ROWS; i++)
			for (int j = 0; j < WAVE_COLS; j++) {
				vert(b, m, cam, p[i][j], col[i][j], 1f);
				vert(b, m, cam, p[i][j + 1], col[i][j + 1], 1f);
				vert(b, m, cam, p[i + 1][j + 1], col[i + 1][j + 1], 1f);
				vert(b, m, cam, p[i + 1][j], col[i + 1][j], 1f);
			}
	}

	// wings and blood bullets --------------------------------------------------------------

	static final class Shot {
		/**
		 * path holds up to SHOT_TRAIL positions. gone is -1 while seen, -2 when unseen during the
		 * current tick, and the tick of disappearance after that.
		 */
		final ArrayDeque<Vec3> path = new ArrayDeque<>();
		Vec3 now;
		Vec3 old;
		int gone = -1;
	}

	/** owner -> {first seen, last seen, last shot}. */
	static final Map<Integer, int[]> WINGS = new HashMap<>();
	static final ResourceLocation WING_TEX = new ResourceLocation("jujutsucraftaddon", "textures/vfx/choso/wing_king.png");
	/** Each blade: {length, chord, spread angle, lift angle, flutter phase}. */
	private static final double[][] WING_SET = new double[][] {{1.55, 0.46, 0.5, 0.82, 0.0}, {1.35, 0.42, 0.62, 0.2, 1.7},
			{0.95, 0.3, 0.75, -0.34, 3.1}};
	/** {player, chestplate} pairs taken off for the current render. */
	private static final List<Object[]> SWAPPED = new ArrayList<>();
	static final Map<Integer, Shot> SHOTS = new HashMap<>();

	static void wing(int owner) {
		lastActive = ticks;
		// lastAt moves only if the owner entity is found.
		Entity entity = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(owner);
		if (entity != null)
			lastAt = entity.m_20182_();
		// A new entry sets last shot to -100, so WingLayer shows no kick at first.
		int[] s = WINGS.computeIfAbsent(owner, k -> new int[] {ticks, ticks, -100});
		s[1] = ticks;
	}

	private static boolean wearsWings(Player p) {
		// Reads the stack at index 2 of the list f_35975_ and compares only the path of its item's
		// registry key, not the namespace.
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(p.m_150109_().f_35975_.get(2).m_41720_());
		return id != null && id.m_135815_().equals("wing_king_chestplate");
	}

	/**
	 * Puts each recorded stack back at index 2 and forgets it.
	 */
	private static void restoreArmor() {
		for (Object[] s : SWAPPED)
			((Player) s[0]).m_150109_().f_35975_.set(2, (ItemStack) s[1]);
		SWAPPED.clear();
	}

	/** The wing chestplate is taken off while the player renders, so the wing layer replaces it. */
	@SubscribeEvent
	public static void hideArmor(RenderPlayerEvent.Pre event) {
		// Restoring first puts back any swap left over from a frame whose Post never fired, so the
		// slot holds the real chestplate before it is read.
		restoreArmor();
		if (VfxJjkuAddon.VFX_ENABLED.get() && wearsWings(event.getEntity())) {
			SWAPPED.add(new Object[] {event.getEntity(), event.getEntity().m_150109_().f_35975_.get(2)});
			event.getEntity().m_150109_().f_35975_.set(2, ItemStack.f_41583_);
		}
	}

	@SubscribeEvent
	public static void showArmor(RenderPlayerEvent.Post event) {
		restoreArmor();
	}

	private static void tickWings(Minecraft mc) {
		// Wearing the chestplate keeps the entry refreshed each tick, just as wing() does.
		for (Player p : mc.f_91073_.m_6907_())
			if (wearsWings(p))
				WINGS.computeIfAbsent(p.m_19879_(), k -> new int[] {ticks, ticks, -100})[1] = ticks;
		WINGS.values().removeIf(s -> ticks - s[1] > WING_KEEP);
		for (Map.Entry<Integer, int[]> en : WINGS.entrySet()) {
			Entity owner = mc.f_91073_.m_6815_(en.getKey());
			// Drips are staggered by owner id and skipped for the local player under the same
			// camera check.
			if (owner != null && (ticks + en.getKey()) % WING_DRIP == 0 && (owner != mc.f_91074_ || !mc.f_91066_.m_92176_().m_90612_())) {
				int id = ticks * 43 + en.getKey();
				double yaw = Math.toRadians(owner.m_146908_());
				double side = (DomainClient.hash(id, 900) - 0.5) * 2.4;
				// The spot lies 0.3 behind the body along its yaw, up to 1.2 to either side, 1.1
				// to 1.7 blocks up.
				drop(owner.m_20182_().m_82520_(Math.sin(yaw) * 0.3 + Math.cos(yaw) * side, 1.1 + 0.6 * DomainClient.hash(id, 901), -Math.cos(yaw) * 0.3 + Math.sin(yaw) * side),
						new Vec3(0, -0.02, 0), 0.012 + 0.014 * DomainClient.hash(id, 902));
			}
		}
		// Shots not seen this tick get marked -2 and splash below.
		for (Shot s : SHOTS.values())
			if (s.gone < 0)
				s.gone = -2;
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (!GraniteClient.typeId(entity).endsWith("bullet_blood_projectile"))
				continue;
			Shot s = SHOTS.get(entity.m_19879_());
			// A bullet not yet tracked is adopted only if a winged owner is within SHOT_ORIGIN; if
			// several are, the last one iterated takes it and gets its last-shot tick set, which
			// drives the wing kick.
			if (s == null) {
				// Only bullets fired near a winged owner get a trail.
				int[] from = null;
				for (Map.Entry<Integer, int[]> en : WINGS.entrySet()) {
					Entity owner = mc.f_91073_.m_6815_(en.getKey());
					if (owner != null && owner.m_20280_(entity) < SHOT_ORIGIN * SHOT_ORIGIN)
						from = en.getValue();
				}
				if (from == null)
					continue;
				from[2] = ticks;
				s = new Shot();
				SHOTS.put(entity.m_19879_(), s);
			}
			// Seen again, so the -2 set above is undone.
			s.gone = -1;
			// On the first tick old equals now, so the first drip has no inherited motion.
			s.old = s.now == null ? entity.m_20182_() : s.now;
			s.now = entity.m_20182_();
			s.path.addLast(s.now);
			if (s.path.size() > SHOT_TRAIL)
				s.path.removeFirst();
			lastActive = ticks;
			lastAt = s.now;
			if (ticks % 2 == 0)
				drop(s.now, s.now.m_82546_(s.old).m_82490_(0.08).m_82549_(DomainClient.hashDir(ticks + entity.m_19879_(), 903).m_82490_(0.04)),
						0.01 + 0.012 * DomainClient.hash(ticks + entity.m_19879_(), 904));
		}
		for (Shot s : SHOTS.values()) {
			// Bullets that vanished this tick record the tick and splash drops back along their
			// last motion with a small lift.
			if (s.gone == -2) {
				s.gone = ticks;
				if (s.now == null)
					continue;
				Vec3 back = s.old.m_82546_(s.now);
				back = back.m_82556_() < 1e-4 ? Vec3.f_82478_ : back.m_82541_();
				for (int i = 0; i < SHOT_SPLASH; i++) {
					int id = ticks * 19 + i * 7;
					drop(s.now, DomainClient.hashDir(id, 905).m_82490_(0.08 + 0.3 * DomainClient.hash(id, 906)).m_82549_(back.m_82490_(0.15)).m_82520_(0, 0.1, 0),
							0.012 + 0.03 * DomainClient.hash(id, 907));
				}
			}
		}
		// Trails are removed SHOT_FADE ticks after their bullet vanished.
		SHOTS.values().removeIf(s -> s.gone >= 0 && ticks - s.gone > SHOT_FADE);
	}

	/** The bullet trail: a Catmull-Rom smoothed tube thickening toward the head, with an arrow head while flying. */
	static void shot(BufferBuilder b, GojoFx.Frame f, Shot s, float pt) {
		if (s.now == null || s.path.size() < 2)
			return;
		// Full strength while flying, then fading over SHOT_FADE.
		double fade = s.gone < 0 ? 1.0 : Math.max(0f, 1f - (ticks - s.gone + pt) / (float) SHOT_FADE);
		Vec3[] raw = s.path.toArray(new Vec3[0]);
		Vec3 head = s.gone < 0 ? s.old.m_82549_(s.now.m_82546_(s.old).m_82490_(pt)) : s.now;
		// The newest point is replaced by the interpolated head, so the trail meets the bullet
		// between ticks.
		raw[raw.length - 1] = head;
		// Three samples per segment plus one; 14 path points give 40 samples.
		int n = (raw.length - 1) * SHOT_SMOOTH + 1;
		Vec3[] p = new Vec3[n];
		double[] r = new double[n];
		int[] col = new int[n];
		float[] al = new float[n];
		for (int i = 0; i < n; i++) {
			int k = Math.min(i / 3, raw.length - 2);
			double w = i / 3.0 - k;
			double u = i / (n - 1.0);
			Vec3 a = raw[Math.max(k - 1, 0)];
			Vec3 c0 = raw[k];
			Vec3 c1 = raw[k + 1];
			Vec3 e = raw[Math.min(k + 2, raw.length - 1)];
			// Uniform Catmull-Rom between raw[k] and raw[k + 1], with end neighbours clamped as in
			// the wave profile resample.
			p[i] = c0.m_82490_(2).m_82549_(c1.m_82546_(a).m_82490_(w))
					.m_82549_(a.m_82490_(2).m_82546_(c0.m_82490_(5)).m_82549_(c1.m_82490_(4)).m_82546_(e).m_82490_(w * w))
					.m_82549_(c0.m_82490_(3).m_82546_(a).m_82546_(c1.m_82490_(3)).m_82549_(e).m_82490_(w * w * w)).m_82490_(0.5);
			// Radius grows from 0.005 at the tail to 0.035 at the head through u², and thins
			// within SHOT_NEAR of the camera.
			r[i] = (0.005 + 0.03 * u * u) * fade * Math.min(1, p[i].m_82554_(f.cam()) / SHOT_NEAR);
			col[i] = u < 0.35 ? EDGE : u < 0.85 ? BODY : BEAM_HOT;
			al[i] = 1f;
		}
		BlueFx.tube(b, f, p, r, col, al, 5, 0);
		// The head's direction is measured from the point two samples back, or the first point for
		// short paths.
		Vec3 d = head.m_82546_(raw[Math.max(0, raw.length - 3)]);
		if (s.gone < 0 && d.m_82556_() > 1e-4)
			arrowHead(b, f, head, d.m_82541_(), SHOT_HEAD * Math.min(1, Math.max(0, (head.m_82554_(f.cam()) - 2) / 5)));
	}

	/** Textured wing blades on the player's back that grow in, flutter and kick back on each shot. */
	static final class WingLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		WingLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
			super(parent);
		}

		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p, float limb,
				float limbAmount, float partial, float age, float headYaw, float headPitch) {
			int[] s = ChosoClient.WINGS.get(p.m_19879_());
			if (s != null && !p.m_20145_() && VfxJjkuAddon.VFX_ENABLED.get()) {
				// Smoothstep growth over WING_GROW: 3 ticks gives 0.25, eased to about 0.156.
				double grow = Math.min(1f, (ChosoClient.ticks - s[0] + partial) / (float) WING_GROW);
				grow = grow * grow * (3 - 2 * grow);
				// Recoil fades over WING_KICK ticks from the last shot adopted for this owner.
				double kick = Math.max(0f, 1f - (ChosoClient.ticks - s[2] + partial) / (float) WING_KICK);
				double t = ChosoClient.ticks + partial;
				VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(ChosoClient.WING_TEX));
				pose.m_85836_();
				// Blades are built in the space of the model part f_102810_, so they follow its
				// pose; push and pop keep that transform from leaking into later layers.
				m_117386_().f_102810_.m_104299_(pose);
				for (int sign = -1; sign <= 1; sign += 2)
					for (int k = 0; k < ChosoClient.WING_SET.length; k++)
						blade(pose, vc, light, ChosoClient.WING_SET[k], sign, grow, kick, t);
				pose.m_85849_();
			}
		}

		private static void blade(PoseStack pose, VertexConsumer vc, int light, double[] w, int sign, double grow, double kick, double t) {
			// Length and chord scale with growth, so the blades unfold from the root.
			double len = w[0] * grow;
			double chord = w[1] * grow;
			double flutter = 0.06 * Math.sin(t * WING_HUM + w[4]) + 0.05 * Math.sin(t * 0.13 + w[4]);
			// Two sines give a fast flutter and a slow sway. A kick swings the blade inward by up
			// to 0.3 radians and lifts it by 0.22.
			double spread = w[2] + flutter - kick * 0.3;
			double lift = w[3] + 0.4 * flutter + kick * 0.22;
			// sign mirrors the blade across x for the left and right sides.
			Vec3 along = new Vec3(sign * Math.cos(lift) * Math.cos(spread), -Math.sin(lift), Math.cos(lift) * Math.sin(spread)).m_82541_();
			Vec3 across = along.m_82537_(new Vec3(0, 0, 1));
			across = across.m_82556_() < 1e-4 ? new Vec3(0, 1, 0) : across.m_82541_();
			// across is flipped when needed so its y is never negative, keeping texture
			// orientation the same on both sides.
			if (across.f_82480_ < 0)
				across = across.m_82548_();
			Vec3 out = along.m_82537_(across).m_82541_();
			Vec3 root = new Vec3(sign * WING_ROOT_X, WING_ROOT_Y, WING_ROOT_Z);
			Vec3[][] g = new Vec3[WING_ROWS + 1][WING_SIDES + 1];
			for (int i = 0; i <= WING_ROWS; i++)
				for (int j = 0; j <= WING_SIDES; j++) {
					double u = i / (double) WING_ROWS;
					double v = j / (double) WING_SIDES;
					// bend curves the blade quadratically toward the tip and arches the chord
					// around v = 0.4. It is applied along out, flipped so its z component is
					// non-negative.
					double bend = 0.16 * len * u * u + (v - 0.4) * (v - 0.4) * chord * 0.35;
					// The chord spans -0.42 to 0.98 of its width across the root line.
					g[i][j] = root.m_82549_(along.m_82490_(len * u)).m_82549_(across.m_82490_(chord * (v * 1.4 - 0.42)))
							.m_82549_(out.m_82490_(bend * (out.f_82481_ < 0 ? -1 : 1)));
				}
			PoseStack.Pose last = pose.m_85850_();
			for (int i = 0; i < WING_ROWS; i++)
				for (int j = 0; j < WING_SIDES; j++) {
					// One normal per quad from its two edges; degenerate quads use out.
					Vec3 n = g[i + 1][j].m_82546_(g[i][j]).m_82537_(g[i][j + 1].m_82546_(g[i][j]));
					n = n.m_82556_() < 1e-10 ? out : n.m_82541_();
					wv(last, vc, g[i][j], i, j, light, n);
					wv(last, vc, g[i + 1][j], i + 1, j, light, n);
					wv(last, vc, g[i + 1][j + 1], i + 1, j + 1, light, n);
					wv(last, vc, g[i][j + 1], i, j + 1, light, n);
				}
		}

		private static void wv(PoseStack.Pose last, VertexConsumer vc, Vec3 p, int i, int j, int light, Vec3 n) {
			// Writes one vertex: position through the pose matrix, opaque white, UV from the grid
			// indices so the texture spans the whole blade, the given light, and the normal
			// through the pose's normal matrix.
			vc.m_252986_(last.m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
					.m_6122_(255, 255, 255, 255).m_7421_(i / (float) WING_ROWS, j / (float) WING_SIDES).m_86008_(OverlayTexture.f_118083_)
					.m_85969_(light)
					.m_252939_(last.m_252943_(), (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_).m_5752_();
		}
	}

	/** One curved blade: a band from r0 to r1 over the arc, pointed at both ends, bright along its middle. */
	private static void sickle(BufferBuilder b, GojoFx.Frame f, Vec3 c, Vec3[] B, Vec3 n, double r0, double r1, double a0, double span, double width, double R, int id) {
		Matrix4f m = f.ps().m_85850_().m_252922_();
		Vec3 cam = f.cam();
		Vec3 inP = null, midP = null, outP = null;
		float aOld = 0;
		// The hashed tilt shifts the phase of each ribbon's wobble along the axis.
		double tilt = DomainClient.hash(id, 835) * Math.PI * 2;
		for (int j = 0; j <= SICKLE_STEPS; j++) {
			double u = j / (double) SICKLE_STEPS, a = a0 + span * u, rho = r0 + (r1 - r0) * u;
			// Width is zero at both ends and widest near u ≈ 0.63, where u^1.5 equals 0.5.
			double w = width * Math.pow(Math.sin(Math.PI * Math.pow(u, 1.5)), 0.8);
			Vec3 out = B[0].m_82490_(Math.cos(a)).m_82549_(B[1].m_82490_(Math.sin(a)));
			Vec3 mid = c.m_82549_(out.m_82490_(rho)).m_82549_(n.m_82490_(R * 0.09 * Math.sin(a * 1.5 + tilt)));
			Vec3 in = mid.m_82546_(out.m_82490_(w * 0.5)), o = mid.m_82549_(out.m_82490_(w * 0.5));
			// Alpha rises from 0 over the first quarter of the ribbon, so the tail end fades in.
			float al = (float) Math.min(1, u * 4);
			// The first step only records points. Each later step adds two quads: inner edge to
			// centre line and centre line to outer edge, with CORE along the middle and EDGE on
			// both rims.
			if (midP != null) {
				vert(b, m, cam, inP, EDGE, aOld);
				vert(b, m, cam, midP, CORE, aOld);
				vert(b, m, cam, mid, CORE, al);
				vert(b, m, cam, in, EDGE, al);
				vert(b, m, cam, midP, CORE, aOld);
				vert(b, m, cam, outP, EDGE, aOld);
				vert(b, m, cam, o, EDGE, al);
				vert(b, m, cam, mid, CORE, al);
			}
			inP = in;
			midP = mid;
			outP = o;
			aOld = al;
		}
	}

	/** Camera-relative vertex with a fixed UV. */
	private static void vert(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p, int col, float a) {
		// Positions are made camera-relative before going through the pose matrix.
		BlueFx.vert(b, m, p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_, 0.5f, 0.5f, col, a);
	}

	static void saw(BufferBuilder b, GojoFx.Frame f, Saw saw, float pt) {
		Vec3 c = pos(saw, pt), n = normal(saw, dir(saw));
		double R = size(saw, pt);
		// Seeding from born keeps each sawhead's pattern stable across frames.
		int seed = saw.born * 31;
		swirl(b, f, c, n, R, seed, 1);
		core(b, f, c, n, R, seed);
		// Fainter, larger swirls at older points of the path trail behind a thrown saw.
		Vec3[] path = saw.path.toArray(new Vec3[0]);
		// Ghost swirls sit 2 and 4 samples before the newest path point, at 1.22 and 1.44 of the
		// radius and thin factors of 0.5 and 0.25, sharing the current axis.
		for (int k = 1; k <= GHOSTS; k++) {
			int at = path.length - 1 - k * 2;
			if (at >= 0)
				swirl(b, f, path[at], n, R * (1 + k * 0.22), seed + k * 997, 0.5 / k);
		}
	}

	/** A falling drop drawn as a short streak along its velocity; skipped right at the camera. */
	static void droplet(BufferBuilder b, GojoFx.Frame f, Drop d, float pt) {
		// Drops within 2 blocks of the camera (4 squared) are skipped.
		if (d.p.m_82557_(f.cam()) < 4)
			return;
		Vec3 at = d.old.m_82549_(d.p.m_82546_(d.old).m_82490_(pt));
		// The streak runs back along 0.7 of the velocity and is thickest at 70% of the way to the
		// drop.
		Vec3 tail = at.m_82546_(d.v.m_82490_(0.7));
		BlueFx.tube(b, f, new Vec3[] {tail, tail.m_82549_(at.m_82546_(tail).m_82490_(0.7)), at}, new double[] {0.002, d.size, d.size * 0.55},
				new int[] {DROP_COL, DROP_COL, DROP_COL}, new float[] {0.9f, 1f, 1f}, 5, 0);
	}

	/** A flat puddle that fades out late in its life, with a glossy inner patch while fresh. */
	static void stain(BufferBuilder b, GojoFx.Frame f, Stain s, float pt) {
		float life = (ticks - s.born() + pt) / (float) STAIN_LIFE;
		// Alpha holds at 0.95 for 60% of the life, then falls linearly; at 80 ticks it is 0.95 ×
		// 0.5 = 0.475.
		float a = life < 0.6f ? 0.95f : 0.95f * (1f - (life - 0.6f) / 0.4f);
		Matrix4f pose = f.ps().m_85850_().m_252922_();
		Vec3 c = s.p();
		// The glossy patch fades to 0 by about 56 ticks (life 1/1.8).
		double fresh = Math.max(0, 1 - life * 1.8);
		// grazing is near 1 for shallow views, giving a brighter sheen across the puddle.
		double grazing = Math.pow(1 - Math.abs(f.cam().m_82546_(c).m_82541_().f_82480_), 4);
		puddle(b, pose, f.cam(), c, s.r(), s.seed(), GojoFx.lerpColor(STAIN_COL, STAIN_WET, fresh), a);
		if (fresh > 0)
			puddle(b, pose, f.cam(), c.m_82520_(0, 0.004, 0), s.r() * 0.55, s.seed() + 3, GojoFx.lerpColor(STAIN_WET, STAIN_SHEEN, grazing * fresh), a * (float) fresh);
	}

	/** A flat fan with a wobbly edge. */
	private static void puddle(BufferBuilder b, Matrix4f pose, Vec3 cam, Vec3 c, double r, int seed, int col, float a) {
		int m = 32;
		// Thirty-two wedges from the centre. Each quad passes the centre twice, so it draws as a
		// triangle.
		for (int i = 0; i < m; i++) {
			double a0 = i * Math.PI * 2 / m;
			double a1 = (i + 1) * Math.PI * 2 / m;
			double r0 = r * edge(a0, seed);
			double r1 = r * edge(a1, seed);
			quad(b, pose, cam, c, c, c.m_82520_(Math.cos(a1) * r1, 0, Math.sin(a1) * r1), c.m_82520_(Math.cos(a0) * r0, 0, Math.sin(a0) * r0), col, a);
		}
	}

	private static double edge(double a, int seed) {
		// Each term stays within its amplitude, so the radius factor stays between 0.35 and 1.09.
		return 0.72 + 0.2 * Math.sin(a * 2 + seed) + 0.12 * Math.sin(a * 3 + seed * 1.7) + 0.05 * Math.sin(a * 7 + seed * 0.6);
	}

	private static void quad(BufferBuilder b, Matrix4f m, Vec3 cam, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int col, float a) {
		// Same camera-relative vertex as vert, with the fixed UV of 0.5.
		for (Vec3 p : new Vec3[] {p0, p1, p2, p3})
			BlueFx.vert(b, m, p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_, 0.5f, 0.5f, col, a);
	}
}
