/*
 * Defines plain, mutable data shapes for quests: an Objective pairs an ObjectiveType with a target
 * count and a string parameter, and a Reward pairs a RewardType with an amount and an id.
 * DailyQuest and StoryQuest group objectives and rewards with display text.
 */
package com.fensafen.jujutsucraftaddon.util.quest;

import java.util.List;

/**
 * Data shapes for the quest content definitions (story chapters and the daily
 * pool). Fields are public, non-final and defaulted.
 */
public final class QuestDefs {
	/**
	 * The private constructor stops anyone from creating an instance of this holder of nested
	 * types.
	 */
	private QuestDefs() {
	}

	public enum ObjectiveType {
		KILL_CURSES, MEDITATE, EAT_FINGER, KILL_SPECIAL_GRADE, KILL_MAHITO,
		DEFEAT_SORCERER, KILL_DEATH_PAINTINGS, BLACK_FLASH, USE_DOMAIN, SURVIVE_EVENT,
		KILL_JOGO, DEFEAT_SUKUNA_VESSEL, KILL_CULLING_TARGETS, REACH_PROGRESSION,
		CURSED_ENERGY_CHARGE, USE_TECHNIQUE, TRAINING, KILL_BOSS, COLLECT, COOP,
		DEAL_DAMAGE, SURVIVE_TIME, EXPLORE, USE_CURSED_TOOL, FIND_STRUCTURE,
		HAND_IN_ITEM, KILL_SUMMON, SURVIVE_SPIRIT, KILL_PLAYER
	}

	public enum RewardType {
		CURSED_POINTS, EXPERIENCE, UNLOCK_ADVANCEMENT, ITEM, RANDOM_ITEM, SKILL_POINTS
	}

	public static final class Objective {
		public ObjectiveType type;
		/**
		 * The target defaults to 1 when not set.
		 */
		public int target = 1;
		public String param = "";
	}

	public static final class Reward {
		public RewardType type;
		public int amount = 0;
		public String id = "";
	}

	public static final class DailyQuest {
		public String id;
		public String title;
		public String description;
		public String icon;
		/**
		 * Any daily quest that does not set a weight gets 10.
		 */
		public int weight = 10;
		/** Single objective. */
		public Objective objective;
		/** Full objective list. */
		public List<Objective> objectives;
		public List<Reward> rewards;
	}

	public static final class StoryQuest {
		public String id;
		public int stage;
		public String title;
		public String description;
		public String card;
		public List<Objective> objectives;
		public List<Reward> rewards;
		/**
		 * Defaults to an empty string rather than null.
		 */
		public String nextQuest = "";
	}
}
