// Stand-in for Minecraft: EffectCommands, the vanilla /effect command (give and clear) that an operator uses to put a mob effect on entities or take it off.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class EffectCommands {
	private static final SimpleCommandExceptionType ERROR_GIVE_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to apply this effect (target is either immune to effects, or has something stronger)"));
	private static final SimpleCommandExceptionType ERROR_CLEAR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Target has no effects to remove"));
	private static final DynamicCommandExceptionType ERROR_UNKNOWN_EFFECT = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown effect: " + id));

	/** register: /effect give targets effect [seconds|infinite [amplifier [hideParticles]]] and /effect clear [targets [effect]], for permission level 2. */
	public static void m_136953_(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.m_82127_("clear")
						.executes(c -> clear(c.getSource(), java.util.List.of(c.getSource().m_81373_()), null))
						.then(Commands.m_82129_("targets", EntityArgument.m_91460_())
								.executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), null))
								.then(Commands.m_82129_("effect", new IdArgument(ERROR_UNKNOWN_EFFECT))
										.executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c))))))
				.then(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.m_91460_()).then(Commands.m_82129_("effect", new IdArgument(ERROR_UNKNOWN_EFFECT))
						.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), 30 * 20, 0, true))
						.then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
								.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), IntegerArgumentType.getInteger(c, "seconds") * 20, 0, true))
								.then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
										.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), IntegerArgumentType.getInteger(c, "seconds") * 20, IntegerArgumentType.getInteger(c, "amplifier"), true))
										.then(Commands.m_82129_("hideParticles", BoolArgumentType.bool())
												.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), IntegerArgumentType.getInteger(c, "seconds") * 20, IntegerArgumentType.getInteger(c, "amplifier"), !BoolArgumentType.getBool(c, "hideParticles"))))))
						.then(Commands.m_82127_("infinite")
								.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), -1, 0, true))
								.then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
										.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), -1, IntegerArgumentType.getInteger(c, "amplifier"), true))
										.then(Commands.m_82129_("hideParticles", BoolArgumentType.bool())
												.executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), effect(c), -1, IntegerArgumentType.getInteger(c, "amplifier"), !BoolArgumentType.getBool(c, "hideParticles"))))))))));
	}

	private static MobEffect effect(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ResourceLocation id = c.getArgument("effect", ResourceLocation.class);
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
		if (effect == null)
			throw ERROR_UNKNOWN_EFFECT.create(id);
		return effect;
	}

	/**
	 * Messages name the effect by its registry id, such as minecraft:speed, where Minecraft uses
	 * the effect's display name.
	 */
	private static String name(MobEffect effect) {
		return String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(effect));
	}

	private static int give(CommandSourceStack source, Collection<? extends Entity> targets, MobEffect effect, int ticks, int amplifier, boolean particles) throws CommandSyntaxException {
		int done = 0;
		for (Entity target : targets)
			if (target instanceof LivingEntity living && living.m_147207_(new MobEffectInstance(effect, ticks, amplifier, false, particles), source.m_81373_()))
				done++;
		if (done == 0)
			throw ERROR_GIVE_FAILED.create();
		int count = done;
		source.m_288197_(() -> Component.m_237113_("Applied effect " + name(effect) + " to " + (count == 1 ? targets.iterator().next().m_7755_().getString() : count + " targets")), true);
		return done;
	}

	private static int clear(CommandSourceStack source, Collection<? extends Entity> targets, MobEffect effect) throws CommandSyntaxException {
		int done = 0;
		for (Entity target : targets)
			if (target instanceof LivingEntity living && (effect == null ? living.m_21219_() : living.m_21195_(effect)))
				done++;
		if (done == 0)
			throw ERROR_CLEAR_FAILED.create();
		int count = done;
		String who = count == 1 ? targets.iterator().next().m_7755_().getString() : count + " targets";
		source.m_288197_(() -> Component.m_237113_(effect == null ? "Removed every effect from " + who : "Removed effect " + name(effect) + " from " + who), true);
		return done;
	}

	/** A registry id (an effect's, an item's), read as a resource location (namespace:path; minecraft when no namespace); an empty one is unknown. */
	static final class IdArgument implements ArgumentType<ResourceLocation> {
		private final DynamicCommandExceptionType unknown;

		IdArgument(DynamicCommandExceptionType unknown) {
			this.unknown = unknown;
		}

		@Override
		public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
			String id = net.minecraft.commands.arguments.ResourceLocationArgument.read(reader);
			if (id.isEmpty())
				throw unknown.create(id);
			return new ResourceLocation(id);
		}
	}
}
