package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Projection sorcery helpers: shared constants, projection render state decoding, and the
 * per-tick driver that applies stack effects and runs the individual ability ticks.
 */
public final class ProjectionSorceryHelper {

	private static final int FRAME_IMPACT_BURST_RAYS_MAX = 12;
	private static final double FRAME_IMPACT_BURST_LENGTH = 5.5D;
	private static final double FRAME_IMPACT_BURST_LENGTH_PER_STACK = 0.2D;
	private static final double FRAME_IMPACT_BURST_PARTICLE_SPACING = 0.35D;
	private static final int FRAME_IMPACT_PHASE_FRAME_TICKS = 10;
	private static final int FRAME_IMPACT_PHASE_PARTICLES_TICKS = 12;
	private static final int FRAME_IMPACT_PHASE_RAYS_TICKS = 10;
	private static final int FRAME_IMPACT_PHASE_FINISH_TICKS = 12;
	private static final double FRAME_IMPACT_FINISH_APPROACH_DISTANCE = 2.5D;
	private static final int FRAME_IMPACT_BURST_REFRESH_TICKS = 2;
	private static final int FRAME_IMPACT_REFRESH_PARTICLE_BUDGET = 20;
	private static final int FRAME_IMPACT_AFTERMATH_TICKS = 14;
	private static final int FRAME_IMPACT_AFTERMATH_INTERVAL_TICKS = 2;
	private static final int FRAME_IMPACT_CLONE_COUNT = 5;
	private static final int FRAME_IMPACT_CLONE_COUNT_MAX = 16;
	private static final int FRAME_IMPACT_CLONE_INTERVAL_TICKS = 6;
	private static final double FRAME_IMPACT_CLONE_SPACING = 4.5D;

	private static final double FRAME_IMPACT_RUN_STEP = 2.25D;
	private static final int FRAME_IMPACT_RUN_MAX_TICKS = 8;
	private static final int FRAME_IMPACT_RUN_LANES_START = 1;
	private static final int FRAME_IMPACT_RUN_LANES_END = 5;
	private static final int FRAME_IMPACT_RUN_LANES_MAX = 12;
	private static final int FRAME_IMPACT_RUN_WAVE_INTERVAL_START_TICKS = 7;
	private static final int FRAME_IMPACT_RUN_WAVE_INTERVAL_END_TICKS = 2;
	private static final int FRAME_IMPACT_RUN_CLONE_LIFETIME_TICKS = 3;
	private static final double FRAME_IMPACT_RUN_CLONE_KNOCKBACK = 0.25D;
	private static final int FRAME_IMPACT_CHARGE_PARTICLE_INTERVAL_TICKS = 3;
	private static final double FRAME_IMPACT_TOP_SPEED_PARTICLE_COUNT = 16.0D;
	private static final double FRAME_IMPACT_TOP_SPEED_RADIUS_FACTOR = 4.5D;
	private static final double FRAME_IMPACT_TOP_SPEED_PARTICLE_SPEED = 4.0D;
	private static final double FRAME_IMPACT_TOP_SPEED_RING_HEIGHT = 0.1D;
	private static final double FRAME_IMPACT_VORTEX_RADIUS = 1.1D;
	private static final double FRAME_IMPACT_VORTEX_SPEED = 0.9D;
	private static final int FRAME_IMPACT_VORTEX_INTERVAL_TICKS = 1;
	private static final int FRAME_IMPACT_CRACK_RAYS = 8;
	private static final int FRAME_IMPACT_CRACK_RAYS_MAX = 32;
	private static final double FRAME_IMPACT_CRACK_BASE_LENGTH = 2.5D;
	private static final double FRAME_IMPACT_CRACK_LENGTH_PER_STACK = 0.4D;
	private static final double FRAME_IMPACT_CRACK_PARTICLE_SPACING = 0.25D;
	private static final int FRAME_IMPACT_GROUND_SEARCH_DEPTH = 3;

	private static final int FRAME_DASH_MAX_CHARGE_TICKS = 40;
	private static final int FRAME_DASH_CHARGE_CLONE_INTERVAL_TICKS = 8;
	private static final int FRAME_DASH_CHARGE_CLONE_MAX = 5;
	private static final double FRAME_DASH_CHARGE_CLONE_SPACING = 1.6D;
	private static final int FRAME_DASH_CHARGE_CLONE_REFRESH_TICKS = 40;
	private static final int FRAME_DASH_KICK_ATTACK_TICKS = 12;
	private static final double FRAME_DASH_KICK_CHARGE_SCALE = 30.0;
	private static final String FRAME_DASH_READY_AT_KEY = "JJKU_FrameDashReadyAt";

	private static final int BARRAGE_CLONE_COUNT = 12;
	private static final int BARRAGE_CLONE_COUNT_MAX = 16;
	private static final int BARRAGE_CLONE_COUNT_PER_SIZE = 4;
	private static final double BARRAGE_REFERENCE_TARGET_WIDTH = 0.6D;
	private static final double BARRAGE_CLONE_MIN_RADIUS = 0.8D;
	private static final double BARRAGE_CLONE_MAX_RADIUS = 1.5D;
	private static final double BARRAGE_CLONE_MIN_HEIGHT_OFFSET = 0.0D;
	private static final double BARRAGE_CLONE_MAX_HEIGHT_OFFSET = 0.4D;
	private static final double BARRAGE_CLONE_ANGLE_WOBBLE = 0.10D;
	private static final double BARRAGE_CLONE_RADIUS_WOBBLE = 0.16D;
	private static final int BARRAGE_CLONE_STAGGER_TICKS = 3;
	private static final int BARRAGE_CLONE_PUNCH_INTERVAL_TICKS = 5;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_4 = 40.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_3 = 60.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_2_SEMI = 80.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_2 = 100.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_1_SEMI = 130.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_1 = 160.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_GRADE_SPECIAL = 200.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_STRONG_SORCERER = 240.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_SPECIAL_GRADE_ONE = 280.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_YIN_YANG = 320.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_WU = 360.0D;
	private static final double BARRAGE_TOTAL_DAMAGE_RYOMEN_SAGE = 400.0D;
	private static final double BARRAGE_REBIRTH_DAMAGE_PER_LEVEL = 0.15D;
	/**
	 * The player share and clone share sum to 1.0. For grade 4, the 40 total splits into 16 for
	 * the player and 24 for the clones.
	 */
	private static final double BARRAGE_PLAYER_DAMAGE_SHARE = 0.40D;
	private static final double BARRAGE_CLONE_DAMAGE_SHARE = 0.60D;
	private static final double BARRAGE_TARGET_LIFT_HEIGHT = 2.0D;
	private static final int BARRAGE_GROUND_SEARCH_DEPTH = 12;
	private static final int BARRAGE_LANDING_FX_TIMEOUT_TICKS = 80;
	private static final int BARRAGE_FRAME_FINISH_LIFETIME_TICKS = 20;
	private static final int JJC_STUN_CURSED_TECHNIQUE_TICKS = 4;
	private static final String[] BARRAGE_CLONE_ANIMATIONS = {"punch_left", "punch_right"};
	private static final int JJC_STUN_DAMAGE_EFFECT_MAX_TICKS = 60;
	private static final int JJC_STUN_COMBAT_COOLDOWN_TICKS = 4;
	private static final int JJC_STUN_BACK_STEP_COOLDOWN_TICKS = 2;

	private static final String CLONE_PURPOSE_LIMITLESS = "limitless";
	private static final String CLONE_PURPOSE_LIMITLESS_TRAIL = "limitless_trail";
	private static final String CLONE_PURPOSE_FRAME_IMPACT = "frame_impact";
	private static final String CLONE_PURPOSE_FRAME_DASH = "frame_dash";
	private static final String CLONE_PURPOSE_BACK_PUSH = "back_push";

	private static final String LIMITLESS_ABILITY_ID = "naoya_limitless_acceleration";
	private static final boolean LIMITLESS_WIP = true;
	private static final int LIMITLESS_DURATION_TICKS = 400;
	private static final double LIMITLESS_CE_COST = 300.0D;
	private static final int LIMITLESS_COOLDOWN_TICKS = 220;
	private static final int LIMITLESS_RUN_PROGRESS_MAX = 160;
	private static final int LIMITLESS_RUN_PROGRESS_GAIN = 1;
	private static final int LIMITLESS_RUN_PROGRESS_DECAY = 6;
	private static final double LIMITLESS_MOVEMENT_THRESHOLD = 0.015D;
	private static final double LIMITLESS_CLONE_DISTANCE = 3.5D;
	private static final double LIMITLESS_CLONE_SPACING = 1.8D;
	private static final int LIMITLESS_CLONE_BOOST = 20;
	private static final int LIMITLESS_CLONE_LIFETIME = 80;
	private static final int LIMITLESS_MAX_CLONES = 7;
	private static final int LIMITLESS_SPAWN_INTERVAL_SLOW = 14;
	private static final int LIMITLESS_SPAWN_INTERVAL_FAST = 4;
	private static final int LIMITLESS_TRAIL_CLONE_INTERVAL_TICKS = 3;
	private static final int LIMITLESS_TRAIL_CLONE_MAX = 7;
	private static final int LIMITLESS_TRAIL_CLONE_LIFETIME_TICKS = 25;
	private static final double LIMITLESS_TRAIL_CLONE_DISTANCE = 2.0D;
	private static final double LIMITLESS_MAX_SPEED_BONUS = 2.5D;
	private static final double LIMITLESS_DAMAGE_FACTOR = 2.0D;
	private static final double LIMITLESS_DAMAGE_BONUS_CAP = 1.5D;
	private static final double LIMITLESS_CLONE_PICKUP_RADIUS = 1.1D;
	private static final double LIMITLESS_BURST_RADIUS = 3.0D;
	private static final int LIMITLESS_BURST_PARTICLES = 30;
	private static final int LIMITLESS_SPEEDLINE_INTERVAL_TICKS = 2;
	private static final int LIMITLESS_SPEEDLINE_COUNT_MAX = 4;
	private static final int LIMITLESS_SPEEDLINE_POINTS_PER_LINE = 4;
	private static final int LIMITLESS_DEBRIS_PROGRESS_MIN = 60;
	private static final int LIMITLESS_DEBRIS_PER_TICK = 3;
	private static final int LIMITLESS_RUNNING_PARTICLE_BUDGET = 20;
	private static final int LIMITLESS_GROUND_SEARCH_DEPTH = 3;
	private static final int LIMITLESS_DESTRUCTION_SPEED_THRESHOLD = 80;
	private static final double LIMITLESS_DESTRUCTION_RADIUS = 3.0D;
	private static final double LIMITLESS_DESTRUCTION_REACH = 4.0D;
	private static final double LIMITLESS_DESTRUCTION_BLAST_RESISTANCE = 10.0D;
	private static final double LIMITLESS_UNSTICK_MAX_LIFT = 3.0D;
	private static final int LIMITLESS_DESTRUCTION_BLOCKS_PER_TICK = 192;
	private static final int LIMITLESS_FLYING_BLOCKS_PER_TICK = 6;
	private static final int LIMITLESS_FLYING_BLOCKS_PER_TICK_MAX = 8;
	private static final int LIMITLESS_RAM_SPEED_THRESHOLD = 120;
	private static final double LIMITLESS_RAM_DAMAGE = 60.0D;
	private static final double LIMITLESS_RAM_KNOCKBACK = 3.2D;
	private static final double LIMITLESS_RAM_FULL_EFFECT_SPEED = 0.5D;
	private static final double LIMITLESS_RAM_HIT_RADIUS = 0.9D;
	private static final double LIMITLESS_NATIVE_TELEPORT_GUARD = 1E06;

	/**
	 * These bases must stay in ascending order with no overlap. A plain owner id must be below
	 * 999975975, or it would read as a limitless state. Because int tops out at 2147483647, trail
	 * owner ids can go no higher than 147483647.
	 */
	public static final int ADDON_PROJECTION_RENDER_STATE = 24024;
	public static final int ADDON_PROJECTION_OWNER_BASE = 24025;
	public static final int ADDON_LIMITLESS_PROJECTION_OWNER_BASE = 1000000000;
	public static final int ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE = 2000000000;

	private static final Map<UUID, Set<UUID>> LIMITLESS_CLONES = new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> LIMITLESS_TRAIL_CLONES = new ConcurrentHashMap<>();
	private static final java.util.Map<UUID, Set<UUID>> BARRAGE_CLONES =
			new ConcurrentHashMap<>();
	private static final Map<UUID, Set<UUID>> BACK_PUSH_CLONES = new ConcurrentHashMap<>();
	private static final String CLONE_PURPOSE_BARRAGE = "barrage";

	private static final String FRAME_IMPACT_ABILITY_ID = "naoya_frame_impact";
	private static final String FRAME_DASH_ABILITY_ID = "naoya_frame_dash";
	private static final String BARRAGE_ABILITY_ID =
			"naoya_projection_sorcery";
	private static final String BACK_PUSH_ABILITY_ID = "naoya_back_push_punch";

	private static final double FRAME_IMPACT_CE_COST = 160.0;
	private static final int FRAME_IMPACT_COOLDOWN_TICKS = 60;
	private static final double FRAME_DASH_CE_COST = 220.0;
	private static final int FRAME_DASH_COOLDOWN_TICKS = 80;
	private static final double BARRAGE_CE_COST = 360.0;
	private static final int BARRAGE_COOLDOWN_TICKS = 140;
	private static final double BACK_PUSH_CE_COST = 180.0;
	private static final int BACK_PUSH_COOLDOWN_TICKS = 70;
	/**
	 * These native skill values must match the 1907.0 and 1940.0 literals in tickProjectionUser.
	 * Change them together.
	 */
	private static final double FRAME_IMPACT_TOP_SPEED_NATIVE_SKILL = 1907.0;
	private static final double BACK_PUSH_NATIVE_SKILL = 1935.0;
	private static final double FRAME_DASH_NATIVE_SKILL = 1940.0;

	/**
	 * The generic state 24024 carries no owner. Any value from 24025 upward is an owner-tagged
	 * state, and that includes the limitless and trail ranges.
	 */
	public static boolean isAddonProjectionState(int state) {
		return state == ADDON_PROJECTION_RENDER_STATE || state >= ADDON_PROJECTION_OWNER_BASE;
	}

	// Decodes the owner entity id from an addon projection render state, or -1 if none.
	public static int addonProjectionOwnerId(int state) {
		// Trail states are checked first because every trail state is also at or above the
		// limitless base. Checking in the other order would decode a trail state as a limitless
		// owner about one billion too high. Examples: 2000000042 gives 42, 1000000042 gives 42,
		// and 24030 gives 5.
		if (state >= ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE) {
			return state - ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE;
		}
		if (state >= ADDON_LIMITLESS_PROJECTION_OWNER_BASE) {
			return state - ADDON_LIMITLESS_PROJECTION_OWNER_BASE;
		}
		// 24024 itself is below the owner base, so the generic render state decodes to -1, meaning
		// no owner.
		return state >= ADDON_PROJECTION_OWNER_BASE ? state - ADDON_PROJECTION_OWNER_BASE : -1;
	}

	/**
	 * This is also true for trail states, since their base is higher. Test the trail check first
	 * when the two need telling apart.
	 */
	public static boolean isLimitlessProjectionState(int state) {
		return state >= ADDON_LIMITLESS_PROJECTION_OWNER_BASE;
	}

	public static boolean isLimitlessTrailProjectionState(int state) {
		return state >= ADDON_LIMITLESS_TRAIL_PROJECTION_OWNER_BASE;
	}

	private ProjectionSorceryHelper() {}

	public static boolean isProjectionUser(Entity entity) {
		if (entity == null) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(nn(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftModVariables.PlayerVariables());

		// Technique 19 in either the primary or the secondary slot counts. An entity without the
		// capability is judged on default variables.
		return vars.PlayerCurseTechnique == 19.0
				|| vars.PlayerCurseTechnique2 == 19.0;
	}

	public static boolean isBackPushPunchSelected(Entity entity) {
		if (!isProjectionUser(entity)) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables vars = entity.getCapability(nn(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftModVariables.PlayerVariables());

		// Section-sign formatting codes are stripped so a coloured display name still matches. A
		// null name becomes "" and never matches.
		String selectedName = vars.PlayerSelectCurseTechniqueName == null
				? ""
				: vars.PlayerSelectCurseTechniqueName.replaceAll("§.", "");

		// Both the rounded slot index 17 and the exact display name must match.
		return Math.round(vars.PlayerSelectCurseTechnique) == 17L
				&& "Back Push Punch".equals(selectedName);
	}

	private static double getBackPushTargetRange() {
		return limitlessValue(
				"naoya.back_push.target_range",
				5.0D,
				0.5D
		);
	}

	public static boolean isFramed(Entity entity) {
		// Any positive remaining framed-tick count counts as framed. Null is never framed.
		return entity != null
				&& entity.getPersistentData().m_128451_("JJKU_FramedTicks") > 0;
	}

	public static boolean hasEnoughCE(Entity entity, double cost) {
		if (entity == null) {
			return false;
		}

		// If the capability is absent, the check falls back to the default PlayerVariables curse
		// power.
		double ce = entity.getCapability(nn(
						JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY),
				null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower;

		// The check is inclusive, so power exactly equal to the cost is enough.
		return ce >= cost;
	}

	/**
	 * Only living entities can hold stacks. Other entities are ignored.
	 */
	public static void grantFrameStack(Entity entity) {
		if (!(entity instanceof LivingEntity living)) return;

		long now = living.m_9236_().m_46467_();
		// Each grant adds one stack, clamped to 1..5, so a missing or negative count still starts
		// at 1.
		int stacks = Mth.m_14045_(
				living.getPersistentData().m_128451_("JJKU_ProjectionStacks") + 1, 1, 5);

		living.getPersistentData().m_128405_("JJKU_ProjectionStacks", stacks);
		// Every grant resets the expiry to 200 ticks from now, so regular grants keep the stacks
		// alive indefinitely.
		living.getPersistentData().m_128356_("JJKU_ProjectionStacksExpire", now + 200L);

		if (living.m_9236_() instanceof ServerLevel sl) {
			// The particle count grows with stacks: 8 + 3 * stacks gives 11 at 1 stack and 23 at
			// 5.
			sl.m_8767_(nn(ParticleTypes.f_123810_), living.m_20185_(), living.m_20186_() + 0.5, living.m_20189_(),
					8 + stacks * 3, 0.20, 0.60, 0.20, 0.03);
			sl.m_8767_(nn(ParticleTypes.f_123747_), living.m_20185_(), living.m_20186_() + 0.10, living.m_20189_(),
					1, 0.0, 0.0, 0.0, 0.0);
			// The extra burst starts at 3 stacks and spawns 2 * stacks particles.
			if (stacks >= 3) {
				sl.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
						stacks * 2, 0.30, 0.40, 0.30, 0.05);
			}
		}

		if (!living.m_9236_().m_5776_()) {
			// The pitch rises 0.15 per stack, from 1.55 at 1 stack to 2.15 at 5.
			living.m_9236_().m_5594_(null, nn(BlockPos.m_274561_(living.m_20185_(), living.m_20186_(), living.m_20189_())),
					nn(SoundEvents.f_11871_), SoundSource.PLAYERS, 0.3F, 1.4F + stacks * 0.15F);
		}
	}

	public static void tickProjectionUser(LivingEntity living) {
		long now = living.m_9236_().m_46467_();

		// Losing the technique and losing InfusedDomain run the same full reset. Stacks, expiry,
		// modifiers, limitless acceleration, running actions and clones are all cleared, and no
		// ability tick runs that tick.
		if (!isProjectionUser(living)) {
			living.getPersistentData().m_128405_("JJKU_ProjectionStacks", 0);
			living.getPersistentData().m_128356_("JJKU_ProjectionStacksExpire", 0L);
			removeStackModifiers(living);
			stopLimitlessAcceleration(living);
			stopProjectionActions(living);
			cleanupProjectionClones(living);
			return;
		}
		boolean infusedDomain = living.getCapability(nn(
				JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY), null).orElse(
				new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
		if (!infusedDomain) {
			living.getPersistentData().m_128405_("JJKU_ProjectionStacks", 0);
			living.getPersistentData().m_128356_("JJKU_ProjectionStacksExpire", 0L);
			removeStackModifiers(living);
			stopLimitlessAcceleration(living);
			stopProjectionActions(living);
			cleanupProjectionClones(living);
			return;
		}

		int stacks = living.getPersistentData().m_128451_("JJKU_ProjectionStacks");
		long expire = living.getPersistentData().m_128454_("JJKU_ProjectionStacksExpire");
		// The stacks are cleared only once now is past the expiry, so the expiry tick itself still
		// counts. Stacks left with an expiry of 0 are dropped on the next tick.
		if (stacks > 0 && now > expire) {
			stacks = 0;
			living.getPersistentData().m_128405_("JJKU_ProjectionStacks", 0);
		}

		// This runs every tick, including at 0 stacks, so the modifiers follow the current count
		// after expiry.
		applyStackModifiers(living, stacks);
		// Clone cleanup runs before the ability ticks, which then see an up-to-date clone state.
		tickProjectionCloneCleanup(living, now);

		// The ambient aura spawns 1 + stacks particles every 5 ticks. From 4 stacks up, a second
		// burst is added every 8 ticks.
		if (stacks > 0 && living.m_9236_() instanceof ServerLevel sl) {
			if (now % 5L == 0L) {
				sl.m_8767_(nn(ParticleTypes.f_123810_), living.m_20185_(), living.m_20186_() + 0.8, living.m_20189_(),
						1 + stacks, 0.15, 0.20, 0.15, 0.0);
			}
			if (stacks >= 4 && now % 8L == 0L) {
				sl.m_8767_(nn(ParticleTypes.f_175830_), living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(),
						2, 0.25, 0.30, 0.25, 0.01);
			}
		}

		// cnt6 is only fed while the cursed technique effect is active and the current skill is
		// neither frame dash nor top-speed frame impact. It gains 0.08 per stack each tick and is
		// capped at 5.0. At 5 stacks that is 0.4 per tick, so it rises from 0 to the cap in 13
		// ticks.
		if (stacks > 0
				&& living.m_21023_(nn((net.minecraft.world.effect.MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
				&& living.getPersistentData().m_128459_("skill") != 1940.0
				&& living.getPersistentData().m_128459_("skill") != 1907.0) {
			double current = living.getPersistentData().m_128459_("cnt6");
			// Values already at or above 5.0 are left untouched rather than clamped down.
			if (current < 5.0) {
				living.getPersistentData().m_128347_("cnt6", Math.min(current + 0.08 * stacks, 5.0));
			}
		}

		// The ability ticks run in this fixed order on every tick for an active user.
		tickFrameImpact(living);
		tickFrameImpactTopSpeedSkill(living);
		tickFrameDashCharge(living);
		tickFrameDash(living);
		tickBackPushPunch(living);
		tickMaximumTechnique(living);
		tickBarrage(living);
	}

}
