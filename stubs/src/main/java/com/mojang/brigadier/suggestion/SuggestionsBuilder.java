// Stand-in for Brigadier: SuggestionsBuilder, gathers completions for the word being typed.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final String remaining;
	private final List<Suggestion> result = new ArrayList<>();

	/** input: the typed line up to the cursor; start: where the word being completed begins. */
	public SuggestionsBuilder(String input, int start) {
		this.input = input;
		this.start = start;
		this.remaining = input.substring(start);
	}

	public String getInput() {
		return input;
	}

	public int getStart() {
		return start;
	}

	/** The part of the word typed so far. */
	public String getRemaining() {
		return remaining;
	}

	public String getRemainingLowerCase() {
		return remaining.toLowerCase(Locale.ROOT);
	}

	/** Adds a completion for the word, unless it is exactly what is typed already. */
	public SuggestionsBuilder suggest(String text) {
		if (!text.equals(remaining)) {
			result.add(new Suggestion(start, input.length(), text));
		}
		return this;
	}

	public SuggestionsBuilder suggest(String text, Message tooltip) {
		return suggest(text);
	}

	public SuggestionsBuilder suggest(int value) {
		return suggest(Integer.toString(value));
	}

	public SuggestionsBuilder add(SuggestionsBuilder other) {
		result.addAll(other.result);
		return this;
	}

	public Suggestions build() {
		return Suggestions.create(input, result);
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(build());
	}

	public SuggestionsBuilder createOffset(int start) {
		return new SuggestionsBuilder(input, start);
	}

	public SuggestionsBuilder restart() {
		return createOffset(start);
	}
}
