/*
 * Wraps creation of the domain barrier. At the head, a domain inside a protected region is refused
 * and its DOMAIN_EXPANSION effect removed. Otherwise a compressed domain (DomainType 1)
 * temporarily shrinks the world-wide domain radius, a barrierless domain runs its extra procedure,
 * and a server player gets the charging cut-in. The tail hooks record a rounded centre for
 * compressed domains, restore the saved radius and set the Sukuna variant choice. The radius
 * backup written at the head must be restored and removed by the tail hook.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.events.DomainCutinEvents;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.BarrierlessAndCompressedProcedure;
import com.fensafen.jujutsucraftaddon.util.ProtectedRegionRegistry;
import com.fensafen.jujutsucraftaddon.util.SukunaFormUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionCreateBarrierProcedure.class, priority = 1000000)
public abstract class DomainExpansionCreateBarrierProcedureMixin {
	@Inject(at = @At(value = "HEAD"), method = "execute", remap = false, cancellable = true)
	private static void execute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// With a null entity the head hook does not cancel, so the upstream body still runs.
		if (entity == null) {
			return;
		}
		// The region is checked in the entity's own level at the barrier position passed in.
		if (ProtectedRegionRegistry.isProtected(entity.m_9236_(), x, y, z)) {
			if (entity instanceof LivingEntity livingEntity) {
				livingEntity.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
			}
			// Cancelling at the head also skips every tail hook in this class.
			ci.cancel();
		} else {
			if (!world.m_5776_()) {
				JujutsucraftaddonModVariables.PlayerVariables jjkurVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
				if (jjkurVars.DomainType == 1) {
					JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(world);
					// The radius is backed up only when no backup exists, so a repeated call
					// before the restore keeps the real radius rather than 12.
					if (!entity.getPersistentData().m_128441_("jjkuRadiusBackup")) {
						entity.getPersistentData().m_128347_("jjkuRadiusBackup", map.DomainExpansionRadius);
					}
					// The radius is 12 for the whole world while this execute runs. The tail hook
					// puts the saved value back.
					map.DomainExpansionRadius = 12;
				}
			}

			JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			if (vars.BarrierlessDomain) {
				BarrierlessAndCompressedProcedure.execute(world, entity);
			}

			// The cut-in is sent only to server players.
			if (!world.m_5776_() && entity instanceof ServerPlayer serverPlayer) {
				DomainCutinEvents.onDomainCharging(serverPlayer);
			}
		}
	}

	/** Compressed domain: stores the caster's rounded position as the domain centre. */
	@Inject(at = @At(value = "TAIL"), method = "execute", remap = false)
	private static void fixCompressedDomainCenter(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		if (entity == null) {
			return;
		}
		JujutsucraftaddonModVariables.PlayerVariables vars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		if (vars.DomainType == 1) {
			// Math.round rounds halves upward. For example, 10.5 becomes 11 and -10.5 becomes -10.
			// The long result is stored as a double.
			entity.getPersistentData().m_128347_("x_pos_doma", Math.round(entity.m_20185_()));
			entity.getPersistentData().m_128347_("y_pos_doma", Math.round(entity.m_20186_()));
			entity.getPersistentData().m_128347_("z_pos_doma", Math.round(entity.m_20189_()));
		}
	}

	/** Restores the world-scoped domain radius saved before a compressed domain was created. */
	@Inject(at = @At(value = "TAIL"), method = "execute", remap = false)
	private static void jjkur$restoreCompressRadius(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// A client call returns here, because the backup is only written on the server.
		if (entity == null || world.m_5776_()) {
			return;
		}
		if (entity.getPersistentData().m_128441_("jjkuRadiusBackup")) {
			JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(world);
			// The tag is removed after restoring, so the next compressed domain saves a fresh
			// backup.
			map.DomainExpansionRadius = entity.getPersistentData().m_128459_("jjkuRadiusBackup");
			entity.getPersistentData().m_128473_("jjkuRadiusBackup");
		}
	}

	/** Sukuna form with select 1: sets cnt2 to 1 for domain types other than 0 and 1, otherwise 0. */
	@Inject(at = @At(value = "TAIL"), method = "execute", remap = false)
	private static void jjkur$sukunaOpenVariantChoice(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Only players in Sukuna form whose "select" is 1 are affected.
		if (!(entity instanceof Player playerEnt) || !SukunaFormUtil.isSukunaForm(playerEnt)) return;
		if (entity.getPersistentData().m_128459_("select") != 1) return;
		JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY,
				null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		// For example, DomainType 2 gives cnt2 1.0, while 0 or 1 give 0.0.
		entity.getPersistentData().m_128347_("cnt2",
				(addonVars.DomainType == 0.0D || addonVars.DomainType == 1.0D) ? 0.0D : 1.0D);
	}

	@Inject(at = @At(value = "TAIL"), method = "execute", remap = false)
	private static void fixSubZeroYClamp(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
	}
}
