package com.fensafen.jujutsucraftaddon.entity;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModParticleTypes;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;

import javax.annotation.Nonnull;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PlayMessages;
import net.minecraftforge.registries.RegistryObject;

/**
 * Proyectil usado por la skill Clon Gun.
 *
 * Características:
 *  - Sin gravedad (vuela recto).
 *  - Sin IFrames en impacto (varios proyectiles pueden golpear al mismo target).
 *  - Tiene el ítem renderizable de Human Stock.
 *  - Partículas MAHITO_BULLET y CURSED_POWER_MAHITO en vuelo.
 *  - On hit / on ground impact:
 *      * Spawnea un Transfigured Human.
 *      * El Human "se parea" (OWNER_UUID/friend_num) con el caster.
 *      * Si fue impacto en una entidad viva, el Human recibe esa entidad
 *        como target (setTarget).
 *      * Particulas de impacto + sonido vanilla + sonido itadori_vs_mahito.
 *  - Vida máxima 80 ticks en vuelo.
 */
public class MahitoHumanBulletEntity extends AbstractArrow implements ItemSupplier {

	/**
	 * Shared by every bullet. A race between threads at worst builds two equivalent stacks, and
	 * the last write wins.
	 */
	private static volatile ItemStack PROJECTILE_ITEM_CACHE = null;

	/**
	 * Resolucion lazy del item Human Stock, cacheada tras la primera llamada.
	 *
	 * Fallback: si por alguna razon el item no esta registrado, devolvemos
	 * un ItemStack.EMPTY en vez de crashear el render.
	 */
	public static ItemStack projectileItem() {
		ItemStack cached = PROJECTILE_ITEM_CACHE;
		if (cached != null) return cached;
		Item item = null;
		RegistryObject<Item> ro = JujutsucraftModItems.HUMAN_STOCK;
		if (ro != null && ro.isPresent()) item = ro.get();
		ItemStack fresh = (item != null) ? new ItemStack(item) : ItemStack.f_41583_;
		// Stored even when it is EMPTY, so a first call made before HUMAN_STOCK is present keeps
		// returning EMPTY afterwards.
		PROJECTILE_ITEM_CACHE = fresh;
		return fresh;
	}

	/** Skill key usado para resolver el multiplicador de daño. */
	private static final String ABILITY_ID = "mahito_clone_gun";

	/**
	 * Daño base del proyectil. Daño real aplicado =
	 * BULLET_HIT_DAMAGE * GameChangeManager.getDamageMult(ABILITY_ID).
	 */
	private static final float BULLET_HIT_DAMAGE = 10f;

	/** Vida maxima en vuelo antes de auto-explotar. */
	private static final int MAX_FLIGHT_TICKS = 80;

	private int aliveTicks = 0;

	/**
	 * The spawn packet is ignored; the type always comes from the registry.
	 */
	public MahitoHumanBulletEntity(PlayMessages.SpawnEntity packet, Level world) {
		super(JujutsucraftaddonModEntities.MAHITO_HUMAN_BULLET.get(), world);
	}

	public MahitoHumanBulletEntity(EntityType<? extends MahitoHumanBulletEntity> type, Level world) {
		super(type, world);
	}

	public MahitoHumanBulletEntity(EntityType<? extends MahitoHumanBulletEntity> type, double x, double y, double z, Level world) {
		super(type, x, y, z, world);
	}

	public MahitoHumanBulletEntity(EntityType<? extends MahitoHumanBulletEntity> type, LivingEntity shooter, Level world) {
		super(type, shooter, world);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Item renderizado del proyectil (ItemSupplier).
	 */
	@OnlyIn(Dist.CLIENT)
	@Override
	public ItemStack m_7846_() {
		return projectileItem();
	}

	/**
	 * Item de pickup del proyectil (el pickup queda deshabilitado en shoot).
	 */
	@Override
	protected ItemStack m_7941_() {
		return projectileItem();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Counted in memory only and starting at 0 for every instance.
		aliveTicks++;

		// Particulas en vuelo cada 2 ticks.
		if (this.m_9236_() instanceof ServerLevel sl) {
			if (aliveTicks % 2 == 0) {
				sl.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.MAHITO_BULLET.get()),
						this.m_20185_(), this.m_20186_(), this.m_20189_(),
						1, 0.0D, 0.0D, 0.0D, 0.0D);
				// Estela CursedPowerMahito.
				sl.m_8767_((SimpleParticleType) (JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get()),
						this.m_20185_(), this.m_20186_(), this.m_20189_(),
						1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
		}

		// Aterriza al tocar suelo o al agotar la vida en vuelo.
		if (this.f_36703_) {
			handleLanding();
		} else if (aliveTicks > MAX_FLIGHT_TICKS) {
			handleLanding();
		}
	}

	/**
	 * El proyectil aterriza o se agota SIN haber pegado un mob. Spawnea el
	 * Transfigured Human en su posicion (sin target).
	 */
	private void handleLanding() {
		if (this.m_9236_() instanceof ServerLevel sl) {
			spawnTransfiguredHuman(sl, this.m_20182_(), null);
		}
		this.m_146870_();
	}

	@Override
	protected void m_5790_(@Nonnull EntityHitResult result) {
		Entity hit = result.m_82443_();
		Entity owner = this.m_19749_();
		// A hit on the shooter does nothing at all: no damage, no spawn, and the projectile is not
		// discarded here.
		if (hit == owner) return;

		// Daño aplicado a la entidad. IFrames=0 para multi-hit. El daño
		// escala via GameChangeManager.
		if (hit instanceof LivingEntity living) {
			// This runs before every hit, so several bullets landing on one target in the same
			// tick each deal full damage.
			living.f_19802_ = 0;
			// With the base of 10, a multiplier of 1.5 gives 15 damage per bullet.
			float dmg = BULLET_HIT_DAMAGE * GameChangeManager.getDamageMult(ABILITY_ID);
			if (owner instanceof Player p) {
				living.m_6469_(this.m_9236_().m_269111_().m_269075_(p), dmg);
			} else if (owner instanceof LivingEntity le2) {
				living.m_6469_(this.m_9236_().m_269111_().m_269333_(le2), dmg);
			} else {
				living.m_6469_(this.m_9236_().m_269111_().m_269264_(), dmg);
			}
		}

		// Spawnea el Human + par activo + setTarget a la entidad impactada.
		if (this.m_9236_() instanceof ServerLevel sl) {
			// Only living entities become the Human's target. Other entities still get a Human
			// spawned, just without a target.
			LivingEntity target = hit instanceof LivingEntity le ? le : null;
			spawnTransfiguredHuman(sl, this.m_20182_(), target);
		}

		this.m_146870_();
	}

	@Override
	protected void m_8060_(@Nonnull BlockHitResult result) {
		if (this.m_9236_() instanceof ServerLevel sl) {
			// Spawnea el Human ligeramente por encima del impacto para evitar
			// enterrarlo en el bloque.
			Vec3 above = result.m_82450_().m_82520_(result.m_82434_().m_122436_().m_123341_() * 0.1,
					result.m_82434_().m_122436_().m_123342_() * 0.1,
					result.m_82434_().m_122436_().m_123343_() * 0.1);
			spawnTransfiguredHuman(sl, above, null);
		}
		this.m_146870_();
	}

	/**
	 * Spawn el Transfigured Human y "lo emparenta" con el owner del proyectil
	 * (OWNER_UUID + friend_num). Si el spawn falla, reintenta mas arriba y
	 * luego junto al owner.
	 */
	private void spawnTransfiguredHuman(ServerLevel sl, Vec3 pos, LivingEntity target) {
		Entity owner = this.m_19749_();
		// Tries four places in order: the impact point, 1 block up, 2 blocks up, then 1 block
		// above the owner. The first that returns an entity wins.
		Entity tf = trySpawn(sl, pos);
		if (tf == null) {
			tf = trySpawn(sl, pos.m_82520_(0, 1, 0));
		}
		if (tf == null) {
			tf = trySpawn(sl, pos.m_82520_(0, 2, 0));
		}
		if (tf == null && owner != null) {
			tf = trySpawn(sl, owner.m_20182_().m_82520_(0, 1, 0));
		}
		if (tf != null) {
			// These tags are written even when there is no owner. OWNER_UUID and friend_num are
			// only written when an owner exists.
			tf.getPersistentData().m_128379_("jjku_mahito_clone_gun_spawn", true);
			if (owner != null) {
				tf.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
				// Stores the owner's entity id as a double. That id only refers to that entity
				// while it stays loaded.
				tf.getPersistentData().m_128347_("friend_num", owner.m_19879_());
				tf.m_146922_(owner.m_146908_());
			}
			if (target != null && tf instanceof Mob mob) {
				mob.m_6710_(target);
			}
		}
		// The effects always play, at the Human's position if one spawned, or at the first
		// attempted point if every attempt failed.
		playImpactFx(sl, tf != null ? tf.m_20182_() : pos);
	}

	private Entity trySpawn(ServerLevel sl, Vec3 pos) {
		try {
			// Catches every Throwable, Errors included. It is logged at debug level only and
			// turned into null, so a failed spawn never reaches the caller.
			return ((EntityType<?>) JujutsucraftModEntities.TRANSFIGURED_HUMAN.get())
					.m_262496_(sl, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), MobSpawnType.MOB_SUMMONED);
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.debug("[ClonGun] TF spawn failed at {}: {}", pos, t.getMessage());
			return null;
		}
	}

	/**
	 * Pop visual + sonido cuando un proyectil del Clon Gun impacta:
	 *   - FlashBang: pop central.
	 *   - MahitoBulletImpact: 6 particulas de impacto.
	 *   - CursedPowerMahito: columna vertical (4 alturas x 3 particulas) y
	 *     anillo de 12 particulas de radio 1 a los pies.
	 * 2 sonidos: vanilla + itadori_vs_mahito.
	 */
	private void playImpactFx(ServerLevel sl, Vec3 pos) {
		// Pop central.
		sl.m_8767_(JujutsucraftaddonModParticleTypes.FLASH_BANG.get(),
				pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
				1, 0.0, 0.0, 0.0, 0.0);
		// 6 particulas de impacto.
		sl.m_8767_(JujutsucraftaddonModParticleTypes.MAHITO_BULLET_IMPACT.get(),
				pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
				6, 0.30, 0.30, 0.30, 0.05);
		// Columna vertical (4 alturas x 3 particulas cada una).
		for (int i = 0; i < 4; i++) {
			double y = pos.f_82480_ + i * 0.5;
			sl.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
					pos.f_82479_, y, pos.f_82481_,
					3, 0.15, 0.05, 0.15, 0.02);
		}
		// Anillo de 12 particulas de radio 1 a los pies.
		for (int i = 0; i < 12; i++) {
			// The angle steps by 30 degrees. i=3 gives an offset of (0, 1), one block along +z.
			double ang = java.lang.Math.PI * 2.0 * i / 12.0;
			double dx = java.lang.Math.cos(ang) * 1.0;
			double dz = java.lang.Math.sin(ang) * 1.0;
			sl.m_8767_(JujutsucraftaddonModParticleTypes.CURSED_POWER_MAHITO.get(),
					pos.f_82479_ + dx, pos.f_82480_ + 0.05, pos.f_82481_ + dz,
					1, dx * 0.1, 0.05, dz * 0.1, 0.02);
		}
		BlockPos bp = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
		// 2 sonidos: vanilla + itadori_vs_mahito.
		sl.m_5594_(null, bp, SoundEvents.f_11913_,
				SoundSource.PLAYERS, 0.5f, 1.4f);
		sl.m_5594_(null, bp,
				JujutsucraftaddonModSounds.ITADORIVSMAHITO.get(),
				SoundSource.PLAYERS, 0.7f, 1.0f);
	}

	/**
	 * Disparar una bala del clon gun desde el shooter. Aplica una
	 * dispersión aleatoria a la dirección de mirada.
	 */
	public static MahitoHumanBulletEntity shoot(Player shooter, double speed, double spread) {
		// Returns null on a client level, so callers must handle null.
		if (!(shooter.m_9236_() instanceof ServerLevel sl)) return null;
		MahitoHumanBulletEntity b = new MahitoHumanBulletEntity(
				JujutsucraftaddonModEntities.MAHITO_HUMAN_BULLET.get(), shooter, sl);
		Vec3 dir = shooter.m_20154_();
		// Desvio uniforme en +-spread (radianes).
		double yawJ = (sl.f_46441_.m_188500_() - 0.5) * 2.0 * spread;
		double pitJ = (sl.f_46441_.m_188500_() - 0.5) * 2.0 * spread;
		double yawR = yawJ, pitR = pitJ;
		double cosY = java.lang.Math.cos(yawR), sinY = java.lang.Math.sin(yawR);
		double sinP = java.lang.Math.sin(pitR);
		// Yaw is a true rotation of x/z about the vertical axis. The pitch jitter adds sin(pitch)
		// to y and then normalizes. With a look of (0,0,1) and yaw 0.1, the new direction is about
		// (-0.0998, 0, 0.995).
		Vec3 newDir = new Vec3(
				dir.f_82479_ * cosY - dir.f_82481_ * sinY,
				dir.f_82480_ + sinP,
				dir.f_82479_ * sinY + dir.f_82481_ * cosY
		).m_82541_();
		b.m_20242_(true);
		b.m_20256_(newDir.m_82490_(speed));
		b.m_5602_(shooter);
		b.m_20225_(true);
		// Pickup is disallowed, so the pickup stack above is never handed out.
		b.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
		b.m_36781_(0);
		b.m_36735_(0);
		sl.m_7967_(b);
		return b;
	}

	@Override
	protected float m_6882_() {
		return 1.0F;
	}
}
