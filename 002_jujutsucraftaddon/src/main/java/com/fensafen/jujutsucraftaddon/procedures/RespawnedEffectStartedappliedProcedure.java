package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The trait's stat bonuses. Each trait gives fixed bonuses to movement speed, attack damage,
 * armor and max health, the values the guide lists per trait; speed is a share of the base value,
 * the other three are added. Respawning applies them again.
 */
public class RespawnedEffectStartedappliedProcedure {
	/** Vessel One's attack speed modifier; TraitAddonEvents adds and removes it. */
	public static final UUID VESSEL_ONE_ATKSPD_UUID = UUID.fromString("7c2f7d3e-5a1b-4e8c-9f21-3b6d0a4c8e15");
	private static final UUID TRAIT_SPEED_UUID = UUID.fromString("7c2f7d3e-5a1b-4e8c-9f21-3b6d0a4c8e11");
	private static final UUID TRAIT_DAMAGE_UUID = UUID.fromString("7c2f7d3e-5a1b-4e8c-9f21-3b6d0a4c8e12");
	private static final UUID TRAIT_ARMOR_UUID = UUID.fromString("7c2f7d3e-5a1b-4e8c-9f21-3b6d0a4c8e13");
	private static final UUID TRAIT_HEALTH_UUID = UUID.fromString("7c2f7d3e-5a1b-4e8c-9f21-3b6d0a4c8e14");

	/** On respawn the player's current trait bonuses are applied again. */
	public static void execute(Entity entity) {
		if (!(entity instanceof LivingEntity living))
			return;
		applyTraitByName(living, (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftaddonModVariables.PlayerVariables())).Trait);
	}

	/**
	 * Removes every trait bonus, then gives the bonuses of the named trait. Quotes around the name
	 * are ignored, and a name without bonuses ("Y", "None" or an unknown one) leaves none.
	 */
	public static void applyTraitByName(LivingEntity entity, String trait) {
		if (entity == null || entity.m_9236_().m_5776_())
			return;
		remove(entity, Attributes.f_22279_, TRAIT_SPEED_UUID);
		remove(entity, Attributes.f_22281_, TRAIT_DAMAGE_UUID);
		remove(entity, Attributes.f_22284_, TRAIT_ARMOR_UUID);
		remove(entity, Attributes.f_22276_, TRAIT_HEALTH_UUID);
		remove(entity, Attributes.f_22283_, VESSEL_ONE_ATKSPD_UUID);
		String name = trait == null ? "" : trait.replace("\"", "").trim();
		// speed, damage, armor, health
		double[] bonus = switch (name) {
			case "The Honored One" -> new double[]{0.08, 3.0, 3.0, 3.0};
			case "The Fallen One" -> new double[]{0.10, 3.0, 3.0, 3.0};
			case "Vessel One", "Cursed Queen", "Gifted" -> new double[]{0.2, 0.2, 0.2, 0.2};
			case "Sword Master" -> new double[]{0.2, 1.0, 0.2, 0.2};
			case "Heavenly Restriction" -> new double[]{0.15, 1.0, 0.5, 1.0};
			case "Cursed" -> new double[]{0.1, 0.1, 0.1, 0.1};
			case "Speedy" -> new double[]{0.1, 0, 0, 0};
			case "Strong" -> new double[]{0, 0.1, 0, 0};
			case "Resistant" -> new double[]{0, 0, 0.1, 0};
			case "Healthy" -> new double[]{0, 0, 0, 0.1};
			default -> null;
		};
		if (bonus == null)
			return;
		add(entity, Attributes.f_22279_, TRAIT_SPEED_UUID, "jjkur_trait_speed", bonus[0], AttributeModifier.Operation.MULTIPLY_BASE);
		add(entity, Attributes.f_22281_, TRAIT_DAMAGE_UUID, "jjkur_trait_damage", bonus[1], AttributeModifier.Operation.ADDITION);
		add(entity, Attributes.f_22284_, TRAIT_ARMOR_UUID, "jjkur_trait_armor", bonus[2], AttributeModifier.Operation.ADDITION);
		add(entity, Attributes.f_22276_, TRAIT_HEALTH_UUID, "jjkur_trait_health", bonus[3], AttributeModifier.Operation.ADDITION);
	}

	private static void remove(LivingEntity entity, Attribute attribute, UUID id) {
		AttributeInstance instance = entity.m_21051_(attribute);
		if (instance != null && instance.m_22111_(id) != null)
			instance.m_22120_(id);
	}

	private static void add(LivingEntity entity, Attribute attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
		AttributeInstance instance = entity.m_21051_(attribute);
		if (instance != null && amount != 0)
			instance.m_22125_(new AttributeModifier(id, name, amount, operation));
	}
}
