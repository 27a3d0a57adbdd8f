/*
 * Registers an operator-gated /jjkurEffect command with two branches: one applies a status effect
 * to a player for a given tick count and amplifier, and the other removes an effect. Both branches
 * pass the typed effect text through resolveEffect, which turns a bare or namespaced name into a
 * registered MobEffect. If nothing matches, a branch sends an error and returns 0. On success,
 * each branch messages the target, reports to the command source using the effect's full registry
 * id, and returns 1.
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
        // Both branches hang off one root. Brigadier prefers a matching literal over an argument,
        // so the bare word remove always enters the removal branch.
        event.getDispatcher().register(Commands.m_82127_("jjkurEffect")
                .requires(s -> s.m_6761_(2)) // Permission Level 2 (OP)
                
                // ==========================================
                // COMMAND 1: APPLY EFFECT
                // Usage: /jjkurEffect <effect_name> <duration> <level> <player>
                // ==========================================
                .then(Commands.m_82129_("effect", Objects.requireNonNull(StringArgumentType.string())) // Effect Name (e.g. "sickness" or "curseapowerc:sickness")
                .then(Commands.m_82129_("duration", Objects.requireNonNull(IntegerArgumentType.integer(1, 999999))) // Duration (Ticks)
                .then(Commands.m_82129_("amplifier", Objects.requireNonNull(IntegerArgumentType.integer(0, 255))) // Level (0 = Lvl 1, 1 = Lvl 2, etc.)
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                    String effectName = StringArgumentType.getString(ctx, "effect");
                    // Brigadier has already rejected values outside 1 to 999999. Durations are in
                    // ticks, so 200 lasts ten seconds at 20 ticks per second.
                    int duration = IntegerArgumentType.getInteger(ctx, "duration");
                    int amplifier = IntegerArgumentType.getInteger(ctx, "amplifier");
                    
                    // Resolve Effect
                    MobEffect effect = resolveEffect(effectName);
                    
                    // Null covers two cases: a bare name found in none of the three namespaces,
                    // and a full id that is not registered. Returning 0 marks the command as
                    // failed, and nothing is applied.
                    if (effect == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("§cUnknown effect: " + effectName + ". Use format: modid:effect_name"));
                        return 0;
                    }
                    
                    // Apply Effect
                    // Not ambient, particles hidden
                    target.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));
                    
                    // The registry key is read back instead of reusing the typed text. A bare
                    // input such as speed is therefore reported under the namespace that matched,
                    // for example minecraft:speed.
                    String effectDisplayName = Objects.requireNonNull(ForgeRegistries.MOB_EFFECTS.getKey(effect)).toString();
                    target.m_5661_(Component.m_237113_("§aEffect applied: §f" + effectDisplayName + " §7(Dur: " + duration + ", Amp: " + amplifier + ")"), false);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Applied " + effectDisplayName + " to " + target.m_7755_().getString()), true);
                    return 1;
                }))))
                )

                // ==========================================
                // COMMAND 2: REMOVE EFFECT
                // Usage: /jjkurEffect remove <effect_name> <player>
                // ==========================================
                .then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("effect", Objects.requireNonNull(StringArgumentType.string()))
                .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                .executes(ctx -> {
                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                    String effectName = StringArgumentType.getString(ctx, "effect");
                    
                    MobEffect effect = resolveEffect(effectName);
                    
                    if (effect == null) {
                         ctx.getSource().m_81352_(Component.m_237113_("§cUnknown effect: " + effectName));
                         return 0;
                    }
                    
                    // Removal uses the same resolver, so a bare name removes only the first
                    // namespace match.
                    target.m_21195_(effect);
                    String effectDisplayName = Objects.requireNonNull(ForgeRegistries.MOB_EFFECTS.getKey(effect)).toString();
                    target.m_5661_(Component.m_237113_("§cEffect removed: §f" + effectDisplayName), false);
                     ctx.getSource().m_288197_(() -> Component.m_237113_("Removed " + effectDisplayName + " from " + target.m_7755_().getString()), true);
                    return 1;
                })))
                )
        );
    }
    
    // Helper: resolves a full ID, or a bare name in jujutsucraftaddon, jujutsucraft, then minecraft
    private static MobEffect resolveEffect(String input) {
        // Any colon means the text is taken as a complete id, and no fallback is tried. Characters
        // not allowed in an id make the ResourceLocation constructor throw.
        if (input.contains(":")) {
            return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(input));
        } else {
            // Try jujutsucraftaddon first
            ResourceLocation loc = new ResourceLocation("jujutsucraftaddon", input);
            // Lookup order breaks ties. For sickness, the code tries jujutsucraftaddon:sickness,
            // then jujutsucraft:sickness, then minecraft:sickness, and returns the first hit.
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(loc);
            if (effect != null) return effect;

            // Try jujutsucraft
            loc = new ResourceLocation("jujutsucraft", input);
            effect = ForgeRegistries.MOB_EFFECTS.getValue(loc);
            if (effect != null) return effect;
            
            // Try minecraft (vanilla)
            loc = new ResourceLocation("minecraft", input);
            // This result is returned unchecked, so a name found nowhere reaches the callers' null
            // checks.
            return ForgeRegistries.MOB_EFFECTS.getValue(loc);
        }
    }
}
