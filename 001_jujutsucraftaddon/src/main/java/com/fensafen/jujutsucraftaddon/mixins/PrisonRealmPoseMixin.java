package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.client.renderer.PrisonRealmKnee;
import com.fensafen.jujutsucraftaddon.client.renderer.PrisonRealmSealRenderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pose sellada del Prison Realm sobre modelos humanoides.
 *
 * Mezcla la pose animada del modelo con dos vectores de pose:
 *   keep   — conserva la pose animada
 *   flex   — vector "doblado"
 *   knee   — vector "rodilla"
 *
 * Si no hay pose de sellado, las piernas ocultas se restauran.
 */
@Mixin(HumanoidModel.class)
public abstract class PrisonRealmPoseMixin {

    /**
     * This is true only while this mixin has hidden the legs. It persists across frames until
     * jjkur$restoreLegs clears it.
     */
    @Unique private boolean jjkur$legsHidden = false;

    @Unique
    private static final float KNEE_THIGH = 0.7f;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void jjkur$prisonRealmPose(
            LivingEntity entity, float ws, float wa, float age, float yaw, float pitch,
            CallbackInfo ci) {
        // The cast through Object is required because the mixin class is not a HumanoidModel at
        // compile time.
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;

        // Todos los ángulos en cero indican el pase de la mano en primera persona;
        // en ese caso la pose no se altera.
        boolean handPass = ws == 0f && wa == 0f && age == 0f && yaw == 0f && pitch == 0f;
        // Only p[1] and p[2] are read below, so pose must return null or at least three values.
        float[] p = handPass ? null : PrisonRealmSealRenderer.pose(entity.m_19879_());
        if (p == null) {
            // Sin sellado: poses sin alterar, pero se devuelven las piernas si
            // quedaron ocultas.
            jjkur$restoreLegs(model);
            return;
        }
        float flex = p[1];
        float knee = p[2];
        // Example: flex 0.4 and knee 0.3 give keep 0.3. Flex 0.8 and knee 0.5 clamp keep to 0, and
        // the weights then sum above 1.
        float keep = Math.max(0f, 1f - flex - knee);
        // Cada canal mezcla los 3 vectores linealmente (keep ≥ 0).
        // ARMS
        //                       flexX  flexZ   kneeX  kneeZ
        blend(model.f_102811_, keep, flex, knee,  0.20f,  0.75f, -0.25f, 1.05f);
        // This mirrors the line above: the X values are equal and the Z values are negated.
        blend(model.f_102812_, keep, flex, knee,  0.20f, -0.75f, -0.25f, -1.05f);
        // LEGS
        //                       flexX   flexZ   kneeX   kneeZ
        blend(model.f_102813_, keep, flex, knee,  0.18f,  0.06f, -0.70f,  0.10f);
        // The Z values mirror the other leg, but flexX differs: 0.18 against -0.08.
        blend(model.f_102814_, keep, flex, knee, -0.08f, -0.06f, -0.70f, -0.10f);
        // HEAD — pitch mezclado hacia -0.3 con flex.
        model.f_102808_.f_104203_ = model.f_102808_.f_104203_ * keep + (-0.300f * flex) + (0.000f * knee);

        // BODY — ligera inclinación de 0.05 con flex.
        model.f_102810_.f_104203_ = model.f_102810_.f_104203_ * keep + 0.05f * flex;

        // HAT — copia la cabeza.
        model.f_102809_.m_104315_(model.f_102808_);

        // Flexo por rodilla, sólo si el modelo lo soporta.
        if (knee > 0.01f && PrisonRealmKnee.supports(model)) {
            boolean isPlayer = model instanceof PlayerModel;
            PlayerModel<?> pm = isPlayer ? (PlayerModel<?>) (Object) model : null;
            // Example: knee 0.5 gives 1.1353982. Pant visibility is read here before the lines
            // below hide it, so set receives the state from before hiding.
            PrisonRealmKnee.set(model, knee * 2.2707963f,
                    isPlayer && pm.f_103377_.f_104207_,
                    isPlayer && pm.f_103376_.f_104207_);
            // Las piernas (y pantalones) se ocultan mientras se dibuja la rodilla.
            model.f_102813_.f_104207_ = false;
            model.f_102814_.f_104207_ = false;
            // The pant layers exist only on PlayerModel and are hidden only for it.
            if (isPlayer) {
                pm.f_103377_.f_104207_ = false;
                pm.f_103376_.f_104207_ = false;
            }
            jjkur$legsHidden = true; // para restaurarlas después
        } else {
            // This also runs when knee is 0.01 or less, or when the model is not supported.
            jjkur$restoreLegs(model); // sin flexo → no tapa las piernas
        }
    }

    /** Quita la rodilla y restaura la visibilidad de las piernas SÓLO si las
     *  ocultó el flexo por rodilla (jjkur$legsHidden). */
    @Unique
    private void jjkur$restoreLegs(HumanoidModel<?> model) {
        // clear runs on every restore, even when the legs were never hidden.
        PrisonRealmKnee.clear(model);
        if (jjkur$legsHidden) {
            jjkur$legsHidden = false;
            model.f_102813_.f_104207_ = true;
            model.f_102814_.f_104207_ = true;
        }
    }

    /**
     * Mezcla pitch/roll entre la pose actual y los vectores flex/knee; el yaw se
     * lleva hacia 0 en la proporción 1 - keep.
     */
    @Unique
    private static void blend(ModelPart part,
                              float keep, float flex, float knee,
                              float flexX, float flexZ, float kneeX, float kneeZ) {
        // Example: keep 0.3, flex 0.4, knee 0.3 with flexX 0.20 and kneeX -0.25 give 0.3 times the
        // current value plus 0.08 minus 0.075.
        part.f_104203_ = part.f_104203_ * keep + flexX * flex + kneeX * knee;
        part.f_104205_ = part.f_104205_ * keep + flexZ * flex + kneeZ * knee;
        // With keep 1 the value is unchanged, and with keep 0 it becomes 0. For keep 0.3, it moves
        // 70 percent of the way to 0.
        part.f_104204_ = Mth.m_14179_(1f - keep, part.f_104204_, 0.0f);
    }
}
