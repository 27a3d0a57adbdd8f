// Stand-in for the base mod: LogicAttackProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicAttackProcedure {
	protected LogicAttackProcedure() {
	}
	/** execute: whether the entity may attack the target: a living, alive target, not itself, not its ally, not a creative or spectator player. */
	public static boolean execute(net.minecraft.world.level.LevelAccessor levelAccessor, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.Entity target) {
		return target instanceof net.minecraft.world.entity.LivingEntity && target.m_6084_() && target != entity && !entity.m_7307_(target) && net.minecraft.world.entity.EntitySelector.f_20406_.test(target);
	}
}
