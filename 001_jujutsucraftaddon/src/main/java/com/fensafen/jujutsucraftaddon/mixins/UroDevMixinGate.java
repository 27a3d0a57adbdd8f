package com.fensafen.jujutsucraftaddon.mixins;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin behind WoodDevMixinGate: decides every mixin that gate leaves to it. Every
 * mixin applies, except the Uro hidden capture window, which applies only with
 * -Djjkur.a144hiddenCapture=true. The other hooks add nothing: no own refmap, no extra mixins,
 * nothing done to the targets.
 */
public final class UroDevMixinGate implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String target, String mixin) {
		if (mixin.endsWith(".UroHiddenCaptureWindowMixin"))
			return Boolean.getBoolean("jjkur.a144hiddenCapture");
		return true;
	}

	@Override
	public void acceptTargets(Set<String> own, Set<String> other) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}

	@Override
	public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
	}
}
