/*
 * Runs when the entity swings the item. It removes nearby projectiles, rerolls the stats stored on
 * the held stack, then draws red dust arcs around the swinger. The dust is drawn by server
 * commands run as the entity, so nothing is drawn on the client side or when the entity has no
 * server.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import java.util.Comparator;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChosoArmsEntitySwingsItemProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemstack) {
		if (entity == null)
			return;
		double x2 = 0;
		double x1 = 0;
		double z1 = 0;
		double y1 = 0;
		Vec3 _center = new Vec3(x, y, z);
		// A single point inflated by 10 gives a 20-block cube centred on x, y, z. The predicate
		// accepts every entity, so all filtering happens in the loop.
		List<Entity> _entfound = world.m_6443_(Entity.class, new AABB(_center, _center).m_82400_(10), e -> true).stream().sorted(Comparator.comparingDouble(_entcnd -> _entcnd.m_20238_(_center))).toList();
		for (Entity entityiterator : _entfound) {
			// The swinger is skipped, so it never removes itself even if its type carries one of
			// the tags.
			if (entityiterator != entity) {
				// Both tag branches act the same way. The entity is discarded on the server only,
				// and one blood particle is spawned at its position when the world is a server
				// level.
				if (entityiterator.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo_no_move")))) {
					if (!entityiterator.m_9236_().m_5776_())
						entityiterator.m_146870_();
					if (world instanceof ServerLevel _level)
						_level.m_8767_((SimpleParticleType) (JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get()), entityiterator.m_20185_(), entityiterator.m_20186_(), entityiterator.m_20189_(), 1, 0, 0, 0, 1);
				} else if (entityiterator.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:ranged_ammo")))) {
					if (!entityiterator.m_9236_().m_5776_())
						entityiterator.m_146870_();
					if (world instanceof ServerLevel _level)
						_level.m_8767_((SimpleParticleType) (JujutsucraftModParticleTypes.PARTICLE_BLOOD_RED.get()), entityiterator.m_20185_(), entityiterator.m_20186_(), entityiterator.m_20189_(), 1, 0, 0, 0, 1);
				}
			}
		}
		// Each swing overwrites these four tags with random whole numbers stored as doubles: 0 to
		// 2 for the first three and 5 to 10 for CursePower.
		itemstack.m_41784_().m_128347_("Range", Mth.m_216271_(RandomSource.m_216327_(), 0, 2));
		itemstack.m_41784_().m_128347_("Reach", Mth.m_216271_(RandomSource.m_216327_(), 0, 2));
		itemstack.m_41784_().m_128347_("Knockback", Mth.m_216271_(RandomSource.m_216327_(), 0, 2));
		itemstack.m_41784_().m_128347_("CursePower", Mth.m_216271_(RandomSource.m_216327_(), 5, 10));
		// x2 is an angle in degrees. Starting at yaw minus 90 and adding 18 eleven times sweeps
		// 180 degrees, a half circle centred on the facing direction.
		x2 = (entity.m_146908_() - 90);
		x1 = 1;
		// One random y1 tilts the whole swing through height y + 1 + sin(x2) * y1. With yaw 0 and
		// y1 = 5, x2 runs from -90 to 90, so the arc climbs from y - 4 to y + 6.
		y1 = Mth.m_216263_(RandomSource.m_216327_(), (-10), 10);
		// x1 runs from 1 to 5, but only the passes with x1 = 2 and x1 = 3 draw, giving arcs of
		// radius 2 and 3 blocks.
		for (int index0 = 0; index0 < (int) (5); index0++) {
			for (int index1 = 0; index1 < (int) (11); index1++) {
				// Each point is emitted by three identical commands, each moving outward at speed
				// 0.1 along the point's offset direction.
				if (x1 == 2 || x1 == 3) {
					z1 = Math.sin(Math.toRadians(x2)) * y1;
					{
						Entity _ent = entity;
						MinecraftServer _server = _ent.m_20194_();
						if (!_ent.m_9236_().m_5776_() && _server != null) {
							ServerLevel _level = (ServerLevel) _ent.m_9236_();
							_server.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _level, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _server, _ent),
									"particle minecraft:dust 0.5 0 0 1 " + (x - x1 * Math.sin(Math.toRadians(x2))) + " " + (y + 1 + z1) + " " + (z + x1 * Math.cos(Math.toRadians(x2))) + " " + (-0.1 * Math.sin(Math.toRadians(x2))) + " 0 "
											+ (0.1 * Math.cos(Math.toRadians(x2))) + " 1 1 normal");
						}
					}
					{
						Entity _ent = entity;
						MinecraftServer _server = _ent.m_20194_();
						if (!_ent.m_9236_().m_5776_() && _server != null) {
							ServerLevel _level = (ServerLevel) _ent.m_9236_();
							_server.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _level, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _server, _ent),
									"particle minecraft:dust 0.5 0 0 1 " + (x - x1 * Math.sin(Math.toRadians(x2))) + " " + (y + 1 + z1) + " " + (z + x1 * Math.cos(Math.toRadians(x2))) + " " + (-0.1 * Math.sin(Math.toRadians(x2))) + " 0 "
											+ (0.1 * Math.cos(Math.toRadians(x2))) + " 1 1 normal");
						}
					}
					{
						Entity _ent = entity;
						MinecraftServer _server = _ent.m_20194_();
						if (!_ent.m_9236_().m_5776_() && _server != null) {
							ServerLevel _level = (ServerLevel) _ent.m_9236_();
							_server.m_129892_().m_230957_(new CommandSourceStack(CommandSource.f_80164_, _ent.m_20182_(), _ent.m_20155_(), _level, 4, _ent.m_7755_().getString(), _ent.m_5446_(), _server, _ent),
									"particle minecraft:dust 0.5 0 0 1 " + (x - x1 * Math.sin(Math.toRadians(x2))) + " " + (y + 1 + z1) + " " + (z + x1 * Math.cos(Math.toRadians(x2))) + " " + (-0.1 * Math.sin(Math.toRadians(x2))) + " 0 "
											+ (0.1 * Math.cos(Math.toRadians(x2))) + " 1 1 normal");
						}
					}
				}
				x2 = (x2 + 18);
			}
			// After the x1 = 2 pass the start angle becomes yaw minus 81, so the radius-3 arc sits
			// 9 degrees (half a step) off the radius-2 arc.
			if (x1 == 2 || x1 == 4) {
				x2 = (entity.m_146908_() - 81);
			} else {
				x2 = (entity.m_146908_() - 90);
			}
			x1 = (x1 + 1);
		}
	}
}
