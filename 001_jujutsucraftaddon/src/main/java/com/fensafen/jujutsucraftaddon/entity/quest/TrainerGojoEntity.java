/*
 * A player-bound training version of the Gojo entity that only takes damage from, and only
 * targets, one duel player while its duel flag is set. setDuelPlayer writes the player's UUID
 * string under DUEL_KEY, and isDuelPlayer compares every later attacker or target against it.
 * startDuel raises the active flag and copies the duel position and this entity's UUID into the
 * player's own persistent data. The server-side tick removes the entity once GojoTrainingManager
 * reports it orphaned, and removal notifies the manager again.
 */
package com.fensafen.jujutsucraftaddon.entity.quest;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.util.GojoTrainingManager;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

/**
 * TrainerGojoEntity — duelling Gojo bound to a single player.
 *
 * NPC identity is stored in entity NBT:
 *   "TrainerDuelUUID" → player's UUID string — controls who may damage this entity
 *   "TrainerDuelActive" → boolean; true while duel is running
 *   "TrainerSession"     → session key
 */
public class TrainerGojoEntity extends GojoSatoruEntity {

	public static final String DUEL_KEY = "TrainerDuelUUID";
	public static final String DUEL_ACTIVE_KEY = "TrainerDuelActive";
	public static final String SESSION_KEY = "TrainerSession";

	public TrainerGojoEntity(PlayMessages.SpawnEntity packet, Level world) {
		// Delegates to the type constructor with the registered TRAINER_GOJO type, so a
		// packet-spawned instance gets the same setup and armour as a server-created one.
		this(JujutsucraftaddonModEntities.TRAINER_GOJO.get(), world);
	}

	public TrainerGojoEntity(EntityType<TrainerGojoEntity> type, Level world) {
		super(type, world);
		f_21364_ = 0;
		m_21530_();
		// The four m_8061_ calls fill the head, chest, legs and feet slots with the Gojo
		// sunglasses and uniform pieces.
		m_8061_(EquipmentSlot.HEAD, new ItemStack((ItemLike) JujutsucraftModItems.SUNGLASSES_HELMET.get()));
		m_8061_(EquipmentSlot.CHEST, new ItemStack((ItemLike) JujutsucraftModItems.UNIFORM_GOJO_CHESTPLATE.get()));
		m_8061_(EquipmentSlot.LEGS, new ItemStack((ItemLike) JujutsucraftModItems.UNIFORM_GOJO_LEGGINGS.get()));
		m_8061_(EquipmentSlot.FEET, new ItemStack((ItemLike) JujutsucraftModItems.UNIFORM_GOJO_BOOTS.get()));
	}

	// ── Duel helpers ──────────────────────────────────────────────────────────

	/** Register the owning player as this trainer's sole combat target. */
	public void setDuelPlayer(Player player) {
		// The stored value is compared with UUID.toString() in isDuelPlayer. startDuel does not
		// write this key, so setDuelPlayer must also be called or no attacker or target can ever
		// match.
		getPersistentData().m_128359_(DUEL_KEY, player.m_20149_());
	}

	/**
	 * Start the duel: set full HP (from maxHealth attribute), mark active,
	 * target the player and record the duel position on the player.
	 */
	public void startDuel(Player player) {
		// Mark active and remember the target.
		getPersistentData().m_128379_(DUEL_ACTIVE_KEY, true);
		// TARGET_UUID is written here as well as DUEL_KEY but is not read anywhere in this class.
		getPersistentData().m_128359_("TARGET_UUID", player.m_20149_());
		m_21153_(m_21233_());

		m_6710_(player);

		// Record the duel state on the player.
		player.getPersistentData().m_128379_("GojoDuelActive", true);
		// The player keeps a copy of this entity's position when the duel began, along with its
		// UUID string.
		player.getPersistentData().m_128347_("GojoDuelX", this.m_20185_());
		player.getPersistentData().m_128347_("GojoDuelY", this.m_20186_());
		player.getPersistentData().m_128347_("GojoDuelZ", this.m_20189_());
		player.getPersistentData().m_128359_("GojoDuelEntityUUID", this.m_20149_());
		// The last-combat value from m_46467_() is only written when the player's level fails the
		// m_5776_ check, so the client copy never gets it.
		if (!player.m_9236_().m_5776_())
			player.getPersistentData().m_128356_("GojoDuelLastCombat", player.m_9236_().m_46467_());
	}

	/** Returns true while the trainer is actively in a duel. */
	public boolean isDuelActive() {
		return getPersistentData().m_128471_(DUEL_ACTIVE_KEY);
	}

	private boolean isDuelPlayer(UUID uuid) {
		if (uuid == null) return false;
		// Matches by string equality against whatever is stored under DUEL_KEY, so a null UUID is
		// rejected before toString could be called.
		return uuid.toString().equals(getPersistentData().m_128461_(DUEL_KEY));
	}

	/**
	 * Checks three links in order: the source's m_7639_ entity, its m_7640_ entity, then the
	 * m_19749_ owner of that entity when it is a Projectile. For example, an arrow whose source
	 * reports no m_7639_ entity still counts when its own m_19749_ is the duel player.
	 */
	private boolean isFromDuelPlayer(DamageSource source) {
		Entity owner = source.m_7639_();
		if (owner != null && isDuelPlayer(owner.m_20148_())) return true;
		Entity direct = source.m_7640_();
		if (direct != null && isDuelPlayer(direct.m_20148_())) return true;
		if (direct instanceof Projectile projectileEntity) {
			return projectileEntity.m_19749_() != null && isDuelPlayer(projectileEntity.m_19749_().m_20148_());
		}
		return false;
	}

	// ── Combat gates ──────────────────────────────────────────────────────────

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// The source check runs before the active check, and both must pass before super runs. Any
		// other hit returns false and never reaches the parent.
		if (!isFromDuelPlayer(source)) return false;
		if (!isDuelActive()) return false;
		return super.m_6469_(source, amount);
	}

	@Override
	public boolean m_6779_(LivingEntity target) {
		// The three checks run in order: a null target, an inactive duel, then any entity other
		// than the duel player. Each one returns false before super can accept the target.
		if (target == null) return false;
		if (!isDuelActive()) return false;
		if (!isDuelPlayer(target.m_20148_())) return false;
		return super.m_6779_(target);
	}

	@Override
	public void m_6075_() {
		// The orphan check only runs when f_19797_ % 20 equals 1, for example at 1, 21 and 41, so
		// GojoTrainingManager is asked at most once per 20 counts. It also clears the active flag
		// before m_146870_ and returns before super runs.
		if (!m_9236_().m_5776_()
				&& (this.f_19797_ % 20) == 1
				&& GojoTrainingManager.isOrphan(this)) {
			getPersistentData().m_128379_(DUEL_ACTIVE_KEY, false);
			m_146870_();
			return;
		}

		// This runs before super so the AI starts its tick with no target whenever the duel is
		// inactive.
		if (!m_9236_().m_5776_() && !isDuelActive()) {
			// Keep AI ticking, but never let it hold a target outside a duel.
			if (m_5448_() != null) m_6710_(null);
		}

		super.m_6075_();

		if (!m_9236_().m_5776_()) {
			// Written again after every server-side tick, so the flag stays true even if something
			// else clears it between ticks.
			getPersistentData().m_128379_("JJKU_FAME_DONE", true);
		}
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		super.m_142687_(reason);
		// super runs first, then the manager is told only on the m_5776_-false side and only when
		// reason.m_146965_() holds.
		if (!m_9236_().m_5776_() && reason.m_146965_()) GojoTrainingManager.onGojoRemoved(this);
	}

	// ── Despawn ───────────────────────────────────────────────────────────────

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		// Returns false for every distance passed in.
		return false;
	}

	// ── Static ────────────────────────────────────────────────────────────────

	public static void init() {}

	/**
	 * Six attribute values are set on top of Mob.m_21552_()'s base builder. Each m_22268_ call
	 * returns the builder, which is reassigned before the next call.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		AttributeSupplier.Builder builder = Mob.m_21552_();
		builder = builder.m_22268_(Attributes.f_22279_, 0.3D);
		builder = builder.m_22268_(Attributes.f_22276_, 200.0D);
		builder = builder.m_22268_(Attributes.f_22284_, 10.0D);
		builder = builder.m_22268_(Attributes.f_22281_, 12.0D);
		builder = builder.m_22268_(Attributes.f_22277_, 48.0D);
		builder = builder.m_22268_(Attributes.f_22278_, 1.0D);
		return builder;
	}
}
