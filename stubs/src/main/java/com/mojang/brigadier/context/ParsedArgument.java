// Stand-in for Brigadier: ParsedArgument, the value read for one argument and where it stood in the line.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
	private final int start;
	private final int end;
	private final T result;

	public ParsedArgument(int start, int end, T result) {
		this.start = start;
		this.end = end;
		this.result = result;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public T getResult() {
		return result;
	}
}
