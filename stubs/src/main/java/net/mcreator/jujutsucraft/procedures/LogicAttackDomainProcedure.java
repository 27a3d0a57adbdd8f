// Stand-in for the base mod: LogicAttackDomainProcedure, with only what the mod calls.
package net.mcreator.jujutsucraft.procedures;

public class LogicAttackDomainProcedure {
	protected LogicAttackDomainProcedure() {
	}
	/** execute: whether the domain's owner, its domain open, may hit the target in it, as LogicAttackProcedure answers. */
	public static boolean execute(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity livingEntity, net.minecraft.world.entity.Entity entity) {
		return livingEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) && LogicAttackProcedure.execute(level, livingEntity, entity);
	}
}
