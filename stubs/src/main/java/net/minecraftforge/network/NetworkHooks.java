// Stand-in for Forge: NetworkHooks, opens a menu's screen for a player and gives entities their spawn packet.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * openScreen writes the extra data into a FriendlyByteBuf and hands player, provider and data to the ScreenOpener the
 * stand-in game set (setScreenOpener); the game makes the menu on the server side and the screen on the client side.
 */
public class NetworkHooks {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkHooks.class);
	private static volatile ScreenOpener screenOpener;

	private NetworkHooks() {
	}

	/** Stand-in hook: opens the menu for the player (server) and its screen (client); extraData is ready to read. */
	@FunctionalInterface
	public interface ScreenOpener {
		void open(ServerPlayer player, MenuProvider provider, FriendlyByteBuf extraData);
	}

	public static void setScreenOpener(ScreenOpener opener) {
		screenOpener = opener;
	}

	/** No packets travel in the stand-in, so there is no spawn packet: null. */
	public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
		return null;
	}

	public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
		openScreen(player, containerSupplier, buf -> {
		});
	}

	public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
		openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
	}

	public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
		if (player instanceof FakePlayer)
			return;
		FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
		extraDataWriter.accept(extraData);
		ScreenOpener opener = screenOpener;
		if (opener == null) {
			LOGGER.warn("openScreen: no screen opener set, nothing opened for {}", containerSupplier);
			return;
		}
		opener.open(player, containerSupplier, extraData);
	}
}
