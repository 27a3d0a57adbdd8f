// Stand-in for Minecraft: Item, with only what the mod calls.
package net.minecraft.world.item;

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
			return this;
		}

		public net.minecraft.world.item.Item.Properties m_41497_(net.minecraft.world.item.Rarity rarity) {
			return this;
		}

		public net.minecraft.world.item.Item.Properties m_41486_() {
			return this;
		}
	}

	public int m_41459_() {
		return properties.maxStackSize;
	}
	public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
	}

	public net.minecraft.world.InteractionResult m_6880_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
		return null;
	}

	/** use: a plain item does nothing (PASS). */
	public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResultHolder.m_19098_(player.m_21120_(hand));
	}

	public void m_7373_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.Level level, java.util.List<net.minecraft.network.chat.Component> list, net.minecraft.world.item.TooltipFlag flag) {
	}

	public void m_6883_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.Level world, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
	}

	public net.minecraft.world.item.ItemStack m_5922_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.Level world, net.minecraft.world.entity.LivingEntity entity) {
		return null;
	}

	public boolean m_7579_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.LivingEntity sourceentity) {
		return false;
	}

	public float m_8102_(net.minecraft.world.item.ItemStack itemstack, net.minecraft.world.level.block.state.BlockState blockstate) {
		return 0.0F;
	}

	public boolean m_5812_(net.minecraft.world.item.ItemStack itemstack) {
		return false;
	}

	public net.minecraft.world.item.ItemStack m_7968_() {
		return null;
	}

	/** asItem */
	public net.minecraft.world.item.Item m_5456_() {
		return this;
	}

	public net.minecraft.world.item.UseAnim m_6164_(net.minecraft.world.item.ItemStack stack) {
		return net.minecraft.world.item.UseAnim.NONE;
	}

	public int m_8105_(net.minecraft.world.item.ItemStack stack) {
		return 0;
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
