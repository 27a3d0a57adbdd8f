/*
 * Decides from JVM system properties which mixins load, and otherwise leaves the decision to a
 * UroDevMixinGate. The checks run in order. The barrage capture and dev render mixins have fixed
 * rules. Then jjkur.wood.production hands everything else to the delegate. Then a wood:
 * autocapture mode enables the Wood mixins plus a few named extras. With no wood mode, the
 * delegate decides. All other plugin callbacks go to the delegate unchanged.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class WoodDevMixinGate implements IMixinConfigPlugin {
    /**
     * This one delegate instance receives onLoad, acceptTargets, getMixins and both apply
     * callbacks, as well as the shouldApplyMixin calls that fall through.
     */
    private final UroDevMixinGate delegate = new UroDevMixinGate();

    @Override public void onLoad(String mixinPackage) { delegate.onLoad(mixinPackage); }
    @Override public String getRefMapperConfig() { return delegate.getRefMapperConfig(); }
    @Override public boolean shouldApplyMixin(String target, String mixin) {
        // jjkur.autocapture defaults to an empty string, so an unset property never matches a wood
        // mode. The barrage capture also needs its own flag on and the Uro hidden-capture flag off.
        if (mixin.endsWith(".WoodBarrageHiddenCaptureWindowMixin")) {
            return "wood:barrage-target".equals(System.getProperty("jjkur.autocapture", ""))
                    && Boolean.getBoolean("jjkur.wood.barrage.hiddenCapture")
                    && !Boolean.getBoolean("jjkur.a144hiddenCapture");
        }
        // The dev render mixin loads for any wood: mode, unless production is also on.
        if (mixin.endsWith(".WoodDevRenderMixin")) {
            return System.getProperty("jjkur.autocapture", "").startsWith("wood:")
                    && !Boolean.getBoolean("jjkur.wood.production");
        }
        // Production mode leaves every remaining mixin to the delegate, so none of the wood: rules
        // below apply.
        if (Boolean.getBoolean("jjkur.wood.production")) return delegate.shouldApplyMixin(target, mixin);
        // In wood:msb1 mode PlanksSteveLogicStartMixin is forced on. In any other wood mode it
        // reaches the final rule, and since its name lacks .Wood it is rejected.
        if ("wood:msb1".equals(System.getProperty("jjkur.autocapture", "")) && mixin.endsWith(".PlanksSteveLogicStartMixin")) return true;
        if (System.getProperty("jjkur.autocapture", "").startsWith("wood:")) {
            // wood:domain also enables these eight domain mixins. Each is matched by its simple
            // name with a leading dot, so a longer name that merely ends in the same letters does
            // not match.
            if (("wood:domain".equals(System.getProperty("jjkur.autocapture", ""))
                    && Set.of("DomainExpansionBattleProcedureMixin", "DomainExpansionCreateBarrierProcedureMixin",
                    "DomainExpansionOnEffectActiveTickProcedureMixin", "GetDomainBlockProcedureMixin",
                    "DomainExpansionEffectExpiresProcedureMixin", "AIDomainExpansionEntityProcedureMixin",
                    "DomainExpansionEffectStartedappliedProcedureMixin", "DomainExpansionEffectStartedMixin").stream().anyMatch(name -> mixin.endsWith("." + name)))) {
                return true;
            }
            if (mixin.endsWith(".UroHiddenCaptureWindowMixin")) return Boolean.getBoolean("jjkur.a144hiddenCapture");
            // ChargeParticleProcedureMixin stays on unless the mode is wood:planksb and
            // jjkur.wood.planksb.nativeCharge is also true.
            if (mixin.endsWith(".ChargeParticleProcedureMixin")) return !"wood:planksb".equals(System.getProperty("jjkur.autocapture", ""))
                    || !Boolean.getBoolean("jjkur.wood.planksb.nativeCharge");
            // In any wood mode, other mixins load only if the name contains .Wood or it is
            // StartCursedTechniqueBalanceMixin. For example, a name ending .UroSkyStartMixin
            // returns false here.
            return mixin.contains(".Wood") || mixin.endsWith(".StartCursedTechniqueBalanceMixin");
        }
        return delegate.shouldApplyMixin(target, mixin);
    }
    @Override public void acceptTargets(java.util.Set<String> own, java.util.Set<String> other) { delegate.acceptTargets(own, other); }
    @Override public List<String> getMixins() { return delegate.getMixins(); }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) { delegate.preApply(target, node, mixin, info); }
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) { delegate.postApply(target, node, mixin, info); }
}
