/*
 * Holds fixed pools of shopkeeper dialogue lines, plus `next`, which picks a line from a pool.
 * Each pool array is the key into two static maps. `BAGS` holds the lines not yet used in the
 * current shuffled pass, and `LAST` holds the line given out most recently. A pass hands out every
 * line once before a new shuffle starts. The first line of a new pass is kept from matching the
 * previous line, so a line is not repeated back to back. The maps are plain `HashMap`s shared
 * across all callers.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The private constructor means the class is never instantiated, and its members are used
 * statically.
 */
final class PandaShopLines {
	private PandaShopLines() {
	}

	/**
	 * Arrays use identity `hashCode`/`equals`, so callers must pass these same array references to
	 * `next`. A copy with the same contents would get a separate bag and a separate last line.
	 */
	static final String[] GREET = {
			"Oh. A customer. Hold on, I was eating.",
			"Welcome. Everything here costs coins, sorry.",
			"You found the shop. It found you, actually.",
			"Two things for sale. I counted twice.",
			"Don't mind the crumbs. Those are bamboo.",
			"Hi. I carried this whole shop here, so buy something.",
			"Step up. The counter's clean, mostly.",
			"Morning, or night. I don't check. What do you need?",
			"Cursed goods, fair prices, one tired panda.",
			"Look around. I'll be here, chewing."};

	static final String[] RETURN = {
			"Back already? The shop missed you. I didn't.",
			"You again. Good. My bamboo isn't free.",
			"Same two things. I checked.",
			"Oh, it's you. Still got coins?",
			"Welcome back. I saved your spot. Nobody else wanted it.",
			"Couldn't stay away, could you?",
			"Back so soon? I only just sat down.",
			"I remember you. You have the pockets.",
			"Still here. Still chewing. What's it going to be?",
			"Round two. Take your time, I'm paid in snacks."};

	static final String[] HOVER_CT = {
			"One more roll at a new technique. Feeling lucky?",
			"A ticket for one technique reroll. Just one.",
			"Hate your technique? This is the polite way out.",
			"One reroll. What you land on isn't my problem.",
			"No refunds if you roll something worse.",
			"My priciest paper. It's still just paper.",
			"Technique tickets. People get weird about these.",
			"Try your luck. I'd try bamboo, but that's me.",
			"It only adds a roll. Using it is up to you.",
			"Spend it in the Reroll tab, not on me."};

	static final String[] HOVER_CLAN = {
			"One more roll at a new clan. Family's overrated anyway.",
			"New clan, same face. One ticket.",
			"Don't like your relatives? I've got paper for that.",
			"One clan reroll. Your family won't feel a thing.",
			"Cheaper than the technique one. Families usually are.",
			"No refunds if the new family's worse.",
			"Family reunion? Not after this ticket.",
			"Roll the dice on your bloodline. It's only a ticket.",
			"It adds one roll. The rest is between you and your ancestors.",
			"Clan tickets. Popular at family dinners."};

	static final String[] BUY = {
			"Sold. Pleasure doing business.",
			"Thank you. This buys a lot of bamboo.",
			"Good choice. I'd say that either way.",
			"It's yours. No take backs.",
			"Done. Coins go in the bamboo jar.",
			"Nice. Come back when your pockets heal.",
			"Deal. Don't tell me how it turns out.",
			"Paid in full. You're my favorite, for now.",
			"Thanks. I'll count these twice.",
			"Wrapped it myself. There's a paw print on it."};

	static final String[] POOR = {
			"You're short. I can wait, I've got bamboo.",
			"Nice try. Those pockets sound empty.",
			"Not enough coins. I did the math, slowly.",
			"Come back heavier.",
			"Coins first, paper after. That's the whole system.",
			"I don't do credit. I don't even do Tuesdays.",
			"Quests pay. I don't.",
			"Almost? Maybe. I'm not giving discounts.",
			"Bamboo's not currency here. I asked.",
			"Empty pockets, big dreams. I respect it."};

	static final String[] POKE = {
			"That's my ear.",
			"Hey. Paws off the merchandise.",
			"I'm not for sale.",
			"Yes, I'm soft. No, that's not a service.",
			"Stop it. I'm working, technically.",
			"You want a hug? That's not on the list.",
			"Achoo. Sorry. Bamboo dust.",
			"Careful, I bite. I'm told it's cute.",
			"Do you poke every shopkeeper?",
			"Poke me again and prices go up. They won't. I can't do that.",
			"Fine. One more poke. Then we talk business.",
			"Okay, you win. I still don't do discounts."};

	/** Indices into POKE for lines with a special reaction. */
	static final int POKE_SNEEZE = 6;
	/**
	 * `POKE_SNEEZE` 6 is the "Achoo" line and `POKE_BITE` 7 is the bite line. `POKE_ANGRY_FROM` 10
	 * marks the last two lines onward. These values must change if `POKE` is reordered.
	 */
	static final int POKE_BITE = 7;
	static final int POKE_ANGRY_FROM = 10;

	/**
	 * These single lines are not given through `next`, so they can repeat.
	 */
	static final String FAILED = "My ledger's slow today. Check your pockets first.";
	static final String PICK_FIRST = "Pick something first. I'm not a mind reader.";

	// ---- no-repeat rotation --------------------------------------------------

	private static final Map<String[], List<String>> BAGS = new HashMap<>();
	/**
	 * Survives across passes. This lets a fresh shuffle be checked against the line that ended the
	 * previous pass.
	 */
	private static final Map<String[], String> LAST = new HashMap<>();

	/** Walks each pool in a shuffled bag so no line comes up twice in a row. */
	static String next(String[] lines) {
		List<String> bag = BAGS.computeIfAbsent(lines, k -> new ArrayList<>());
		// The bag is only refilled once it is empty, so no line repeats until the whole pool has
		// been used.
		if (bag.isEmpty()) {
			Collections.addAll(bag, lines);
			Collections.shuffle(bag);
			// Never open a new pass on the line that just ended the last one.
			if (bag.size() > 1 && bag.get(bag.size() - 1).equals(LAST.get(lines))) {
				Collections.swap(bag, 0, bag.size() - 1);
			}
		}
		// Taking from the end avoids shifting the `ArrayList`. An empty pool array leaves the bag
		// empty, so `remove(-1)` throws `IndexOutOfBoundsException`.
		String line = bag.remove(bag.size() - 1);
		LAST.put(lines, line);
		return line;
	}
}
