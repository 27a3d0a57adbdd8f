package com.fensafen.jujutsucraftaddon.util;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.effect.MobEffectInstance;

/**
 * Snapshot iterator for a live {@link MobEffectInstance} collection.
 *
 * <p>Iteration runs over a defensive copy, so the live collection may change while
 * iterating. Instances that are no longer in the live collection, or whose removal is
 * in progress on this thread, are skipped. {@link #remove()} removes the current
 * instance from the LIVE collection (matched by identity).
 */
public final class EffectSnapshotIterator implements Iterator<MobEffectInstance> {

	/**
	 * Shared across all instances, so the message is logged once per JVM.
	 */
	private static final AtomicBoolean LOGGED = new AtomicBoolean();

	/** Instances whose removal is currently in progress on this thread (see {@link #clearStale}). */
	private static final ThreadLocal<Set<MobEffectInstance>> IN_PROGRESS =
			ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

	private final Collection<MobEffectInstance> live;
	private final Iterator<MobEffectInstance> snapshot;
	private MobEffectInstance pending;
	private MobEffectInstance current;

	public EffectSnapshotIterator(Collection<MobEffectInstance> live) {
		this.live = live;
		// The copy is taken once, so instances added to the live collection later are never
		// visited.
		this.snapshot = new ArrayList<>(live).iterator();
		if (LOGGED.compareAndSet(false, true))
			LogUtils.getLogger().info("[JJKU] Effect clear guard active (snapshot iteration in removeAllEffects/curePotionEffects)");
	}

	@Override
	public boolean hasNext() {
		// Looks ahead into pending, so calling hasNext repeatedly does not skip elements.
		while (pending == null && snapshot.hasNext()) {
			MobEffectInstance candidate = snapshot.next();
			// Skip instances currently being removed on this thread.
			if (IN_PROGRESS.get().contains(candidate) || !containsSame(candidate))
				continue; // already removed / dropped by another path
			pending = candidate;
		}
		if (pending == null)
			release(); // end-of-loop cleanup
		return pending != null;
	}

	@Override
	public MobEffectInstance next() {
		if (!hasNext())
			throw new NoSuchElementException();
		release(); // the previously returned instance is no longer in progress
		current = pending;
		pending = null;
		IN_PROGRESS.get().add(current);
		return current;
	}

	@Override
	public void remove() {
		// Also throws after a second remove, because release clears current.
		if (current == null)
			throw new IllegalStateException();
		// Matched by identity, so only this exact instance is removed, not an equal but distinct
		// one.
		for (Iterator<MobEffectInstance> it = live.iterator(); it.hasNext(); ) {
			if (it.next() == current) {
				it.remove();
				break;
			}
		}
		release();
	}

	/**
	 * Clears this thread's in-progress set, e.g. entries left behind by an
	 * iteration that was aborted by an exception.
	 */
	public static void clearStale() {
		// This also drops marks held by iterators still running on this thread, so their current
		// instances become visible to nested iterators again.
		IN_PROGRESS.get().clear();
	}

	private void release() {
		if (current != null) {
			IN_PROGRESS.get().remove(current);
			current = null;
		}
	}

	private boolean containsSame(MobEffectInstance effect) {
		for (MobEffectInstance e : live)
			if (e == effect)
				return true;
		return false;
	}
}
