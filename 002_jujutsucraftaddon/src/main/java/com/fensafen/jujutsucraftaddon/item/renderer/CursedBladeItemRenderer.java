/*
 * Draws CursedBladeItem with GeckoLib, giving each renderer instance its own new
 * CursedBladeItemModel.
 */
package com.fensafen.jujutsucraftaddon.item.renderer;

import com.fensafen.jujutsucraftaddon.item.CursedBladeItem;
import com.fensafen.jujutsucraftaddon.item.model.CursedBladeItemModel;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class CursedBladeItemRenderer extends GeoItemRenderer<CursedBladeItem> {
	public CursedBladeItemRenderer() {
		super(new CursedBladeItemModel());
	}
}
