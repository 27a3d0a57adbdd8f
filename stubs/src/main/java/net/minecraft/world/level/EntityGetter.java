// Stand-in for Minecraft: EntityGetter, with only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
	/** getEntities: the entities in the box but the given one that pass the test; the level lists them (none here). */
	default List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> test) {
		return new ArrayList<>();
	}

	/** getEntities by type test */
	default <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> typeTest, AABB box, Predicate<? super T> test) {
		List<T> found = new ArrayList<>();
		for (Entity e : m_6249_(null, box, EntitySelector.f_20408_)) {
			T t = typeTest.m_141992_(e);
			if (t != null && test.test(t))
				found.add(t);
		}
		return found;
	}

	/** getEntitiesOfClass */
	default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) {
		return m_142425_(EntityTypeTest.m_156916_(type), box, test);
	}

	/** getEntitiesOfClass, with no test */
	default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
		return m_6443_(type, box, EntitySelector.f_20408_);
	}

	/** getEntities, with no test */
	default List<Entity> m_45933_(Entity except, AABB box) {
		return m_6249_(except, box, EntitySelector.f_20408_);
	}

	/** players */
	default List<? extends Player> m_6907_() {
		return new ArrayList<>();
	}

	/** getNearestPlayer: the nearest player within the distance (any distance when it is below 0) that passes the test. */
	default Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> test) {
		Player nearest = null;
		double best = -1.0D;
		for (Player p : m_6907_()) {
			if (test != null && !test.test(p))
				continue;
			double d = p.m_20275_(x, y, z);
			if ((distance < 0.0D || d < distance * distance) && (best == -1.0D || d < best)) {
				best = d;
				nearest = p;
			}
		}
		return nearest;
	}

	/** getNearestPlayer, leaving out the creative and spectator ones when creativePlayers is false */
	default Player m_45924_(double x, double y, double z, double distance, boolean creativePlayers) {
		return m_5788_(x, y, z, distance, creativePlayers ? EntitySelector.f_20408_ : EntitySelector.f_20406_);
	}

	/** getNearestPlayer to an entity */
	default Player m_45930_(Entity entity, double distance) {
		return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, false);
	}

	/** getPlayerByUUID */
	default Player m_46003_(UUID id) {
		for (Player p : m_6907_())
			if (id != null && id.equals(p.m_20148_()))
				return p;
		return null;
	}
}
