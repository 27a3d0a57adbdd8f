// Stand-in for Minecraft: GiveCommand, the vanilla /give command that an operator uses to put items into players' inventories (what does not fit is dropped at their feet).
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The item is a bare registry id with no NBT. Unlike Minecraft, the count has no upper cap:
 * Minecraft refuses more than 100 stacks' worth. The count is handed out in stacks of at most the
 * item's max size, and each stack that does not fit is dropped.
 */
public class GiveCommand {
	private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

	/** register: /give targets item [count], for permission level 2. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.m_82129_("targets", EntityArgument.m_91470_()).then(Commands.m_82129_("item", new EffectCommands.IdArgument(ERROR_UNKNOWN_ITEM))
						.executes(c -> give(c.getSource(), EntityArgument.m_91477_(c, "targets"), item(c), 1))
						.then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
								.executes(c -> give(c.getSource(), EntityArgument.m_91477_(c, "targets"), item(c), IntegerArgumentType.getInteger(c, "count")))))));
	}

	private static Item item(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
		ResourceLocation id = c.getArgument("item", ResourceLocation.class);
		Item item = ForgeRegistries.ITEMS.getValue(id);
		if (item == null)
			throw ERROR_UNKNOWN_ITEM.create(id);
		return item;
	}

	private static int give(CommandSourceStack source, Collection<ServerPlayer> targets, Item item, int count) {
		for (ServerPlayer target : targets) {
			int left = count;
			while (left > 0) {
				ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
				left -= stack.m_41613_();
				if (!target.m_150109_().m_36054_(stack) && !stack.m_41619_())
					target.m_36176_(stack, false);
			}
		}
		String name = String.valueOf(ForgeRegistries.ITEMS.getKey(item));
		source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + name + "] to " + (targets.size() == 1 ? targets.iterator().next().m_7755_().getString() : targets.size() + " players")), true);
		return targets.size();
	}
}
