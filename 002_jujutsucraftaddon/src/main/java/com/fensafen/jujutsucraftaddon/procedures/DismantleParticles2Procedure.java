/*
 * Spawns one burst of slash particles at a point in a server level. When the jjkueffects mod is
 * loaded it runs that mod's particle command; otherwise it picks at random among four addon
 * particle types. Client-side levels get nothing.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;

import java.util.Objects;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

public class DismantleParticles2Procedure {
	public static void execute(LevelAccessor world, double x, double y, double z) {
		// The command runs from a permission-level 4 source placed at (x, y, z), so the ~ ~ ~ in
		// the command resolves to that point.
		if (ModList.get().isLoaded("jjkueffects")) {
			if (world instanceof ServerLevel _level)
				_level.m_7654_().m_129892_().m_230957_(
						Objects.requireNonNull(new CommandSourceStack(Objects.requireNonNull(CommandSource.f_80164_), Objects.requireNonNull(new Vec3(x, y, z)), Objects.requireNonNull(Vec2.f_82462_), _level, 4, Objects.requireNonNull(""), Objects.requireNonNull(Component.m_237113_("")), _level.m_7654_(), null).m_81324_()),
						("particle jjkueffects:dismantle ~ ~ ~ 0 0 0 1 1 force"));
		} else {
			// Each branch draws a fresh Math.random, so the odds chain: 0.2 for the first type,
			// 0.8 × 0.4 = 0.32 for the second, 0.8 × 0.6 × 0.6 = 0.288 for the third and 0.1536
			// for the fourth, and about 3.8% of calls spawn nothing.
			if (Math.random() <= 0.2) {
				if (world instanceof ServerLevel _level)
					_level.m_8767_(Objects.requireNonNull((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HORIZONTAL_SLASH_BLACK.get())), x, y, z, 0, 0, 0, 0, 2);
			} else if (Math.random() <= 0.4) {
				if (world instanceof ServerLevel _level)
					_level.m_8767_(Objects.requireNonNull((SimpleParticleType) (JujutsucraftaddonModParticleTypes.KAI_10.get())), x, y, z, 0, 0, 0, 0, 2);
			} else if (Math.random() <= 0.6) {
				if (world instanceof ServerLevel _level)
					_level.m_8767_(Objects.requireNonNull((SimpleParticleType) (JujutsucraftaddonModParticleTypes.HAITI_10.get())), x, y, z, 0, 0, 0, 0, 2);
			} else if (Math.random() <= 0.8) {
				if (world instanceof ServerLevel _level)
					_level.m_8767_(Objects.requireNonNull((SimpleParticleType) (JujutsucraftaddonModParticleTypes.VERTICAL_HAITI.get())), x, y, z, 0, 0, 0, 0, 2);
			}
		}
	}
}
