// Stand-in for Forge: PacketDistributor, names who a client-bound (or server-bound) message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
	/** One player, given by with(() -> player). */
	public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(Kind.PLAYER, NetworkDirection.PLAY_TO_CLIENT);
	/** Every player in a dimension. */
	public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(Kind.DIMENSION, NetworkDirection.PLAY_TO_CLIENT);
	/** Every player near a point, but the excluded one. */
	public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(Kind.NEAR, NetworkDirection.PLAY_TO_CLIENT);
	/** Every player. */
	public static final PacketDistributor<Void> ALL = new PacketDistributor<>(Kind.ALL, NetworkDirection.PLAY_TO_CLIENT);
	/** The server (from the client). */
	public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(Kind.SERVER, NetworkDirection.PLAY_TO_SERVER);
	/** The players tracking an entity, not the entity itself. */
	public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(Kind.TRACKING_ENTITY, NetworkDirection.PLAY_TO_CLIENT);
	/** The players tracking an entity and the entity itself if it is a player. */
	public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(Kind.TRACKING_ENTITY_AND_SELF, NetworkDirection.PLAY_TO_CLIENT);

	enum Kind {
		PLAYER, DIMENSION, NEAR, ALL, SERVER, TRACKING_ENTITY, TRACKING_ENTITY_AND_SELF
	}

	private final Kind kind;
	private final NetworkDirection direction;

	private PacketDistributor(Kind kind, NetworkDirection direction) {
		this.kind = kind;
		this.direction = direction;
	}

	public PacketTarget with(Supplier<T> input) {
		return new PacketTarget(this, input);
	}

	public PacketTarget noArg() {
		return new PacketTarget(this, () -> null);
	}

	Kind kind() {
		return kind;
	}

	public static class PacketTarget {
		private final PacketDistributor<?> distributor;
		private final Supplier<?> input;

		PacketTarget(PacketDistributor<?> distributor, Supplier<?> input) {
			this.distributor = distributor;
			this.input = input;
		}

		public NetworkDirection getDirection() {
			return distributor.direction;
		}

		/** Stand-in: true when this target takes in the player whose client runs in this process (see SimpleChannel.setLocalPlayer). */
		public boolean reaches(ServerPlayer localPlayer) {
			if (localPlayer == null)
				return true;
			Object arg = input.get();
			return switch (distributor.kind) {
				case PLAYER -> arg == localPlayer;
				case TRACKING_ENTITY -> arg != localPlayer;
				case NEAR -> !(arg instanceof TargetPoint p) || p.excluded != localPlayer;
				default -> true;
			};
		}

		@Override
		public String toString() {
			return "PacketTarget[" + distributor.kind + "]";
		}
	}

	public static final class TargetPoint {
		private final ServerPlayer excluded;
		private final double x;
		private final double y;
		private final double z;
		private final double r2;
		private final ResourceKey<Level> dim;

		public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
			this.excluded = excluded;
			this.x = x;
			this.y = y;
			this.z = z;
			this.r2 = r2;
			this.dim = dim;
		}

		public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
			this(null, x, y, z, r2, dim);
		}

		public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
			TargetPoint tp = new TargetPoint(x, y, z, r2, dim);
			return () -> tp;
		}
	}
}
