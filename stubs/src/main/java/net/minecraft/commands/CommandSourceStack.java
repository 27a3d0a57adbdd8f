// Stand-in for Minecraft: CommandSourceStack, who runs a command, where, and with what permission; it carries the feedback back to the source.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements net.minecraft.commands.SharedSuggestionProvider {
	public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
	public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

	private final CommandSource source;
	private final Vec3 worldPosition;
	private final Vec2 rotation;
	private final ServerLevel level;
	private final int permissionLevel;
	private final String textName;
	private final Component displayName;
	private final MinecraftServer server;
	private final Entity entity;
	private final boolean silent;

	protected CommandSourceStack() {
		this(CommandSource.f_80164_, null, null, null, 0, "", Component.m_237113_(""), null, null);
	}

	public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
		this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
	}

	private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
		this.source = source;
		this.worldPosition = worldPosition;
		this.rotation = rotation;
		this.level = level;
		this.permissionLevel = permissionLevel;
		this.textName = textName;
		this.displayName = displayName;
		this.server = server;
		this.entity = entity;
		this.silent = silent;
	}

	private com.mojang.brigadier.ResultConsumer<CommandSourceStack> consumer;

	/** withCallback: the same source, told how each command it runs ends. */
	public CommandSourceStack m_81334_(com.mojang.brigadier.ResultConsumer<CommandSourceStack> consumer) {
		CommandSourceStack copy = new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, silent);
		copy.consumer = consumer;
		return copy;
	}

	/** The callback given by withCallback, or none. */
	public com.mojang.brigadier.ResultConsumer<CommandSourceStack> callback() {
		return consumer;
	}

	/** withSuppressedOutput: the same source, but no feedback is sent. */
	public CommandSourceStack m_81324_() {
		return silent ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true);
	}

	/** withPermission */
	public CommandSourceStack m_81325_(int permission) {
		return permission == permissionLevel ? this : new CommandSourceStack(source, worldPosition, rotation, level, permission, textName, displayName, server, entity, silent);
	}

	/** hasPermission */
	public boolean m_6761_(int level) {
		return permissionLevel >= level;
	}

	public boolean hasPermission(int level) {
		return m_6761_(level);
	}

	/** getPosition */
	public Vec3 m_81371_() {
		return worldPosition;
	}

	/** getLevel */
	public ServerLevel m_81372_() {
		return level;
	}

	public ServerLevel getLevel() {
		return m_81372_();
	}

	/** Forge: getUnsidedLevel, the level as a Level. */
	public Level getUnsidedLevel() {
		return level;
	}

	/** getServer */
	public MinecraftServer m_81377_() {
		return server;
	}

	public MinecraftServer getServer() {
		return m_81377_();
	}

	/** getEntity: null when the command does not come from an entity. */
	public Entity m_81373_() {
		return entity;
	}

	public Entity getEntity() {
		return m_81373_();
	}

	/** getEntityOrException */
	public Entity m_81374_() throws CommandSyntaxException {
		if (entity == null)
			throw ERROR_NOT_ENTITY.create();
		return entity;
	}

	/** getPlayerOrException */
	public ServerPlayer m_81375_() throws CommandSyntaxException {
		if (entity instanceof ServerPlayer player)
			return player;
		throw ERROR_NOT_PLAYER.create();
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		return m_81375_();
	}

	/** getPlayer: null when the source is no player. */
	public ServerPlayer m_230896_() {
		return entity instanceof ServerPlayer player ? player : null;
	}

	public ServerPlayer getPlayer() {
		return m_230896_();
	}

	/** getTextName */
	public String m_81368_() {
		return textName;
	}

	/** getDisplayName */
	public Component m_81357_() {
		return displayName;
	}

	public Component getDisplayName() {
		return m_81357_();
	}

	/** sendSuccess (1.20.1): the message is made only when the source takes it. */
	public void m_288197_(Supplier<Component> message, boolean allowLogging) {
		if (source.m_6999_() && !silent)
			source.m_213846_(message.get());
	}

	public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
		m_288197_(message, allowLogging);
	}

	/** sendFailure: the message in red. */
	public void m_81352_(Component message) {
		if (source.m_7028_() && !silent)
			source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
	}

	public void sendFailure(Component message) {
		m_81352_(message);
	}

	/** sendSystemMessage: to the source's player, if the source is one. */
	public void m_243053_(Component message) {
		if (entity instanceof ServerPlayer player)
			player.m_213846_(message);
		else
			source.m_213846_(message);
	}

	public void sendSystemMessage(Component message) {
		m_243053_(message);
	}

	/** The source the feedback goes to (a stand-in helper for the game and the selectors). */
	public CommandSource source() {
		return source;
	}
}
