// Stand-in for Minecraft: EntityType, with only what the mod calls.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Keeps each entity type's factory, category and size, and uses them to build types, create
 * entities and spawn them into a level.
 */
public class EntityType<T extends Entity> implements net.minecraft.world.flag.FeatureElement, net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final EntityDimensions dimensions;
	private final boolean fireImmune;
	private String id;

	public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune) {
		this.factory = factory;
		this.category = category;
		this.dimensions = dimensions;
		this.fireImmune = fireImmune;
	}

	private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category, float width, float height) {
		EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), false);
		type.id = "minecraft:" + id;
		return type;
	}

	/** HUSK */
	public static final EntityType<net.minecraft.world.entity.monster.Husk> f_20458_ = vanilla("husk", net.minecraft.world.entity.monster.Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
	/** SKELETON */
	public static final EntityType<net.minecraft.world.entity.monster.Skeleton> f_20524_ = vanilla("skeleton", net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
	/** ARROW */
	public static final EntityType<net.minecraft.world.entity.projectile.AbstractArrow> f_20548_ = vanilla("arrow", (t, l) -> null, MobCategory.MISC, 0.5F, 0.5F);
	/** MARKER */
	public static final EntityType<Entity> f_147036_ = vanilla("marker", (t, l) -> null, MobCategory.MISC, 0.0F, 0.0F);
	/** PLAYER */
	public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = vanilla("player", (t, l) -> null, MobCategory.MISC, 0.6F, 1.8F);
	/** PANDA */
	public static final EntityType<net.minecraft.world.entity.animal.Panda> f_20507_ = vanilla("panda", net.minecraft.world.entity.animal.Panda::new, MobCategory.CREATURE, 1.3F, 1.25F);
	/** LIGHTNING_BOLT */
	public static final EntityType<LightningBolt> f_20465_ = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
	/** ITEM_DISPLAY */
	public static final EntityType<Entity> f_20492_ = vanilla("item_display", (t, l) -> null, MobCategory.MISC, 0.0F, 0.0F);
	/** HORSE */
	public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = vanilla("horse", net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);
	/** FALLING_BLOCK */
	public static final EntityType<net.minecraft.world.entity.item.FallingBlockEntity> f_20450_ = vanilla("falling_block", net.minecraft.world.entity.item.FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);

	public static final EntityType<net.minecraft.world.entity.monster.Husk> HUSK = f_20458_;
	/** ITEM */
	public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = vanilla("item", (t, l) -> null, MobCategory.MISC, 0.25F, 0.25F);

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
		private boolean fireImmune;

		protected Builder(EntityFactory<T> factory, MobCategory category) {
			this.factory = factory;
			this.category = category;
		}

		/** of */
		public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory, category);
		}

		/** sized */
		public Builder<T> m_20699_(float width, float height) {
			this.dimensions = EntityDimensions.m_20395_(width, height);
			return this;
		}

		/**
		 * This setter and the three after it ignore their argument and return the builder
		 * unchanged in this stub, unlike Forge's builder, which keeps each value for how the
		 * entity is tracked, synced and made on the client.
		 */
		public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
			return this;
		}

		public Builder<T> setTrackingRange(int range) {
			return this;
		}

		public Builder<T> setUpdateInterval(int interval) {
			return this;
		}

		public Builder<T> setCustomClientFactory(BiFunction<net.minecraftforge.network.PlayMessages.SpawnEntity, Level, T> factory) {
			return this;
		}

		/** build */
		public EntityType<T> m_20712_(String id) {
			EntityType<T> type = new EntityType<>(factory, category, dimensions, fireImmune);
			type.id = id;
			return type;
		}
	}

	public interface EntityFactory<T extends Entity> {
		T m_20721_(EntityType<T> type, Level level);
	}

	/** create */
	public T m_20615_(Level level) {
		return factory == null ? null : factory.m_20721_(this, level);
	}

	public T create(Level level) {
		return m_20615_(level);
	}

	/** getCategory */
	public MobCategory m_20674_() {
		return category;
	}

	/** is(TagKey): the stand-in game has no tag contents. */
	public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) {
		return false;
	}

	/** toShortString */
	public String m_147048_() {
		ResourceLocation key = m_20613_(this);
		return key == null ? String.valueOf(id) : key.m_135815_();
	}

	/** getDimensions */
	public EntityDimensions m_20680_() {
		return dimensions;
	}

	/** getKey */
	public static ResourceLocation m_20613_(EntityType<?> type) {
		return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
	}

	/** loadEntityRecursive: the stand-in game loads no saved entities. */
	public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
		return null;
	}

	/** spawn: makes the entity at the block and adds it to the level. */
	public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
		return m_262451_(level, null, null, pos, reason, false, false);
	}

	public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
		return m_262496_(level, pos, reason);
	}

	/** spawn, with a saved tag and a hook to run before adding */
	public T m_262451_(ServerLevel level, CompoundTag tag, Consumer<T> beforeAdding, BlockPos pos, MobSpawnType reason, boolean alignPosition, boolean invertY) {
		T entity = m_20615_(level);
		if (entity == null)
			return null;
		// The yaw is always 0 here, and alignPosition, invertY and the tag's entity data are not
		// applied. In the game the yaw is random, alignPosition can raise the entity by the
		// block's collision height, and the tag's EntityTag data is copied onto the entity.
		entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
		// As in Forge: a mob is finalized (MobSpawnEvent.FinalizeSpawn, then its finalizeSpawn) before it is added.
		if (entity instanceof Mob mob)
			net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), reason, null, tag);
		if (beforeAdding != null)
			beforeAdding.accept(entity);
		level.m_7967_(entity);
		return entity;
	}

	/** getAABB: the type's box standing at the point. */
	public AABB m_20585_(double x, double y, double z) {
		float half = dimensions.f_20377_ / 2.0F;
		return new AABB(x - half, y, z - half, x + half, y + dimensions.f_20378_, z + half);
	}

	public AABB getAABB(double x, double y, double z) {
		return m_20585_(x, y, z);
	}

	/** getDescription */
	public Component m_20676_() {
		return Component.m_237115_(m_20675_());
	}

	/** getDescriptionId */
	public String m_20675_() {
		ResourceLocation key = m_20613_(this);
		return key == null ? "entity." + id : "entity." + key.m_135827_() + "." + key.m_135815_();
	}

	@Override
	public T m_141992_(Entity entity) {
		return entity != null && entity.m_6095_() == this ? (T) entity : null;
	}

	@Override
	public Class<? extends Entity> m_142225_() {
		return Entity.class;
	}

	@Override
	public String toString() {
		return "EntityType[" + id + "]";
	}

	public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
		return m_204039_(tag);
	}
}
