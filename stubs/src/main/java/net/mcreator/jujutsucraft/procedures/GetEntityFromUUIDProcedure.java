// Stand-in for the base mod: GetEntityFromUUIDProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class GetEntityFromUUIDProcedure {
	protected GetEntityFromUUIDProcedure() {
	}
	/** execute: the entity with that UUID in the server's levels; null when there is none or the text is no UUID. */
	public static net.minecraft.world.entity.Entity execute(net.minecraft.world.level.LevelAccessor levelAccessor, String string) {
		if (levelAccessor.m_7654_() == null)
			return null;
		try {
			java.util.UUID uuid = java.util.UUID.fromString(string);
			for (net.minecraft.server.level.ServerLevel level : levelAccessor.m_7654_().m_129785_()) {
				net.minecraft.world.entity.Entity found = level.m_8791_(uuid);
				if (found != null)
					return found;
			}
		} catch (IllegalArgumentException e) {
		}
		return null;
	}
}
