/*
 * Defines a single-stack, fire-resistant GeckoLib sword whose reach depends on a stage number
 * stored in its tag. Every inventory tick rewrites a fixed set of combat values and the current
 * stage's reach into the tag, and sets the stage to 1 when it is missing. The stage accessors
 * clamp any stored value into stages 1 to 5 and use it to index parallel per-stage tables. One
 * animation controller never plays anything on its own and only holds named triggers. Sneak-using
 * the item shows the WIP message on the server side.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.item.renderer.InvertedSpearChainItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.network.GeckoLibNetwork;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class InvertedSpearChainItem extends SwordItem implements GeoItem {
	/**
	 * Tag key for the stage number; it is public so other code can read or set it, and
	 * out-of-range values are clamped whenever they are read.
	 */
	public static final String STAGE_TAG = "TojiChainStage";

	private static final boolean ISOH_CHAIN_WIP = true;
	private static final String CONTROLLER_NAME = "toji_chain_action";
	private static final String WIP_TRANSLATION_KEY = "item.jujutsucraftaddon.inverted_spear_chain.wip";
	/**
	 * The per-stage tables are indexed by stage minus one, and getStage clamps to the animation
	 * table's length, so all of them must keep the same length of five.
	 */
	private static final String[] STAGE_TRANSLATION_KEYS = {
			"item.jujutsucraftaddon.inverted_spear_chain.stage.near",
			"item.jujutsucraftaddon.inverted_spear_chain.stage.mid",
			"item.jujutsucraftaddon.inverted_spear_chain.stage.far",
			"item.jujutsucraftaddon.inverted_spear_chain.stage.very_far",
			"item.jujutsucraftaddon.inverted_spear_chain.stage.maximum"};
	private static final String[] STAGE_ATTACK_ANIMATIONS = {
			"animation.isoh_chain.attack_stage_1_near",
			"animation.isoh_chain.attack_stage_2_mid",
			"animation.isoh_chain.attack_stage_3_far",
			"animation.isoh_chain.attack_stage_4_very_far",
			"animation.isoh_chain.attack_stage_5_maximum"};
	private static final String[] JJC_COMBAT_ANIMATIONS = {
			"animation.isoh_chain.attack",
			"animation.isoh_chain.knockback",
			"animation.isoh_chain.barrage"};
	private static final String SOURCE_ABILITY_ANIMATION = "animation.isoh_chain.ability";
	/**
	 * Reach in blocks for stages 1 to 5; for example, stage 3 reads index 2 and gives 7.0.
	 */
	private static final double[] STAGE_REACH_BLOCKS = {3.0D, 5.0D, 7.0D, 10.0D, 14.0D};
	private static final Tier ISOH_TIER = new Tier() {
		public int m_6609_() {
			return 2031;
		}

		public float m_6624_() {
			return 4.0F;
		}

		public float m_6631_() {
			return 0.0F;
		}

		@Deprecated
		public int m_6604_() {
			return 1;
		}

		public int m_6601_() {
			return 2;
		}

		// The empty ingredient matches no item, so nothing can repair this sword in an anvil.
		public Ingredient m_6282_() {
			return Ingredient.f_43901_;
		}
	};

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public InvertedSpearChainItem() {
		// The tier's damage bonus is 0, so the weapon's damage modifier stays 3. The -2.2 speed
		// modifier against the player's base speed of 4 gives 1.8 swings per second.
		super(ISOH_TIER, 3, -2.2F, new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
		// Registers the item so that animations triggered on the server can be synced to clients.
		GeckoLibNetwork.registerSyncedAnimatable(this);
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		super.initializeClient(consumer);
		consumer.accept(new IClientItemExtensions() {
			private InvertedSpearChainItemRenderer renderer;

			// The renderer is built on the first request and then reused for every later draw.
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				if (renderer == null)
					renderer = new InvertedSpearChainItemRenderer();
				return renderer;
			}
		});
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The predicate always returns STOP and the transition time is 0 ticks, so this controller
		// plays only animations that are fired by trigger name.
		AnimationController<InvertedSpearChainItem> actionController =
				new AnimationController<>(this, CONTROLLER_NAME, 0, state -> PlayState.STOP);

		// Each trigger is named after its animation string, so callers fire it with that same
		// string on this controller.
		for (String animation : STAGE_ATTACK_ANIMATIONS)
			actionController.triggerableAnim(animation, RawAnimation.begin().thenPlay(animation));
		for (String animation : JJC_COMBAT_ANIMATIONS)
			actionController.triggerableAnim(animation, RawAnimation.begin().thenPlay(animation));
		actionController.triggerableAnim(SOURCE_ABILITY_ANIMATION, RawAnimation.begin().thenPlay(SOURCE_ABILITY_ANIMATION));

		controllers.add(actionController);
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// When the player is not sneaking, the item keeps the default sword use behaviour.
		if (!player.m_6144_())
			return super.m_7203_(level, player, hand);

		if (ISOH_CHAIN_WIP) {
			// Only the server sends the message; the true flag shows it on the action bar instead
			// of in chat.
			if (!level.f_46443_)
				player.m_5661_(Component.m_237115_(WIP_TRANSLATION_KEY).m_130940_(ChatFormatting.YELLOW), true);
			// sidedSuccess returns SUCCESS on the client and CONSUME on the server.
			return InteractionResultHolder.m_19092_(stack, level.f_46443_);
		}

		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	public static void triggerJjcCombatAnimation(Player player) {
	}

	@Override
	public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		// Runs every tick on both sides for each copy of the item in any inventory slot,
		// overwriting these values each time.
		super.m_6883_(stack, level, entity, slot, selected);
		stack.m_41784_().m_128347_("Power", 0.1D);
		stack.m_41784_().m_128347_("Reach", -0.125D);
		stack.m_41784_().m_128347_("Knockback", -0.25D);
		stack.m_41784_().m_128347_("CursePower", 10.0D);
		// This runs before the default stage is written. A missing stage reads as 0, is clamped to
		// 1, and stores 3.0.
		stack.m_41784_().m_128347_("TojiChainReachBlocks", getReachBlocks(stack));
		// The stage is only written when absent, so a stage already set elsewhere survives every
		// tick.
		if (!stack.m_41784_().m_128441_(STAGE_TAG))
			stack.m_41784_().m_128405_(STAGE_TAG, 1);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
		super.m_7373_(stack, level, lines, flag);
		lines.add(Component.m_237115_("item.jujutsucraftaddon.inverted_spear_chain.description")
				.m_130940_(ChatFormatting.DARK_PURPLE));
		lines.add(Component.m_237115_("item.jujutsucraftaddon.inverted_spear_chain.controls")
				.m_130940_(ChatFormatting.GRAY));
		lines.add(Component.m_237115_(WIP_TRANSLATION_KEY).m_130940_(ChatFormatting.YELLOW));
	}

	public static int getStage(ItemStack stack) {
		// A missing tag reads as 0 and becomes 1; a stored 9 becomes 5.
		return Mth.m_14045_(stack.m_41784_().m_128451_(STAGE_TAG), 1, STAGE_ATTACK_ANIMATIONS.length);
	}

	public static double getReachBlocks(ItemStack stack) {
		return getReachBlocks(getStage(stack));
	}

	public static double getReachBlocks(int stage) {
		// The stage is clamped first and then shifted to an index: stage 4 gives 10.0, and stage 0
		// or any negative stage gives 3.0.
		return STAGE_REACH_BLOCKS[Mth.m_14045_(stage, 1, STAGE_REACH_BLOCKS.length) - 1];
	}

	private static String stageTranslationKey(int stage) {
		return STAGE_TRANSLATION_KEYS[Mth.m_14045_(stage, 1, STAGE_TRANSLATION_KEYS.length) - 1];
	}
}
