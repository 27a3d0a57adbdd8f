/*
 * Receives a page number from the client and, on the server, turns it into a Ten Shadows action
 * for the sending player. The int-only packet is written by buffer, rebuilt by the FriendlyByteBuf
 * constructor and handed by handler to pressAction on the work queue. pressAction first checks the
 * player's technique, cursed energy and an advancement. Pages 0–12 then select a shikigami slot
 * and start it through RadialBarHelper, and page 13 cancels. Pages 14–19 also need the addon's
 * InfusedDomain flag, charge cursed energy through chargeCE and run a shadow procedure with two
 * cooldown effects.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowAttackProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowBarrageProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowJutsuProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowKnockbackProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowStalkProcedure;
import com.fensafen.jujutsucraftaddon.procedures.MegumiShadowTransportProcedure;
import com.fensafen.jujutsucraftaddon.util.RadialBarHelper;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class AltarMessageMegumi {

    /**
     * The menu index sent by the client; pressAction reads it only as a switch key, so any int
     * decodes, and values with no matching case do nothing.
     */
    int page;

    public AltarMessageMegumi(int page) {
        this.page = page;
    }

    /**
     * Reads exactly the one int that buffer writes, so the two must change together or the packet
     * will decode the wrong value.
     */
    public AltarMessageMegumi(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
    }

    public static void buffer(AltarMessageMegumi message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * Defers pressAction to the work queue so capabilities and the world are touched off the
     * network thread. getSender may be null, which pressAction checks first; the packet is marked
     * handled either way.
     */
    public static void handler(AltarMessageMegumi message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            pressAction(context.getSender(), message.page);
        });
        context.setPacketHandled(true);
    }

    /**
     * Writes the selection into the base mod's player capability and syncs it, so the chosen slot
     * and the SecondTechnique flag reach the client. If the capability is absent, nothing is
     * written.
     */
    private static void selectMegumiSlot(Player player, int slotId) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.SecondTechnique = true;
            capability.PlayerSelectCurseTechnique = slotId;
            capability.syncPlayerVariables(player);
        });

    }

    /**
     * Spends cursed energy only when enough is held and reports whether the action may go ahead.
     * For example, with 250 power and amount 200 it leaves 50 and returns true; with 150 it sends
     * the "Not enough CE." message and returns false without changing anything.
     */
    private static boolean chargeCE(Player player, double amount) {

        // Reads a snapshot for the comparison; a fresh PlayerVariables stands in if the player has
        // no capability, so the check never hits null.
        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());

        if (vars.PlayerCursePower < amount) {

            player.m_5661_(Component.m_237113_("Not enough CE."), true);

            return false;

        }

        // The subtraction goes through the live capability, not the snapshot, so that the stored
        // value changes and syncPlayerVariables sends it out.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
            capability.PlayerCursePower -= amount;
            capability.syncPlayerVariables(player);
        });

        return true;

    }

    /**
     * Each early return below drops the press silently, so a press that fails a gate leaves the
     * player's state as it was.
     */
    public static void pressAction(Player entity, int page) {
        if (entity == null) return;
        Level world = entity.m_9236_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        if (!world.m_46805_(entity.m_20183_()))
            return;

        // Only players whose second technique is 6.0 and who hold at least 100 cursed energy get
        // past these two lines; this 100 is a floor for entry, not a charge.
        JujutsucraftModVariables.PlayerVariables jjcVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
        if (jjcVars.PlayerCurseTechnique2 != 6.0) return;
        if (jjcVars.PlayerCursePower < 100.0) return;
        // Both else branches return, so Java keeps serverPlayer in scope after this block, and the
        // later cooldown and procedure calls depend on that.
        if (entity instanceof ServerPlayer serverPlayer) {
            if (serverPlayer.m_9236_() instanceof ServerLevel) {
                // The press is refused when the advancement is not registered (null) or when the
                // player has not completed it.
                Advancement _adv = serverPlayer.f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_special"));
                if (_adv == null) return;
                if (!serverPlayer.m_8960_().m_135996_(_adv).m_8193_()) return;

            } else return;
        } else return;
        JujutsucraftaddonModVariables.PlayerVariables addonVars = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
        // Read once here and used only to gate pages above 13, so pages 0–13 work without the
        // extension.
        boolean isExtended = addonVars.InfusedDomain;

        // Normal shikigami are numbered 0 through 12.
        if (page >= 0 && page <= 12) {
            // Each case either sets all three locals or returns, which Java needs before
            // selectMegumiSlot and the helper calls can use them.
            int selectedSlot;
            String technique;
            double costUse;
            switch (page) {
                case 0 -> {
                    selectedSlot = 7;
                    technique = "Divine Dog Totality";
                    costUse = 400.0;
                }
                case 1 -> {
                    selectedSlot = 8;
                    technique = "Nue";
                    costUse = 250.0;
                }
                case 2 -> {
                    selectedSlot = 9;
                    technique = "Great Serpent";
                    costUse = 300.0;
                }
                case 3 -> {
                    selectedSlot = 10;
                    technique = "Toad";
                    costUse = 150.0;
                }
                case 4 -> {
                    selectedSlot = 11;
                    technique = "Max Elephant";
                    costUse = 750.0;
                }
                case 5 -> {
                    selectedSlot = 12;
                    technique = "Rabbit Escape";
                    costUse = 125.0;
                }
                case 6 -> {
                    selectedSlot = 13;
                    technique = "Round Deer";
                    costUse = 600.0;
                }
                case 7 -> {
                    selectedSlot = 14;
                    technique = "Piercing Ox";
                    costUse = 400.0;
                }
                case 8 -> {
                    selectedSlot = 15;
                    technique = "Tiger Funeral";
                    costUse = 400.0;
                }
                case 9 -> {
                    // Agito is blocked while the stored TenShadowsTechnique13 value is -1 or
                    // lower; case 10 does the same for Mahoraga with TenShadowsTechnique14.
                    if (entity.getPersistentData().m_128459_("TenShadowsTechnique13") <= -1.0) {
                        return;
                    }
                    selectedSlot = 17;
                    technique = "Merged Beast Agito";
                    costUse = 600.0;
                }
                case 10 -> {
                    if (entity.getPersistentData().m_128459_("TenShadowsTechnique14") <= -1.0) {
                        return;
                    }
                    selectedSlot = 18;
                    technique = "Mahoraga";
                    costUse = 1000.0;
                }
                case 11 -> {
                    selectedSlot = 20;
                    technique = "Chimera Shadow Garden";
                    costUse = 1250.0;
                }
                case 12 -> {
                    // Shares slot 8 with Nue (page 1) and differs only in the label and the cost
                    // of 500 that are passed to the helper.
                    selectedSlot = 8;
                    technique = "Nue Totality";
                    costUse = 500.0;
                }
                default -> {
                    return;
                }
            }
            // The slot is written before the helper runs so that the base mod sees the new
            // selection when the technique starts. These pages do not call chargeCE; costUse only
            // goes to RadialBarHelper.
            selectMegumiSlot(entity, selectedSlot);
            // Divine Dog Totality selects without executing and calls
            // StartCursedTechniqueProcedure directly at the player's coordinates; every other
            // shikigami uses selectAndExecute with 0.0 as its fourth argument.
            if (page == 0) {
                RadialBarHelper.selectOnly(entity, selectedSlot, technique, costUse, false, false);
                StartCursedTechniqueProcedure.execute(world, x, y, z, entity);
            } else {
                RadialBarHelper.selectAndExecute(entity, world, selectedSlot, 0.0, technique, costUse);
            }
            // A 20-tick combat cooldown with amplifier 0 and no ambient or visible flags follows
            // every successful summon on pages 0–12.
            serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 20, 0, false, false));
            return;
        }

        // Cancel sits before the extension gate, so it is always reachable: it selects slot 4 at
        // no cost and applies CANCEL_CURSED_TECHNIQUE for 2 ticks at amplifier 1.
        if (page == 13) {
            RadialBarHelper.selectOnly(entity, 4.0, "Cancel", 0.0, true, true);
            serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 2, 1, true, false));
            return;
        }

        // Pages 14+ are only available while the extension is enabled.
        if (!isExtended) return;

        // Each move charges first and stops if chargeCE fails, then selects its slot (21–26) and
        // runs its procedure. It then adds a shorter COOLDOWN_TIME_COMBAT and a longer
        // COOLDOWN_TIME; for example, page 16 costs 300 with cooldowns of 60 and 100 ticks.
        switch (page) {
            case 14 -> {
                if (!chargeCE(entity, 100.0)) return;
                RadialBarHelper.selectOnly(entity, 21.0, "Shadow Attack", 100.0, false, true);
                MegumiShadowAttackProcedure.execute(serverPlayer);
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40));
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 60));
            }
            case 15 -> {
                if (!chargeCE(entity, 200.0)) return;
                RadialBarHelper.selectOnly(entity, 22.0, "Shadow Knockback", 200.0, false, true);
                MegumiShadowKnockbackProcedure.execute(serverPlayer);
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 50));
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 80));
            }
            case 16 -> {
                if (!chargeCE(entity, 300.0)) return;
                RadialBarHelper.selectOnly(entity, 23.0, "Shadow Barrage", 300.0, false, false);
                MegumiShadowBarrageProcedure.execute(serverPlayer);
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100));
            }
            case 17 -> {
                if (!chargeCE(entity, 200.0)) return;
                RadialBarHelper.selectOnly(entity, 24.0, "Shadow Stalk", 200.0, false, false);
                MegumiShadowStalkProcedure.execute(serverPlayer);
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 60));
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
            }
            case 18 -> {
                if (!chargeCE(entity, 400.0)) return;
                RadialBarHelper.selectOnly(entity, 25.0, "Shadow Jutsu", 400.0, false, false);
                MegumiShadowJutsuProcedure.execute(serverPlayer);
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 80));
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 160));
            }
            case 19 -> {
                JujutsucraftaddonModVariables.PlayerVariables addonVarsCheck = entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
                // The short-circuit means that in shadow mode chargeCE is never called, so Shadow
                // Transport is free there; otherwise it needs and takes 500.
                if (!addonVarsCheck.inShadowMode && !chargeCE(entity, 500.0)) return;
                RadialBarHelper.selectOnly(entity, 26.0, "Shadow Transport", 500.0, false, false);
                MegumiShadowTransportProcedure.execute(serverPlayer);
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 100));
                serverPlayer.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 1000));
            }
            // Pages above 19, and negative pages when the extension is on, end here without
            // effect.
            default -> {
            }
        }
    }

    /**
     * Registered on the mod bus during common setup with this class's encoder, its decoding
     * constructor and its handler, so both sides build the same channel entry.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageMegumi.class, AltarMessageMegumi::buffer, AltarMessageMegumi::new, AltarMessageMegumi::handler);
    }
}
