/*
 * Mixin accessor exposing PostChain's private passes list; callers cast a PostChain to this
 * interface to reach it.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for PostChain.passes.
 */
@Mixin(PostChain.class)
public interface PostChainAccessorMixin {
	@Accessor("passes")
	List<PostPass> jjku$getPasses();
}
