package com.fensafen.jujutsucraftaddon.client.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Client-only spring-bone hair for boss models. Each boss gets one chain per strand, keyed weakly
 * by the entity. Chains step once per entity tick, when apply first sees a new tick count, and are
 * written onto the bones "hair_<strand>_<segment>" at render time. A model without those bones is
 * reported once and left as animated.
 */
@OnlyIn(Dist.CLIENT)
public final class BossHairPhysics {

	public static final int STRANDS = 4;
	public static final int SEGMENTS = 3;
	private static final String MODEL_ID = "boss_hair";
	private static final float SEGMENT_LENGTH = 0.1875F;
	private static final float STIFFNESS = 55.0F;
	private static final float DRAG = 0.14F;
	private static final float GRAVITY = 9.8F;
	/** A move of 4 blocks or more in one tick resets the chains instead of flinging them. */
	private static final double TELEPORT_DISTANCE = 4.0D;

	private static final String[][] BONES = buildBoneNames();
	private static final Map<Entity, HairState> STATES = new WeakHashMap<>();

	private BossHairPhysics() {
	}

	/**
	 * Steps the boss's chains if its tick count moved on, then adds the bend to each bone's
	 * initial rotation, so repeated calls in one frame do not accumulate.
	 */
	public static void apply(Entity boss, float partialTick, Function<String, CoreGeoBone> lookup) {
		if (boss == null || lookup == null)
			return;
		HairState state = STATES.computeIfAbsent(boss, e -> new HairState());
		state.advance(boss);
		float alpha = Mth.m_14036_(partialTick, 0.0F, 1.0F);
		List<String> missing = new ArrayList<>();
		for (int strand = 0; strand < STRANDS; strand++) {
			for (int segment = 0; segment < SEGMENTS; segment++) {
				String name = BONES[strand][segment];
				CoreGeoBone bone = lookup.apply(name);
				if (bone == null) {
					missing.add(name);
					continue;
				}
				SpringBoneChain chain = state.chains[strand];
				bone.setRotX(bone.getInitialSnapshot().getRotX() + chain.renderAngleX(segment, alpha));
				bone.setRotZ(bone.getInitialSnapshot().getRotZ() + chain.renderAngleZ(segment, alpha));
			}
		}
		PhysicsBoneWarnings.warnOnce(MODEL_ID, missing);
	}

	private static String[][] buildBoneNames() {
		String[][] names = new String[STRANDS][SEGMENTS];
		for (int strand = 0; strand < STRANDS; strand++) {
			for (int segment = 0; segment < SEGMENTS; segment++) {
				names[strand][segment] = "hair_" + strand + "_" + segment;
			}
		}
		return names;
	}

	private static final class HairState {
		private final SpringBoneChain[] chains = new SpringBoneChain[STRANDS];
		private int lastTick = Integer.MIN_VALUE;

		private HairState() {
			for (int strand = 0; strand < STRANDS; strand++) {
				// Outer strands are a little stiffer than the middle ones.
				float tuning = 0.9F + 0.2F * Math.abs(strand - (STRANDS - 1) / 2.0F) / ((STRANDS - 1) / 2.0F);
				chains[strand] = new SpringBoneChain(SEGMENTS, SEGMENT_LENGTH, STIFFNESS * tuning, DRAG, GRAVITY);
			}
		}

		private void advance(Entity boss) {
			int tick = boss.f_19797_;
			if (tick == lastTick)
				return;
			boolean first = lastTick == Integer.MIN_VALUE;
			lastTick = tick;
			double dx = boss.m_20185_() - boss.f_19854_;
			double dy = boss.m_20186_() - boss.f_19855_;
			double dz = boss.m_20189_() - boss.f_19856_;
			if (first || !Double.isFinite(dx + dy + dz) || dx * dx + dy * dy + dz * dz >= TELEPORT_DISTANCE * TELEPORT_DISTANCE) {
				for (SpringBoneChain chain : chains)
					chain.reset();
				return;
			}
			// The world delta is turned into the body frame, as PlayerMotionSample does for players.
			float bodyYaw = boss instanceof LivingEntity living ? living.f_20883_ : boss.m_146908_();
			float bodyYawO = boss instanceof LivingEntity living ? living.f_20884_ : boss.f_19859_;
			float yawRad = bodyYaw * 0.017453292F;
			float sin = Mth.m_14031_(yawRad);
			float cos = Mth.m_14089_(yawRad);
			float forward = (float) (dz * cos - dx * sin);
			float sideways = (float) (dx * cos + dz * sin);
			float turnRate = Mth.m_14177_(bodyYaw - bodyYawO) * 0.017453292F;
			for (SpringBoneChain chain : chains)
				chain.tick(sideways, (float) dy, forward, turnRate, boss.m_146909_() * 0.017453292F);
		}
	}
}
