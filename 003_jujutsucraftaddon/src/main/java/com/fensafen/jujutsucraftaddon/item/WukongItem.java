/*
 * Defines four armor pieces that share one inline material and one GeckoLib animation controller.
 * Each nested piece class only passes its armor type to the shared constructor. On the client,
 * initializeClient supplies a renderer that is loaded with the current entity, stack and slot on
 * every draw. GeckoLib polls procedurePredicate through the controller added in
 * registerControllers. The predicate compares animationprocedure with prevAnim, restarts playback
 * when the request changes and clears the request once the controller stops.
 */
package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.client.renderer.WukongArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib armor set drawn by WukongArmorRenderer. A one-shot animation is requested by setting
 * animationprocedure (see init.ArmorAnimationFactory); "empty" means none is pending.
 */
public abstract class WukongItem extends ArmorItem implements GeoItem {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * This field sits on the item object rather than on an ItemStack, and procedurePredicate sets
	 * it back to "empty" when playback stops.
	 */
	public String animationprocedure = "empty";

	public WukongItem(ArmorItem.Type type, Item.Properties properties) {
		super(new ArmorMaterial() {
			@Override
			public int m_266425_(ArmorItem.Type type) {
				// The index from type.m_266308_().m_20749_() must lie in 0 to 3. For example,
				// index 2 yields 16 * 25 = 400 here and 6 in the next method.
				return new int[]{13, 15, 16, 11}[type.m_266308_().m_20749_()] * 25;
			}

			@Override
			public int m_7366_(ArmorItem.Type type) {
				return new int[]{2, 5, 6, 2}[type.m_266308_().m_20749_()];
			}

			@Override
			public int m_6646_() {
				return 9;
			}

			@Override
			public SoundEvent m_7344_() {
				return ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("item.armor.equip_leather"));
			}

			@Override
			public Ingredient m_6230_() {
				return Ingredient.m_151265_();
			}

			@Override
			public String m_6082_() {
				// This string is the only value that differs between this material and the
				// materials of the other armor sets in this package.
				return "wukong";
			}

			@Override
			public float m_6651_() {
				return 0f;
			}

			@Override
			public float m_6649_() {
				return 0f;
			}
		}, type, properties);
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			private GeoArmorRenderer<?> renderer;

			@Override
			public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
				// Built on first use, so the renderer class is only loaded on the client.
				if (this.renderer == null)
					this.renderer = new WukongArmorRenderer();
				// This runs on every call because the renderer is reused across calls and must be
				// loaded with this call's entity, stack and slot before it is returned.
				this.renderer.prepForRender(livingEntity, itemStack, equipmentSlot, original);
				return this.renderer;
			}
		});
	}

	/**
	 * This holds the last request the predicate saw; a request that differs from it counts as new
	 * and needs a reset.
	 */
	String prevAnim = "empty";

	/**
	 * Example: setting "x" while prevAnim is "empty" takes the second clause, resets the
	 * controller, queues "x" and stores prevAnim "x". While the controller runs, later ticks just
	 * continue. When it reports STOPPED, the first clause queues "x" again without a reset. If the
	 * controller is still STOPPED, the request is cleared, prevAnim ends as "empty" and the next
	 * tick returns STOP.
	 */
	private PlayState procedurePredicate(AnimationState event) {
		if (!this.animationprocedure.equals("empty") && event.getController().getAnimationState() == AnimationController.State.STOPPED
				|| (!this.animationprocedure.equals(prevAnim) && !this.animationprocedure.equals("empty"))) {
			if (!this.animationprocedure.equals(prevAnim))
				event.getController().forceAnimationReset();
			// thenPlay queues the named animation to play once rather than loop.
			event.getController().setAnimation(RawAnimation.begin().thenPlay(this.animationprocedure));
			// A finished one-shot hands control back to the idle state.
			if (event.getController().getAnimationState() == AnimationController.State.STOPPED) {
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
		// The controller uses zero transition ticks, so a new animation switches in without
		// blending.
		data.add(new AnimationController(this, "procedureController", 0, this::procedurePredicate));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	public static class Helmet extends WukongItem {
		public Helmet() {
			super(ArmorItem.Type.HELMET, new Item.Properties());
		}
	}

	public static class Chestplate extends WukongItem {
		public Chestplate() {
			super(ArmorItem.Type.CHESTPLATE, new Item.Properties());
		}
	}

	public static class Leggings extends WukongItem {
		public Leggings() {
			super(ArmorItem.Type.LEGGINGS, new Item.Properties());
		}
	}

	public static class Boots extends WukongItem {
		public Boots() {
			super(ArmorItem.Type.BOOTS, new Item.Properties());
		}
	}
}
