package com.fensafen.jujutsucraftaddon.util.quest;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.ExtensionAnimPlayPacket;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.SokaProcedure;
import com.fensafen.jujutsucraftaddon.util.AdvancementHelper;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.MahoragaAdaptation;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Six Eyes Awakening chain (defeat cursed spirits, defeat Mahoraga, fight Toji) and the Best Friend
 * duel against Geto.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class SixEyesQuest {
	private static final String SUMMON_KEY = "jjku_six_eyes_summon";
	private static final String DEADLINE_KEY = "jjku_six_eyes_deadline";
	private static final String OWNER_KEY = "jjku_six_eyes_owner";
	private static final String FAME_DONE_KEY = "JJKU_FAME_DONE";
	private static final String ADV_SPECIAL_GRADE = "jujutsucraft:sorcerer_grade_special";
	private static final String ADV_RCT = "jujutsucraft:reverse_cursed_technique_1";

	// Six Eyes Awakening stages.
	public static final int NOT_STARTED = 0; // not started
	public static final int TOJI = 1; // summon/fight Toji (Step 3 of 3)
	public static final int DEAD = 2; // Six Eyes dead form — {SIX_EYES_DEAD}, revival pending
	public static final int SCENE = 3; // revived: the Soka scene plays until the Six Eyes flag is set
	public static final int DONE = 4; // awakening complete
	/**
	 * Step order is not numeric: CURSES and MAHORAGA come after DONE, so stages must be compared
	 * by equality and never by range.
	 */
	public static final int CURSES = 5; // Step 1: defeat cursed spirits using Gojo's technique
	public static final int MAHORAGA = 6; // Step 2: defeat Mahoraga

	// Best Friend stages — Gojo vs Geto.
	public static final int BF_NOT_STARTED = 0; // not started
	public static final int BF_GETO = 1; // fight Geto
	public static final int BF_DONE = 2; // done — the Best Friend advancement is granted
	private static final String ADV_BEST_FRIEND = "jujutsucraftaddon:gojo_training_part_2";

	/** Prereq gates — ALL of them must be held to start the three-step chain. */
	public static final int GATE_GOJO = 1; // holds Gojo's technique
	public static final int GATE_SPECIAL_GRADE = 2; // "jujutsucraft:sorcerer_grade_special" advancement
	public static final int GATE_RCT = 4; // "jujutsucraft:reverse_cursed_technique_1" advancement
	/**
	 * 1 | 2 | 4 = 7. For example, Gojo's technique plus RCT without Special Grade gives 5, which
	 * does not start the chain.
	 */
	public static final int GATES_ALL = GATE_GOJO | GATE_SPECIAL_GRADE | GATE_RCT;

	/** Persistent-data flag set when the early Soka music is started. */
	public static final String MUSIC_EARLY = "jjku_soka_music_early";

	private SixEyesQuest() {
	}

	/**
	 * Starts the Six Eyes chain once all gates are held, or summons the opponent of the current step
	 * (Mahoraga or Toji).
	 */
	public static void action(ServerPlayer sp) {
		QuestEngine.PlayerQuestState st = QuestEngine.readState(sp);
		if (st.sixEyesStage == NOT_STARTED) {
			if (gates(sp) != GATES_ALL) {
				say(sp, "§cRequires Gojo's technique, Special Grade and Reverse Cursed Technique.");
				return;
			}
			st.sixEyesStage = CURSES;
			st.sixEyesBase = kills(sp); // cursed-spirit kills so far — counted from here, old kills don't pre-fill
			QuestEngine.writeState(sp, st);
			say(sp, "§bSix Eyes Awakening §fstarted. Step 1 of 3: Defeat " + cursesTarget()
					+ " cursed spirits with Gojo's technique.");
			return;
		}
		// Only the two fight steps summon. CURSES, DEAD, SCENE and DONE ignore the action.
		if (st.sixEyesStage == MAHORAGA || st.sixEyesStage == TOJI)
			summon(sp, st.sixEyesStage == TOJI
					? (EntityType) JujutsucraftModEntities.FUSHIGURO_TOJI.get()
					: (EntityType) JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get());
	}

	/** Starts the Best Friend quest, then summons Geto for the fight. */
	public static void bestFriendAction(ServerPlayer sp) {
		QuestEngine.PlayerQuestState st = QuestEngine.readState(sp);
		if (st.bestFriendStage == BF_NOT_STARTED) {
			// The Six Eyes flag is read directly, so a player who has it without finishing this
			// chain can still start Best Friend.
			if (!jjc(sp).FlagSixEyes || (gates(sp) & GATE_GOJO) == 0) {
				say(sp, "§cRequires Gojo's technique and the Six Eyes.");
				return;
			}
			st.bestFriendStage = BF_GETO;
			QuestEngine.writeState(sp, st);
			say(sp, "§bBest Friend §fstarted. Defeat Geto.");
			return;
		}
		if (st.bestFriendStage == BF_GETO)
			summon(sp, (EntityType) JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get());
	}

	/** Summons an opponent bound to the player, unless the previous one is still alive or the spot is denied. */
	private static void summon(ServerPlayer sp, EntityType<?> type) {
		boolean toji = type == JujutsucraftModEntities.FUSHIGURO_TOJI.get();
		boolean geto = type == JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get();
		Entity current = bound(sp);
		// A bound opponent that is loaded and alive blocks a new summon. One that is dead,
		// unloaded or in another level does not.
		if (current != null && current.m_6084_()) {
			say(sp, toji ? "§cToji is still here."
					: geto ? "§cGeto is still here." : "§cMahoraga is still here.");
			return;
		}
		ServerLevel level = sp.m_284548_();
		BlockPos pos = StorySummons.spawnPos(level, sp, type);
		String deny = QuestSpawn.denyReason(sp, pos);
		if (deny != null) {
			say(sp, deny);
			return;
		}
		Entity e = QuestSpawn.spawn(level, type, pos);
		if (e == null) {
			say(sp, "§cThe opponent could not appear here. Try another place.");
			return;
		}
		CompoundTag pd = e.getPersistentData();
		pd.m_128359_(OWNER_KEY, sp.m_20149_());
		pd.m_128379_(FAME_DONE_KEY, true);
		// The player keeps only the newest summon's UUID. onLivingTick discards any older opponent
		// whose UUID no longer matches.
		sp.getPersistentData().m_128359_(SUMMON_KEY, e.m_20149_());
		// One deadline covers every opponent, Mahoraga and Geto included, despite the key's name.
		// With the default of 300 seconds it is the current game time plus 6000 ticks.
		sp.getPersistentData()
				.m_128356_(DEADLINE_KEY,
						level.m_46467_() + GameChangeManager.getValueInt("six_eyes_quest.toji_seconds", 300) * 20L);
		if (toji) {
			buffToji(e);
			say(sp, "§cToji is here.");
		} else if (geto) {
			say(sp, "§5Geto is here.");
		} else {
			adaptMahoraga(e);
			say(sp, "§4Mahoraga has been summoned.");
		}
		// This sets the target right away instead of waiting up to a second for onLivingTick.
		target(e, sp);
	}

	/** Makes sure Mahoraga wears a wheel on the HEAD slot and sets the wheel's skill205 value. */
	static void adaptMahoraga(Entity e) {
		if (!(e instanceof LivingEntity mahoraga))
			return;
		ItemStack head = mahoraga.m_6844_(EquipmentSlot.HEAD);
		// An existing wheel is kept. Only a missing one is replaced by a fresh helmet.
		if (!MahoragaAdaptation.wheel(head)) {
			head = new ItemStack((ItemLike) JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
			mahoraga.m_8061_(EquipmentSlot.HEAD, head);
		}
		head.m_41784_().m_128347_("skill205", 1000.0);
	}

	// ── Death handling (Six Eyes Dead Form) ──

	/** During the Toji step, a death to the player's own Toji is cancelled and turned into the Six Eyes dead form. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerDeath(LivingDeathEvent event) {
		// HIGHEST priority cancels the death before lower-priority handlers act on it.
		if (!(event.getEntity() instanceof ServerPlayer sp) || stage(sp) != TOJI)
			return;
		Entity killer = event.getSource().m_7639_();
		// Only the player's own Toji triggers the dead form. A death to any other source, or to
		// another player's Toji, goes ahead normally.
		if (killer == null || killer.m_6095_() != JujutsucraftModEntities.FUSHIGURO_TOJI.get()
				|| !sp.m_20149_().equals(killer.getPersistentData().m_128461_(OWNER_KEY)))
			return;
		event.setCanceled(true);
		// Cancelling the event does not restore health, so this gives the player nonzero health to
		// stay alive.
		sp.m_21153_(1.0F); // the player-tick revival follows once the dead form effect ends
		// The default of 60 seconds gives 1200 ticks.
		int ticks = GameChangeManager.getValueInt("six_eyes_quest.dead_seconds", 60) * 20;
		sp.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get(),
				ticks, 0, false, false));
		setStage(sp, DEAD);
	}

	/** While Soka Mona or the dead form is active, damage is cancelled unless it is in the exempt damage tag. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onHurt(LivingHurtEvent event) {
		// Damage types in the tag still pass, so the player is not fully protected while either
		// effect is active.
		if (event.getEntity() instanceof Player p
				&& (p.m_21023_(JujutsucraftaddonModMobEffects.SOKA_MONA.get())
						|| p.m_21023_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get()))
				&& !event.getSource().m_269533_(DamageTypeTags.f_268738_))
			event.setCanceled(true);
	}

	// ── Tick: stage progress, revival and opponent timeouts ──

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// This runs once a second, at the end of the tick, on the server only.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp) || sp.f_19797_ % 20 != 0)
			return;
		QuestEngine.PlayerQuestState st = QuestEngine.readState(sp);
		// The Best Friend timeout is checked separately from the Six Eyes switch, so both quests
		// can time out in the same second.
		if (st.bestFriendStage == BF_GETO) {
			Entity opponent = bound(sp);
			// A missing deadline reads as 0, so a bound opponent without one times out at the next
			// check.
			if (opponent != null && sp.m_9236_().m_46467_() > sp.getPersistentData().m_128454_(DEADLINE_KEY)) {
				// Geto's summons are removed together with him.
				if (opponent.m_9236_() instanceof ServerLevel level)
					discardChildren(level, opponent);
				opponent.m_146870_();
				say(sp, "§cYour opponent left. Summon again.");
			}
		}
		switch (st.sixEyesStage) {
			case NOT_STARTED -> {
				// Keep the stored gate mask in step with what the player currently holds.
				int gates = gates(sp);
				// State is written only when the mask changes, not every second.
				if (gates != st.sixEyesGates) {
					st.sixEyesGates = gates;
					QuestEngine.writeState(sp, st);
				}
			}
			case CURSES, MAHORAGA, TOJI -> {
				Entity opponent = bound(sp);
				// Losing Gojo's technique mid-way restarts the awakening
				if ((gates(sp) & GATE_GOJO) == 0) {
					if (opponent != null)
						opponent.m_146870_();
					setStage(sp, NOT_STARTED);
					say(sp, "§cYou no longer have Gojo's technique. The Six Eyes Awakening starts over.");
					return;
				}
				// Only kills since the start count. For example, with a base of 200 and a target
				// of 1000, the step completes at 1200.
				if (st.sixEyesStage == CURSES && kills(sp) - st.sixEyesBase >= cursesTarget()) {
					setStage(sp, MAHORAGA);
					say(sp, "§bStep 2 of 3: §fDefeat Mahoraga.");
					stepDone(sp, "Step 1 Complete",
							"Next: Defeat Mahoraga", "awakeninggojo");
				} else if (opponent != null
						&& sp.m_9236_().m_46467_() > sp.getPersistentData().m_128454_(DEADLINE_KEY)) {
					opponent.m_146870_();
					say(sp, "§cYour opponent left. Summon again.");
				}
			}
			// revive waits until the dead form effect is gone.
			case DEAD -> revive(sp);
			case SCENE -> {
				// Once Soka Mona has ended: finish if the Six Eyes flag is set, otherwise run the Soka procedure again.
				if (!sp.m_21023_(JujutsucraftaddonModMobEffects.SOKA_MONA.get())) {
					if (jjc(sp).FlagSixEyes) {
						setStage(sp, DONE);
						say(sp, "§b§lSix Eyes awakened.");
						stepDone(sp, "Six Eyes Awakened",
								"Step 3 Complete", null);
					} else {
						// SokaProcedure is repeated every second once Soka Mona ends, until the
						// Six Eyes flag is set.
						SokaProcedure.execute(sp);
					}
				}
			}
			default -> {
			}
		}
	}

	/** When the dead form has ended: restore full health, apply Reverse Cursed Technique and start the Soka scene. */
	public static void revive(ServerPlayer sp) {
		// This is a no-op outside DEAD or while the effect lasts, so calling it every second is
		// harmless.
		if (stage(sp) != DEAD || sp.m_21023_(JujutsucraftaddonModMobEffects.SIX_EYES_DEAD.get()))
			return;
		sp.m_21153_(sp.m_21233_());
		sp.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
				60, 0, false, false));
		// The stage becomes SCENE before the scene starts, so the SCENE branch handles it from the
		// next check on.
		setStage(sp, SCENE);
		ExtensionAnimPlayPacket.sendToOthers(sp, "jujutsucraft:cancel");
		SokaProcedure.execute(sp);
	}

	/** Plays the purple music to players within 64 blocks and sets the early-music flag. */
	public static void startMusic(ServerPlayer sp) {
		sp.getPersistentData().m_128379_(MUSIC_EARLY, true);
		// The command runs from the player's position with permission level 4 and suppressed
		// output. It therefore works for non-operators and prints nothing.
		sp.f_8924_.m_129892_().m_230957_(
				sp.m_20203_().m_81325_(4).m_81324_(),
				"playsound jujutsucraftaddon:purplefinal master @a[distance=..64]");
	}

	/** Spawns a Hollow Purple in front of the player and sends it along the player's horizontal look direction. */
	public static void firePurple(ServerPlayer sp) {
		ServerLevel level = sp.m_284548_();
		Entity purple = ((EntityType) JujutsucraftModEntities.PURPLE.get()).m_20615_(level);
		if (purple == null)
			return;
		Vec3 look = new Vec3(sp.m_20154_().f_82479_, 0.0, sp.m_20154_().f_82481_);
		// When the player looks nearly straight up or down, the horizontal part is almost zero.
		// The yaw alone then gives the direction.
		look = look.m_82556_() < 1.0E-6 ? Vec3.m_82498_(0.0F, sp.m_146908_()) : look.m_82541_();
		// The purple appears 1.2 blocks above the feet and 3 blocks ahead.
		Vec3 at = sp.m_20182_().m_82520_(0.0, 1.2, 0.0).m_82549_(look.m_82490_(3.0)); // toward where the player looks
		purple.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), 0.0F);
		double size = GameChangeManager.getValue("six_eyes_quest.purple_size", 1.5);
		SetRangedAmmoProcedure.execute(sp, purple);
		// These values are written after SetRangedAmmoProcedure, so they win over any same keys it
		// set.
		CompoundTag data = purple.getPersistentData();
		data.m_128379_("Player", true);
		data.m_128379_("explode", false);
		data.m_128359_("OWNER_UUID", sp.m_20149_());
		data.m_128347_("cnt6", 0.0);
		data.m_128347_("skill", 215.0);
		data.m_128347_("size", size);
		// look is a horizontal unit vector, so y_power is always 0. For example, facing +X at
		// speed 2.5 gives x_power 2.5.
		Vec3 power = look.m_82490_(GameChangeManager.getValue("six_eyes_quest.purple_speed", 2.5));
		data.m_128347_("cnt3", 1.0);
		data.m_128347_("cnt1", 9.0);
		data.m_128379_("betrayal", false);
		data.m_128347_("x_power", power.f_82479_);
		data.m_128347_("y_power", power.f_82480_);
		data.m_128347_("z_power", power.f_82481_);
		purple.m_20242_(true);
		purple.f_19794_ = true;
		purple.m_20331_(true);
		if (purple instanceof LivingEntity living) {
			AttributeInstance sizeAttribute = living.m_21051_(JujutsucraftModAttributes.SIZE.get());
			if (sizeAttribute != null)
				sizeAttribute.m_22100_(size);
			living.m_6210_();
		}
		// The entity is added only after all its data is set.
		level.m_7967_(purple);
	}

	// ── Toji / Geto / Mahoraga fight wiring ──

	/**
	 * Handles the death of a quest opponent. When the owner landed the kill, Geto's death completes Best Friend
	 * and grants its advancement, and Mahoraga's death moves the awakening on to the Toji step.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTojiDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		String ownerId = dead.getPersistentData().m_128461_(OWNER_KEY);
		// Entities without an owner tag read as an empty string and are ignored.
		if (ownerId.isEmpty() || !(dead.m_9236_() instanceof ServerLevel level))
			return;
		boolean geto = dead.m_6095_() == JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get();
		// Geto's summons are cleared even when the owner is offline or someone else killed him.
		if (geto) {
			dead.getPersistentData().m_128379_("use_uzumaki", true);
			discardChildren(level, dead); // clear what Geto summoned
		}
		ServerPlayer owner = owner(level, ownerId);
		// A dead or offline owner gets no progress.
		if (owner == null || owner.m_21224_())
			return;
		if (dead.m_6095_() == JujutsucraftModEntities.FUSHIGURO_TOJI.get())
			return; // Toji's death advances nothing
		// Only the summoner's own kill counts.
		Player killer = event.getSource().m_7639_() instanceof Player p ? p : KillCreditUtil.resolveOwnerPlayer(dead);
		// The stage check stops a late Geto death from completing the quest twice.
		if (killer == owner && geto && QuestEngine.readState(owner).bestFriendStage == BF_GETO) {
			QuestEngine.PlayerQuestState st = QuestEngine.readState(owner);
			st.bestFriendStage = BF_DONE;
			QuestEngine.writeState(owner, st);
			// Clearing the summon key lets the next step summon without a stale binding.
			owner.getPersistentData().m_128473_(SUMMON_KEY);
			award(owner, ADV_BEST_FRIEND);
			say(owner, "§b§lBest Friend complete.");
			stepDone(owner, "Best Friend Complete",
					"My one and only best friend", "admin_gojo");
		} else if (killer == owner && !geto && stage(owner) == MAHORAGA) {
			setStage(owner, TOJI);
			owner.getPersistentData().m_128473_(SUMMON_KEY);
			say(owner, "§bStep 3 of 3: §fFight Toji.");
			stepDone(owner, "Step 2 Complete",
					"Next: Fight Toji", "infinitevoid");
		}
	}

	/** Once per second: keep a quest opponent targeting its owner, or discard it (and its summons) when the owner
	 *  is gone, dead, in another dimension, no longer fighting, or bound to a different summon. */
	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity le = event.getEntity();
		// This runs once a second for non-player entities on the server.
		if (le.f_19797_ % 20 != 0 || le instanceof Player || !(le.m_9236_() instanceof ServerLevel level))
			return;
		String ownerId = le.getPersistentData().m_128461_(OWNER_KEY);
		if (ownerId.isEmpty() || le.m_21224_())
			return;
		ServerPlayer owner = owner(level, ownerId);
		// Leaving the level, dying, logging out or finishing the fight steps all remove the
		// opponent and its summons.
		if (owner == null || owner.m_9236_() != level || owner.m_21224_() || !fighting(owner)
				|| !le.m_20149_().equals(owner.getPersistentData().m_128461_(SUMMON_KEY))) {
			discardChildren(level, le);
			le.m_146870_();
			return;
		}
		target(le, owner);
	}

	/** Summoned opponents drop nothing. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDrops(LivingDropsEvent event) {
		// Any entity carrying an owner tag drops nothing, whoever killed it.
		if (!event.getEntity().getPersistentData().m_128461_(OWNER_KEY).isEmpty())
			event.setCanceled(true);
	}

	/** Summoned opponents drop no experience. */
	@SubscribeEvent
	public static void onExperienceDrop(LivingExperienceDropEvent event) {
		if (!event.getEntity().getPersistentData().m_128461_(OWNER_KEY).isEmpty())
			event.setCanceled(true);
	}

	/** Raises Toji's health, damage, armor, toughness, speed and knockback resistance, then heals him to full. */
	private static void buffToji(Entity e) {
		if (!(e instanceof LivingEntity toji))
			return;
		setAttribute(toji, Attributes.f_22276_, GameChangeManager.getValue("six_eyes_quest.toji_health", 1024.0));
		setAttribute(toji, Attributes.f_22281_, GameChangeManager.getValue("six_eyes_quest.toji_damage", 45.0));
		setAttribute(toji, Attributes.f_22284_, 40.0); // Armor
		setAttribute(toji, Attributes.f_22285_, 12.0); // Armor toughness
		setAttribute(toji, Attributes.f_22279_, 0.42); // Speed
		setAttribute(toji, Attributes.f_22278_, 1.0); // Knockback resistance
		// Healing comes after the max health increase, otherwise Toji would keep his old health.
		toji.m_21153_(toji.m_21233_());
	}

	private static void setAttribute(LivingEntity e, Attribute attribute, double value) {
		AttributeInstance instance = e.m_21051_(attribute);
		if (instance != null)
			instance.m_22100_(value);
	}

	private static void target(Entity e, ServerPlayer owner) {
		// This retargets only when the target differs and the owner is alive and not in creative
		// or spectator mode.
		if (e instanceof Mob mob && mob.m_5448_() != owner && owner.m_6084_() && !owner.m_7500_() && !owner.m_5833_()) {
			// The owner's UUID is stored as TARGET_UUID, then set as the live target.
			mob.getPersistentData().m_128359_("TARGET_UUID", owner.m_20149_());
			mob.m_6710_(owner);
		}
	}

	/** True while the player is on a fight step (Mahoraga, Toji or Geto). */
	private static boolean fighting(Player p) {
		QuestEngine.PlayerQuestState st = QuestEngine.readState(p);
		return st.sixEyesStage == TOJI || st.sixEyesStage == MAHORAGA || st.bestFriendStage == BF_GETO;
	}

	private static Entity bound(ServerPlayer sp) {
		String id = sp.getPersistentData().m_128461_(SUMMON_KEY);
		if (id.isEmpty())
			return null;
		try {
			// The lookup covers only the player's current level. An opponent in another level
			// reads as null.
			return sp.m_284548_().m_8791_(UUID.fromString(id));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	private static ServerPlayer owner(ServerLevel level, String id) {
		try {
			// Only online players are found. Otherwise this returns null, as it does for a
			// malformed UUID.
			return level.m_7654_().m_6846_().m_11259_(UUID.fromString(id));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	// ── Helpers ──

	private static double kills(ServerPlayer sp) {
		// Without the capability, kills read as 0.
		return sp.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> vars.CursedSpiritsKilled).orElse(0.0);
	}

	public static int cursesTarget() {
		return GameChangeManager.getValueInt("six_eyes_quest.curses", 1000);
	}

	/** Bitmask of the prerequisite gates the player currently holds. */
	private static int gates(ServerPlayer sp) {
		JujutsucraftModVariables.PlayerVariables vars = jjc(sp);
		// GATE_GOJO is set when either technique slot holds 2.0.
		int gates = (vars.PlayerCurseTechnique == 2.0 || vars.PlayerCurseTechnique2 == 2.0) ? GATE_GOJO : 0;
		if (AdvancementHelper.hasAdvancement(sp, ADV_SPECIAL_GRADE))
			gates |= GATE_SPECIAL_GRADE;
		if (AdvancementHelper.hasAdvancement(sp, ADV_RCT))
			gates |= GATE_RCT;
		return gates;
	}

	public static int stage(Player p) {
		return QuestEngine.readState(p).sixEyesStage;
	}

	private static void setStage(ServerPlayer sp, int stage) {
		QuestEngine.PlayerQuestState st = QuestEngine.readState(sp);
		st.sixEyesStage = stage;
		QuestEngine.writeState(sp, st);
	}

	private static JujutsucraftModVariables.PlayerVariables jjc(ServerPlayer sp) {
		// Without the capability, a fresh default object is returned, so the flags read as their
		// defaults.
		return sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	/** Shows a step title and subtitle and plays a sound; the animation clip is optional (null = none). */
	static void stepDone(ServerPlayer sp, String title, String subtitle, String clip) {
		if (clip != null)
			ExtensionAnimPlayPacket.sendToTrackers(sp, clip);
		// Fade in for 10 ticks, stay for 70, fade out for 20: 0.5 s, 3.5 s and 1 s.
		sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
		sp.f_8906_.m_9829_(
				new ClientboundSetSubtitleTextPacket(Component.m_237113_(subtitle).m_130940_(ChatFormatting.WHITE)));
		// The subtitle is sent before the title, because the title packet is what makes both
		// appear.
		sp.f_8906_.m_9829_(
				new ClientboundSetTitleTextPacket(Component.m_237113_(title).m_130940_(ChatFormatting.AQUA)));
		sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/** Discards living entities within 64 blocks whose OWNER_UUID is the parent's UUID. */
	static void discardChildren(ServerLevel level, Entity parent) {
		String id = parent.m_20149_();
		// The search box is the parent's bounding box grown by 64 on every side, so the area is a
		// box, not a sphere.
		for (LivingEntity child : level.m_6443_(LivingEntity.class, parent.m_20191_().m_82400_(64),
				c -> c != parent && id.equals(c.getPersistentData().m_128461_("OWNER_UUID")))) {
			child.m_146870_();
		}
	}

	/** Grants every criterion of the advancement with the given id, if it exists. */
	static void award(ServerPlayer sp, String id) {
		Advancement adv = sp.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
		// An unknown id grants nothing and raises no error.
		if (adv == null)
			return;
		for (String criterion : sp.m_8960_().m_135996_(adv).m_8219_())
			sp.m_8960_().m_135988_(adv, criterion);
	}

	private static void say(ServerPlayer sp, String msg) {
		sp.m_5661_(Component.m_237113_(msg), false);
	}
}
