// Stand-in for Minecraft: ServerPlayerGameMode, with only what the mod calls.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
	protected final ServerPlayer f_9245_;
	private net.minecraft.world.level.GameType gameModeForPlayer = net.minecraft.world.level.GameType.SURVIVAL;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.f_9245_ = player;
	}

	/** getGameModeForPlayer */
	public net.minecraft.world.level.GameType m_9290_() {
		return gameModeForPlayer;
	}

	/** changeGameModeForPlayer */
	public boolean m_143473_(net.minecraft.world.level.GameType gameType) {
		if (gameType == gameModeForPlayer)
			return false;
		gameModeForPlayer = gameType;
		f_9245_.m_150110_().f_35936_ = gameType == net.minecraft.world.level.GameType.CREATIVE || gameType == net.minecraft.world.level.GameType.SPECTATOR;
		f_9245_.m_150110_().f_35937_ = gameType == net.minecraft.world.level.GameType.CREATIVE;
		f_9245_.m_150110_().f_35934_ = f_9245_.m_150110_().f_35936_;
		if (!f_9245_.m_150110_().f_35936_)
			f_9245_.m_150110_().f_35935_ = false;
		return true;
	}

	/** destroyBlock: Forge's BlockEvent.BreakEvent first (canceled: the block stays, false); else the block is removed (the stand-in drops nothing). */
	public boolean m_9280_(net.minecraft.core.BlockPos pos) {
		net.minecraft.world.level.Level level = f_9245_.m_9236_();
		net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
		if (standin.StandInGame.post(new net.minecraftforge.event.level.BlockEvent.BreakEvent(level, pos, state, f_9245_)))
			return false;
		return level.m_7471_(pos, false);
	}

}
