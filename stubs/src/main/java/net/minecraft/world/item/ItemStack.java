// Stand-in for Minecraft: ItemStack, with only what the mod calls.
package net.minecraft.world.item;

public final class ItemStack implements net.minecraftforge.common.capabilities.ICapabilityProvider {
	/** EMPTY. */
	public static final ItemStack f_41583_ = new ItemStack();

	// Stand-in state: the item (null for EMPTY), how many, and the tag.
	private Item standInItem;
	private int standInCount;
	private net.minecraft.nbt.CompoundTag standInTag;

	protected ItemStack() {
	}

	/** Stand-in: the item of an ItemLike (an Item, or a RegistryObject or block that gives one). */
	private static Item standInItemOf(Object like) {
		if (like instanceof Item item)
			return item;
		if (like instanceof java.util.function.Supplier<?> s && s.get() instanceof Item item)
			return item;
		return null;
	}

	@Override
	public String toString() {
		return standInCount + " " + (standInItem == null ? "air" : String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(standInItem)));
	}

	/** save: writes this stack into the tag and returns it. */
	public net.minecraft.nbt.CompoundTag m_41739_(net.minecraft.nbt.CompoundTag tag) {
		net.minecraft.resources.ResourceLocation id = standInItem == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(standInItem);
		tag.m_128359_("id", id == null ? "minecraft:air" : id.toString());
		tag.m_128344_("Count", (byte) standInCount);
		if (standInTag != null)
			tag.m_128365_("tag", standInTag.m_6426_());
		net.minecraft.nbt.Tag caps = standInCapsTag();
		if (caps != null)
			tag.m_128365_("ForgeCaps", caps);
		return tag;
	}

	/** of: the stack saved in the tag (its item id, count and tag); EMPTY when the item is unknown. */
	public static ItemStack m_41712_(net.minecraft.nbt.CompoundTag tag) {
		String id = tag.m_128461_("id");
		Item item = id.isEmpty() ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(id));
		if (item == null)
			return new ItemStack();
		ItemStack stack = new ItemStack();
		stack.standInItem = item;
		stack.standInCount = tag.m_128445_("Count");
		if (tag.m_128425_("tag", 10))
			stack.standInTag = tag.m_128469_("tag").m_6426_();
		if (tag.m_128441_("ForgeCaps"))
			stack.standInCapsTag = tag.m_128423_("ForgeCaps");
		return stack;
	}
	/** isEmpty */
	public boolean m_41619_() {
		return this == f_41583_ || standInItem == null || standInCount <= 0;
	}

	/** getItem: null stands for air. */
	public net.minecraft.world.item.Item m_41720_() {
		return m_41619_() ? null : standInItem;
	}

	/** getCount */
	public int m_41613_() {
		return m_41619_() ? 0 : standInCount;
	}

	public ItemStack(Object item) {
		this.standInItem = standInItemOf(item);
		this.standInCount = 1;
	}

	/** getOrCreateTag */
	public net.minecraft.nbt.CompoundTag m_41784_() {
		if (standInTag == null)
			standInTag = new net.minecraft.nbt.CompoundTag();
		return standInTag;
	}

	/** copy */
	public net.minecraft.world.item.ItemStack m_41777_() {
		if (m_41619_())
			return f_41583_;
		ItemStack copy = new ItemStack(standInItem, standInCount);
		copy.standInTag = standInTag == null ? null : standInTag.m_6426_();
		copy.standInCapsTag = standInCapsTag();
		return copy;
	}

	/** hasTag */
	public boolean m_41782_() {
		return standInTag != null;
	}

	/** getTag: null when there is none. */
	public net.minecraft.nbt.CompoundTag m_41783_() {
		return standInTag;
	}

	public static boolean m_41728_(net.minecraft.world.item.ItemStack itemStack, net.minecraft.world.item.ItemStack itemStack2) {
		return false;
	}

	public ItemStack(net.minecraft.world.level.ItemLike itemLike, int count) {
		this.standInItem = standInItemOf(itemLike);
		this.standInCount = count;
	}

	public static final net.minecraft.world.item.ItemStack EMPTY = f_41583_;

	public net.minecraft.world.item.ItemStack copy() {
		return m_41777_();
	}

	public net.minecraft.world.item.Item getItem() {
		return m_41720_();
	}

	/** setTag */
	public void m_41751_(net.minecraft.nbt.CompoundTag compoundTag) {
		standInTag = compoundTag;
	}

	/** setCount */
	public void m_41764_(int count) {
		if (this != f_41583_)
			standInCount = count;
	}

	/** isSameItemSameTags */
	public static boolean m_150942_(net.minecraft.world.item.ItemStack itemStack, net.minecraft.world.item.ItemStack itemStack2) {
		if (itemStack.m_41619_() || itemStack2.m_41619_())
			return itemStack.m_41619_() && itemStack2.m_41619_();
		return itemStack.m_41720_() == itemStack2.m_41720_() && java.util.Objects.equals(itemStack.m_41783_(), itemStack2.m_41783_());
	}

	/** isStackable */
	public boolean m_41753_() {
		return m_41741_() > 1;
	}

	/** getMaxStackSize */
	public int m_41741_() {
		return m_41619_() ? 64 : standInItem.m_41459_();
	}

	/** shrink */
	public void m_41774_(int decrement) {
		m_41764_(standInCount - decrement);
	}

	/** is */
	public boolean m_150930_(net.minecraft.world.item.Item item) {
		return !m_41619_() && standInItem == item;
	}

	public void setCount(int count) {
		m_41764_(count);
	}

	public net.minecraft.nbt.CompoundTag getOrCreateTag() {
		return m_41784_();
	}

	public boolean hasTag() {
		return m_41782_();
	}

	public net.minecraft.nbt.CompoundTag getTag() {
		return m_41783_();
	}

	/** getHoverName: the item's translated name (item.NAMESPACE.PATH). */
	public net.minecraft.network.chat.Component m_41786_() {
		if (m_41619_())
			return net.minecraft.network.chat.Component.m_237115_("block.minecraft.air");
		net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(standInItem);
		return net.minecraft.network.chat.Component.m_237115_(id == null ? "item.unknown" : "item." + id.m_135827_() + "." + id.m_135815_());
	}

	public net.minecraft.network.chat.Component getHoverName() {
		return m_41786_();
	}

	/** getDisplayName: the hover name in brackets. */
	public net.minecraft.network.chat.Component m_41611_() {
		return net.minecraft.network.chat.Component.m_237113_("[").m_7220_(m_41786_()).m_130946_("]");
	}

	public boolean isEmpty() {
		return m_41619_();
	}

	public void shrink(int decrement) {
		m_41774_(decrement);
	}

	/** copyWithCount */
	public net.minecraft.world.item.ItemStack m_255036_(int count) {
		if (m_41619_())
			return f_41583_;
		net.minecraft.world.item.ItemStack copy = m_41777_();
		copy.m_41764_(count);
		return copy;
	}

	/** getDamageValue */
	public int m_41776_() {
		return m_41782_() ? m_41783_().m_128451_("Damage") : 0;
	}

	public void m_41714_(net.minecraft.network.chat.MutableComponent mutableComponent) {
	}

	public boolean m_41763_() {
		return false;
	}

	/** hurtAndBreak */
	public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int amount, T entity, java.util.function.Consumer<T> onBroken) {
	}

	/** getUseDuration */
	public int m_41779_() {
		return m_41619_() ? 0 : m_41720_().m_8105_(this);
	}

	/** onUseTick */
	public void m_41731_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity living, int remaining) {
		if (!m_41619_())
			m_41720_().m_5929_(level, living, this, remaining);
	}

	/** finishUsingItem */
	public net.minecraft.world.item.ItemStack m_41671_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity living) {
		return m_41619_() ? this : m_41720_().m_5922_(this, level, living);
	}

	/** releaseUsing */
	public void m_41674_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity living, int timeLeft) {
		if (!m_41619_())
			m_41720_().m_5551_(this, level, living, timeLeft);
	}

	/** enchant: the enchantment's id and level go into the stack's Enchantments list, as the game keeps them. */
	public void m_41663_(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
		net.minecraft.nbt.CompoundTag tag = m_41784_();
		if (!tag.m_128425_("Enchantments", 9))
			tag.m_128365_("Enchantments", new net.minecraft.nbt.ListTag());
		net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
		entry.m_128359_("id", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(enchantment)));
		entry.m_128405_("lvl", level);
		tag.m_128437_("Enchantments", 10).add(entry);
	}
	/** is(TagKey): the stand-in game has no tag contents. */
	public boolean m_204117_(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
		return false;
	}

	/** split: takes up to the amount off this stack into a new one. */
	public net.minecraft.world.item.ItemStack m_41620_(int amount) {
		int n = Math.min(amount, m_41613_());
		net.minecraft.world.item.ItemStack part = m_41777_();
		part.m_41764_(n);
		m_41774_(n);
		return part;
	}

	/** setDamageValue */
	public void m_41721_(int damage) {
		m_41784_().m_128405_("Damage", Math.max(0, damage));
	}

	// Forge: a stack's capabilities come from its item's initCapabilities, made on first use.
	private net.minecraftforge.common.capabilities.ICapabilityProvider standInCapabilities;
	private boolean standInCapabilitiesMade;
	/** Forge: the saved data of the stack's capabilities ("ForgeCaps"), given to them when they are made. */
	private net.minecraft.nbt.Tag standInCapsTag;

	/** The capabilities' data as saved and copied with the stack: their own when made and serializable, else what was loaded. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private net.minecraft.nbt.Tag standInCapsTag() {
		if (standInCapabilities instanceof net.minecraftforge.common.util.INBTSerializable serializable)
			return serializable.serializeNBT().m_6426_();
		return standInCapsTag == null ? null : standInCapsTag.m_6426_();
	}

	@Override
	public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
		if (!standInCapabilitiesMade) {
			standInCapabilitiesMade = true;
			standInCapabilities = m_41619_() ? null : m_41720_().initCapabilities(this, null);
			if (standInCapabilities instanceof net.minecraftforge.common.util.INBTSerializable serializable && standInCapsTag != null)
				serializable.deserializeNBT(standInCapsTag);
		}
		return standInCapabilities == null ? net.minecraftforge.common.util.LazyOptional.empty() : standInCapabilities.getCapability(cap, side);
	}

	public boolean is(net.minecraft.world.item.Item item) {
		return m_150930_(item);
	}
}
