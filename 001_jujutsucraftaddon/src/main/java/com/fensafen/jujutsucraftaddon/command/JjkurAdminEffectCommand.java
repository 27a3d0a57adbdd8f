/*
 * Registers the operator-only /jjkurEffect command, which gives one player a status effect with a
 * chosen duration and amplifier, plus a remove branch that strips one effect. Both branches turn
 * the typed id into a registry entry through resolveEffect. An unknown id is reported as a failure
 * with result 0. On success, the target gets a private message, a summary goes back to the command
 * source, and the result is 1.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class JjkurAdminEffectCommand {

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkurEffect")
                .requires(s -> s.m_6761_(2)) // Requer OP nível 2
                
                .then(Commands.m_82129_("effect", Objects.requireNonNull(StringArgumentType.string()))
                    .then(Commands.m_82129_("duration", Objects.requireNonNull(IntegerArgumentType.integer(1, 999999)))
                        .then(Commands.m_82129_("amplifier", Objects.requireNonNull(IntegerArgumentType.integer(0, 255)))
                            .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                                
                                .executes(arguments -> {
                                    ServerPlayer target = EntityArgument.m_91474_(arguments, "player");
                                    String effectId = StringArgumentType.getString(arguments, "effect");
                                    int duration = IntegerArgumentType.getInteger(arguments, "duration");
                                    int amplifier = IntegerArgumentType.getInteger(arguments, "amplifier");

                                    // Ids with or without a namespace are accepted, e.g. "speed"
                                    // or "minecraft:speed"; null means no namespace matched.
                                    MobEffect effect = resolveEffect(effectId);

                                    if (effect == null) {
                                        arguments.getSource().m_81352_(Component.m_237113_("§cUnknown effect: " + effectId + ". Use format: modid:effect_name"));
                                        return 0;
                                    }

                                    // The two false flags make the effect non-ambient and hide its
                                    // particles.
                                    target.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));

                                    // The key is read back from the registry so messages show the
                                    // full namespaced id, e.g. input "speed" prints as
                                    // minecraft:speed when neither mod namespace has a speed
                                    // effect.
                                    String effectName = Objects.requireNonNull(ForgeRegistries.MOB_EFFECTS.getKey(effect)).toString();
                                    target.m_5661_(Component.m_237113_("§aEffect applied: §f" + effectName + " §7(Dur: " + duration + ", Amp: " + amplifier + ")"), false);

                                    final String finalEffectName = effectName;
                                    // The feedback is built lazily by a supplier, and the true
                                    // flag lets the success also be logged to other operators.
                                    arguments.getSource().m_288197_(() -> Component.m_237113_("Applied " + finalEffectName + " to " + target.m_7755_().getString()), true);
                                    return 1;
                                })
                            )
                        )
                    )
                )
                
                // Subcomando para remover efeitos
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("effect", Objects.requireNonNull(StringArgumentType.string()))
                        .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                            .executes(arguments -> {
                                ServerPlayer target = EntityArgument.m_91474_(arguments, "player");
                                String effectId = StringArgumentType.getString(arguments, "effect");
                                
                                MobEffect effect = resolveEffect(effectId);

                                if (effect == null) {
                                    arguments.getSource().m_81352_(Component.m_237113_("§cUnknown effect: " + effectId));
                                    return 0;
                                }

                                // The result of the removal is not checked, so the messages and
                                // result 1 follow even when the player did not have that effect.
                                target.m_21195_(effect);
                                
                                String effectName = Objects.requireNonNull(ForgeRegistries.MOB_EFFECTS.getKey(effect)).toString();
                                target.m_5661_(Component.m_237113_("§cEffect removed: §f" + effectName), false);
                                
                                final String finalEffectName = effectName;
                                arguments.getSource().m_288197_(() -> Component.m_237113_("Removed " + finalEffectName + " from " + target.m_7755_().getString()), true);
                                return 1;
                            })
                        )
                    )
                )
        );
    }

    /**
     * Helper method to resolve an effect ID string into a MobEffect object.
     * Supports:
     * 1. Fully qualified IDs (e.g. "minecraft:speed")
     * 2. Simple names (e.g. "speed") -> Tries jujutsucraftaddon, jujutsucraft, then minecraft
     */
    private static MobEffect resolveEffect(String effectId) {
        // 1. Tenta usar o ID exato se tiver os dois pontos
        if (effectId.contains(":")) {
            // Once a colon is present, only that exact namespace is searched and the fallbacks
            // below are skipped; "jujutsucraft:speed" therefore does not fall back to
            // minecraft:speed.
            return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(effectId));
        }

        // 2. Tenta encontrar no namespace do addon (jujutsucraftaddon)
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraftaddon", effectId));
        // The addon namespace wins over the base mod and vanilla, so a name registered in several
        // namespaces resolves to the addon's effect.
        if (effect != null) return effect;

        // 3. Tenta encontrar no namespace jujutsucraft (mod original)
        effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", effectId));
        if (effect != null) return effect;

        // 4. Tenta minecraft (ex: speed, strength)
        effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("minecraft", effectId));
        
        // A null return here means all three namespaces missed; both command branches turn it into
        // the unknown-effect failure.
        return effect;
    }
}
