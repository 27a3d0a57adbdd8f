package com.fensafen.jujutsucraftaddon.item;

import com.fensafen.jujutsucraftaddon.client.renderer.Item3DRenderer;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Base of the items drawn in 3D by Item3DRenderer. A subclass names its model with modelName(),
 * which picks the geometry, animation and textures (see Item3DRenderer).
 */
public abstract class Geo3DItem extends Item implements GeoItem {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	protected Geo3DItem(Item.Properties properties) {
		super(properties);
	}

	protected abstract String modelName();

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		super.initializeClient(consumer);
		consumer.accept(Item3DRenderer.extensions(modelName()));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar data) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}
}
