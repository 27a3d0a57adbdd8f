/*
 * Holds a caster in place for durationTicks from startedAt. acquire registers the lock in ACTIVE
 * by caster UUID and releases any earlier lock for that caster. It adds COOLDOWN_TIME_COMBAT at
 * amplifier 1 and, with selfLockEnabled, a MobEffects.f_19597_ effect at selfLockAmplifier and an
 * optional marker. The owner must call tick every tick; tick releases the lock when time is up,
 * keeps the marker on the caster, restores a weakened effect and undoes any rise. onCasterAttack
 * cancels the player's attacks inside the window, and release removes only this lock's own effects
 * and gives back the effects it displaced.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.entity.ModuleYujiVisualEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ModuleYujiCasterLock {
	private static final Map<UUID, ModuleYujiCasterLock> ACTIVE = new HashMap<>();

	private final LivingEntity caster;
	private final long startedAt;
	private final int durationTicks;
	private final boolean selfLockEnabled;
	private final int selfLockAmplifier;
	/**
	 * Weaker f_19597_ effects that applySelfLock removed, each with the m_46467_ reading at
	 * removal, so release can restore them minus the time that has passed.
	 */
	private final List<SlowSnapshot> previousSlows = new ArrayList<>();
	private MobEffectInstance selfLock;
	private MobEffectInstance combatLock;
	private ModuleYujiVisualEntity marker;
	/**
	 * Refreshed every tick after the pull-down, so moves sideways or downward stick while any rise
	 * is undone.
	 */
	private Vec3 lockPosition;
	private boolean released;

	public ModuleYujiCasterLock(LivingEntity caster, long startedAt, int durationTicks, boolean selfLockEnabled,
			int selfLockAmplifier) {
		this.caster = caster;
		this.startedAt = startedAt;
		this.durationTicks = durationTicks;
		this.selfLockEnabled = selfLockEnabled;
		this.selfLockAmplifier = selfLockAmplifier;
		this.lockPosition = caster.m_20182_();
	}

	public void acquire(boolean spawnMarker) {
		ModuleYujiCasterLock previous = ACTIVE.get(this.caster.m_20148_());
		if (previous != null && previous != this)
			previous.release();
		ACTIVE.put(this.caster.m_20148_(), this);
		applySelfLock();
		this.combatLock = new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
				this.durationTicks, 1, false, false);
		this.caster.m_7292_(this.combatLock);
		// The marker is spawned only when selfLockEnabled is also set; the cast requires the
		// caster to be on a ServerLevel.
		if (spawnMarker && this.selfLockEnabled)
			this.marker = ModuleYujiVisualEntity.spawn((ServerLevel) this.caster.m_9236_(), this.caster,
					this.caster.m_20182_(), Vec3.f_82478_, 0F, 0F, 0F, 10, this.durationTicks, Vec3.f_82478_);
	}

	public void tick() {
		if (this.released)
			return;
		// Elapsed is the m_46467_ reading minus startedAt; with startedAt 1000 and durationTicks
		// 40, the lock holds through 1039 and releases at 1040, or releases at once on a reading
		// below 1000.
		long elapsed = this.caster.m_9236_().m_46467_() - this.startedAt;
		if (elapsed < 0L || elapsed >= this.durationTicks) {
			release();
			return;
		}
		if (this.marker != null)
			this.marker.m_6034_(this.caster.m_20185_(), this.caster.m_20186_(), this.caster.m_20189_());
		if (!this.selfLockEnabled)
			return;
		MobEffectInstance slow = this.caster.m_21124_(MobEffects.f_19597_);
		if (slow == null || slow.m_19564_() < this.selfLockAmplifier)
			applySelfLock();
		// Only a rise of more than 0.001 above lockPosition is undone; a ServerPlayer is moved
		// through f_8906_.m_9774_ with its current rotation, and other casters through m_6034_.
		if (this.caster.m_20186_() > this.lockPosition.f_82480_ + 0.001D) {
			if (this.caster instanceof ServerPlayer player)
				player.f_8906_.m_9774_(this.lockPosition.f_82479_, this.lockPosition.f_82480_, this.lockPosition.f_82481_,
						player.m_146908_(), player.m_146909_());
			else
				this.caster.m_6034_(this.lockPosition.f_82479_, this.lockPosition.f_82480_, this.lockPosition.f_82481_);
		}
		this.lockPosition = this.caster.m_20182_();
		Vec3 velocity = this.caster.m_20184_();
		this.caster.m_20334_(velocity.f_82479_, Math.min(0D, velocity.f_82480_), velocity.f_82481_);
	}

	public void release() {
		if (this.released)
			return;
		this.released = true;
		ACTIVE.remove(this.caster.m_20148_(), this);
		releaseSelfLock();
		// The combat effect is removed only if it is still this instance at amplifier 1, not
		// m_267577_, with at most remaining + 1 ticks left; released 10 ticks into 40, an instance
		// with 30 ticks left is removed.
		long remaining = Math.max(0L, this.durationTicks - (this.caster.m_9236_().m_46467_() - this.startedAt));
		if (this.combatLock != null
				&& this.caster.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) == this.combatLock
				&& this.combatLock.m_19564_() == 1 && !this.combatLock.m_267577_()
				&& this.combatLock.m_19557_() <= remaining + 1L)
			this.caster.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		if (this.marker != null)
			this.marker.m_146870_();
	}

	@SubscribeEvent
	public static void onCasterAttack(AttackEntityEvent event) {
		// Checks the time window rather than released, so a lock past its end but not yet ticked
		// no longer blocks attacks.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		ModuleYujiCasterLock lock = ACTIVE.get(player.m_20148_());
		if (lock == null)
			return;
		long elapsed = player.m_9236_().m_46467_() - lock.startedAt;
		if (elapsed >= 0L && elapsed < lock.durationTicks)
			event.setCanceled(true);
	}

	private void applySelfLock() {
		if (!this.selfLockEnabled)
			return;
		// The effect lasts the remaining ticks, and at least 1; durationTicks 40 at elapsed 15
		// gives 25.
		int duration = (int) Math.max(1L, this.durationTicks - Math.max(0L, this.caster.m_9236_().m_46467_() - this.startedAt));
		MobEffectInstance existing = this.caster.m_21124_(MobEffects.f_19597_);
		if (existing != null && existing.m_19564_() >= this.selfLockAmplifier)
			return;
		if (existing != null) {
			this.previousSlows.add(new SlowSnapshot(existing.m_19555_(new CompoundTag()), this.caster.m_9236_().m_46467_()));
			this.caster.m_21195_(MobEffects.f_19597_);
		}
		this.selfLock = new MobEffectInstance(MobEffects.f_19597_, duration, this.selfLockAmplifier, false, false);
		this.caster.m_7292_(this.selfLock);
	}

	// Rebuilds a saved effect with its duration (and hidden chain) reduced by the ticks that have passed.
	private static MobEffectInstance agedSlow(CompoundTag value, long waitedTicks) {
		// A Duration of -1 is kept as is; Duration 100 after 30 ticks becomes 70, while Duration
		// 20 after 30 ticks becomes 0, and then the aged HiddenEffect chain, or null, is returned
		// in its place.
		if (value == null)
			return null;
		CompoundTag tag = value.m_6426_();
		int duration = tag.m_128451_("Duration");
		if (duration != -1)
			tag.m_128405_("Duration", (int) Math.max(0L, duration - waitedTicks));
		MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10)
				? agedSlow(tag.m_128469_("HiddenEffect"), waitedTicks) : null;
		tag.m_128473_("HiddenEffect");
		if (tag.m_128451_("Duration") == 0)
			return hidden;
		if (hidden != null)
			tag.m_128365_("HiddenEffect", hidden.m_19555_(new CompoundTag()));
		return MobEffectInstance.m_19560_(tag);
	}

	private void releaseSelfLock() {
		if (this.caster == null || !this.selfLockEnabled)
			return;
		long elapsed = Math.max(0L, this.caster.m_9236_().m_46467_() - this.startedAt);
		MobEffectInstance current = this.caster.m_21124_(MobEffects.f_19597_);
		long remaining = Math.max(0L, this.durationTicks - elapsed);
		// The effect is removed only if it is still this lock's instance at the same amplifier,
		// not m_267577_, with at most remaining + 1 ticks left; its HiddenEffect, if any, is then
		// put back.
		if (current != null && current == this.selfLock && current.m_19564_() == this.selfLockAmplifier && !current.m_267577_()
				&& current.m_19557_() <= remaining + 1L) {
			CompoundTag tag = current.m_19555_(new CompoundTag());
			MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10)
					? MobEffectInstance.m_19560_(tag.m_128469_("HiddenEffect")) : null;
			this.caster.m_21195_(MobEffects.f_19597_);
			if (hidden != null)
				this.caster.m_7292_(hidden);
		}
		// Each displaced effect is aged by the ticks since it was saved; effects that ran out come
		// back null and are skipped.
		for (SlowSnapshot snapshot : this.previousSlows) {
			MobEffectInstance restored = agedSlow(snapshot.tag(), Math.max(0L,
					this.caster.m_9236_().m_46467_() - snapshot.savedAt()));
			if (restored != null)
				this.caster.m_7292_(restored);
		}
		this.selfLock = null;
		this.previousSlows.clear();
	}

	private record SlowSnapshot(CompoundTag tag, long savedAt) {
	}
}
