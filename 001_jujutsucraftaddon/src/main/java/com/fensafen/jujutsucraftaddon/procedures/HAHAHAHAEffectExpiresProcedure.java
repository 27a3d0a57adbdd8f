/*
 * When the effect ends, the entity runs a silent "kill" command at permission level 4, server side
 * only. With no target given, the command applies to the entity itself. Then 1 point of
 * jujutsucraft:damage_curse damage is dealt.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class HAHAHAHAEffectExpiresProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		{
			Entity _ent = entity;
			MinecraftServer _srv = _ent.m_20194_();
			if (!_ent.m_9236_().m_5776_() && _ent.m_9236_() instanceof ServerLevel _srvLvl && _srv != null)
				_srv.m_129892_().m_230957_(
						new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _srvLvl, 4,
								_ent.m_7755_().getString(), _ent.m_5446_(), _srv, _ent),
						"kill");
		}
		// The damage type is looked up by key in the level's registry, and this call runs on both
		// sides.
		entity.m_6469_(new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("jujutsucraft:damage_curse")))), (float) 1);
	}
}
