// Stand-in for Brigadier: ResultConsumer, told how each run of a command ended.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface ResultConsumer<S> {
	void onCommandComplete(CommandContext<S> context, boolean success, int result);
}
