// Stand-in for Forge: NetworkRegistry, makes SimpleChannels; both ends share one protocol version here, so the version checks only warn.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRegistry {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);

	/** The version a peer without the channel reports. */
	public static final String ABSENT = "ABSENT";
	/** The version a vanilla peer reports. */
	public static final String ACCEPTVANILLA = "ALLOWVANILLA";

	private NetworkRegistry() {
	}

	public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
		String version = networkProtocolVersion.get();
		if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
			LOGGER.warn("Channel {} does not accept its own protocol version {}", name, version);
		// Forge throws IllegalArgumentException when this name is already registered; this stub
		// keeps no registry, so a repeated name just makes another channel.
		return new SimpleChannel(name);
	}

	public static Predicate<String> acceptMissingOr(String protocolVersion) {
		return acceptMissingOr(protocolVersion::equals);
	}

	public static Predicate<String> acceptMissingOr(Predicate<String> versionCheck) {
		return versionCheck.or(ABSENT::equals);
	}

	/**
	 * Forge's builder ends in simpleChannel(); this one has no build step.
	 */
	public static class ChannelBuilder {
		private ResourceLocation channelName;
		private Supplier<String> networkProtocolVersion = () -> "1";
		private Predicate<String> clientAcceptedVersions = v -> true;
		private Predicate<String> serverAcceptedVersions = v -> true;

		public static ChannelBuilder named(ResourceLocation channelName) {
			ChannelBuilder builder = new ChannelBuilder();
			builder.channelName = channelName;
			return builder;
		}

		public ChannelBuilder networkProtocolVersion(Supplier<String> networkProtocolVersion) {
			this.networkProtocolVersion = networkProtocolVersion;
			return this;
		}

		public ChannelBuilder clientAcceptedVersions(Predicate<String> clientAcceptedVersions) {
			this.clientAcceptedVersions = clientAcceptedVersions;
			return this;
		}

		public ChannelBuilder serverAcceptedVersions(Predicate<String> serverAcceptedVersions) {
			this.serverAcceptedVersions = serverAcceptedVersions;
			return this;
		}

	}
}
