// Stand-in for Brigadier: Suggestion, one completion offered for a part of the typed line.
package com.mojang.brigadier.suggestion;

public class Suggestion {
	private final int start;
	private final int end;
	private final String text;

	public Suggestion(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	/** Where in the typed line the replaced part begins. */
	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getText() {
		return text;
	}

	/** The typed line with the replaced part swapped for this suggestion. */
	public String apply(String input) {
		return input.substring(0, start) + text + input.substring(Math.min(end, input.length()));
	}

	@Override
	public String toString() {
		return text;
	}
}
