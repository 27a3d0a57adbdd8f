/*
 * Counts used entity slots per caster in one static map, capped at MAX_ACTIVE_PER_CASTER. reserve
 * books a block of slots into a Lease, which hands them out one at a time as Claims; closing a
 * Claim returns its one slot, while closing the Lease returns only the slots it never handed out.
 * Every change to the map or to lease and claim state locks on the class, so counts stay
 * consistent across threads.
 */
package com.fensafen.jujutsucraftaddon.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Tracks entity slots per caster against a fixed per-caster limit. */
public final class ModuleYujiEntityBudget {
	/**
	 * available is this cap minus the stored count, e.g. 32 - 5 used = 27 free.
	 */
	public static final int MAX_ACTIVE_PER_CASTER = 32;
	/**
	 * Caster to slots counted as used, covering unclaimed lease slots and unreleased claims alike;
	 * a missing key means zero.
	 */
	private static final Map<UUID, Integer> USED = new HashMap<>();

	private ModuleYujiEntityBudget() {
	}

	public static synchronized int available(UUID caster) {
		return MAX_ACTIVE_PER_CASTER - USED.getOrDefault(caster, 0);
	}

	/** Reserves slots atomically; returns null when the caster lacks enough free slots. */
	public static synchronized Lease reserve(UUID caster, int requested) {
		// Null casters, counts below 1 or above the free count get null with nothing booked, e.g.
		// with 30 used a request for 3 fails because only 2 are free.
		if (caster == null || requested < 1 || requested > available(caster)) {
			return null;
		}
		USED.merge(caster, requested, Integer::sum);
		return new Lease(caster, requested);
	}

	/**
	 * Books exactly one slot through a temporary lease, then closes that lease; its remaining
	 * count is already 0, so the slot stays owned by the returned Claim alone.
	 */
	public static synchronized Claim claim(UUID caster) {
		Lease lease = reserve(caster, 1);
		if (null == lease) {
			return null;
		}
		Claim claim = lease.claim();
		lease.close();
		return claim;
	}

	/**
	 * Runs under the class lock held by every caller; a count of 0 changes nothing, and going
	 * below zero throws instead of clamping.
	 */
	private static void release(UUID caster, int count) {
		if (count == 0) {
			return;
		}
		int next = USED.getOrDefault(caster, 0) - count;
		if (next < 0) {
			throw new IllegalStateException("Negative Yuji entity budget");
		}
		// Dropping the key at zero keeps idle casters out of the map, and getOrDefault then reads
		// 0.
		if (next == 0) {
			USED.remove(caster);
		} else {
			USED.put(caster, next);
		}
	}

	public static final class Lease implements AutoCloseable {
		private final UUID caster;
		private int remaining;
		private boolean closed;
		// Every claim handed out by this lease.
		private final List<Claim> claims = new ArrayList<>();

		private Lease(UUID caster, int remaining) {
			this.caster = caster;
			this.remaining = remaining;
		}

		public boolean belongsTo(UUID other) {
			return caster.equals(other);
		}

		public Claim claim() {
			synchronized (ModuleYujiEntityBudget.class) {
				if (closed || remaining == 0) {
					return null;
				}
				remaining--;
				Claim claim = new Claim(caster);
				claims.add(claim);
				return claim;
			}
		}

		/** Takes the slot of a released claim of this lease back into the lease, if a slot is free. */
		public boolean recycleReleased(Claim claim) {
			synchronized (ModuleYujiEntityBudget.class) {
				// Only released claims of this lease qualify, and since their slot has already
				// left the map it must be counted again, which needs a free slot under the cap.
				if (closed || claim == null || !claim.released || !claims.contains(claim) ||
						ModuleYujiEntityBudget.available(caster) < 1) {
					return false;
				}
				// Dropping the claim from the list stops the same claim from being recycled twice.
				claims.remove(claim);
				ModuleYujiEntityBudget.USED.merge(caster, 1, Integer::sum);
				remaining++;
				return true;
			}
		}

		@Override
		public void close() {
			synchronized (ModuleYujiEntityBudget.class) {
				if (closed) {
					return;
				}
				closed = true;
				// Returns only unclaimed slots; claims already handed out keep theirs until
				// closed.
				ModuleYujiEntityBudget.release(caster, remaining);
				remaining = 0;
			}
		}

		public void releaseAll() {
			synchronized (ModuleYujiEntityBudget.class) {
				close();
				// Claims that were already released are skipped by their own guard, so nothing is
				// returned twice.
				for (Claim claim : claims) {
					claim.close();
				}
				claims.clear();
			}
		}
	}

	public static final class Claim implements AutoCloseable {
		private final UUID caster;
		private boolean released;

		private Claim(UUID caster) {
			this.caster = caster;
		}

		public boolean isReleased() {
			synchronized (ModuleYujiEntityBudget.class) {
				return released;
			}
		}

		@Override
		public void close() {
			synchronized (ModuleYujiEntityBudget.class) {
				if (released) {
					return;
				}
				released = true;
				ModuleYujiEntityBudget.release(caster, 1);
			}
		}
	}
}
