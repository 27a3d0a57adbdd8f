// Stand-in for Forge: PlayerEvent, the base of the events about a player (with login, logout, respawn, clone, dimension change, tracking, name and pickup events).
package net.minecraftforge.event.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends LivingEvent {
	private final Player player;

	public PlayerEvent(Player player) {
		super(player);
		this.player = player;
	}

	@Override
	public Player getEntity() {
		return player;
	}

	/** Posted when a player gets a name shown above its head; the display name may change. */
	public static class NameFormat extends PlayerEvent {
		private final Component username;
		private Component displayname;

		public NameFormat(Player player, Component username) {
			super(player);
			this.username = username;
			this.setDisplayname(username);
		}

		public Component getDisplayname() {
			return displayname;
		}

		public void setDisplayname(Component displayname) {
			this.displayname = displayname;
		}
	}

	/** Posted when a player's name in the tab list is made; null means the default name. */
	public static class TabListNameFormat extends PlayerEvent {
		private Component displayName;

		public TabListNameFormat(Player player) {
			super(player);
		}

		public Component getDisplayName() {
			return displayName;
		}

		public void setDisplayName(Component displayName) {
			this.displayName = displayName;
		}
	}

	/** Posted when a new player object replaces the old one (respawn after death, or return from the End). */
	public static class Clone extends PlayerEvent {
		private final Player original;
		private final boolean wasDeath;

		public Clone(Player _new, Player oldPlayer, boolean wasDeath) {
			super(_new);
			this.original = oldPlayer;
			this.wasDeath = wasDeath;
		}

		public Player getOriginal() {
			return original;
		}

		public boolean isWasDeath() {
			return wasDeath;
		}
	}

	/** Posted when a player starts seeing an entity (the target's data may be sent to the player). */
	public static class StartTracking extends PlayerEvent {
		private final Entity target;

		public StartTracking(Player player, Entity target) {
			super(player);
			this.target = target;
		}

		public Entity getTarget() {
			return target;
		}
	}

	/** Posted after a player picked up an item entity. */
	public static class ItemPickupEvent extends PlayerEvent {
		private final ItemEntity originalEntity;
		private final ItemStack stack;

		public ItemPickupEvent(Player player, ItemEntity entPickedUp, ItemStack stack) {
			super(player);
			this.originalEntity = entPickedUp;
			this.stack = stack;
		}

		public ItemStack getStack() {
			return stack;
		}

	}

	public static class PlayerLoggedInEvent extends PlayerEvent {
		public PlayerLoggedInEvent(Player player) {
			super(player);
		}
	}

	public static class PlayerLoggedOutEvent extends PlayerEvent {
		public PlayerLoggedOutEvent(Player player) {
			super(player);
		}
	}

	public static class PlayerRespawnEvent extends PlayerEvent {
		private final boolean endConquered;

		public PlayerRespawnEvent(Player player, boolean endConquered) {
			super(player);
			this.endConquered = endConquered;
		}

	}

	public static class PlayerChangedDimensionEvent extends PlayerEvent {
		private final ResourceKey<Level> fromDim;
		private final ResourceKey<Level> toDim;

		public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim) {
			super(player);
			this.fromDim = fromDim;
			this.toDim = toDim;
		}

		public ResourceKey<Level> getFrom() {
			return fromDim;
		}

	}
}
