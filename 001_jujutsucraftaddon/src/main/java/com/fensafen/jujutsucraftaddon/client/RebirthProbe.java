/*
 * A debug helper for the rebirth flow that reports everything through a caller-supplied Consumer
 * of strings, not a logger. Once start has been called, the client-side listener reports each
 * advancement earned, along with the chain of mod classes on the call stack that triggered it. The
 * server-side helpers do three jobs: prepare pushes a player to where the next rebirth's
 * requirements hold, rerollCase performs a rebirth between two state dumps, and killSpirit spawns
 * and strikes a cursed spirit. clientView reports the rebirth tab's view of the gates.
 */
package com.fensafen.jujutsucraftaddon.client;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.RebirthManager;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug probe for the rebirth flow: sets up player state, performs rebirths and logs
 * server and client state as well as where advancements are earned from.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = net.minecraftforge.api.distmarker.Dist.CLIENT)
public final class RebirthProbe {
	/**
	 * Set only by start and read only by onEarn. While it is null the advancement listener does
	 * nothing, so earn reporting is opt-in; the other helpers take their own log argument instead.
	 */
	private static java.util.function.Consumer<String> sink;

	private RebirthProbe() {}

	public static void start(java.util.function.Consumer<String> log) {
		sink = log;
	}

	@SubscribeEvent
	public static void onEarn(AdvancementEvent.AdvancementEarnEvent event) {
		if (sink == null)
			return;
		StringBuilder path = new StringBuilder();
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			String cls = element.getClassName();
			if (cls.contains("RebirthProbe"))
				continue;
			if (!cls.startsWith("net.mcreator") && !cls.startsWith("com.fensafen"))
				continue;
			if (path.length() > 0)
				path.append(" < ");
			// Only the simple class name after the last dot is kept, so nested classes still show
			// their $ suffix.
			path.append(cls.substring(cls.lastIndexOf('.') + 1)).append(':').append(element.getLineNumber());
		}
		sink.accept("EARN " + event.getAdvancement().m_138327_() + " via " + path);
	}

	/** Sets up the player so that the requirements of the next rebirth are met. */
	public static void prepare(net.minecraft.server.level.ServerPlayer player, java.util.function.Consumer<String> log) {
		JujutsucraftaddonModVariables.PlayerVariables addon = player
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElseThrow(IllegalStateException::new);
		// The gates are checked for the upcoming level, so a player at rebirthLevel 0 is prepared
		// for next=1.
		int next = addon.rebirthLevel + 1;
		// "until" grants the named advancement together with all of its parents, while "only"
		// grants just that single advancement.
		String[] commands = {"advancement grant @s until jujutsucraft:sorcerer_grade_special",
				"advancement grant @s until jujutsucraft:fame_special",
				"advancement grant @s until " + RebirthManager.getRankGate(next),
				"advancement grant @s until " + RebirthManager.ADV_BLACK_FLASH,
				"advancement grant @s only jujutsucraft:mastery_simple_domain",
				"advancement grant @s only jujutsucraft:reverse_cursed_technique_1",
				"advancement grant @s only jujutsucraft:reverse_cursed_technique_2"};
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
			// The technique value depends only on whether this is the first rebirth: 2.0 when next
			// is 1, otherwise 6.0.
			jjc.PlayerCurseTechnique = (next == 1) ? 2.0 : 6.0;
			// Fame is set to exactly the requirement for the next level, not above it.
			jjc.PlayerFame = RebirthManager.getFameRequirement(next);
			jjc.syncPlayerVariables(player);
		});
		for (String command : commands) {
			// Each command runs as the player through the server's command dispatcher, with a
			// permission level of 4 so the advancement commands are allowed.
			player.f_8924_.m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), command);
		}
		addon.Clans = "Gojo";
		// The sp value is based on the cost at the current rebirthLevel, not at next, with 1000
		// added on top.
		addon.sp = RebirthManager.getRebirthCost(addon.rebirthLevel) + 1000;
		addon.CursedLevel = 100000.0;
		addon.HealthAttribute = 10.0;
		addon.ArmorAttribute = 5.0;
		addon.syncPlayerVariables(player);
		// Sets the BlackFlash quest progress exactly to the amount the next level requires.
		RebirthManager.setQuestProgress(player, "BlackFlash", RebirthManager.getBlackFlashRequirement(next));
		player.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42410_, 3));
		// Logging canRebirth together with missingRequirements shows which gate, if any, the setup
		// still failed to meet.
		log.accept("PREPARE next=" + next + " canRebirth=" + RebirthManager.canRebirth(player) + " missing=" + RebirthManager.missingRequirements(player));
	}

	/** Like {@link #prepare}, then grants the Gojo technique advancements and performs the rebirth, dumping state before and after. */
	public static void rerollCase(net.minecraft.server.level.ServerPlayer player, java.util.function.Consumer<String> log) {
		prepare(player, log);
		for (String technique : new String[]{"jujutsucraft:skill_gojo", "jujutsucraft:skill_cursed_technique_lapse_blue"}) {
			player.f_8924_.m_129892_().m_230957_(player.m_20203_().m_81325_(4).m_81324_(), "advancement grant @s only " + technique);
		}
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(jjc -> {
			// These writes run after prepare, so they override its 2.0 or 6.0 and set both
			// technique slots to 2.0.
			jjc.PlayerCurseTechnique = 2.0;
			jjc.PlayerCurseTechnique2 = 2.0;
			jjc.syncPlayerVariables(player);
		});
		// Dumping before and after performRebirth lets the two STATE blocks be compared, to see
		// what the rebirth reset and what it kept.
		dump(player, "RUECKWURF_VOR", log);
		log.accept("RUECKWURF rebirth ok=" + RebirthManager.performRebirth(player));
		dump(player, "RUECKWURF_NACH", log);
	}

	/** Spawns a grade 3 cursed spirit next to the player and has the player hit it with lethal damage. */
	public static void killSpirit(net.minecraft.server.level.ServerPlayer player, java.util.function.Consumer<String> log) {
		net.mcreator.jujutsucraft.entity.CursedSpiritGrade31Entity entity = net.mcreator.jujutsucraft.init.JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.get()
				.m_20615_(player.m_284548_());
		// Entity creation can yield null, in which case nothing is spawned.
		if (entity == null) {
			log.accept("KILL kein Mob");
			return;
		}
		// Places the spirit two blocks along the X axis from the player, at the same height.
		entity.m_6027_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_());
		// The CursedSpirit flag is written into persistent data before the entity is added to the
		// level.
		entity.getPersistentData().m_128379_("CursedSpirit", true);
		player.m_284548_().m_7967_(entity);
		// The damage of 1E06 is far beyond any ordinary health, and the damage source is
		// attributed to the player. hit reports whether the damage was accepted, and dead is the
		// negation of the entity's alive check afterwards.
		boolean hit = entity.m_6469_(player.m_269291_().m_269075_(player), 1E06F);
		log.accept("KILL hit=" + hit + " dead=" + !entity.m_6084_());
	}

	/**
	 * Emits three STATE lines tagged with the label: first the variables and attributes, then the
	 * completed advancements, then the inventory and effects. It throws IllegalStateException if
	 * the player lacks either capability.
	 */
	public static void dump(net.minecraft.server.level.ServerPlayer player, String label, java.util.function.Consumer<String> log) {
		JujutsucraftaddonModVariables.PlayerVariables addon = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElseThrow(IllegalStateException::new);
		JujutsucraftModVariables.PlayerVariables jjc = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElseThrow(IllegalStateException::new);
		java.util.List<String> adv = new java.util.ArrayList<>();
		// Scans every advancement the server has loaded and keeps those in the two mod namespaces
		// whose progress for this player is done.
		for (net.minecraft.advancements.Advancement advancement : player.f_8924_.m_129889_().m_136028_()) {
			String id = advancement.m_138327_().toString();
			if ((id.startsWith("jujutsucraft:") || id.startsWith("jujutsucraftaddon:"))
					&& player.m_8960_().m_135996_(advancement).m_8193_())
				adv.add(id);
		}
		// Sorting makes the lists from two dumps line up for comparison.
		java.util.Collections.sort(adv);
		java.util.List<String> items = new java.util.ArrayList<>();
		for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
			net.minecraft.world.item.ItemStack stack = player.m_150109_().m_8020_(i);
			if (!stack.m_41619_())
				items.add(stack.m_41613_() + "x" + stack.m_41720_());
		}
		java.util.List<String> effects = new java.util.ArrayList<>();
		for (net.minecraft.world.effect.MobEffectInstance effect : player.m_21220_())
			effects.add(effect.m_19576_() + "/" + effect.m_19564_() + "/" + effect.m_19557_());
		log.accept("STATE " + label
				+ " rebirth=" + addon.rebirthLevel + " canRebirth=" + RebirthManager.canRebirth(player)
				+ " level=" + jjc.PlayerLevel + " exp=" + jjc.PlayerExperience + " fame=" + jjc.PlayerFame
				+ " sp=" + addon.sp + " cursedLevel=" + addon.CursedLevel
				+ " ct=" + jjc.PlayerCurseTechnique + "/" + jjc.PlayerCurseTechnique2 + " clan=" + addon.Clans
				+ " cePower=" + jjc.PlayerCursePower + "/" + jjc.PlayerCursePowerMAX + " former=" + jjc.PlayerCursePowerFormer
				+ " up[hp=" + addon.HealthAttribute + " speed=" + addon.speedCount + " armor=" + addon.ArmorAttribute + " dmg=" + addon.DamageAttribute + " ce=" + addon.CEPlus + "]"
				+ " realMaxHp=" + com.fensafen.jujutsucraftaddon.events.HpCapEvents.realMaxHealth(player)
				+ " attr[hp=" + attr(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
				+ " armor=" + attr(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
				+ " dmg=" + attr(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)
				+ " speed=" + attr(player, net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) + "]");
		log.accept("STATE " + label + " advancements(" + adv.size() + ")=" + adv);
		log.accept("STATE " + label + " items=" + items + " effects=" + effects);
	}

	/**
	 * Formats the player's instance of the attribute as two values joined by an arrow, or returns
	 * "?" when the player has no instance of it.
	 */
	private static String attr(net.minecraft.server.level.ServerPlayer player,
			net.minecraft.world.entity.ai.attributes.Attribute attribute) {
		net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.m_21051_(attribute);
		return inst == null ? "?" : inst.m_22115_() + "->" + inst.m_22135_();
	}

	/** Client side: the rebirth tab's view of the next rebirth's gates. */
	public static void clientView(net.minecraft.client.Minecraft mc, String label, java.util.function.Consumer<String> log) {
		// Reads the local client player's copy of the addon variables, so it shows what the client
		// has received and not server state. Each gate of the next level is paired with the
		// rebirth tab's done flag.
		JujutsucraftaddonModVariables.PlayerVariables addon = mc.f_91074_
				.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElseThrow(IllegalStateException::new);
		StringBuilder gates = new StringBuilder();
		for (net.minecraft.resources.ResourceLocation id : RebirthManager.getGateAdvancements(addon.rebirthLevel + 1))
			gates.append(id).append('=').append(com.fensafen.jujutsucraftaddon.client.screens.RebirthTab.isAdvancementDone(id)).append(' ');
		log.accept("CLIENT " + label + " paused=" + mc.m_91104_() + " rebirth=" + addon.rebirthLevel
				+ " ready=" + com.fensafen.jujutsucraftaddon.client.screens.RebirthTab.canRebirthClient(mc.f_91074_)
				+ " spiegelHp=" + addon.UpgradeHpReal
				+ " gates: " + gates);
	}
}
