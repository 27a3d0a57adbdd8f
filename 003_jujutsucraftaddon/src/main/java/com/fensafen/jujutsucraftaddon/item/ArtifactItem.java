/*
 * Rare item with two activity hooks: using it puts the player into continuous use, and every use
 * tick passes the world, user and stack to UsingItemProcedure. While the stack sits in the
 * selected slot, each inventory tick also passes them to ArtifactItemInHandTickProcedure. The item
 * returns the BOW pose and a constant 72000 from its overrides, and, like the other artifacts,
 * plays the GeckoLib animation named in animationprocedure once, resetting the field to "empty"
 * when it stops.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.client.renderer.Item3DRenderer;
import com.fensafen.jujutsucraftaddon.procedures.ArtifactItemInHandTickProcedure;
import com.fensafen.jujutsucraftaddon.procedures.UsingItemProcedure;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Cursed artifact. Held use (a use tick) stores curse power in the stack's CE tag; held in hand it keeps absorbing while its Absorb flag is set.
 */
public class ArtifactItem extends Item implements GeoItem {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * "empty" means no animation requested; any other string is played once by procedurePredicate.
	 */
	public String animationprocedure = "empty";

	public ArtifactItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		super.initializeClient(consumer);
		consumer.accept(Item3DRenderer.extensions("artifact"));
	}

	@Override
	public UseAnim m_6164_(ItemStack itemstack) {
		// Same pose for every stack; the argument is not read.
		return UseAnim.BOW;
	}

	@Override
	public int m_8105_(ItemStack itemstack) {
		// Constant for every stack; tags on the stack do not change it.
		return 72000;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player entity, InteractionHand hand) {
		// Held use keeps the item in use; each use tick moves curse power into the stack.
		entity.m_6672_(hand);
		// super is not called; the result wraps whatever stack is in the used hand after m_6672_
		// has run.
		return InteractionResultHolder.m_19090_(entity.m_21120_(hand));
	}

	@Override
	public void m_5929_(Level world, LivingEntity entity, ItemStack itemstack, int count) {
		// The remaining count is not forwarded, so the procedure cannot tell how long the item has
		// been in use from this call.
		UsingItemProcedure.execute(world, entity, itemstack);
	}

	@Override
	public void m_6883_(ItemStack itemstack, Level world, Entity entity, int slot, boolean selected) {
		// super runs for every slot; only a selected stack adds the procedure call, so a copy
		// elsewhere in the inventory does not trigger it.
		super.m_6883_(itemstack, world, entity, slot, selected);
		if (selected)
			ArtifactItemInHandTickProcedure.execute(world, entity, itemstack);
	}

	/**
	 * Last name polled; a differing request resets the controller before it plays.
	 */
	String prevAnim = "empty";

	private PlayState procedurePredicate(AnimationState event) {
		// Example: request N with prevAnim "empty" passes the second test and starts N. While N
		// runs it equals prevAnim, so the method falls through to CONTINUE.
		if (!this.animationprocedure.equals("empty") && event.getController().getAnimationState() == AnimationController.State.STOPPED
				|| (!this.animationprocedure.equals(prevAnim) && !this.animationprocedure.equals("empty"))) {
			if (!this.animationprocedure.equals(prevAnim))
				event.getController().forceAnimationReset();
			event.getController().setAnimation(RawAnimation.begin().thenPlay(this.animationprocedure));
			if (event.getController().getAnimationState() == AnimationController.State.STOPPED) {
				// Once stopped, the request is cleared, and the next poll returns STOP through the
				// else-if branch.
				this.animationprocedure = "empty";
				event.getController().forceAnimationReset();
			}
		} else if (this.animationprocedure.equals("empty")) {
			prevAnim = "empty";
			return PlayState.STOP;
		}
		prevAnim = this.animationprocedure;
		return PlayState.CONTINUE;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
		// Zero transition ticks, so animations cut over without blending.
		data.add(new AnimationController(this, "procedureController", 0, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
