// Stand-in for Brigadier: ParsedCommandNode, a tree node matched by the typed line and the span it matched.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
	private final CommandNode<S> node;
	private final int start;
	private final int end;

	public ParsedCommandNode(CommandNode<S> node, int start, int end) {
		this.node = node;
		this.start = start;
		this.end = end;
	}

	public CommandNode<S> getNode() {
		return node;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return node.getUsageText() + "@" + start + ".." + end;
	}
}
