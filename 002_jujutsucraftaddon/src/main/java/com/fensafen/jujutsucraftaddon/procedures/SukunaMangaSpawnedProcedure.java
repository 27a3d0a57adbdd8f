/*
 * Gives a spawned living entity three effects that never expire, with amplifiers 21, 9 and 3. It
 * raises SUKUNA_EFFECT by 15 over its current level. It then runs a server command as the entity
 * that puts jujutsucraft:mahoraga_wheel_helmet into its head armor slot, replacing whatever was
 * there.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class SukunaMangaSpawnedProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 21, (false), false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 9, (false), false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
			_entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, (false), false));
		if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_()) {
			// The current SUKUNA_EFFECT level is read inside the guard, and 0 is used when absent.
			// That gives 15 on a fresh entity, while a level of 5 becomes 20.
			MobEffectInstance _shsl288 = entity instanceof LivingEntity _livEnt287 && _livEnt287.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) ? _livEnt287.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) : null;
			_entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, (_shsl288 != null ? _shsl288.m_19564_() : 0) + 15, (false), false));
		}
		Entity entity1 = entity;
		MinecraftServer server = entity1.m_20194_();
		// The command runs only when a server exists and the m_5776_ check passes, which is also
		// when the ServerLevel cast happens. The source stack carries permission level 4 and has
		// the entity as its source, so @s in "execute as @s" resolves to that entity.
		if (!entity1.m_9236_().m_5776_() && server != null)
			server.m_129892_().m_230957_(
					new CommandSourceStack(CommandSource.f_80164_, entity1.m_20182_(), entity1.m_20155_(), (ServerLevel) entity1.m_9236_(), 4,
							entity1.m_7755_().getString(), entity1.m_5446_(), server, entity1),
					"execute as @s run item replace entity @s armor.head with jujutsucraft:mahoraga_wheel_helmet");
	}
}
