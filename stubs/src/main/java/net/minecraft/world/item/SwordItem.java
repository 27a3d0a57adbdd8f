// Stand-in for Minecraft: SwordItem, with only what the mod calls.
package net.minecraft.world.item;

/**
 * Keeps tier durability but drops most sword behaviour.
 */
public class SwordItem extends net.minecraft.world.item.TieredItem {
	private final float attackDamage;

	/**
	 * Attack speed is ignored here; Minecraft turns damage and speed into attribute modifiers.
	 */
	public SwordItem(net.minecraft.world.item.Tier tier, int attackDamage, float attackSpeed, net.minecraft.world.item.Item.Properties properties) {
		super(tier, properties);
		this.attackDamage = attackDamage + tier.m_6631_();
	}

	protected SwordItem() {
		this(Tiers.NETHERITE, 3, -2.4F, new Item.Properties());
	}
	/** use: a sword has none of its own (Item's). */
	public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		return super.m_7203_(level, player, hand);
	}

	public void m_6883_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
	}

	public void m_7373_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level level, java.util.List<net.minecraft.network.chat.Component> lines, net.minecraft.world.item.TooltipFlag flag) {
	}

	public void m_5929_(net.minecraft.world.level.Level world, net.minecraft.world.entity.LivingEntity living, net.minecraft.world.item.ItemStack stack, int remainingUseDuration) {
	}

	public void m_5551_(net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.Level world, net.minecraft.world.entity.LivingEntity living, int timeLeft) {
	}

	public int m_8105_(net.minecraft.world.item.ItemStack stack) {
		return 0;
	}

	public net.minecraft.world.item.UseAnim m_6164_(net.minecraft.world.item.ItemStack stack) {
		return super.m_6164_(stack);
	}

	public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
	}

	/** hurtEnemy: a sword hit counts (true). */
	public boolean m_7579_(net.minecraft.world.item.ItemStack sword, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity attacker) {
		// Minecraft also costs the sword one durability per hit; this stub does not.
		return true;
	}

	public boolean m_5812_(net.minecraft.world.item.ItemStack sword) {
		return false;
	}

	public net.minecraft.network.chat.Component m_7626_(net.minecraft.world.item.ItemStack sword) {
		// Null here; Minecraft returns the item's translated name.
		return null;
	}
}
