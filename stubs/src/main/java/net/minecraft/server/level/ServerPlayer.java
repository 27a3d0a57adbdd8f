// Stand-in for Minecraft: ServerPlayer, with only what the mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
	protected ServerPlayer() {
	}

	/** getPermissionLevel: the player's op level on the server. */
	@Override
	public int m_8088_() {
		return f_8924_ == null ? 0 : f_8924_.m_6846_().permissionLevel(m_36316_());
	}
	/** displayClientMessage: shown on this player's screen (chat, or the action bar). */
	public void m_5661_(net.minecraft.network.chat.Component chatComponent, boolean actionBar) {
		standin.StandInGame.showMessage(this, chatComponent, actionBar);
	}

	/** sendSystemMessage: shown in this player's chat. */
	@Override
	public void m_213846_(net.minecraft.network.chat.Component component) {
		standin.StandInGame.showMessage(this, component, false);
	}

	public void m_6885_() {
	}

	/** onEffectAdded: the client is told (ClientboundUpdateMobEffectPacket). */
	@Override
	protected void m_142540_(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
		standin.StandInGame.effectToClient(this, instance, false);
	}

	/** onEffectUpdated: the client is told (ClientboundUpdateMobEffectPacket). */
	@Override
	protected void m_141973_(net.minecraft.world.effect.MobEffectInstance instance, boolean reapply, net.minecraft.world.entity.Entity source) {
		standin.StandInGame.effectToClient(this, instance, false);
	}

	/** onEffectRemoved: the client is told (ClientboundRemoveMobEffectPacket). */
	@Override
	protected void m_7285_(net.minecraft.world.effect.MobEffectInstance instance) {
		standin.StandInGame.effectToClient(this, instance, true);
	}

	/** teleportTo */
	public void m_6021_(double x, double y, double z) {
		m_6034_(x, y, z);
	}

	/** teleportTo, with relative parts (the stand-in treats every part as absolute). */
	public boolean m_264318_(net.minecraft.server.level.ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relativeMovements, float yaw, float pitch) {
		m_8999_(level, x, y, z, yaw, pitch);
		return true;
	}

	/** teleportTo another level: the player moves to its entity list; PlayerChangedDimensionEvent when the dimension changes. */
	public void m_8999_(net.minecraft.server.level.ServerLevel level, double x, double y, double z, float yaw, float pitch) {
		net.minecraft.world.level.Level from = m_9236_();
		if (level != from) {
			if (from != null)
				from.standInRemove(this);
			level.standInAdd(this);
		}
		m_7678_(x, y, z, yaw, pitch);
		if (from != null && level != from)
			net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
	}

	public net.minecraft.server.MinecraftServer f_8924_;

	private net.minecraft.server.PlayerAdvancements standInAdvancements = new net.minecraft.server.PlayerAdvancements();

	/** getAdvancements */
	public net.minecraft.server.PlayerAdvancements m_8960_() {
		return standInAdvancements;
	}

	public void m_7911_(float fValue) {
	}

	/** serverLevel */
	public net.minecraft.server.level.ServerLevel m_284548_() {
		return (net.minecraft.server.level.ServerLevel) m_9236_();
	}

	/** setGameMode */
	public boolean m_143403_(net.minecraft.world.level.GameType gameType) {
		return f_8941_.m_143473_(gameType);
	}

	/** connection: set when the game's packet listener for the player is made. */
	public net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_;
	public net.minecraft.server.network.ServerGamePacketListenerImpl connection;
	/** gameMode */
	public final net.minecraft.server.level.ServerPlayerGameMode f_8941_ = new net.minecraft.server.level.ServerPlayerGameMode(this);
	private net.minecraft.stats.ServerStatsCounter standInStats = new net.minecraft.stats.ServerStatsCounter();

	/** getStats */
	public net.minecraft.stats.ServerStatsCounter m_8951_() {
		return standInStats;
	}

	public net.minecraft.server.PlayerAdvancements getAdvancements() {
		return m_8960_();
	}

	public net.minecraft.server.level.ServerLevel serverLevel() {
		return m_284548_();
	}

	/** setShiftKeyDown: as Entity's. */
	public void m_20260_(boolean keyDown) {
		super.m_20260_(keyDown);
	}

	public void m_6756_(int iValue) {
	}

	public double getBlockX() {
		return m_146903_();
	}

	public double getBlockZ() {
		return m_146907_();
	}

	public void sendSystemMessage(net.minecraft.network.chat.Component component) {
		m_213846_(component);
	}

	public net.minecraft.core.Direction getDirection() {
		return m_6350_();
	}

	public boolean m_6047_() {
		return false;
	}

	public boolean m_9232_() {
		return false;
	}

	public void m_183634_() {
	}

	public boolean isCreative() {
		return false;
	}

	public void setSprinting(boolean bValue) {
	}

	public boolean m_36356_(net.minecraft.world.item.ItemStack itemStack) {
		return false;
	}

	public boolean onGround() {
		return m_20096_();
	}

	public boolean isInWater() {
		return false;
	}

	public boolean isInLava() {
		return false;
	}

	public boolean isSpectator() {
		return false;
	}

	/** getLastHurtByMob, the readable name some code calls: hands on to m_21188_. */
	public net.minecraft.world.entity.Entity getLastHurtByMob() {
		return m_21188_();
	}

	public net.minecraft.world.InteractionHand m_7655_() {
		return super.m_7655_();
	}

	public void m_20329_(net.minecraft.world.entity.animal.horse.Horse horse) {
	}

	public net.minecraft.server.MinecraftServer server;

	/** closeContainer: back to the inventory menu, and the client is told (ClientboundContainerClosePacket), which closes its menu screen. */
	@Override
	public void m_6915_() {
		boolean menuOpen = f_36096_ != null && f_36096_ != f_36095_;
		super.m_6915_();
		if (menuOpen)
			standin.StandInGame.menuClosedByServer(this);
	}

	public ServerPlayer(net.minecraft.server.MinecraftServer minecraftServer, net.minecraft.server.level.ServerLevel serverLevel, com.mojang.authlib.GameProfile gameProfile) {
		super(serverLevel, gameProfile);
		this.f_8924_ = minecraftServer;
		this.server = minecraftServer;
		standInAdvancements.m_135979_(this);
	}

	public net.minecraft.util.RandomSource getRandom() {
		return m_217043_();
	}

	public void m_146867_() {
	}
	public void m_21190_(net.minecraft.world.InteractionHand interactionHand) {
	}

	/**
	 * restoreFrom: this new player object takes the old one's place (respawn, or return from the End when
	 * keepEverything): the profile's advancements and stats stay the same, Forge's PlayerPersisted data carries over,
	 * and with keepEverything the inventory and health too; then Forge's PlayerEvent.Clone (wasDeath = !keepEverything).
	 */
	public void m_9015_(net.minecraft.server.level.ServerPlayer that, boolean keepEverything) {
		standInAdvancements = that.standInAdvancements;
		standInAdvancements.m_135979_(this);
		standInStats = that.standInStats;
		if (keepEverything) {
			for (int i = 0; i < that.m_150109_().m_6643_(); i++)
				m_150109_().m_6836_(i, that.m_150109_().m_8020_(i));
			m_21153_(that.m_21223_());
		}
		if (that.getPersistentData().m_128441_("PlayerPersisted"))
			getPersistentData().m_128365_("PlayerPersisted", that.getPersistentData().m_128469_("PlayerPersisted"));
		standin.StandInGame.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
	}
}
