/*
 * Renders the awakening-quest tab of the jujutsu menu as a scrollable column of cards: three fixed
 * legacy cards (Gojo, Extension, Sukuna) built from player capability variables, then one card per
 * supported character story from the client quest cache, then a current-quest box. drawCustom
 * rebuilds the sorted story entries each frame and stores them in a shared list. tick uses that
 * list to place a pool of transparent buttons over the drawn cards and to send periodic sync
 * requests. Layout constants are shared by drawing, tooltip hit-testing and button placement, so
 * the three must stay consistent. Clicking a card sends an AwakeningQuestSpawnMessage to the
 * server.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.story.CharacterStoryQuestManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;

/**
 * Aba de quests de despertar.
 * Renderiza cards de progresso para as quests legadas (Gojo, Extension, Sukuna) e para as historias de personagem.
 */
public class AwakeningQuestTab extends JJKTab {
	private static final Component TITLE = Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.title");
	/**
	 * Cards leave 6 pixels on each side of the inner window width; fitCardLine trims text to a
	 * further 12 pixels less.
	 */
	private static final int CARD_WIDTH = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH - 12;
	private static final int CARD_HEIGHT = 40;
	private static final int CARD_GAP = 6;
	private static final int CARD_PAD_X = 8;
	private static final int CARD_PAD_Y = 8;
	private static final int TITLE_HEIGHT = 16;
	private static final int BUTTON_W = CARD_WIDTH;
	private static final int BUTTON_H = CARD_HEIGHT;
	/**
	 * Legacy and story cards both use this height; with CARD_GAP it gives 94 + 6 = 100, which must
	 * equal LEGACY_CARD_STRIDE, or the buttons placed by offset drift away from the drawn cards.
	 */
	private static final int STORY_CARD_HEIGHT = 94;
	private static final int LEGACY_AWAKEN_CARD_COUNT = 3;
	private static final int LEGACY_CARD_STRIDE = 100;
	/**
	 * Equals LEGACY_AWAKEN_CARD_COUNT * LEGACY_CARD_STRIDE (3 * 100), so the first story card sits
	 * directly below the three legacy cards.
	 */
	private static final int STORY_LIST_BASE_OFFSET = 300;
	/**
	 * Only this many story cards get a click button; further entries are still drawn and give
	 * tooltips but cannot be clicked.
	 */
	private static final int STORY_CARD_POOL_SIZE = 24;
	private Button gojoCardButton;
	private Button extensionCardButton;
	private Button sukunaCardButton;
	/**
	 * Pool of reusable story-card buttons created once in addWidgets; index i always targets
	 * whatever entry is at position i in storyCardEntries when clicked.
	 */
	private final List<Button> characterStoryCardButtons = new ArrayList<>();
	/**
	 * Written by drawCustom each frame and read by tick-time button placement and by button click
	 * handlers, so buttons reflect the order of the last rendered frame.
	 */
	private final List<StoryCardEntry> storyCardEntries = new ArrayList<>();
	/**
	 * Counts ticks between story sync requests; reset to zero every 20 ticks.
	 */
	private int storySyncTick = 0;

	public AwakeningQuestTab(Minecraft minecraft, JujutsuMenuScreen screen, JJKTabType type, int index, int page) {
		super(minecraft, screen, type, index, page, Items.f_42614_.m_7968_(), TITLE, true);
		this.minX = 0;
		this.minY = 0;
		this.maxX = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		// Scroll bounds: horizontal scrolling is limited to the inner width, and vertical content
		// may extend to 2600 pixels.
		this.maxY = 2600;
	}

	@Override
	protected void drawCustom(GuiGraphics context, int x, int y) {
		// Nothing can be read or drawn before a local player exists.
		if (this.minecraft.f_91074_ == null)
			return;
		LocalPlayer player = this.minecraft.f_91074_;
		// Falls back to default variables when the capability is absent, so every field read below
		// has a defined value.
		JujutsucraftaddonModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Rebuilt every frame so sort order follows the latest cached quest data; the copy into
		// the field feeds the button pool.
		List<StoryCardEntry> storyEntries = this.buildStoryCardEntries(player);
		this.storyCardEntries.clear();
		this.storyCardEntries.addAll(storyEntries);
		int cx = x + CARD_PAD_X;
		int cy = y + CARD_PAD_Y;
		// Scaling the pose also scales the draw coordinates, so they are divided by the scale
		// first; e.g. cx = 110 becomes 100, which lands at 110 after the 1.1 scale.
		float titleScale = 1.1f;
		context.m_280168_().m_85836_();
		context.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, TITLE,
				(int) ((float) cx / titleScale),
				(int) ((float) cy / titleScale), 0xFFE6D27A);
		// Pops the scaled pose so later cards draw at normal size.
		context.m_280168_().m_85849_();
		cy += TITLE_HEIGHT;
		// Drawn in Gojo, Extension, Sukuna order, matching legacyCardTopOffset indexes 0, 1 and 2
		// used for their buttons.
		List<CharacterStoryQuestManager.StoryQuestView> legacyAwakeningCards = this.buildLegacyAwakeningCards(player,
				vars, jjcVars);
		for (CharacterStoryQuestManager.StoryQuestView legacyView : legacyAwakeningCards) {
			// drawCharacterStoryCard returns the card's bottom edge, so each card advances cy by
			// STORY_CARD_HEIGHT plus the gap.
			cy = this.drawCharacterStoryCard(context, cx, cy, legacyView);
			cy += CARD_GAP;
		}
		for (StoryCardEntry entry : storyEntries) {
			cy = this.drawCharacterStoryCard(context, cx, cy, entry.view);
			cy += CARD_GAP;
		}
		// Extra space separates the current-quest box from the last story card.
		cy += 12;
		this.drawCurrentQuest(context, cx, cy, vars.QuestActive, vars.Description);
	}

	@Override
	public void drawTooltips(GuiGraphics context, int mouseX, int mouseY, int originX, int originY) {
		super.drawTooltips(context, mouseX, mouseY, originX, originY);
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return;
		}
		LocalPlayer player = this.minecraft.f_91074_;
		JujutsucraftaddonModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables());
		JujutsucraftModVariables.PlayerVariables jjcVars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		List<CharacterStoryQuestManager.StoryQuestView> legacyAwakeningCards = this.buildLegacyAwakeningCards(player,
				vars, jjcVars);
		List<StoryCardEntry> storyEntries = this.buildStoryCardEntries(player);
		// Rebuilds the same vertical layout as drawCustom from the floored scroll offsets so
		// hit-testing matches what was drawn.
		int scrollX = Mth.m_14107_((double) this.scrollX);
		int scrollY = Mth.m_14107_((double) this.scrollY);
		int cardX = scrollX + CARD_PAD_X;
		int cardY = scrollY + CARD_PAD_Y + TITLE_HEIGHT;
		// The inner content area starts 9 pixels right and 18 pixels below the window origin, the
		// same insets used to place buttons.
		int absX = originX + 9;
		int absY = originY + 18;
		int visWidth = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int visHeight = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
		int offset = cardY;
		for (CharacterStoryQuestManager.StoryQuestView legacyView : legacyAwakeningCards) {
			// A tooltip appears only for a card wholly inside the visible area, matching when its
			// button is active; the first hit returns so at most one tooltip is drawn.
			if (this.isCardFullyVisible(absX + cardX, absY + offset, STORY_CARD_HEIGHT, absX, absY, visWidth, visHeight)
					&& this.isMouseOverCard(mouseX, mouseY, absX + cardX, absY + offset, STORY_CARD_HEIGHT)) {
				this.renderCharacterStoryTooltip(context, mouseX, mouseY, legacyView);
				return;
			}
			// Advances by the 100-pixel stride even though the card body itself is 94 pixels tall,
			// so the gap between cards never triggers a tooltip.
			offset += STORY_CARD_HEIGHT + CARD_GAP;
		}
		for (StoryCardEntry entry : storyEntries) {
			if (this.isCardFullyVisible(absX + cardX, absY + offset, STORY_CARD_HEIGHT, absX, absY, visWidth, visHeight)
					&& this.isMouseOverCard(mouseX, mouseY, absX + cardX, absY + offset, STORY_CARD_HEIGHT)) {
				this.renderCharacterStoryTooltip(context, mouseX, mouseY, entry.view);
				return;
			}
			offset += STORY_CARD_HEIGHT + CARD_GAP;
		}
	}

	/**
	 * Overload for the short quest card height of 40 pixels.
	 */
	private boolean isMouseOverCard(int mouseX, int mouseY, int cardX, int cardY) {
		return this.isMouseOverCard(mouseX, mouseY, cardX, cardY, CARD_HEIGHT);
	}

	/**
	 * Bounds are inclusive on all four edges, so a point on the right or bottom border still
	 * counts as over the card.
	 */
	private boolean isMouseOverCard(int mouseX, int mouseY, int cardX, int cardY, int cardHeight) {
		return mouseX >= cardX && mouseX <= cardX + CARD_WIDTH && mouseY >= cardY && mouseY <= cardY + cardHeight;
	}

	/**
	 * Overload for the short quest card height of 40 pixels.
	 */
	private boolean isCardFullyVisible(int cardX, int cardY, int visX, int visY, int visWidth, int visHeight) {
		return this.isCardFullyVisible(cardX, cardY, CARD_HEIGHT, visX, visY, visWidth, visHeight);
	}

	/**
	 * True only when the whole card, not just part of it, lies inside the visible rectangle; cards
	 * half scrolled out return false.
	 */
	private boolean isCardFullyVisible(int cardX, int cardY, int cardHeight, int visX, int visY, int visWidth,
			int visHeight) {
		int cardRight = cardX + CARD_WIDTH;
		int cardBottom = cardY + cardHeight;
		int visRight = visX + visWidth;
		int visBottom = visY + visHeight;
		return cardX >= visX && cardRight <= visRight && cardY >= visY && cardBottom <= visBottom;
	}

	/**
	 * Builds title, blank line, requirements header, then one "[OK]" or "[NO]" line per
	 * requirement, with blank lines between requirements but not after the last; states must have
	 * at least as many entries as reqs.
	 */
	private void renderRequirementTooltip(GuiGraphics context, int mouseX, int mouseY, Component title,
			Component[] reqs, boolean[] states) {
		List<Component> lines = new ArrayList<>();
		lines.add(title);
		lines.add(Component.m_237119_());
		lines.add(Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.requirements"));
		for (int i = 0; i < reqs.length; i++) {
			String status = states[i] ? "[OK] " : "[NO] ";
			lines.add(Component.m_237113_(status).m_7220_(reqs[i]));
			if (i < reqs.length - 1) {
				lines.add(Component.m_237119_());
			}
		}
		context.m_280677_(this.minecraft.f_91062_, lines, java.util.Optional.empty(), mouseX, mouseY);
	}

	/**
	 * Every nullable view field has a fallback text, so a partly filled view still yields a
	 * complete tooltip.
	 */
	private void renderCharacterStoryTooltip(GuiGraphics context, int mouseX, int mouseY,
			CharacterStoryQuestManager.StoryQuestView storyView) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.m_237113_(storyView.displayName == null ? "Character Story" : storyView.displayName));
		lines.add(Component.m_237119_());
		lines.add(Component.m_237113_("Status: " + (storyView.status == null ? "-" : storyView.status)));
		if (storyView.rewardSummary != null && !storyView.rewardSummary.isBlank()) {
			lines.add(Component.m_237113_(storyView.rewardSummary));
		}
		lines.add(Component.m_237119_());
		lines.add(Component.m_237113_("Etapas"));
		// An empty stage list means no story is available, so a hint replaces the stage rows.
		if (storyView.stageRows.length == 0) {
			lines.add(Component.m_237113_("Equip a supported CT to unlock story."));
		} else {
			for (String row : storyView.stageRows) {
				lines.add(Component.m_237113_(row == null ? "" : row));
			}
		}
		lines.add(Component.m_237119_());
		lines.add(Component.m_237113_("Objetivo: " + (storyView.objective == null ? "-" : storyView.objective)));
		// The closing hint follows completed first, then canStart, matching the click behaviour
		// described on the card.
		if (storyView.completed) {
			lines.add(Component.m_237113_("Questline concluida."));
		} else if (storyView.canStart) {
			lines.add(Component.m_237113_("Clique no card para iniciar a etapa atual."));
		} else {
			lines.add(Component.m_237113_("Clique no card para ver o requisito faltante/status."));
		}
		context.m_280677_(this.minecraft.f_91062_, lines, java.util.Optional.empty(), mouseX, mouseY);
	}

	/**
	 * Colors a stage row by its prefix from buildLegacyStageRows or the story manager: completed
	 * green, current yellow, locked grey, anything else near white.
	 */
	private int stageRowColor(String row) {
		if (row == null) {
			return 0xFFEFEFEF;
		}
		if (row.startsWith("[CONCLUIDA]")) {
			return 0xFF00FF00;
		}
		// Matches without the closing bracket, so both "[ATUAL]" and longer variants that begin
		// the same way are colored as current.
		if (row.startsWith("[ATUAL")) {
			return 0xFFFFFF00;
		}
		if (row.startsWith("[BLOQUEADA]")) {
			return 0xFFA0A0A0;
		}
		return 0xFFEFEFEF;
	}

	/**
	 * Cuts the text to what the font fits in CARD_WIDTH - 12 pixels, keeping 6 pixels of margin on
	 * both sides of the card text.
	 */
	private String fitCardLine(String text) {
		if (text == null) {
			return "";
		}
		return this.minecraft.f_91062_.m_92834_(text, CARD_WIDTH - 12);
	}

	/**
	 * Returns -1 as a "no progress" marker when there is no view or no stages, which callers show
	 * as "Progress: -".
	 */
	private double getCharacterStoryProgressPercent(CharacterStoryQuestManager.StoryQuestView storyView) {
		if (storyView == null || storyView.totalStages <= 0) {
			return -1.0;
		}
		if (storyView.completed) {
			return 100.0;
		}
		// Clamps stageIndex into 0..totalStages; e.g. stageIndex 2 of 7 gives 2 * 100 / 7 = 28.57,
		// shown as "29%" by formatPercent.
		double completedStages = Math.max(0, Math.min(storyView.stageIndex, storyView.totalStages));
		return (completedStages * 100.0) / (double) storyView.totalStages;
	}

	private List<CharacterStoryQuestManager.StoryQuestView> buildLegacyAwakeningCards(LocalPlayer player,
			JujutsucraftaddonModVariables.PlayerVariables vars, JujutsucraftModVariables.PlayerVariables jjcVars) {
		List<CharacterStoryQuestManager.StoryQuestView> cards = new ArrayList<>();
		// Technique ids 2 and 1 are checked in either technique slot, so a player holding the
		// technique as a secondary still qualifies.
		boolean hasGojoCt = jjcVars.PlayerCurseTechnique == 2.0D || jjcVars.PlayerCurseTechnique2 == 2.0D;
		boolean hasSukunaCt = jjcVars.PlayerCurseTechnique == 1.0D || jjcVars.PlayerCurseTechnique2 == 1.0D;
		boolean hasSixEyes = player != null && player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get());
		boolean isGojoClan = "Gojo".equals(vars.Clans);
		boolean isSukunaClan = "Sukuna".equals(vars.Clans);
		// Quest variables are doubles, so they are rounded and clamped; e.g. GojoQuest 5.0 becomes
		// step 4 and marks the card complete.
		int gojoStep = Mth.m_14045_((int) Math.round(vars.GojoQuest), 0, 4);
		// Each unmet requirement contributes its label; e.g. Gojo technique present but no Six
		// Eyes and another clan yields "efeito Six Eyes ativo, clan Gojo".
		String gojoMissing = this.buildMissingRequirementsMessage(
				requirementMissing(!hasGojoCt, "CT Gojo equipada"),
				requirementMissing(!hasSixEyes, "efeito Six Eyes ativo"),
				requirementMissing(!isGojoClan, "clan Gojo"));
		// Unlocked only when no requirement is missing; the status text shows the missing list
		// when locked.
		cards.add(this.buildLegacyAwakeningView("legacy_gojo", "Gojo Awakening",
				new String[] { "Awakening Step I", "Awakening Step II", "Awakening Step III", "Awakening Step IV" },
				gojoStep, gojoStep >= 4, gojoMissing.isEmpty(),
				gojoStep >= 4 ? "CONCLUIDA" : (gojoMissing.isEmpty() ? "DISPONIVEL - clique para iniciar/prosseguir" : "BLOQUEADA - falta: " + gojoMissing),
				"Reward: Desbloqueios e progressao de awakening do Gojo",
				"Requisitos: clan Gojo, CT Gojo equipada e efeito Six Eyes ativo."));
		// The Extension quest has no entry requirements here, so it is always passed as unlocked.
		int extensionStep = Mth.m_14045_((int) Math.round(vars.ExtensionQuest), 0, 4);
		cards.add(this.buildLegacyAwakeningView("legacy_extension", "Extension Quest",
				new String[] { "Give 50 Jujutsu Coins", "Reach 10000 SP", "Give a Netherite Sword", "Defeat Itadori Yuji (Shinjuku)" },
				extensionStep, extensionStep >= 4, true,
				extensionStep >= 4 ? "CONCLUIDA" : "DISPONIVEL - clique para iniciar/prosseguir",
				"Reward: Desbloqueios e progressao da Extension Quest",
				"Clique no card para verificar/iniciar a etapa atual e ver o requisito faltante."));
		// Sukuna progress comes from the SH variable and has seven stages, clamped to 0..7.
		int sukunaStep = Mth.m_14045_((int) Math.round(vars.SH), 0, 7);
		String sukunaMissing = this.buildMissingRequirementsMessage(
				requirementMissing(!hasSukunaCt, "CT Sukuna equipada"),
				requirementMissing(!isSukunaClan, "clan Sukuna"));
		cards.add(this.buildLegacyAwakeningView("legacy_sukuna", "Sukuna Awakening",
				new String[] { "Sukuna Stage I", "Sukuna Stage II", "Sukuna Stage III", "Sukuna Stage IV", "Sukuna Stage V", "Sukuna Stage VI", "Sukuna Stage VII" },
				sukunaStep, sukunaStep >= 7, sukunaMissing.isEmpty(),
				sukunaStep >= 7 ? "CONCLUIDA" : (sukunaMissing.isEmpty() ? "DISPONIVEL - clique para iniciar/prosseguir" : "BLOQUEADA - falta: " + sukunaMissing),
				"Reward: Desbloqueios e progressao de awakening do Sukuna",
				"Requisitos: clan Sukuna e CT Sukuna equipada."));
		return cards;
	}

	/**
	 * Returns an empty string for a met requirement so buildMissingRequirementsMessage drops it.
	 */
	private static String requirementMissing(boolean missing, String label) {
		return missing ? label : "";
	}

	/**
	 * Skips null and blank entries and joins the rest with ", "; a null array or all-met
	 * requirements yield an empty string, which callers treat as unlocked.
	 */
	private String buildMissingRequirementsMessage(String... values) {
		List<String> missing = new ArrayList<>();
		if (values == null) {
			return "";
		}
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				missing.add(value);
			}
		}
		return String.join(", ", missing);
	}

	private CharacterStoryQuestManager.StoryQuestView buildLegacyAwakeningView(String key, String displayName,
			String[] stageLabels, int progress, boolean completed, boolean unlocked, String status,
			String rewardSummary, String objective) {
		// A null label array gives zero stages, and stageIndex is then forced to 0.
		int totalStages = stageLabels == null ? 0 : stageLabels.length;
		int stageIndex = totalStages <= 0 ? 0 : Mth.m_14045_(progress, 0, totalStages);
		// The index is capped at totalStages - 1 because stageIndex may equal totalStages; e.g.
		// step 4 of 4 without the completed flag would otherwise read past the array.
		String stageTitle = completed ? "Complete" : (totalStages > 0 ? stageLabels[Math.min(stageIndex, totalStages - 1)] : "Unavailable");
		String[] stageRows = this.buildLegacyStageRows(stageLabels, stageIndex, completed, unlocked);
		// A card can start only when unlocked and not yet finished, which picks the tooltip's
		// click hint.
		boolean canStart = unlocked && !completed;
		// Packs legacy progress into the same view type the story cards use, so one drawing and
		// tooltip path serves both; all legacy cards share one texture path.
		return new CharacterStoryQuestManager.StoryQuestView(true, key, displayName, stageIndex, totalStages, stageTitle,
				objective, status, rewardSummary, stageRows, canStart, completed, "jujutsucraftaddon:textures/screens/story_mode_sukuna_1.png");
	}

	/**
	 * Each row is "prefix n. label"; e.g. progress 2 of 4 unlocked gives two "[CONCLUIDA]" rows,
	 * one "[ATUAL]" row for stage 3 and "[BLOQUEADA]" for stage 4.
	 */
	private String[] buildLegacyStageRows(String[] labels, int progress, boolean completed, boolean unlocked) {
		if (labels == null) {
			return new String[0];
		}
		String[] rows = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			String prefix;
			// Completed marks every row done and locked marks every row blocked, whatever the
			// progress value.
			if (completed) {
				prefix = "[CONCLUIDA]";
			} else if (!unlocked) {
				prefix = "[BLOQUEADA]";
			} else if (i < progress) {
				prefix = "[CONCLUIDA]";
			} else if (i == progress && progress < labels.length) {
				prefix = "[ATUAL]";
			} else {
				prefix = "[BLOQUEADA]";
			}
			rows[i] = prefix + " " + (i + 1) + ". " + labels[i];
		}
		return rows;
	}

	/**
	 * Returns an empty list without a player; otherwise keeps only non-null views marked
	 * supported.
	 */
	private List<StoryCardEntry> buildStoryCardEntries(LocalPlayer player) {
		List<StoryCardEntry> entries = new ArrayList<>();
		if (player == null) {
			return entries;
		}
		for (CharacterStoryQuestManager.StoryQuestView view : CharacterStoryQuestManager.getClientCachedQuestViews(player)) {
			if (view == null || !view.supported) {
				continue;
			}
			boolean equipped = CharacterStoryQuestManager.isQuestEquipped(player, view.clanKey);
			entries.add(new StoryCardEntry(view, equipped, 0));
		}
		// Sort order: equipped quests first (false sorts before true), then unfinished before
		// completed, then higher stage index first via negation, then display name ignoring case.
		entries.sort(Comparator
				.comparing((StoryCardEntry entry) -> !entry.equipped)
				.thenComparing(entry -> entry.view.completed)
				.thenComparing(entry -> -Math.max(0, entry.view.stageIndex))
				.thenComparing(entry -> entry.view.displayName == null ? "" : entry.view.displayName,
						String.CASE_INSENSITIVE_ORDER));
		// Offsets are assigned after sorting because the button pool maps positions to cards;
		// entry i sits at 300 + i * 100, e.g. the third story card at 500.
		for (int i = 0; i < entries.size(); i++) {
			StoryCardEntry entry = entries.get(i);
			entries.set(i, new StoryCardEntry(entry.view, entry.equipped, STORY_LIST_BASE_OFFSET + (i * LEGACY_CARD_STRIDE)));
		}
		return entries;
	}

	/**
	 * Draws a short card without a progress label, using -1 as the "none" marker.
	 */
	private int drawQuestCard(GuiGraphics context, int x, int y, Component title, boolean ready, Component[] reqs,
			boolean[] states) {
		return this.drawQuestCard(context, x, y, title, ready, reqs, states, -1.0D);
	}

	/**
	 * Draws a 40-pixel card with a background fill, a 2-pixel top bar and an outline, plus an
	 * optional centered progress line and the title; returns the card's bottom y so callers can
	 * stack cards.
	 */
	private int drawQuestCard(GuiGraphics context, int x, int y, Component title, boolean ready, Component[] reqs,
			boolean[] states, double progress) {
		int cardWidth = CARD_WIDTH;
		int cardHeight = CARD_HEIGHT;
		int cardX = x;
		int cardY = y;
		int fill = 0x80141720;
		int border = 0xAA2E3748;
		int accent = 0xAA1C2230;
		context.m_280509_(cardX, cardY, cardX + cardWidth, cardY + cardHeight, fill);
		context.m_280509_(cardX, cardY, cardX + cardWidth, cardY + 2, border);
		context.m_280637_(cardX, cardY, cardWidth, cardHeight, accent);
		int textX = cardX + 6;
		int textY = cardY + 6;
		// A negative progress value skips the label and leaves the title on the first text line.
		Component progressLabel = progress >= 0.0D
				? Component.m_237110_("gui.jujutsucraftaddon.quests_awaken.progress", formatPercent(progress))
				: null;
		if (progressLabel != null) {
			int pWidth = this.minecraft.f_91062_.m_92852_(progressLabel);
			int pX = cardX + (cardWidth - pWidth) / 2;
			JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, progressLabel, pX, textY, 0xFFE6D27A);
			textY += 10;
		}
		int titleColor = 0xFFF4E7C6;
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, title, textX, textY, titleColor);
		return cardY + cardHeight;
	}

	/**
	 * Text lines are 10 pixels apart from a 6-pixel inset: progress, title, status, reward and at
	 * most three stage rows fill 76 of the 94 pixels; returns the card's bottom y.
	 */
	private int drawCharacterStoryCard(GuiGraphics context, int x, int y,
			CharacterStoryQuestManager.StoryQuestView storyView) {
		int cardWidth = CARD_WIDTH;
		int cardHeight = STORY_CARD_HEIGHT;
		int cardX = x;
		int cardY = y;
		int fill = 0x80141720;
		int border = 0xAA2E3748;
		int accent = 0xAA1C2230;
		context.m_280509_(cardX, cardY, cardX + cardWidth, cardY + cardHeight, fill);
		context.m_280509_(cardX, cardY, cardX + cardWidth, cardY + 2, border);
		context.m_280637_(cardX, cardY, cardWidth, cardHeight, accent);
		int textX = cardX + 6;
		int textY = cardY + 6;
		double progress = this.getCharacterStoryProgressPercent(storyView);
		// Unlike drawQuestCard, a literal placeholder is shown when there is no progress so every
		// story card keeps the same line layout.
		Component progressLabel = progress >= 0.0
				? Component.m_237110_("gui.jujutsucraftaddon.quests_awaken.progress", formatPercent(progress))
				: Component.m_237113_("Progress: -");
		int pWidth = this.minecraft.f_91062_.m_92852_(progressLabel);
		// Centers the progress label horizontally from its measured pixel width.
		int pX = cardX + (cardWidth - pWidth) / 2;
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, progressLabel, pX, textY, 0xFFE6D27A);
		textY += 10;
		String title = storyView.displayName;
		if (title == null || title.isBlank()) {
			title = "Character Story";
		}
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(this.fitCardLine(title)), textX, textY, 0xFFF4E7C6);
		textY += 10;
		String statusText = storyView.status == null ? "-" : storyView.status;
		int statusColor;
		// Completed views, or status text starting with "CONCLUIDA", are always green; otherwise
		// the prefix picks the color and unmatched status text falls to red.
		if (!storyView.completed && !statusText.startsWith("CONCLUIDA")) {
			if (storyView.canStart || statusText.startsWith("DISPONIVEL") || statusText.equalsIgnoreCase("Ready")) {
				statusColor = 0xFF00FF00;
			} else if (statusText.startsWith("Cooldown")) {
				statusColor = 0xFFFFFF00;
			} else if (statusText.startsWith("Active encounter")) {
				statusColor = 0xFFFF9900;
			} else {
				statusColor = 0xFFFF3333;
			}
		} else {
			statusColor = 0xFF00FF00;
		}
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(this.fitCardLine(statusText)), textX, textY, statusColor);
		textY += 10;
		String rewardLine = storyView.rewardSummary == null || storyView.rewardSummary.isBlank() ? "Reward: -" : storyView.rewardSummary;
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(this.fitCardLine(rewardLine)), textX, textY, 0xFFFF9900);
		textY += 10;
		int shownRows = Math.min(3, storyView.stageRows.length);
		for (int i = 0; i < shownRows; i++) {
			String row = storyView.stageRows[i] == null ? "" : storyView.stageRows[i];
			JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(this.fitCardLine(row)), textX, textY, this.stageRowColor(row));
			textY += 10;
		}
		// With no stage rows the hint takes the first row slot.
		if (shownRows <= 0) {
			String fallback = "Equip a supported CT to unlock story.";
			JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(this.fitCardLine(fallback)), textX, textY, 0xFF8D97AD);
		}
		return cardY + cardHeight;
	}

	/**
	 * Draws a fixed 34-pixel box with a header line and, below it, the active quest name and its
	 * description 9 pixels lower.
	 */
	private void drawCurrentQuest(GuiGraphics context, int x, int y, String active, String desc) {
		int cardWidth = CARD_WIDTH;
		int cardHeight = 34;
		int cardX = x;
		int cardY = y;
		int fill = 0xCC11141C;
		int border = 0xFF2C3140;
		context.m_280509_(cardX, cardY, cardX + cardWidth, cardY + cardHeight, fill);
		context.m_280637_(cardX, cardY, cardWidth, cardHeight, border);
		int textX = cardX + 6;
		int textY = cardY + 4;
		JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_,
				Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.current"), textX, textY, 0xFF9AD0FF);
		textY += 10;
		// Null, empty or the quoted text "None" including its quote characters all count as no
		// active quest.
		if (active == null || active.isEmpty() || "\"None\"".equals(active)) {
			JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_,
					Component.m_237115_("gui.jujutsucraftaddon.quests_awaken.current_none"), textX, textY, 0xFF8D97AD);
		} else {
			JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(active), textX, textY, 0xFFEFEFEF);
			// The description is drawn only when a quest is active and the description itself is
			// not empty or the quoted "None".
			if (desc != null && !desc.isEmpty() && !"\"None\"".equals(desc)) {
				JujutsuMenuScreen.drawGlowString(context, this.minecraft.f_91062_, Component.m_237113_(desc), textX,
						textY + 9, 0xFFB7C1D9);
			}
		}
	}

	/**
	 * Negative values print "-"; others round to a whole percent, e.g. 66.67 becomes "67%".
	 */
	private static String formatPercent(double value) {
		if (value < 0.0) {
			return "-";
		}
		int percent = (int) Math.round(value);
		return percent + "%";
	}

	/**
	 * Share of true entries as a percentage; e.g. two of three met gives 66.67, and a null or
	 * empty array gives 0.
	 */
	private static double getRequirementPercent(boolean[] states) {
		if (states == null || states.length == 0) {
			return 0.0;
		}
		int ok = 0;
		for (boolean state : states) {
			if (state) {
				ok++;
			}
		}
		return (ok * 100.0) / states.length;
	}

	/**
	 * Rounds and clamps to 0..4, so e.g. step 3 gives 75 and out-of-range values give 0 or 100.
	 */
	private static double getGojoQuestPercent(double questStep) {
		int step = (int) Math.round(questStep);
		step = Mth.m_14045_(step, 0, 4);
		return (step * 100.0) / 4.0;
	}

	/**
	 * Seven-step version: e.g. step 3 gives 3 * 100 / 7 = 42.86.
	 */
	private static double getSukunaQuestPercent(double questStep) {
		int step = (int) Math.round(questStep);
		step = Mth.m_14045_(step, 0, 7);
		return (step * 100.0) / 7.0;
	}

	/**
	 * Same four-step scale as the Gojo quest; e.g. step 1 gives 25.
	 */
	private static double getExtensionQuestPercent(double questStep) {
		int step = (int) Math.round(questStep);
		step = Mth.m_14045_(step, 0, 4);
		return (step * 100.0) / 4.0;
	}

	@Override
	public void addWidgets() {
		// Each legacy button is an invisible overlay the size of a story card with an empty label;
		// the integer in the message selects the quest on the server, 0 for this card.
		this.gojoCardButton = Button.m_253074_(Component.m_237113_(""),
				button -> {
					JujutsucraftaddonMod.PACKET_HANDLER
							.sendToServer(new com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage(0));
				}).m_252987_(0, 0, BUTTON_W, STORY_CARD_HEIGHT).m_253136_();
		this.gojoCardButton.m_93666_(Component.m_237119_());
		// Alpha zero hides the button so only the card drawn beneath it shows, while it still
		// receives clicks.
		this.gojoCardButton.m_93650_(0.0F);
		this.gojoCardButton.f_93623_ = true;
		this.gojoCardButton.f_93624_ = true;
		this.addRenderableWidget(this.gojoCardButton);
		// This card sends message id 1, and the Extension card below sends 2, even though
		// Extension is drawn second.
		this.sukunaCardButton = Button.m_253074_(Component.m_237113_(""),
				button -> {
					JujutsucraftaddonMod.PACKET_HANDLER
							.sendToServer(new com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage(1));
				}).m_252987_(0, 0, BUTTON_W, STORY_CARD_HEIGHT).m_253136_();
		this.sukunaCardButton.m_93666_(Component.m_237119_());
		this.sukunaCardButton.m_93650_(0.0F);
		this.sukunaCardButton.f_93623_ = true;
		this.sukunaCardButton.f_93624_ = true;
		this.addRenderableWidget(this.sukunaCardButton);
		this.extensionCardButton = Button.m_253074_(Component.m_237113_(""),
				button -> {
					JujutsucraftaddonMod.PACKET_HANDLER
							.sendToServer(new com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage(2));
				}).m_252987_(0, 0, BUTTON_W, STORY_CARD_HEIGHT).m_253136_();
		this.extensionCardButton.m_93666_(Component.m_237119_());
		this.extensionCardButton.m_93650_(0.0F);
		this.extensionCardButton.f_93623_ = true;
		this.extensionCardButton.f_93624_ = true;
		this.addRenderableWidget(this.extensionCardButton);
		this.characterStoryCardButtons.clear();
		// Creates all pool buttons up front; they start hidden and inactive until
		// updateCharacterStoryButtonPosition places them.
		for (int buttonIndex = 0; buttonIndex < STORY_CARD_POOL_SIZE; buttonIndex++) {
			// Captures a per-button copy of the loop index for the click lambda.
			int cardIndex = buttonIndex;
			Button storyButton = Button.m_253074_(Component.m_237113_(""),
					button -> {
						// Resolves the entry at click time, since sorting can change which quest
						// occupies this slot; a slot beyond the current list does nothing.
						if (cardIndex < this.storyCardEntries.size()) {
							String questKey = this.storyCardEntries.get(cardIndex).view.clanKey;
							JujutsucraftaddonMod.PACKET_HANDLER
									.sendToServer(new com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage(3, questKey));
						}
					}).m_252987_(0, 0, BUTTON_W, STORY_CARD_HEIGHT).m_253136_();
			storyButton.m_93666_(Component.m_237119_());
			storyButton.m_93650_(0.0F);
			storyButton.f_93623_ = false;
			storyButton.f_93624_ = false;
			this.characterStoryCardButtons.add(storyButton);
			this.addRenderableWidget(storyButton);
		}
		// Places buttons immediately so they line up before the first tick, then asks the server
		// for fresh story data.
		this.updateGojoButtonPosition();
		this.updateExtensionButtonPosition();
		this.updateSukunaButtonPosition();
		this.updateCharacterStoryButtonPosition();
		this.requestStoryQuestSync();
	}

	@Override
	public void tick() {
		super.tick();
		this.updateGojoButtonPosition();
		this.updateExtensionButtonPosition();
		this.updateSukunaButtonPosition();
		this.updateCharacterStoryButtonPosition();
		this.storySyncTick += 1;
		// Sends a sync request every 20 ticks, about once a second at the normal tick rate.
		if (this.storySyncTick >= 20) {
			this.storySyncTick = 0;
			this.requestStoryQuestSync();
		}
	}

	private void updateGojoButtonPosition() {
		if (this.gojoCardButton == null) {
			return;
		}
		// Centers the window on screen, then offsets by the 9 and 18 pixel insets to reach the
		// scrolled content's origin, matching drawTooltips.
		int guiLeft = (this.screen.f_96543_ - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int guiTop = (this.screen.f_96544_ - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int absX = guiLeft + 9;
		int absY = guiTop + 18;
		int visWidth = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int visHeight = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
		int scrollX = Mth.m_14107_((double) this.scrollX);
		int scrollY = Mth.m_14107_((double) this.scrollY);
		int cardX = scrollX + CARD_PAD_X;
		int cardY = scrollY + CARD_PAD_Y + TITLE_HEIGHT;
		// Gojo is legacy card 0, so its top is the first card position just below the title.
		int gojoTop = cardY + this.legacyCardTopOffset(0);
		int btnX = absX + cardX;
		int btnY = absY + gojoTop;
		this.gojoCardButton.m_264152_(btnX, btnY);
		int cardRight = btnX + BUTTON_W;
		int cardBottom = btnY + STORY_CARD_HEIGHT;
		int visRight = absX + visWidth;
		int visBottom = absY + visHeight;
		// The button is shown and clickable only while its whole card is inside the inner window,
		// so a click on a partly hidden card does nothing.
		boolean fullyVisible = btnX >= absX && cardRight <= visRight && btnY >= absY && cardBottom <= visBottom;
		this.gojoCardButton.f_93624_ = fullyVisible;
		boolean hasGojoCt = this.minecraft != null && this.minecraft.f_91074_ != null
				&& this.hasTechnique(this.minecraft.f_91074_, 2.0D);
		this.gojoCardButton.f_93623_ = fullyVisible;
	}

	private void updateExtensionButtonPosition() {
		if (this.extensionCardButton == null) {
			return;
		}
		int guiLeft = (this.screen.f_96543_ - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int guiTop = (this.screen.f_96544_ - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int absX = guiLeft + 9;
		int absY = guiTop + 18;
		int visWidth = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int visHeight = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
		int scrollX = Mth.m_14107_((double) this.scrollX);
		int scrollY = Mth.m_14107_((double) this.scrollY);
		int cardX = scrollX + CARD_PAD_X;
		int cardY = scrollY + CARD_PAD_Y + TITLE_HEIGHT;
		// Extension is legacy card 1, one 100-pixel stride below Gojo.
		int extensionTop = cardY + this.legacyCardTopOffset(1);
		int btnX = absX + cardX;
		int btnY = absY + extensionTop;
		this.extensionCardButton.m_264152_(btnX, btnY);
		int cardRight = btnX + BUTTON_W;
		int cardBottom = btnY + STORY_CARD_HEIGHT;
		int visRight = absX + visWidth;
		int visBottom = absY + visHeight;
		boolean fullyVisible = btnX >= absX && cardRight <= visRight && btnY >= absY && cardBottom <= visBottom;
		this.extensionCardButton.f_93624_ = fullyVisible;
		this.extensionCardButton.f_93623_ = fullyVisible;
	}

	private void updateSukunaButtonPosition() {
		if (this.sukunaCardButton == null) {
			return;
		}
		int guiLeft = (this.screen.f_96543_ - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int guiTop = (this.screen.f_96544_ - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int absX = guiLeft + 9;
		int absY = guiTop + 18;
		int visWidth = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int visHeight = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
		int scrollX = Mth.m_14107_((double) this.scrollX);
		int scrollY = Mth.m_14107_((double) this.scrollY);
		int cardX = scrollX + CARD_PAD_X;
		int cardY = scrollY + CARD_PAD_Y + TITLE_HEIGHT;
		// Sukuna is legacy card 2, two strides below Gojo.
		int sukunaTop = cardY + this.legacyCardTopOffset(2);
		int btnX = absX + cardX;
		int btnY = absY + sukunaTop;
		this.sukunaCardButton.m_264152_(btnX, btnY);
		int cardRight = btnX + BUTTON_W;
		int cardBottom = btnY + STORY_CARD_HEIGHT;
		int visRight = absX + visWidth;
		int visBottom = absY + visHeight;
		boolean fullyVisible = btnX >= absX && cardRight <= visRight && btnY >= absY && cardBottom <= visBottom;
		this.sukunaCardButton.f_93624_ = fullyVisible;
		boolean hasSukunaCt = this.minecraft != null && this.minecraft.f_91074_ != null
				&& this.hasTechnique(this.minecraft.f_91074_, 1.0D);
		this.sukunaCardButton.f_93623_ = fullyVisible;
	}

	/**
	 * Places one pool button per story entry using its precomputed offsetTop; since entries come
	 * from the last drawn frame, placement may lag rendering by one frame.
	 */
	private void updateCharacterStoryButtonPosition() {
		if (this.characterStoryCardButtons.isEmpty()) {
			return;
		}
		int guiLeft = (this.screen.f_96543_ - JujutsuMenuScreen.WINDOW_WIDTH) / 2;
		int guiTop = (this.screen.f_96544_ - JujutsuMenuScreen.WINDOW_HEIGHT) / 2;
		int absX = guiLeft + 9;
		int absY = guiTop + 18;
		int visWidth = JujutsuMenuScreen.WINDOW_INSIDE_WIDTH;
		int visHeight = JujutsuMenuScreen.WINDOW_INSIDE_HEIGHT;
		int scrollX = Mth.m_14107_((double) this.scrollX);
		int scrollY = Mth.m_14107_((double) this.scrollY);
		int cardX = scrollX + CARD_PAD_X;
		int cardY = scrollY + CARD_PAD_Y + TITLE_HEIGHT;
		int visRight = absX + visWidth;
		int visBottom = absY + visHeight;
		for (int index = 0; index < this.characterStoryCardButtons.size(); index++) {
			Button button = this.characterStoryCardButtons.get(index);
			// Surplus pool buttons are hidden and disabled so they cannot send a quest key for an
			// empty slot.
			if (index >= this.storyCardEntries.size()) {
				button.f_93624_ = false;
				button.f_93623_ = false;
				continue;
			}
			StoryCardEntry entry = this.storyCardEntries.get(index);
			int btnX = absX + cardX;
			int btnY = absY + cardY + entry.offsetTop;
			button.m_264152_(btnX, btnY);
			int cardRight = btnX + BUTTON_W;
			int cardBottom = btnY + STORY_CARD_HEIGHT;
			boolean fullyVisible = btnX >= absX && cardRight <= visRight && btnY >= absY && cardBottom <= visBottom;
			button.f_93624_ = fullyVisible;
			button.f_93623_ = fullyVisible;
		}
	}

	/**
	 * Message id 4 asks the server to resend story data; skipped without a client player.
	 */
	private void requestStoryQuestSync() {
		if (this.minecraft == null || this.minecraft.f_91074_ == null) {
			return;
		}
		JujutsucraftaddonMod.PACKET_HANDLER
				.sendToServer(new com.fensafen.jujutsucraftaddon.network.AwakeningQuestSpawnMessage(4));
	}

	/**
	 * Top of a legacy card relative to the first card; negative indexes clamp to 0, e.g. index 2
	 * gives 200.
	 */
	private int legacyCardTopOffset(int index) {
		return Math.max(0, index) * LEGACY_CARD_STRIDE;
	}

	/**
	 * True when either technique slot equals the id; missing capability data falls back to
	 * defaults.
	 */
	private boolean hasTechnique(LocalPlayer player, double techniqueId) {
		if (player == null) {
			return false;
		}
		JujutsucraftModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		return vars.PlayerCurseTechnique == techniqueId || vars.PlayerCurseTechnique2 == techniqueId;
	}

	/**
	 * Immutable pairing of a story view, whether that quest is equipped, and its vertical offset
	 * from the top of the card list; buildStoryCardEntries replaces entries rather than editing
	 * them when offsets are assigned.
	 */
	private static final class StoryCardEntry {
		private final CharacterStoryQuestManager.StoryQuestView view;
		private final boolean equipped;
		private final int offsetTop;

		private StoryCardEntry(CharacterStoryQuestManager.StoryQuestView view, boolean equipped, int offsetTop) {
			this.view = view;
			this.equipped = equipped;
			this.offsetTop = offsetTop;
		}
	}
}
