// Stand-in for Minecraft: SharedSuggestionProvider, the helpers that offer typed-command completions.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.resources.ResourceLocation;

public interface SharedSuggestionProvider {
	/** suggest: each text that starts with what is typed so far (case ignored). */
	static CompletableFuture<Suggestions> m_82970_(Iterable<String> texts, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String text : texts) {
			if (text.toLowerCase(Locale.ROOT).startsWith(typed))
				builder.suggest(text);
		}
		return builder.buildFuture();
	}

	/** suggestResource: each id whose full text, or whose path alone, starts with what is typed. */
	static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (ResourceLocation id : ids) {
			String full = id.toString();
			if (full.startsWith(typed) || id.m_135815_().startsWith(typed))
				builder.suggest(full);
		}
		return builder.buildFuture();
	}
}
