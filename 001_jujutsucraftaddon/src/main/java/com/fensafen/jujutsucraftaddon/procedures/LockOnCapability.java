package com.fensafen.jujutsucraftaddon.procedures;

/**
 * Stores the current lock-on target for a player. One entity at a time; set to -1 to clear.
 */
public class LockOnCapability {

	/** Entity ID of the locked target, or -1 when not locked. */
	private int targetEntityId = -1;

	public int getTargetEntityId() {
		return targetEntityId;
	}

	public void setTargetEntityId(int entityId) {
		this.targetEntityId = entityId;
	}

	/**
	 * Copies the target id. A null source leaves the current target unchanged.
	 */
	public void copyFrom(LockOnCapability other) {
		if (other != null) {
			this.targetEntityId = other.targetEntityId;
		}
	}
}
