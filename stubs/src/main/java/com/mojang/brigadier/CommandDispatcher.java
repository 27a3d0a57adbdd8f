// Stand-in for Brigadier: CommandDispatcher, holds the command tree, parses typed lines, runs them and suggests completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
	private static final char ARGUMENT_SEPARATOR = ' ';

	private final RootCommandNode<S> root;

	public CommandDispatcher() {
		this(new RootCommandNode<>());
	}

	public CommandDispatcher(RootCommandNode<S> root) {
		this.root = root;
	}

	public RootCommandNode<S> getRoot() {
		return root;
	}

	/** Adds the command under the root (merged into a command of the same name) and returns its node. */
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		return execute(new StringReader(input), source);
	}

	public int execute(StringReader input, S source) throws CommandSyntaxException {
		return execute(parse(input, source));
	}

	/**
	 * Runs the command of the last node parsed (after any redirects) with its context.
	 *
	 * @throws CommandSyntaxException when the line was not understood to its end, or names no
	 *         command that can run; and whatever the command itself throws
	 */
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		StringReader reader = parse.getReader();
		if (reader.canRead()) {
			if (parse.getExceptions().size() == 1) {
				throw parse.getExceptions().values().iterator().next();
			}
			if (parse.getContext().getNodes().isEmpty()) {
				throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(reader);
			}
			throw BuiltInExceptions.UNKNOWN_ARGUMENT.createWithContext(reader);
		}
		CommandContext<S> context = parse.getContext().build(reader.getString()).getLastChild();
		if (context.getCommand() == null) {
			if (parse.getContext().getNodes().isEmpty()) {
				throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(reader);
			}
			throw BuiltInExceptions.INCOMPLETE_COMMAND.createWithContext(reader, expected(lastNodeOf(context), context.getSource()));
		}
		return context.getCommand().run(context);
	}

	private static <S> CommandNode<S> lastNodeOf(CommandContext<S> context) {
		List<ParsedCommandNode<S>> nodes = context.getNodes();
		return nodes.isEmpty() ? context.getRootNode() : nodes.get(nodes.size() - 1).getNode();
	}

	/** The usage texts of what may follow the node, for the incomplete-command message. */
	private String expected(CommandNode<S> node, S source) {
		CommandNode<S> next = node.getRedirect() != null ? node.getRedirect() : node;
		StringJoiner out = new StringJoiner(", ");
		for (CommandNode<S> child : next.getChildren()) {
			if (child.canUse(source)) {
				out.add(child.getUsageText());
			}
		}
		return out.length() == 0 ? "nothing the source may use" : out.toString();
	}

	public ParseResults<S> parse(String command, S source) {
		return parse(new StringReader(command), source);
	}

	/**
	 * Parses the line against the tree. At each level the literals that match the next word are
	 * tried first (longest first), then the arguments; a node whose requirement fails for the
	 * source is treated as absent. Every branch is followed, and the best result is kept: one
	 * that reads the whole line and ends at a command wins, else the one that read furthest.
	 */
	public ParseResults<S> parse(StringReader command, S source) {
		CommandContextBuilder<S> context = new CommandContextBuilder<>(source, root, command.getCursor());
		return parseNodes(root, command, context);
	}

	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
		ParseResults<S> best = null;
		for (CommandNode<S> child : candidates(node, originalReader)) {
			if (!child.canUse(source)) {
				continue;
			}
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(originalReader);
			try {
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR) {
					throw BuiltInExceptions.EXPECTED_SEPARATOR.createWithContext(reader);
				}
			} catch (CommandSyntaxException e) {
				errors.put(child, e);
				continue;
			}
			context.withCommand(child.getCommand());
			ParseResults<S> result;
			if (child.getRedirect() != null && reader.canRead()) {
				reader.skip();
				CommandContextBuilder<S> redirected = new CommandContextBuilder<>(source, child.getRedirect(), reader.getCursor());
				ParseResults<S> inner = parseNodes(child.getRedirect(), reader, redirected);
				context.withChild(inner.getContext());
				result = new ParseResults<>(context, inner.getReader(), inner.getExceptions());
			} else if (child.getRedirect() == null && reader.canRead(2)) {
				reader.skip();
				result = parseNodes(child, reader, context);
			} else {
				result = new ParseResults<>(context, reader, Collections.emptyMap());
			}
			if (best == null || isBetter(result, best)) {
				best = result;
			}
		}
		if (best != null) {
			return best;
		}
		return new ParseResults<>(contextSoFar, originalReader, errors);
	}

	/** The literals matching the next word, longest first, then every other child in order. */
	private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
		List<CommandNode<S>> literals = new ArrayList<>();
		List<CommandNode<S>> others = new ArrayList<>();
		for (CommandNode<S> child : node.getChildren()) {
			if (child instanceof LiteralCommandNode) {
				if (((LiteralCommandNode<S>) child).matches(reader)) {
					literals.add(child);
				}
			} else {
				others.add(child);
			}
		}
		literals.sort((a, b) -> b.getName().length() - a.getName().length());
		literals.addAll(others);
		return literals;
	}

	private boolean isBetter(ParseResults<S> a, ParseResults<S> b) {
		boolean aRuns = isRunnable(a);
		boolean bRuns = isRunnable(b);
		if (aRuns != bRuns) {
			return aRuns;
		}
		int aCursor = a.getReader().getCursor();
		int bCursor = b.getReader().getCursor();
		if (aCursor != bCursor) {
			return aCursor > bCursor;
		}
		return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
	}

	private boolean isRunnable(ParseResults<S> result) {
		return !result.getReader().canRead() && result.getContext().getLastChild().getCommand() != null;
	}

	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
		return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
	}

	/**
	 * The completions for the word at the cursor: those of every child, usable by the source,
	 * of the node parsed before that word.
	 */
	public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
		CommandContextBuilder<S> context = parse.getContext();
		while (context.getChild() != null && !context.getNodes().isEmpty() && context.getNodes().get(context.getNodes().size() - 1).getEnd() < cursor) {
			context = context.getChild();
		}
		CommandNode<S> parent = context.getRootNode();
		int start = context.getStart();
		for (ParsedCommandNode<S> parsed : context.getNodes()) {
			if (parsed.getEnd() >= cursor) {
				break;
			}
			parent = parsed.getNode();
			start = parsed.getEnd() + 1;
		}
		String fullInput = parse.getReader().getString();
		String truncated = fullInput.substring(0, cursor);
		int wordStart = Math.min(start, cursor);
		CommandContext<S> built = context.build(truncated);
		List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
		for (CommandNode<S> child : parent.getChildren()) {
			if (!child.canUse(context.getSource())) {
				continue;
			}
			try {
				futures.add(child.listSuggestions(built, new SuggestionsBuilder(truncated, wordStart)));
			} catch (CommandSyntaxException ignored) {
				// A child that cannot suggest here offers nothing.
			}
		}
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(done -> {
			List<Suggestions> all = new ArrayList<>();
			for (CompletableFuture<Suggestions> future : futures) {
				all.add(future.join());
			}
			return Suggestions.merge(fullInput, all);
		});
	}
}
