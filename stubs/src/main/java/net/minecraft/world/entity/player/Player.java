// Stand-in for Minecraft: Player, with only what the mod calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
	// Stand-in state: who the player is and what it carries.
	private com.mojang.authlib.GameProfile standInProfile;
	private net.minecraft.world.entity.player.Inventory standInInventory = new net.minecraft.world.entity.player.Inventory(this);

	protected Player() {
	}

	/** Stand-in: a player of the given profile in the level (the UUID is the profile's). */
	protected Player(net.minecraft.world.level.Level level, com.mojang.authlib.GameProfile profile) {
		super(net.minecraft.world.entity.EntityType.f_20532_, level);
		this.standInProfile = profile;
		m_20084_(profile.getId());
		// as Minecraft: the player's own inventory menu, open until another menu opens
		this.f_36095_ = new net.minecraft.world.inventory.InventoryMenu(standInInventory, level != null && !level.m_5776_(), this);
		this.inventoryMenu = this.f_36095_;
		this.f_36096_ = this.f_36095_;
		this.containerMenu = this.f_36095_;
	}

	/** tick: Forge's PlayerTickEvent START, the living tick, then PlayerTickEvent END. */
	@Override
	public void m_8119_() {
		standin.StandInGame.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
		super.m_8119_();
		// the item cooldowns count down, the ticks since the last swing count up; aiStep: the inventory ticks
		standInCooldowns.m_41518_();
		standInAttackStrengthTicker++;
		standInInventory.m_36068_();
		standin.StandInGame.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
	}

	// Forge: the player's item handler (ITEM_HANDLER asked with no side), over its whole inventory.
	private final net.minecraftforge.common.util.LazyOptional<net.minecraftforge.items.IItemHandler> standInItemHandler = net.minecraftforge.common.util.LazyOptional.of(() -> new net.minecraftforge.items.ItemStackHandler(new net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack>(new java.util.AbstractList<>() {
		@Override
		public net.minecraft.world.item.ItemStack get(int slot) {
			return standInInventory.m_8020_(slot);
		}

		@Override
		public net.minecraft.world.item.ItemStack set(int slot, net.minecraft.world.item.ItemStack stack) {
			net.minecraft.world.item.ItemStack old = get(slot);
			standInInventory.m_6836_(slot, stack);
			return old;
		}

		@Override
		public int size() {
			return standInInventory.m_6643_();
		}
	}, net.minecraft.world.item.ItemStack.f_41583_) {
	}));

	/** getCapability: a living player answers ITEM_HANDLER with no side with its inventory; the rest as any entity. */
	@Override
	public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
		if (cap == net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER && side == null && m_6084_())
			return standInItemHandler.cast();
		return super.getCapability(cap, side);
	}

	/** getName: the profile's name. */
	@Override
	public net.minecraft.network.chat.Component m_7755_() {
		return net.minecraft.network.chat.Component.m_237113_(standInProfile == null ? "Player" : standInProfile.getName());
	}

	public net.minecraft.network.chat.Component getName() {
		return m_7755_();
	}

	/** getDisplayName: what Forge's PlayerEvent.NameFormat makes of the name (Forge keeps it until refreshDisplayName; the stand-in asks each time). */
	@Override
	public net.minecraft.network.chat.Component m_5446_() {
		net.minecraftforge.event.entity.player.PlayerEvent.NameFormat event = new net.minecraftforge.event.entity.player.PlayerEvent.NameFormat(this, m_7755_());
		standin.StandInGame.post(event);
		return event.getDisplayname();
	}

	/** getItemBySlot: the hands are the selected hotbar slot and the offhand slot, the armor the inventory's armor. */
	@Override
	public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
		switch (slot) {
		case MAINHAND:
			return standInInventory.m_36056_();
		case OFFHAND:
			return standInInventory.f_35976_.get(0);
		case FEET:
			return standInInventory.f_35975_.get(0);
		case LEGS:
			return standInInventory.f_35975_.get(1);
		case CHEST:
			return standInInventory.f_35975_.get(2);
		default:
			return standInInventory.f_35975_.get(3);
		}
	}

	/** setItemSlot */
	@Override
	public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
		switch (slot) {
		case MAINHAND:
			standInInventory.f_35974_.set(standInInventory.f_35977_, stack);
			break;
		case OFFHAND:
			standInInventory.f_35976_.set(0, stack);
			break;
		case FEET:
			standInInventory.f_35975_.set(0, stack);
			break;
		case LEGS:
			standInInventory.f_35975_.set(1, stack);
			break;
		case CHEST:
			standInInventory.f_35975_.set(2, stack);
			break;
		default:
			standInInventory.f_35975_.set(3, stack);
		}
	}
	/** The player's drops on death: everything in its inventory, which is emptied (the stand-in has no keepInventory rule). */
	@Override
	protected java.util.List<net.minecraft.world.entity.item.ItemEntity> standInDeathDrops() {
		java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
		for (int i = 0; i < standInInventory.m_6643_(); i++) {
			net.minecraft.world.item.ItemStack stack = standInInventory.m_8020_(i);
			if (!stack.m_41619_()) {
				drops.add(new net.minecraft.world.entity.item.ItemEntity(level, m_20185_(), m_20186_() + 1.3D, m_20189_(), stack));
				standInInventory.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
			}
		}
		return drops;
	}

	/** getGameProfile */
	public com.mojang.authlib.GameProfile m_36316_() {
		return standInProfile;
	}

	public com.mojang.authlib.GameProfile getGameProfile() {
		return m_36316_();
	}

	public boolean m_20077_() {
		return false;
	}

	public boolean m_6147_() {
		return false;
	}

	public boolean m_21255_() {
		return false;
	}

	public boolean m_7500_() {
		return false;
	}

	/** getInventory */
	public net.minecraft.world.entity.player.Inventory m_150109_() {
		return standInInventory;
	}

	/** addAdditionalSaveData: the player's saved data keeps his inventory and selected slot. */
	@Override
	protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128365_("Inventory", standInInventory.m_36026_(new net.minecraft.nbt.ListTag()));
		tag.m_128405_("SelectedItemSlot", standInInventory.f_35977_);
	}

	/** readAdditionalSaveData: the inventory and selected slot that addAdditionalSaveData wrote. */
	@Override
	protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
		super.m_7378_(tag);
		standInInventory.m_36035_(tag.m_128437_("Inventory", 10));
		standInInventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
	}

	private final net.minecraft.world.entity.player.Abilities standInAbilities = new net.minecraft.world.entity.player.Abilities();
	private final net.minecraft.world.item.ItemCooldowns standInCooldowns = new net.minecraft.world.item.ItemCooldowns();
	private final net.minecraft.world.food.FoodData standInFoodData = new net.minecraft.world.food.FoodData();

	/** getAbilities */
	public net.minecraft.world.entity.player.Abilities m_150110_() {
		return standInAbilities;
	}

	/** getCooldowns (the player's tick counts them down) */
	public net.minecraft.world.item.ItemCooldowns m_36335_() {
		return standInCooldowns;
	}

	/** getFoodData */
	public net.minecraft.world.food.FoodData m_36324_() {
		return standInFoodData;
	}

	public net.minecraft.world.entity.player.Inventory getInventory() {
		return m_150109_();
	}

	/** getItemInHand */
	public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand interactionHand) {
		return m_6844_(interactionHand == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
	}

	/** hasPermissions */
	public boolean m_20310_(int permissionLevel) {
		return m_8088_() >= permissionLevel;
	}

	public boolean m_146890_() {
		return false;
	}

	public void displayClientMessage(net.minecraft.network.chat.Component component, boolean actionBar) {
		m_5661_(component, actionBar);
	}

	/** drop: the stack falls as an item entity from the player's eyes (nothing for an empty stack). */
	public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack itemStack, boolean bValue) {
		if (itemStack.m_41619_())
			return null;
		net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), itemStack);
		m_9236_().m_7967_(item);
		return item;
	}

	private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();

	/** getEnderChestInventory */
	public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() {
		return enderChest;
	}

	public boolean m_6060_() {
		return false;
	}

	public void m_21011_(net.minecraft.world.InteractionHand interactionHand, boolean bValue) {
	}

	/** closeContainer: back to the player's own inventory menu. */
	public void m_6915_() {
		f_36096_ = f_36095_;
		containerMenu = f_36095_;
	}

	public void drop(net.minecraft.world.item.ItemStack itemStack, boolean bValue) {
	}

	public void m_6672_(net.minecraft.world.InteractionHand interactionHand) {
		super.m_6672_(interactionHand);
	}

	/** canEat: invulnerable, food that can always be eaten, or a food level under 20. */
	public boolean m_36391_(boolean canAlwaysEat) {
		return m_150110_().f_35934_ || canAlwaysEat || m_36324_().m_38702_() < 20;
	}

	/** eat: the food fills the food level and saturation, then the stack goes down (LivingEntity.eat). */
	@Override
	public net.minecraft.world.item.ItemStack m_5584_(net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack) {
		net.minecraft.world.food.FoodProperties food = stack.m_41619_() ? null : stack.m_41720_().m_41473_();
		if (food != null)
			m_36324_().m_38707_(food.m_38744_(), food.m_38745_());
		return super.m_5584_(level, stack);
	}

	public void closeContainer() {
		m_6915_();
	}

	// Stand-in state: the ticks since the last swing (attackStrengthTicker), counted by the player's tick.
	private int standInAttackStrengthTicker;

	/** getAttackStrengthScale: the ticks since the last swing, with the part of a tick given, over the attack delay (20 / attack speed), within 0..1. */
	public float getAttackStrengthScale(float partialTick) {
		float delay = (float) (20.0D / m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22283_));
		return net.minecraft.util.Mth.m_14036_((standInAttackStrengthTicker + partialTick) / delay, 0.0F, 1.0F);
	}

	/** resetAttackStrengthTicker: a swing starts the count again. */
	public void m_36334_() {
		standInAttackStrengthTicker = 0;
	}

	public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.world.effect.MobEffect mobEffect) {
		return m_21124_(mobEffect);
	}
	public void revive() {
		super.revive();
	}

	/** displayClientMessage: chat, or the action bar when the flag is set (server and client players show it). */
	public void m_5661_(net.minecraft.network.chat.Component component, boolean bValue) {
	}

	/** sendSystemMessage */
	public void m_213846_(net.minecraft.network.chat.MutableComponent mutableComponent) {
		m_213846_((net.minecraft.network.chat.Component) mutableComponent);
	}

	/** containerMenu: the menu open now (the stand-in keeps containerMenu the same where it sets it). */
	public net.minecraft.world.inventory.AbstractContainerMenu f_36096_;

	public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

	/** inventoryMenu */
	public net.minecraft.world.inventory.AbstractContainerMenu f_36095_;

	public net.minecraft.world.inventory.AbstractContainerMenu inventoryMenu;
	/** sendSystemMessage (readable name; hands on to m_213846_) */
	public void sendSystemMessage(net.minecraft.network.chat.Component component) {
		m_213846_(component);
	}
}
