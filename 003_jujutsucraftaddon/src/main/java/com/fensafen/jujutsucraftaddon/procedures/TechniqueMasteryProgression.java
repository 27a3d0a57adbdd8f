/*
 * Performs a one-time upgrade for a Sukuna-linked entity whose BodyItem value is at least 19 and
 * whose addon TechniqueMastery is at least 500. A server player who already holds the world_slash
 * advancement is turned away before any change. Otherwise the entity gets two mob effects and its
 * health reset, and the addon variables SH, OutputLevel and WorldSlash are set. Two ForgeData
 * entries are written and a command is run. Last, every remaining advancement criterion is
 * awarded, so later calls from that player stop at the advancement check.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModMobEffects;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public class TechniqueMasteryProgression {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Gate: Sukuna-linked, BodyItem >= 19 AND TechniqueMastery >= 500.
        if (entity == null) {
            return;
        }
        // Each gate returns before any state is touched, so an entity that fails a check is left
        // unchanged.
        if (!SukunaStateHelper.isSukunaLinked(entity)) {
            return;
        }
        // A missing capability falls back to a fresh default PlayerVariables, so the comparison
        // still runs against default values.
        if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).BodyItem.m_41613_() < 19.0) {
            return;
        }
        if (entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).TechniqueMastery < 500) {
            return;
        }

        // The lookup runs only for server players in a server level. Other entities get no
        // once-only guard and are changed again on every call that passes the gates.
        if (entity instanceof ServerPlayer serverPlayer && serverPlayer.m_9236_() instanceof ServerLevel) {
            AdvancementProgress advancementProgress = serverPlayer.m_8960_()
                    .m_135996_(serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:world_slash_advancement")));
            if (advancementProgress.m_8193_()) {
                // Already unlocked: never mutate techniques again.
                return;
            }
        }

        // Both effects last 1000 ticks with amplifiers 4 and 3, with the ambient and visible flags
        // off. They are added only when the level is not client-side.
        if (entity instanceof LivingEntity _entity && !_entity.m_9236_().m_5776_())
            _entity.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.WORLD_SLASH_EFFECT.get(), 1000, 4, false, false));
        if (entity instanceof LivingEntity _entity2 && !_entity2.m_9236_().m_5776_())
            _entity2.m_7292_(new MobEffectInstance(JujutsucraftaddonModMobEffects.BINDING_VOW.get(), 1000, 3, false, false));
        if (entity instanceof LivingEntity _entity3)
            _entity3.m_21153_(entity instanceof LivingEntity _livEnt ? _livEnt.m_21233_() : -1);

        {
            double _setval = 4;
            // Each variable is written and synced in its own block, so up to three syncs go out.
            // Nothing happens if the capability is absent.
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.SH = _setval;
                capability.syncPlayerVariables(entity);
            });
        }
        {
            double _setval = 5;
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.OutputLevel = _setval;
                capability.syncPlayerVariables(entity);
            });
        }
        {
            boolean _setval = true;
            entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                capability.WorldSlash = _setval;
                capability.syncPlayerVariables(entity);
            });
        }
        {
            // Persistent data is changed by saving the whole entity into a fresh tag, editing its
            // ForgeData and loading the tag back. Editing the saved tag alone would not reach the
            // entity.
            CompoundTag _nbtTag = new CompoundTag();
            entity.m_20240_(_nbtTag);
            _nbtTag.m_128469_("ForgeData").m_128379_("PRESS_Z", true);
            entity.m_20258_(_nbtTag);
        }
        {
            // Runs the effect command as the entity, at its position and rotation, with permission
            // level 4. It runs only server-side and only when a server exists.
            if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null)
                entity.m_20194_().m_129892_().m_230957_(
                        new CommandSourceStack(CommandSource.f_80164_,
                                entity.m_20182_(), entity.m_20155_(),
                                entity.m_9236_() instanceof ServerLevel _level ? _level : null, 4, entity.m_7755_().getString(),
                                entity.m_5446_(), entity.m_9236_().m_7654_(), entity),
                        "execute as @s run effect give @s jujutsucraft:cursed_technique");
        }
        {
            // Uses the same save, edit and load round trip, storing skill as a double.
            CompoundTag _nbtTag = new CompoundTag();
            entity.m_20240_(_nbtTag);
            _nbtTag.m_128469_("ForgeData").m_128347_("skill", 105);
            entity.m_20258_(_nbtTag);
        }

        // Grant advancement after the technique/effect mutations above.
        if (entity instanceof ServerPlayer serverPlayer) {
            Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraftaddon:world_slash_advancement"));
            AdvancementProgress advancementProgress = serverPlayer.m_8960_().m_135996_(advancement);
            if (!advancementProgress.m_8193_()) {
                for (String criteria : advancementProgress.m_8219_()) {
                    serverPlayer.m_8960_().m_135988_(advancement, criteria);
                }
            }
        }
    }
}
