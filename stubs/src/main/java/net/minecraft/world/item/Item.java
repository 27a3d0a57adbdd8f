// Stand-in for Minecraft: Item, with only what the mod calls.
package net.minecraft.world.item;

/**
 * Gives plain items Minecraft's food use, but several hooks return fixed values unlike the game.
 */
public class Item implements net.minecraft.world.level.ItemLike,net.minecraft.world.flag.FeatureElement {
	protected final Properties properties;

	protected Item() {
		this(new Properties());
	}

	public Item(Properties properties) {
		this.properties = properties;
	}

	public static class Properties {
		int maxStackSize = 64;
		int maxDamage;
		net.minecraft.world.food.FoodProperties foodProperties;

		public Properties() {
		}

		public Properties m_41487_(int size) {
			this.maxStackSize = size;
			return this;
		}

		/** defaultDurability */
		public Properties m_41499_(int damage) {
			return this.maxDamage == 0 ? m_41503_(damage) : this;
		}

		public Properties m_41503_(int damage) {
			this.maxDamage = damage;
			this.maxStackSize = 1;
			return this;
		}
		/** food */
		public net.minecraft.world.item.Item.Properties m_41489_(net.minecraft.world.food.FoodProperties food) {
			this.foodProperties = food;
			return this;
		}

		/**
		 * Rarity is dropped here; Minecraft stores it for the item's name colour.
		 */
		public net.minecraft.world.item.Item.Properties m_41497_(net.minecraft.world.item.Rarity rarity) {
			return this;
		}

		/**
		 * Does nothing here; Minecraft marks the item fire resistant.
		 */
		public net.minecraft.world.item.Item.Properties m_41486_() {
			return this;
		}
	}

	public int m_41459_() {
		return properties.maxStackSize;
	}
	public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
	}

	/** interactLivingEntity: a plain item does nothing to the entity (PASS). */
	public net.minecraft.world.InteractionResult m_6880_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** use: food starts being eaten when the player can eat it (CONSUME, else FAIL); any other plain item does nothing (PASS). */
	public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		net.minecraft.world.item.ItemStack stack = player.m_21120_(hand);
		if (m_41472_()) {
			if (!player.m_36391_(m_41473_().m_38747_()))
				return net.minecraft.world.InteractionResultHolder.m_19100_(stack);
			player.m_6672_(hand);
			return net.minecraft.world.InteractionResultHolder.m_19096_(stack);
		}
		return net.minecraft.world.InteractionResultHolder.m_19098_(stack);
	}

	/** isEdible */
	public boolean m_41472_() {
		return properties.foodProperties != null;
	}

	/** getFoodProperties */
	public net.minecraft.world.food.FoodProperties m_41473_() {
		return properties.foodProperties;
	}

	/** releaseUsing: a plain item does nothing when the use button is let go. */
	public void m_5551_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity living, int timeLeft) {
	}

	public void m_7373_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.Level level, java.util.List<net.minecraft.network.chat.Component> list, net.minecraft.world.item.TooltipFlag flag) {
	}

	public void m_6883_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.Level world, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
	}

	/** finishUsingItem: food is eaten (LivingEntity.eat); any other item comes back as it was. */
	public net.minecraft.world.item.ItemStack m_5922_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.Level world, net.minecraft.world.entity.LivingEntity entity) {
		return m_41472_() ? entity.m_5584_(world, itemstack) : itemstack;
	}

	public boolean m_7579_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.LivingEntity sourceentity) {
		return false;
	}

	public float m_8102_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.block.state.BlockState blockstate) {
		// Always 0 here; Minecraft's base item gives 1.
		return 0.0F;
	}

	public boolean m_5812_(net.minecraft.world.item.ItemStack itemstack) {
		// Always false here; Minecraft makes any enchanted stack glint.
		return false;
	}

	/** getDefaultInstance: a stack of one */
	public net.minecraft.world.item.ItemStack m_7968_() {
		return new net.minecraft.world.item.ItemStack(this);
	}

	/** asItem */
	public net.minecraft.world.item.Item m_5456_() {
		return this;
	}

	public net.minecraft.world.item.UseAnim m_6164_(net.minecraft.world.item.ItemStack stack) {
		return m_41472_() ? net.minecraft.world.item.UseAnim.EAT : net.minecraft.world.item.UseAnim.NONE;
	}

	/** getUseDuration: 32 ticks for food, else 0 (no use). */
	public int m_8105_(net.minecraft.world.item.ItemStack stack) {
		// Fast food still takes 32 ticks here; Minecraft gives it 16.
		return m_41472_() ? 32 : 0;
	}

	public void m_5929_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity living, net.minecraft.world.item.ItemStack stack, int remainingUseDuration) {
	}

	public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(net.minecraft.world.item.ItemStack stack, net.minecraft.nbt.CompoundTag nbt) {
		return null;
	}

	public net.minecraft.nbt.CompoundTag getShareTag(net.minecraft.world.item.ItemStack stack) {
		return stack.m_41783_();
	}

	public void readShareTag(net.minecraft.world.item.ItemStack stack, net.minecraft.nbt.CompoundTag nbt) {
	}

	/** getDescriptionId */
	public String m_5524_() {
		net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
		return key == null ? "item.unregistered" : "item." + key.m_135827_() + "." + key.m_135815_();
	}

	/** getDescription */
	public net.minecraft.network.chat.Component m_41466_() {
		return net.minecraft.network.chat.Component.m_237115_(m_5524_());
	}

	public net.minecraft.network.chat.Component getDescription() {
		return m_41466_();
	}
}
