// Stand-in for Brigadier: CommandContext, what a running command gets: its source and the parsed arguments.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

/**
 * Unlike Brigadier's, this context keeps no range, redirect modifier or fork flag, so it has no
 * getRange(), isForked() or copyFor().
 */
public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, ParsedArgument<S, ?>> arguments;
	private final Command<S> command;
	private final CommandNode<S> rootNode;
	private final List<ParsedCommandNode<S>> nodes;
	private final CommandContext<S> child;

	public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, CommandNode<S> rootNode, List<ParsedCommandNode<S>> nodes, CommandContext<S> child) {
		this.source = source;
		this.input = input;
		this.arguments = Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
		this.command = command;
		this.rootNode = rootNode;
		this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
		this.child = child;
	}

	public S getSource() {
		return source;
	}

	/**
	 * The value of the named argument.
	 *
	 * @throws IllegalArgumentException when the command has no such argument, or it holds another type
	 */
	@SuppressWarnings("unchecked")
	public <V> V getArgument(String name, Class<V> clazz) {
		ParsedArgument<S, ?> argument = arguments.get(name);
		if (argument == null) {
			throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		}
		Object result = argument.getResult();
		if (!boxed(clazz).isInstance(result)) {
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
		}
		return (V) result;
	}

	private static Class<?> boxed(Class<?> clazz) {
		if (!clazz.isPrimitive()) {
			return clazz;
		}
		if (clazz == int.class) {
			return Integer.class;
		}
		if (clazz == double.class) {
			return Double.class;
		}
		if (clazz == float.class) {
			return Float.class;
		}
		if (clazz == boolean.class) {
			return Boolean.class;
		}
		if (clazz == long.class) {
			return Long.class;
		}
		if (clazz == short.class) {
			return Short.class;
		}
		if (clazz == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}

	/** The whole typed line. */
	public String getInput() {
		return input;
	}

	public Command<S> getCommand() {
		return command;
	}

	public CommandNode<S> getRootNode() {
		return rootNode;
	}

	public List<ParsedCommandNode<S>> getNodes() {
		return nodes;
	}

	/** The context after a redirect, or null. */
	public CommandContext<S> getChild() {
		return child;
	}

	public CommandContext<S> getLastChild() {
		CommandContext<S> last = this;
		while (last.child != null) {
			last = last.child;
		}
		return last;
	}
}
