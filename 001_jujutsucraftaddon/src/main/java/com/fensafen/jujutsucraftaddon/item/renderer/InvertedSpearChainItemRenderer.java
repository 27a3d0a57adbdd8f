package com.fensafen.jujutsucraftaddon.item.renderer;

import com.fensafen.jujutsucraftaddon.item.InvertedSpearChainItem;
import com.fensafen.jujutsucraftaddon.item.model.InvertedSpearChainItemModel;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * Draws the chain with the toji_isoh_chain geometry and texture; the model supplies the shared
 * animation file of the same name.
 */
@OnlyIn(Dist.CLIENT)
public class InvertedSpearChainItemRenderer extends GeoItemRenderer<InvertedSpearChainItem> {
	public InvertedSpearChainItemRenderer() {
		super(new InvertedSpearChainItemModel("geo/toji_isoh_chain.geo.json", "textures/item/toji_isoh_chain.png"));
	}
}
