/*
 * Defines a client-only sprite particle whose tint comes from the ceColorR, ceColorG and ceColorB
 * values of the player nearest its spawn point. Those values are read through a player capability,
 * and a fixed blue is used when no player is found. A nested provider holds the SpriteSet and
 * builds one particle per spawn request. Each tick afterward, the particle steps through three
 * frames of that set.
 */
package com.fensafen.jujutsucraftaddon.client.particle;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BlueeParticle extends TextureSheetParticle {

	private final SpriteSet spriteSet;

	public static BlueeParticleProvider provider(SpriteSet spriteSet) {
		return new BlueeParticleProvider(spriteSet);
	}

	public static class BlueeParticleProvider implements ParticleProvider<SimpleParticleType> {
		private final SpriteSet spriteSet;

		public BlueeParticleProvider(SpriteSet spriteSet) {
			this.spriteSet = spriteSet;
		}

		@Override
		public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
				double xSpeed, double ySpeed, double zSpeed) {
			return new BlueeParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
		}
	}

	protected BlueeParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
			SpriteSet spriteSet) {
		super(world, x, y, z);
		this.spriteSet = spriteSet;
		this.m_107250_(0.2f, 0.2f);
		this.f_107663_ *= 6.0F;
		this.f_107225_ = 20;
		this.f_107226_ = 0.0F;
		this.f_107219_ = true;
		// Incoming speeds are multiplied by zero, so the particle stays where it spawned whatever
		// velocity the spawner passes.
		this.f_107215_ = vx * 0.0;
		this.f_107216_ = vy * 0.0;
		this.f_107217_ = vz * 0.0;
		applyCEColor(world, x, y, z);
		this.m_108339_(spriteSet);
	}

	private void applyCEColor(ClientLevel world, double x, double y, double z) {
		// Only players within the 64.0 range given here are found; when none is, the lookup falls
		// back to f_91074_ of the Minecraft instance, which can itself be null.
		Player nearest = world.m_45924_(x, y, z, 64.0, false);
		if (nearest == null)
			nearest = Minecraft.m_91087_().f_91074_;
		if (nearest != null) {
			// When the capability is absent, a new default PlayerVariables supplies the colors.
			// Each channel is divided by 255 to map 0..255 onto 0..1; for example, 170 becomes
			// about 0.667.
			JujutsucraftaddonModVariables.PlayerVariables cap = nearest
					.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
					.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
			this.f_107227_ = cap.ceColorR / 255.0F;
			this.f_107228_ = cap.ceColorG / 255.0F;
			this.f_107229_ = cap.ceColorB / 255.0F;
		} else {
			// Fixed tint of 85, 170, 255 when neither lookup yields a player.
			this.f_107227_ = 85f / 255f;
			this.f_107228_ = 170f / 255f;
			this.f_107229_ = 255f / 255f;
		}
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (!this.f_107220_) {
			// Frame index is 1, 2 or 3 and changes every two ticks: f_107224_ values 0–1 give 1,
			// 2–3 give 2, 4–5 give 3, and 6 wraps back to 1. The update is skipped once super's
			// tick has set f_107220_.
			this.m_108337_(spriteSet.m_5819_((this.f_107224_ / 2) % 3 + 1, 3));
		}
	}
}
