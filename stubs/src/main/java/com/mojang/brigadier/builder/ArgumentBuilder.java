// Stand-in for Brigadier: ArgumentBuilder, the fluent builder shared by literal and argument nodes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	/** Holds the children; adding through a node merges children of the same name. */
	private final RootCommandNode<S> arguments = new RootCommandNode<>();
	private Command<S> command;
	private Predicate<S> requirement = s -> true;
	private CommandNode<S> target;

	protected abstract T getThis();

	public T then(ArgumentBuilder<S, ?> argument) {
		return then(argument.build());
	}

	public T then(CommandNode<S> argument) {
		if (target != null) {
			throw new IllegalStateException("A redirected node cannot have children");
		}
		arguments.addChild(argument);
		return getThis();
	}

	public Collection<CommandNode<S>> getArguments() {
		return arguments.getChildren();
	}

	public T executes(Command<S> command) {
		this.command = command;
		return getThis();
	}

	public Command<S> getCommand() {
		return command;
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return getThis();
	}

	public Predicate<S> getRequirement() {
		return requirement;
	}

	/** What is typed after this node is read by the target's children. */
	public T redirect(CommandNode<S> target) {
		if (!arguments.getChildren().isEmpty()) {
			throw new IllegalStateException("A node with children cannot be redirected");
		}
		this.target = target;
		return getThis();
	}

	public CommandNode<S> getRedirect() {
		return target;
	}

	public abstract CommandNode<S> build();

	/** Adds the children built so far to the given node. */
	protected <N extends CommandNode<S>> N withChildren(N node) {
		for (CommandNode<S> child : getArguments()) {
			node.addChild(child);
		}
		return node;
	}
}
