/*
 * Hooks the Kusakabe technique procedure just before it looks up its target by UUID. For an
 * infused player whose active technique is 31, it moves the player to a free spot beside a target
 * that is not already close. Candidate spots around the target are filtered for loaded chunks,
 * world border, collisions and water, then for clan INTERACT permission. The chosen spot must also
 * not sit behind a colliding barrier block on the eye-level line. On failure the skill value is
 * set to 0 and the procedure cancelled; on success the player is teleported facing the target and
 * the procedure continues. A second hook caps a stored level local at 2 for technique-31 players
 * without InfusedDomain.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.clan.ClanPermission;
import com.fensafen.jujutsucraftaddon.events.ClanGameplayEvents;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueKusakabe1Procedure;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * CT31 Kusakabe: teleports an infused player next to the target, respecting clan claims and domain barriers.
 */
@Mixin(TechniqueKusakabe1Procedure.class)
public abstract class KusakabeExtensionTeleportMixin {

    /**
     * require and allow both 1 pin this to the one call to GetEntityFromUUIDProcedure.execute, so
     * the hook runs once per execute, before the original resolves its own target.
     */
    @Inject(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/GetEntityFromUUIDProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Ljava/lang/String;)Lnet/minecraft/world/entity/Entity;"),
            cancellable = true,
            remap = false,
            require = 1,
            allow = 1
    )
    private static void jjku$extensionTeleport(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer sp) || entity instanceof FakePlayer || !(world instanceof ServerLevel sl)) return;
        CompoundTag PlayerVariables = sp.getPersistentData();
        // Only the phase where cnt7 is exactly 1 and skill rounds to 3105 is handled; every other
        // call passes straight through.
        if (PlayerVariables.m_128459_("cnt7") != 1.0 || Math.round(PlayerVariables.m_128459_("skill")) != 3105L) return;
        if (!isPlayerCt31(sp) || !infused(sp)) return;
        if (!(GetEntityFromUUIDProcedure.execute(world, PlayerVariables.m_128461_("TARGET1")) instanceof LivingEntity target)) return;
        // A dead target, or one in another level, is left to the original procedure.
        if (!target.m_6084_() || target.m_9236_() != sl) return;
        if (jjcGap(sp, target) < 2.5) return; // short gap: the original procedure handles it

        Vec3 dest = null;
        Vec3 claimed = null;
        // Candidates are tried in order. The first that passes the spot check and is not
        // clan-denied wins; claimed keeps the first passing spot that a claim blocked, so the
        // player can be told about the claim instead of about lacking space. The false argument
        // makes this a check only.
        for (Vec3 p : candidates(sp, target)) {
            if (!safe(sl, sp, p)) continue;
            if (!ClanGameplayEvents.denied(sp, BlockPos.m_274446_(p), ClanPermission.INTERACT, false)) {
                dest = p;
                break;
            }
            if (claimed == null) claimed = p;
        }
        // The barrier test covers only the chosen destination; a blocked destination ends the
        // attempt rather than trying further candidates.
        if (dest == null || crossesBarrier(sl, sp, dest)) {
            if (dest != null) {
                sp.m_5661_(Component.m_237113_("A domain barrier is in the way!").m_130940_(ChatFormatting.RED), true);
            } else if (claimed != null) {
                // Repeats the clan check on the first claimed spot, this time with the final flag
                // true.
                ClanGameplayEvents.denied(sp, BlockPos.m_274446_(claimed), ClanPermission.INTERACT, true);
            } else {
                sp.m_5661_(Component.m_237113_("No free spot next to the target!").m_130940_(ChatFormatting.RED), true);
            }
            // Zeroing skill before cancelling stops the technique instead of leaving it mid-phase.
            PlayerVariables.m_128347_("skill", 0.0);
            ci.cancel();
            return;
        }
        // Face the target's mid-height from the destination's eye position.
        double dx = target.m_20185_() - dest.f_82479_;
        double dz = target.m_20189_() - dest.f_82481_;
        double dy = target.m_20186_() + target.m_20206_() * 0.5 - (dest.f_82480_ + sp.m_20192_());
        // Yaw follows Minecraft's convention: a target 5 blocks along +z gives atan2(0, 5) = 0°,
        // and 5 blocks along +x gives atan2(-5, 0) = -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is negated, so a target 1 block higher at 1 block horizontal distance gives -45°,
        // looking up.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // The call is not followed by a cancel, so the original procedure goes on with the player
        // already moved.
        sp.m_8999_(sl, dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, pitch);
        sp.m_20256_(Vec3.f_82478_);
        sp.m_183634_(); // reset fall distance
    }

    /**
     * Caps the technique level at 2 for CT31 players without an infused domain.
     */
    @ModifyVariable(
            method = "execute",
            at = @At("STORE"),
            index = 31,
            remap = false,
            require = 1
    )
    private static double jjku$levelGate(double level, LevelAccessor world, double x, double y, double z, Entity entity) {
        // Example: a stored level of 3.0 becomes 2.0 for a technique-31 player without
        // InfusedDomain, while 1.5 or any non-technique-31 caster is returned unchanged.
        return level > 2.0 && isPlayerCt31(entity) && !infused(entity) ? 2.0 : level;
    }

    private static boolean isPlayerCt31(Entity entity) {
        if (!(entity instanceof ServerPlayer sp) || entity instanceof FakePlayer) return false;
        JujutsucraftModVariables.PlayerVariables jjc = sp
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        // SecondTechnique decides which slot is active, so technique 31 in the inactive slot does
        // not count.
        double technique = jjc.SecondTechnique ? jjc.PlayerCurseTechnique2 : jjc.PlayerCurseTechnique;
        return technique == 31.0;
    }

    private static boolean infused(Entity entity) {
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).InfusedDomain;
    }

    /** Gap between the two hitboxes on each axis, zero where they overlap. */
    private static double jjcGap(Entity a, Entity t) {
        // w adds the two full widths. Example: widths 0.6 and 0.6 with the entities 3 blocks apart
        // on x and level on y and z give 3 − 1.2 = 1.8, below the 2.5 that triggers teleporting.
        double w = t.m_20205_() + a.m_20205_();
        double gx = Math.max(Math.abs(t.m_20185_() - a.m_20185_()) - w, 0.0);
        double gy = Math.max(Math.abs(t.m_20186_() - a.m_20186_()) - (t.m_20206_() + a.m_20206_()), 0.0);
        double gz = Math.max(Math.abs(t.m_20189_() - a.m_20189_()) - w, 0.0);
        return Math.sqrt(gx * gx + gy * gy + gz * gz);
    }

    /** Behind the target first, then the neighboring angles, at foot level and one block up, then on top. */
    private static List<Vec3> candidates(ServerPlayer sp, LivingEntity t) {
        // For two 0.6-wide entities, r = 1.2 × 0.75 + 0.1 = 1.0 block from the target's centre.
        double r = (t.m_20205_() + sp.m_20205_()) * 0.75 + 0.1;
        double[] angles = {0, 45, -45, 90, -90, 135, -135, 180};
        // A capacity of 17 matches 8 angles at 2 heights plus the spot on top.
        List<Vec3> out = new ArrayList<>(17);
        for (int dy = 0; dy <= 1; dy++) {
            for (double off : angles) {
                // Adding 180° puts offset 0 behind the target. With yaw 0 (facing +z), a = 180°,
                // so x is unchanged and z moves by -r.
                double a = Math.toRadians(t.m_146908_() + 180.0 + off);
                out.add(new Vec3(t.m_20185_() - Math.sin(a) * r, t.m_20186_() + dy, t.m_20189_() + Math.cos(a) * r));
            }
        }
        // The top spot uses the target's bounding-box top, so the player's feet rest on the
        // target's head height.
        out.add(new Vec3(t.m_20185_(), t.m_20191_().f_82292_, t.m_20189_())); // on top
        return out;
    }

    /** Loaded, inside the world border, free of collisions and free of water. */
    private static boolean safe(ServerLevel sl, ServerPlayer sp, Vec3 p) {
        // Shifts the player's current box by the offset to p, so the box is tested with the
        // player's feet at the candidate.
        AABB box = sp.m_20191_().m_82383_(p.m_82546_(sp.m_20182_()));
        return sl.m_46749_(BlockPos.m_274446_(p)) && sl.m_6857_().m_61935_(box) && sl.m_45756_(sp, box)
                && sl.m_45556_(box).noneMatch(s -> s.m_60819_().m_205070_(FluidTags.f_13131_));
    }

    /** Whether a colliding barrier block lies between the player's eyes and the destination's eye height. */
    private static boolean crossesBarrier(ServerLevel sl, ServerPlayer sp, Vec3 dest) {
        TagKey<Block> barrier = BlockTags.create(new ResourceLocation("jujutsucraft:barrier"));
        // The block walk returns TRUE at the first barrier-tagged block with a non-empty collision
        // shape; null continues the walk, and FALSE is returned when the line ends without such a
        // block.
        return Boolean.TRUE.equals(BlockGetter.m_151361_(sp.m_146892_(), dest.m_82520_(0, sp.m_20192_(), 0), sl,
                (level, pos) -> {
                    BlockState s = level.m_8055_(pos);
                    return s.m_204336_(barrier) && !s.m_60812_(level, pos).m_83281_() ? Boolean.TRUE : null;
                }, level -> Boolean.FALSE));
    }
}
