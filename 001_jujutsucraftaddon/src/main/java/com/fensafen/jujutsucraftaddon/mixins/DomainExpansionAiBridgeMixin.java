/*
 * Attaches one tail injection to the execute method of thirteen upstream domain-expansion
 * procedures. The injection does not cancel and cannot change the procedure's result, so each
 * domain runs as upstream does.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import net.mcreator.jujutsucraft.procedures.AngelDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.ChosoDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.GraveyardDomainProcedure;
import net.mcreator.jujutsucraft.procedures.HorizonOfTheCaptivatingSkandhaProcedure;
import net.mcreator.jujutsucraft.procedures.IdleDeathGambleProcedure;
import net.mcreator.jujutsucraft.procedures.KashimoDomainProcedure;
import net.mcreator.jujutsucraft.procedures.KurourushiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.NanamiDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.RozetsuDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.SelfEmbodimentOfPerfectionProcedure;
import net.mcreator.jujutsucraft.procedures.TimeCellMoonPalaceProcedure;
import net.mcreator.jujutsucraft.procedures.TsukumoDomainExpansionProcedure;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tail hook on the upstream domain-expansion procedures. The hook currently does nothing.
 */
@Mixin({
	// Each listed class needs a static execute taking a LevelAccessor, three doubles and an
	// Entity, because the injector's parameters must match that signature.
	UnlimitedVoidProcedure.class,
	SelfEmbodimentOfPerfectionProcedure.class,
	HorizonOfTheCaptivatingSkandhaProcedure.class,
	IdleDeathGambleProcedure.class,
	TimeCellMoonPalaceProcedure.class,
	KashimoDomainProcedure.class,
	ChosoDomainExpansionProcedure.class,
	NanamiDomainExpansionProcedure.class,
	GraveyardDomainProcedure.class,
	AngelDomainExpansionProcedure.class,
	KurourushiDomainExpansionProcedure.class,
	RozetsuDomainExpansionProcedure.class,
	TsukumoDomainExpansionProcedure.class
})
public abstract class DomainExpansionAiBridgeMixin {
	// 220 ticks is 11 seconds at the standard 20 ticks per second.
	@SuppressWarnings("unused")
	private static final int DOMAIN_EFFECT_DURATION_TICKS = 220;

	// A TAIL injection runs only at the final return of execute, not at any earlier return. remap
	// is off because the targets are mod classes rather than game classes.
	@Inject(at = @At("TAIL"), method = "execute", remap = false)
	private static void jjku$tagDomainExpansion(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
	}
}
