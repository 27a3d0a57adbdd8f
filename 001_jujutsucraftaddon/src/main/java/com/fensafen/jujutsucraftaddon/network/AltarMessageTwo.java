/*
 * Carries a page number from client to server and, for the sender, runs one of six ability actions
 * picked by that page. Page 0 runs SkillBoogieWoogieProcedure; pages 1 and 4 store a "skill" value
 * and then run StartCursedTechniqueProcedure, page 4 also running SwapTodo. Page 2 runs
 * SummonTodo, page 3 SwapVibraslap and page 5 SwapTodoProjectile. pressAction first requires a
 * passing level check on the player's block position, PlayerCurseTechnique2 equal to 20,
 * PlayerCursePower of at least 500, and a done jujutsucraft:sorcerer_grade_special advancement; if
 * any fails it returns with no effect. Every page but 2 then adds a 120-tick COOLDOWN_TIME effect.
 */
package com.fensafen.jujutsucraftaddon.network;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.procedures.SummonTodo;
import com.fensafen.jujutsucraftaddon.procedures.SwapTodo;
import com.fensafen.jujutsucraftaddon.procedures.SwapTodoProjectile;
import com.fensafen.jujutsucraftaddon.procedures.SwapVibraslap;
import com.fensafen.jujutsucraftaddon.util.TodoSwapHelper;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SkillBoogieWoogieProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.FriendlyByteBuf;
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
public class AltarMessageTwo {
    /**
     * Page sent by the client; values outside 0 to 5 pass every check in pressAction but match no
     * branch.
     */
    int page;

    public AltarMessageTwo(int page) {
        this.page = page;
    }

    /**
     * Reads the one int written by buffer; the two must stay in the same order.
     */
    public AltarMessageTwo(FriendlyByteBuf buffer) {
        this.page = buffer.readInt();
    }

    public static void buffer(AltarMessageTwo message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.page);
    }

    /**
     * No direction check here: the work is queued as is, and a null sender is stopped at the start
     * of pressAction.
     */
    public static void handler(AltarMessageTwo message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> pressAction(context.getSender(), message.page));
        context.setPacketHandled(true);
    }

    public static void pressAction(Player entity, int page) {
        if (entity == null) return;
        // Level and position are read once and shared by every page's procedure call below.
        Level world = entity.m_9236_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        // Returns early unless the level check on the player's block position passes.
        if (!world.m_46805_(entity.m_20183_())) return;
        // A player without the capability gets a fresh PlayerVariables, whose defaults then decide
        // the check; only exactly 20.0 continues.
        if (entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique2 != 20.0) return;
        // Negated test: 499.9 returns, 500.0 or more continues, and a NaN power also returns.
        if (!(entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCursePower >= 500.0)) return;
        // The advancement gate needs a ServerPlayer; for any other Player nothing happens.
        if (entity instanceof ServerPlayer && ((ServerPlayer)entity).m_9236_() instanceof ServerLevel) {
            // Advancement is looked up by id on the server; if it is null every page is blocked.
            Advancement _adv = ((ServerPlayer)entity).f_8924_.m_129889_().m_136041_(new ResourceLocation("jujutsucraft:sorcerer_grade_special"));
            if (_adv != null && ((ServerPlayer)entity).m_8960_().m_135996_(_adv).m_8193_()) {
                if (page == 0) {
                    SkillBoogieWoogieProcedure.execute(world, x, y, z, entity);
                    // Cooldown is added only when m_5776_ is false; pages 1, 3, 4 and 5 repeat
                    // this guard.
                    if (!entity.m_9236_().m_5776_()) {
                        entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
                    }
                } else if (page == 1) {
                    // The skill value is stored before StartCursedTechniqueProcedure runs, so it
                    // is in place during that call.
                    entity.getPersistentData().m_128347_("skill", 502.0);
                    StartCursedTechniqueProcedure.execute(world, x, y, z, entity);
                    if (!entity.m_9236_().m_5776_()) {
                        entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
                    }
                } else if (page == 2) {
                    // The only page that adds no cooldown effect.
                    SummonTodo.execute(world, x, y, z, entity);
                } else if (page == 3) {
                    SwapVibraslap.execute(entity, world, TodoSwapHelper.normalRange());
                    if (!entity.m_9236_().m_5776_()) {
                        entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
                    }
                } else if (page == 4) {
                    entity.getPersistentData().m_128347_("skill", 2015.0);
                    StartCursedTechniqueProcedure.execute(world, x, y, z, entity);
                    SwapTodo.execute(entity, world, TodoSwapHelper.normalRange());
                    if (!entity.m_9236_().m_5776_()) {
                        entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
                    }
                } else if (page == 5) {
                    SwapTodoProjectile.execute(entity, world, TodoSwapHelper.normalRange());
                    if (!entity.m_9236_().m_5776_()) {
                        entity.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 120));
                    }
                }
            }
        }
    }

    /**
     * Registers buffer, the buffer constructor and handler on the mod's channel at common setup.
     */
    @SubscribeEvent
    public static void registerMessage(FMLCommonSetupEvent event) {
        JujutsucraftaddonMod.addNetworkMessage(AltarMessageTwo.class, AltarMessageTwo::buffer, AltarMessageTwo::new, AltarMessageTwo::handler);
    }
}
