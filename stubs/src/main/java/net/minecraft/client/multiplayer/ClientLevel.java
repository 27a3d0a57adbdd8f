// Stand-in for Minecraft: ClientLevel, with only what the mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
	protected ClientLevel() {
		this(net.minecraft.world.level.Level.f_46428_);
	}

	/** Stand-in: the client's copy of a level (the game puts the local player in it). */
	public ClientLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
		super(dimension, true);
	}
	/** entitiesForRendering */
	public java.util.List<net.minecraft.world.entity.Entity> m_104735_() {
		return new java.util.ArrayList<>(standInEntities());
	}

	public net.minecraft.world.entity.player.Player m_45924_(double dValue, double dValue2, double dValue3, double dValue4, boolean bValue) {
		// Always null, unlike Minecraft, which returns the nearest matching player in range.
		return null;
	}
	/** players */
	@Override
	public java.util.List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() {
		java.util.List<net.minecraft.client.player.AbstractClientPlayer> players = new java.util.ArrayList<>();
		for (net.minecraft.world.entity.player.Player p : super.m_6907_())
			if (p instanceof net.minecraft.client.player.AbstractClientPlayer client)
				players.add(client);
		return players;
	}

	/** effects */
	public net.minecraft.client.renderer.DimensionSpecialEffects m_104583_() {
		return new net.minecraft.client.renderer.DimensionSpecialEffects.OverworldEffects();
	}

	/** getModelDataManager (Forge) */
	public net.minecraftforge.client.model.data.ModelDataManager getModelDataManager() {
		return new net.minecraftforge.client.model.data.ModelDataManager();
	}

	public java.util.List<net.minecraft.world.entity.Entity> entitiesForRendering() {
		return m_104735_();
	}

	public void m_104637_(long lValue) {
	}

	public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
		m_7106_(particle, x, y, z, dx, dy, dz);
	}

	public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.level.ClipContext clipContext) {
		// Always null, unlike Minecraft, which returns a miss result when nothing is hit.
		return null;
	}
}
