// Stand-in for Brigadier: RequiredArgumentBuilder, builds a node that reads a typed value under a name.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;

/**
 * Unlike Brigadier's, this builder has no getSuggestionsProvider(), so the provider set by
 * suggests() cannot be read back from it.
 */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
	private final String name;
	private final ArgumentType<T> type;
	private SuggestionProvider<S> suggestionsProvider;

	private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
		this.name = name;
		this.type = type;
	}

	public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
		return new RequiredArgumentBuilder<>(name, type);
	}

	/** Completions to offer instead of the argument type's own. */
	public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
		this.suggestionsProvider = provider;
		return getThis();
	}

	@Override
	protected RequiredArgumentBuilder<S, T> getThis() {
		return this;
	}

	public ArgumentType<T> getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public ArgumentCommandNode<S, T> build() {
		return withChildren(new ArgumentCommandNode<>(name, type, getCommand(), getRequirement(), getRedirect(), suggestionsProvider));
	}
}
