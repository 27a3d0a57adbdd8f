// Stand-in for Brigadier: CommandNode, one node of the command tree (root, literal or argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Predicate<S> requirement;
	private final CommandNode<S> redirect;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
		this.command = command;
		this.requirement = requirement;
		this.redirect = redirect;
	}

	public Command<S> getCommand() {
		return command;
	}

	/** The children in the order they were added. */
	public Collection<CommandNode<S>> getChildren() {
		return Collections.unmodifiableCollection(children.values());
	}

	public CommandNode<S> getChild(String name) {
		return children.get(name);
	}

	/** The node whose children follow this one, or null. */
	public CommandNode<S> getRedirect() {
		return redirect;
	}

	public Predicate<S> getRequirement() {
		return requirement;
	}

	/** False hides the node from the source: it cannot be typed, suggested or run. */
	public boolean canUse(S source) {
		return requirement.test(source);
	}

	/**
	 * Adds a child. A child of the same name is merged into the one already there: the new
	 * command replaces the old one when it has one, and the children are merged the same way.
	 */
	public void addChild(CommandNode<S> node) {
		if (node instanceof RootCommandNode) {
			throw new UnsupportedOperationException("A root node cannot be the child of another node");
		}
		CommandNode<S> existing = children.get(node.getName());
		if (existing == null) {
			children.put(node.getName(), node);
			return;
		}
		if (node.getCommand() != null) {
			existing.command = node.getCommand();
		}
		for (CommandNode<S> grandchild : node.getChildren()) {
			existing.addChild(grandchild);
		}
	}

	public abstract String getName();

	/** How the node is written in a usage line: the literal, or the argument name in angle brackets. */
	public abstract String getUsageText();

	/** Reads this node from the reader and records it in the context; throws when the text does not fit. */
	public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException;

	public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "<" + getUsageText() + ">";
	}
}
