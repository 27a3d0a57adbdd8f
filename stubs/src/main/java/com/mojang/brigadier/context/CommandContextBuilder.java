// Stand-in for Brigadier: CommandContextBuilder, collects the nodes and arguments while a line is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
	private final S source;
	private final CommandNode<S> rootNode;
	private final int start;
	private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private Command<S> command;
	private CommandContextBuilder<S> child;

	/** rootNode: the node parsing starts below (the dispatcher's root, or a redirect target); start: its place in the line. */
	public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
		this.source = source;
		this.rootNode = rootNode;
		this.start = start;
	}

	public S getSource() {
		return source;
	}

	public CommandNode<S> getRootNode() {
		return rootNode;
	}

	public int getStart() {
		return start;
	}

	public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
		arguments.put(name, argument);
		return this;
	}

	public Map<String, ParsedArgument<S, ?>> getArguments() {
		return Collections.unmodifiableMap(arguments);
	}

	public CommandContextBuilder<S> withCommand(Command<S> command) {
		this.command = command;
		return this;
	}

	public Command<S> getCommand() {
		return command;
	}

	public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
		nodes.add(new ParsedCommandNode<>(node, start, end));
		return this;
	}

	public List<ParsedCommandNode<S>> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** The context of what follows a redirect. */
	public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
		this.child = child;
		return this;
	}

	public CommandContextBuilder<S> getChild() {
		return child;
	}

	public CommandContextBuilder<S> getLastChild() {
		CommandContextBuilder<S> last = this;
		while (last.child != null) {
			last = last.child;
		}
		return last;
	}

	/** A copy to try one more branch with; the child is shared, not copied. */
	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(source, rootNode, start);
		copy.arguments.putAll(arguments);
		copy.nodes.addAll(nodes);
		copy.command = command;
		copy.child = child;
		return copy;
	}

	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, arguments, command, rootNode, nodes, child == null ? null : child.build(input));
	}
}
