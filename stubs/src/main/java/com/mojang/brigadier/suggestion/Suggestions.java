// Stand-in for Brigadier: Suggestions, the completions offered at one place of the typed line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
	private static final Suggestions EMPTY = new Suggestions(0, 0, Collections.emptyList());

	private final int start;
	private final int end;
	private final List<Suggestion> list;

	public Suggestions(int start, int end, List<Suggestion> list) {
		this.start = start;
		this.end = end;
		this.list = Collections.unmodifiableList(new ArrayList<>(list));
	}

	/** A finished future holding no suggestions. */
	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(EMPTY);
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/** Sorted by text, ignoring case. */
	public List<Suggestion> getList() {
		return list;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	/** Joins several sets into one, without doubles, sorted by text. */
	public static Suggestions merge(String input, Collection<Suggestions> parts) {
		List<Suggestion> all = new ArrayList<>();
		for (Suggestions part : parts) {
			all.addAll(part.getList());
		}
		return create(input, all);
	}

	/**
	 * Ignores input and keeps each suggestion's own range, dropping only equal start and text;
	 * Brigadier instead widens every suggestion to the shared range before dropping doubles.
	 */
	public static Suggestions create(String input, Collection<Suggestion> suggestions) {
		if (suggestions.isEmpty()) {
			return EMPTY;
		}
		Map<String, Suggestion> unique = new LinkedHashMap<>();
		int start = Integer.MAX_VALUE;
		int end = Integer.MIN_VALUE;
		for (Suggestion s : suggestions) {
			unique.putIfAbsent(s.getStart() + ":" + s.getText(), s);
			start = Math.min(start, s.getStart());
			end = Math.max(end, s.getEnd());
		}
		List<Suggestion> sorted = new ArrayList<>(unique.values());
		sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
		return new Suggestions(start, end, sorted);
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
