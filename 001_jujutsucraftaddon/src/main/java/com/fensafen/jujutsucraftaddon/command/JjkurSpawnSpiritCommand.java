/*
 * Registers /jjkurSpawnSpirit <ct> <player>, gated by m_6761_(2), which spawns a
 * TrainingSpiritEntity at the target player's position and sets it up for the chosen CT id.
 * CT_CONFIG supplies the texture key and display name for each id from -1 to 38. S_TIER and the id
 * ranges in the handler choose the attack damage, and every spirit gets 900 health. The texture
 * key and CT id go into the entity's synced data, and a "Spirit" flag goes into its persistent
 * NBT.
 */
package com.fensafen.jujutsucraftaddon.command;

import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Objects;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class JjkurSpawnSpiritCommand {

    // Texture key and display name per CT id
    private static final java.util.Map<Integer, String[]> CT_CONFIG = java.util.Map.ofEntries(
        java.util.Map.entry(-1, new String[]{"training_spirit_default", "Heavenly Restriction"}),
        java.util.Map.entry(0, new String[]{"training_spirit_default", "Idle Transfiguration"}),
        java.util.Map.entry(1, new String[]{"training_spirit_sukuna", "Sukuna"}),
        java.util.Map.entry(2, new String[]{"training_spirit_gojo", "Gojo"}),
        java.util.Map.entry(3, new String[]{"training_spirit_default", "Projection Sorcery"}),
        java.util.Map.entry(4, new String[]{"training_spirit_default", "Cursed Speech"}),
        java.util.Map.entry(5, new String[]{"training_spirit_default", "Straw Doll"}),
        java.util.Map.entry(6, new String[]{"training_spirit_megumi", "Ten Shadows"}),
        java.util.Map.entry(7, new String[]{"training_spirit_default", "Boogie Woogie"}),
        java.util.Map.entry(8, new String[]{"training_spirit_default", "Blood Manipulation"}),
        java.util.Map.entry(9, new String[]{"training_spirit_default", "Jogo Fire"}),
        java.util.Map.entry(10, new String[]{"training_spirit_default", "Hanami Plants"}),
        java.util.Map.entry(11, new String[]{"training_spirit_default", "Dagon Sea"}),
        java.util.Map.entry(12, new String[]{"training_spirit_default", "Disaster Tides"}),
        java.util.Map.entry(13, new String[]{"training_spirit_default", "Ratio"}),
        java.util.Map.entry(14, new String[]{"training_spirit_default", "Ice Formation"}),
        java.util.Map.entry(15, new String[]{"training_spirit_mahito", "Idle Transfiguration (Mahito)"}),
        java.util.Map.entry(16, new String[]{"training_spirit_kashimo", "Mythical Beast Amber"}),
        java.util.Map.entry(17, new String[]{"training_spirit_default", "Comedian"}),
        java.util.Map.entry(18, new String[]{"training_spirit_default", "Star Rage"}),
        java.util.Map.entry(19, new String[]{"training_spirit_default", "Cursed Spirit Manipulation"}),
        java.util.Map.entry(20, new String[]{"training_spirit_default", "Construction"}),
        java.util.Map.entry(21, new String[]{"training_spirit_default", "Divergent Fist"}),
        java.util.Map.entry(22, new String[]{"training_spirit_default", "Judgeman"}),
        java.util.Map.entry(23, new String[]{"training_spirit_default", "Shrine (Alternate)"}),
        java.util.Map.entry(24, new String[]{"training_spirit_yuta", "Rika"}),
        java.util.Map.entry(25, new String[]{"training_spirit_default", "Copy"}),
        java.util.Map.entry(26, new String[]{"training_spirit_default", "Crow Technique"}),
        java.util.Map.entry(27, new String[]{"training_spirit_default", "Mahoraga"}),
        java.util.Map.entry(28, new String[]{"training_spirit_default", "Yorozu"}),
        java.util.Map.entry(29, new String[]{"training_spirit_hakari", "Private Pure Love Train"}),
        java.util.Map.entry(30, new String[]{"training_spirit_default", "Angel"}),
        java.util.Map.entry(31, new String[]{"training_spirit_default", "Gravity"}),
        java.util.Map.entry(32, new String[]{"training_spirit_default", "Rot Technique"}),
        java.util.Map.entry(33, new String[]{"training_spirit_default", "Mimicry"}),
        java.util.Map.entry(34, new String[]{"training_spirit_default", "Inverse"}),
        java.util.Map.entry(35, new String[]{"training_spirit_default", "Sky Manipulation"}),
        java.util.Map.entry(36, new String[]{"training_spirit_default", "Supernova"}),
        java.util.Map.entry(37, new String[]{"training_spirit_default", "Soul Read"}),
        java.util.Map.entry(38, new String[]{"training_spirit_default", "Domain Amplification"})
    );
    // CTs that get S-tier (14 dmg): Sukuna, Gojo, Mahoraga
    private static final int[] S_TIER = {1, 2, 27};

    @SubscribeEvent
    public static void registerCommand(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkurSpawnSpirit")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("ct", Objects.requireNonNull(IntegerArgumentType.integer(-1, 38)))
                    .then(Commands.m_82129_("player", Objects.requireNonNull(EntityArgument.m_91466_()))
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                            int ct = IntegerArgumentType.getInteger(ctx, "ct");
                            // The spirit spawns in the target's level, not the command sender's.
                            Level currentLevel = target.m_9236_();
                            // When the target's level is not a ServerLevel, nothing is spawned and
                            // no message is sent, but the command still returns 1.
                            if (currentLevel instanceof ServerLevel serverLevel) {
                                String[] config = CT_CONFIG.getOrDefault(ct, new String[]{"training_spirit_default", "Unknown"});
                                // The spawn position comes from the target's coordinates. The
                                // returned entity can be null, so all setup below is guarded.
                                TrainingSpiritEntity spirit = JujutsucraftaddonModEntities.TRAINING_SPIRIT.get().m_262496_(
                                    serverLevel,
                                    BlockPos.m_274561_(target.m_20185_(), target.m_20186_(), target.m_20189_()),
                                    MobSpawnType.MOB_SUMMONED
                                );
                                if (spirit != null) {
                                    spirit.m_20334_(0, 0, 0);
                                    // config[0] is the texture key, for example
                                    // "training_spirit_megumi" for CT 6.
                                    spirit.m_20088_().m_135381_(TrainingSpiritEntity.TEXTURE, config[0]);
                                    // The CT id is stored as text, so CT -1 becomes "-1" and CT 27
                                    // becomes "27".
                                    spirit.m_20088_().m_135381_(TrainingSpiritEntity.CT_TYPE, String.valueOf(ct));
                                    // The section-sign code at the start colours the name. For CT
                                    // 6 the name reads "Ten Shadows Spirit".
                                    spirit.m_6593_(Component.m_237113_("\u00a76" + config[1] + " Spirit"));
                                    ((Entity) spirit).m_20340_(true);
                                    // Marks the entity in its persistent NBT with the int tag
                                    // "Spirit" set to 1.
                                    spirit.getPersistentData().m_128405_("Spirit", 1);

                                    // Scale damage by CT tier
                                    double damage = 8.0;
                                    // A linear scan is enough because S_TIER holds three ids. A
                                    // match gives 14 and stops the loop.
                                    for (int s : S_TIER) {
                                        if (ct == s) { damage = 14.0; break; }
                                    }
                                    // Otherwise CTs 0-9 get 12, CTs 10-19 get 10, the rest keep 8
                                    if (damage == 8.0) {
                                        if (ct >= 0 && ct <= 9) {
                                            damage = 12.0;
                                        } else if (ct >= 10 && ct <= 19) {
                                            damage = 10.0;
                                        }
                                    }

                                    // requireNonNull throws if the spirit lacks this attribute.
                                    // That would stop the command after the entity has already
                                    // spawned.
                                    Objects.requireNonNull(spirit.m_21051_(Attributes.f_22281_)).m_22100_(damage);
                                    // Every spirit gets 900 HP
                                    Objects.requireNonNull(spirit.m_21051_(Attributes.f_22276_)).m_22100_(900.0);
                                    // Runs after the attribute line above has set 900, so both
                                    // values are 900.
                                    spirit.m_21153_(900.0f);
                                }
                                // This message is sent whenever the level is a ServerLevel,
                                // whether or not the spawn returned an entity.
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "\u00a7aSpawned \u00a76" + config[1] + " Spirit \u00a7a(CT " + ct + ") at " + target.m_7755_().getString()
                                ), true);
                                return 1;
                            }
                            // The result is 1 on both paths, so it does not show whether a spirit
                            // spawned.
                            return 1;
                        })
                    )
                )
        );
    }


}
