// Stand-in for Brigadier: ParseResults, what CommandDispatcher.parse found in a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Collections;
import java.util.Map;

public class ParseResults<S> {
	private final CommandContextBuilder<S> context;
	private final StringReader reader;
	private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

	public ParseResults(CommandContextBuilder<S> context, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
		this.context = context;
		this.reader = reader;
		this.exceptions = exceptions;
	}

	public CommandContextBuilder<S> getContext() {
		return context;
	}

	/** The reader, left where parsing stopped; anything still readable was not understood. */
	public StringReader getReader() {
		return reader;
	}

	/** The errors of the nodes that were tried where parsing stopped. */
	public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
		return Collections.unmodifiableMap(exceptions);
	}
}
