/*
 * Runs a server-side damage-over-time effect, one tracked state per target UUID. apply stores a
 * ToxicState and adds the TOXIC_BLOOD mob effect. The end-of-tick handler splits a damage budget,
 * taken from the owner's attack damage, into pulses spread across the configured duration. A
 * repeat apply from the same owner and cast id only extends the expiry and reschedules the next
 * pulse; any other apply replaces the state. The death, logout, dimension-change and server-stop
 * handlers drop states and strip the effect from the entity as a target and, for players, from
 * states they own.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiBloodDamageBudget;
import com.fensafen.jujutsucraftaddon.util.ModuleYujiParticleBudget;
import com.fensafen.jujutsucraftaddon.util.gamechange.AbilityRegistry;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.ItadoriYujiEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShibuyaEntity;
import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ReturnInsideItemProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiToxicBloodProcedure {
	public static final String ABILITY_ID = "yuji_toxic_blood";
	/**
	 * Config key read through GameChangeManager; 80.0 is the fallback when it is not set.
	 */
	private static final String DURATION_KEY = "module_yuji.toxic_blood.duration_ticks";
	private static final int MAX_DURATION_TICKS = 80;
	private static final int DAMAGE_PULSES = 4;
	private static final ResourceKey<DamageType> DAMAGE_CURSE = ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation("jujutsucraft", "damage_curse"));
	private static final TagKey<EntityType<?>> NO_CURSE_POWER = TagKey.create(Registries.ENTITY_TYPE, new ResourceLocation("forge", "no_curse_power"));
	private static final TagKey<EntityType<?>> DEATH_PAINTING = TagKey.create(Registries.ENTITY_TYPE, new ResourceLocation("jujutsucraft", "death_painting"));
	/**
	 * Holds at most one state per target, so a new cast from another owner overwrites the previous
	 * one. A ConcurrentHashMap lets the tick and cleanup loops remove entries while they iterate.
	 */
	private static final Map<UUID, ToxicState> ACTIVE_BY_TARGET = new ConcurrentHashMap<>();

	private ModuleYujiToxicBloodProcedure() {
	}

	/**
	 * The configured value is rounded and clamped to 1..MAX_DURATION_TICKS. For example, 120.4
	 * gives 80, and 0.3 rounds to 0 and then becomes 1.
	 */
	public static int configuredDurationTicks() {
		int configured = (int) Math.round(GameChangeManager.getValue(DURATION_KEY, 80.0));
		return Math.max(1, Math.min(MAX_DURATION_TICKS, configured));
	}

	/**
	 * This overload has no damage budget and shows a contact particle. The overload below passes a
	 * budget and shows no particle.
	 */
	public static void apply(LivingEntity owner, LivingEntity target, UUID castId) {
		apply(owner, target, castId, null, true);
	}

	public static void apply(LivingEntity owner, LivingEntity target, UUID castId, ModuleYujiBloodDamageBudget playerBudget) {
		apply(owner, target, castId, playerBudget, false);
	}

	private static void apply(LivingEntity owner, LivingEntity target, UUID castId, ModuleYujiBloodDamageBudget playerBudget, boolean contactParticle) {
		// States are created only on the server, for a living owner and a living target that share
		// a level.
		if (owner == null || target == null || castId == null || owner.level().isClientSide() || target.level().isClientSide() || !owner.isAlive() || !target.isAlive()
				|| owner.level() != target.level()) {
			return;
		}
		UUID targetId = target.getUUID();
		ToxicState existing = ACTIVE_BY_TARGET.get(targetId);
		// An ineligible target also ends any state it already has, which removes the effect, so no
		// stale entry keeps pulsing.
		if (hasConflictingPoison(target) || !isSusceptible(target)) {
			if (existing != null) {
				finishState(targetId, existing, target);
			}
			return;
		}

		int duration = configuredDurationTicks();
		long now = target.level().getGameTime();
		// A refresh needs an unexpired state with the same owner and the same cast id. Anything
		// else builds a fresh state with the full budget.
		boolean sameCast = existing != null && now <= existing.expiresAt && existing.ownerId.equals(owner.getUUID()) && existing.castId.equals(castId);
		ToxicState state;
		if (sameCast) {
			state = existing;
			// Remaining damage and pulses are kept, so a refresh only stretches the schedule. With
			// duration 80 and 2 pulses left, the next pulse lands 40 ticks from now.
			state.expiresAt = now + duration;
			if (state.remainingPulses > 0)
				state.nextPulseAt = now + pulseSpacing(duration, state.remainingPulses);
		} else {
			// With duration 80 and 4 pulses, the first pulse is scheduled 20 ticks after apply.
			float totalDamage = calculateDamageBudget(owner);
			state = new ToxicState(owner.getUUID(), castId, owner.level().dimension(), target.level().dimension(), now + duration,
					now + pulseSpacing(duration, DAMAGE_PULSES), totalDamage, DAMAGE_PULSES);
			state.playerBudget = playerBudget;
			ACTIVE_BY_TARGET.put(targetId, state);
		}
		// The effect outlasts the expiry tick by a small margin, so it is still present when the
		// final pulse lands. finishState removes it at expiry.
		target.addEffect(new MobEffectInstance(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get(), duration + 2, 0, false, false, true));
		// addEffect can be refused. In that case the state is dropped, so no damage pulses run
		// without the effect; remove(key, value) leaves any other state untouched.
		if (!target.hasEffect(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get())) {
			ACTIVE_BY_TARGET.remove(targetId, state);
			return;
		}
		if (contactParticle && target.level() instanceof ServerLevel level) {
			ModuleYujiParticleBudget.send(level, JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get(),
					target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(), 1, 0.08, 0.12, 0.08, 0.01);
		}
	}

	/**
	 * True only while a state exists, the target is still in the dimension recorded for it, and
	 * the expiry tick has not passed.
	 */
	public static boolean hasActiveState(LivingEntity target) {
		if (target == null || target.level().isClientSide())
			return false;
		ToxicState state = ACTIVE_BY_TARGET.get(target.getUUID());
		return state != null && state.targetDimension.equals(target.level().dimension()) && target.level().getGameTime() <= state.expiresAt;
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || ACTIVE_BY_TARGET.isEmpty())
			return;
		// A throwable from one state removes only that state and logs it; the others keep ticking.
		ACTIVE_BY_TARGET.forEach((targetId, state) -> {
			try {
				tickState(event.getServer(), targetId, state);
			} catch (Throwable throwable) {
				LivingEntity target = resolveTarget(event.getServer(), targetId, state);
				finishState(targetId, state, target);
				JujutsucraftaddonMod.LOGGER.error("Module Yuji Toxic Blood tick failed (state removed)", throwable);
			}
		});
	}

	private static void tickState(MinecraftServer server, UUID targetId, ToxicState state) {
		ServerLevel level = server.getLevel(state.targetDimension);
		Entity resolved = level == null ? null : level.getEntity(targetId);
		// If the target is unloaded or dead, the entry is dropped directly because there is no
		// entity to strip the effect from.
		if (!(resolved instanceof LivingEntity target) || !target.isAlive()) {
			ACTIVE_BY_TARGET.remove(targetId, state);
			return;
		}

		// The owner is looked up among online players first, then as any entity in the owner's
		// recorded dimension.
		LivingEntity owner = server.getPlayerList().getPlayer(state.ownerId);
		if (owner == null) {
			ServerLevel ownerLevel = server.getLevel(state.ownerDimension);
			if (ownerLevel != null && ownerLevel.getEntity(state.ownerId) instanceof LivingEntity living)
				owner = living;
		}
		// The state ends if the owner is gone or dead, or if either side has left its recorded
		// dimension.
		if (owner == null || !owner.isAlive() || owner.isRemoved() || !state.ownerDimension.equals(owner.level().dimension())
				|| !state.targetDimension.equals(target.level().dimension())) {
			finishState(targetId, state, target);
			return;
		}

		// If the effect was removed by something else, the state is dropped to match.
		if (!target.hasEffect(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get())) {
			ACTIVE_BY_TARGET.remove(targetId, state);
			return;
		}
		if (hasConflictingPoison(target)) {
			finishState(targetId, state, target);
			return;
		}

		long now = level.getGameTime();
		// Each pulse takes an equal share of what is left. With a budget of 12 over 4 pulses, each
		// pulse deals 3. After each pulse, the next one is spaced over the remaining time:
		// starting at t0, pulses fall at t0+20, 40, 60 and 80.
		if (now >= state.nextPulseAt && state.remainingPulses > 0) {
			float pulseDamage = state.remainingDamage / state.remainingPulses;
			state.remainingDamage = Math.max(0.0f, state.remainingDamage - pulseDamage);
			state.remainingPulses--;
			if (state.remainingPulses > 0) {
				long remainingTime = Math.max(1L, state.expiresAt - now);
				state.nextPulseAt = now + pulseSpacing(remainingTime, state.remainingPulses);
			}
			// A damage_curse source with the owner as both the direct and the causing entity. The
			// owner's player budget is passed through to deal.
			DamageSource source = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE_CURSE), owner, owner);
			ModuleYujiBloodDamageBudget.deal(state.playerBudget, target, source, pulseDamage, owner, ABILITY_ID, false);
		}
		// The last pulse lands on the expiry tick itself, so the state is finished in the same
		// tick, after that damage.
		if (!target.isAlive() || now >= state.expiresAt)
			finishState(targetId, state, target);
	}

	private static boolean isSusceptible(LivingEntity target) {
		// Targets immune to poison are also immune to the toxic blood
		if (!target.canBeAffected(new MobEffectInstance(MobEffects.POISON, 1, 0)))
			return false;
		// Tagged types, entities flagged in persistent data, holders of the death painting item,
		// and the listed entity classes are all excluded.
		if (target.getType().is(NO_CURSE_POWER) || target.getType().is(DEATH_PAINTING) || target.getPersistentData().getBoolean("CursedSpirit")
				|| target.getPersistentData().getBoolean("death_painting") || ReturnInsideItemProcedure.execute(target).getItem() == JujutsucraftModItems.DEATH_PAINTING.get()
				|| target instanceof KenjakuEntity || target instanceof ItadoriYujiEntity || target instanceof ItadoriYujiShibuyaEntity
				|| target instanceof ItadoriYujiShinjukuEntity)
			return false;
		// A player needs the curse-technique capability and a nonzero PlayerCursePowerFormer, and
		// neither technique slot may hold an immune technique. A missing capability counts as not
		// susceptible.
		if (target instanceof Player) {
			JujutsucraftModVariables.PlayerVariables variables = target.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			if (variables == null || variables.PlayerCursePowerFormer == 0.0 || isBloodImmuneTechnique(variables.PlayerCurseTechnique)
					|| isBloodImmuneTechnique(variables.PlayerCurseTechnique2))
				return false;
		}
		return true;
	}

	/**
	 * Exact matches against the three listed technique values; it is checked for both technique
	 * slots.
	 */
	private static boolean isBloodImmuneTechnique(double technique) {
		return technique == 10.0 || technique == 21.0 || technique == 999.0;
	}

	/**
	 * Any of these three effects blocks a new apply and ends a running state on the next tick.
	 */
	private static boolean hasConflictingPoison(LivingEntity target) {
		return target.hasEffect(MobEffects.POISON) || target.hasEffect(JujutsucraftModMobEffects.CURSED_POISON.get())
				|| target.hasEffect(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get());
	}

	/**
	 * The budget is attack damage times the ability's vanillaDamage, floored at 0. For example,
	 * attack 6 and factor 2 give 12. If the ability is not registered, the budget is 0 and the
	 * pulses deal nothing.
	 */
	private static float calculateDamageBudget(LivingEntity owner) {
		AbilityRegistry.Ability ability = AbilityRegistry.find(ABILITY_ID);
		if (ability == null)
			return 0.0f;
		double attack = Math.max(0.0, owner.getAttributeValue(Attributes.ATTACK_DAMAGE));
		return (float) Math.max(0.0, attack * ability.vanillaDamage());
	}

	/**
	 * Ceiling division with both the pulse count and the result floored at 1. For example, 80
	 * ticks over 3 pulses gives 27.
	 */
	private static long pulseSpacing(long duration, int pulses) {
		return Math.max(1L, (long) Math.ceil((double) duration / Math.max(1, pulses)));
	}

	/**
	 * remove(key, value) succeeds only if this exact state is still mapped. This keeps an outdated
	 * state from stripping the effect that a newer cast placed.
	 */
	private static void finishState(UUID targetId, ToxicState state, LivingEntity target) {
		if (!ACTIVE_BY_TARGET.remove(targetId, state))
			return;
		if (target != null)
			target.removeEffect(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get());
	}

	/**
	 * Returns null when the server, the level or the entity is unavailable.
	 */
	private static LivingEntity resolveTarget(MinecraftServer server, UUID targetId, ToxicState state) {
		ServerLevel level = server == null ? null : server.getLevel(state.targetDimension);
		Entity entity = level == null ? null : level.getEntity(targetId);
		return entity instanceof LivingEntity living ? living : null;
	}

	/**
	 * The effect is removed even when no state is tracked for the target.
	 */
	private static void clearTarget(LivingEntity target) {
		ToxicState state = ACTIVE_BY_TARGET.get(target.getUUID());
		if (state != null)
			finishState(target.getUUID(), state, target);
		else if (target.hasEffect(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get()))
			target.removeEffect(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get());
	}

	/**
	 * Ends every state this player owns; each target is resolved in that state's recorded
	 * dimension.
	 */
	private static void clearOwnedBy(ServerPlayer owner) {
		MinecraftServer server = owner.getServer();
		ACTIVE_BY_TARGET.forEach((targetId, state) -> {
			if (state.ownerId.equals(owner.getUUID()))
				finishState(targetId, state, resolveTarget(server, targetId, state));
		});
	}

	/**
	 * The dying entity is cleared as a target and, if it is a player, as an owner.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		try {
			clearTarget(event.getEntity());
			if (event.getEntity() instanceof ServerPlayer player)
				clearOwnedBy(player);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Toxic Blood death cleanup failed", throwable);
		}
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		try {
			clearTarget(event.getEntity());
			if (event.getEntity() instanceof ServerPlayer player)
				clearOwnedBy(player);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Toxic Blood logout cleanup failed", throwable);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		try {
			clearTarget(event.getEntity());
			if (event.getEntity() instanceof ServerPlayer player)
				clearOwnedBy(player);
		} catch (Throwable throwable) {
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Toxic Blood dimension cleanup failed", throwable);
		}
	}

	/**
	 * Effects are removed from targets that are still loaded before the map is cleared. The map is
	 * also cleared in the catch, so no state is left behind in either case.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		try {
			ACTIVE_BY_TARGET.forEach((targetId, state) -> {
				LivingEntity target = resolveTarget(event.getServer(), targetId, state);
				if (target != null)
					target.removeEffect(JujutsucraftaddonModMobEffects.TOXIC_BLOOD.get());
			});
			ACTIVE_BY_TARGET.clear();
		} catch (Throwable throwable) {
			ACTIVE_BY_TARGET.clear();
			JujutsucraftaddonMod.LOGGER.error("Module Yuji Toxic Blood server cleanup failed", throwable);
		}
	}

	/**
	 * Mutable per-target record. expiresAt, nextPulseAt, remainingDamage and remainingPulses
	 * change on refresh and on each pulse.
	 */
	private static final class ToxicState {
		private final UUID ownerId;
		private final UUID castId;
		private final ResourceKey<Level> ownerDimension;
		private final ResourceKey<Level> targetDimension;
		private long expiresAt;
		private long nextPulseAt;
		private float remainingDamage;
		private int remainingPulses;
		/**
		 * Null when the state was created through the overload without a budget; it is passed
		 * unchanged to ModuleYujiBloodDamageBudget.deal.
		 */
		private ModuleYujiBloodDamageBudget playerBudget;

		private ToxicState(UUID ownerId, UUID castId, ResourceKey<Level> ownerDimension, ResourceKey<Level> targetDimension, long expiresAt, long nextPulseAt,
				float remainingDamage, int remainingPulses) {
			this.ownerId = ownerId;
			this.castId = castId;
			this.ownerDimension = ownerDimension;
			this.targetDimension = targetDimension;
			this.expiresAt = expiresAt;
			this.nextPulseAt = nextPulseAt;
			this.remainingDamage = remainingDamage;
			this.remainingPulses = remainingPulses;
		}
	}
}
