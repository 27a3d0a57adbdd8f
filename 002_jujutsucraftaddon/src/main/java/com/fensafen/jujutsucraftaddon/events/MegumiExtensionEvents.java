/*
 * Gives extra power to a player whose base-mod technique value is 6.0 in either slot while the
 * addon's InfusedDomain flag is true. When such a player is the entity credited by a damage
 * source, the damage is raised by 15% and particles appear at the victim. On each server-side
 * player tick end, a short effect is refreshed and shadow particles are spawned on fixed tick
 * intervals. Both handlers share isMegumiWithExtension as their gate.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 메구미(그림자 조종) 확장 상태(InfusedDomain)에서의 패시브 효과를 처리하는 이벤트 핸들러.
 * 
 * - 메구미가 주는 피해 15% 증가 및 파티클
 * - 주기적인 포션 효과 부여와 그림자 파티클
 * 
 * 이 기능은 JujutsucraftModVariables에 의존하므로,
 * 해당 모드가 로드된 상태에서만 정상 작동.
 */
@Mod.EventBusSubscriber
public class MegumiExtensionEvents {
    
    @SubscribeEvent
    public static void onMegumiDealDamage(LivingHurtEvent event) {
        // The bonus applies whenever this player is the entity credited by the damage source.
        if (event.getSource().m_7639_() instanceof Player player) {
            if (!isMegumiWithExtension(player)) return;
            
            float damage = event.getAmount();
            
            // Example: 10 damage becomes 11.5.
            float boostedDamage = damage * 1.15f;
            event.setAmount(boostedDamage);
            
            // Particles are spawned only when the level is a ServerLevel.
            if (player.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(
                    ParticleTypes.f_123746_,
                    event.getEntity().m_20185_(),
                    event.getEntity().m_20186_() + 1,
                    event.getEntity().m_20189_(),
                    5, 0.3, 0.3, 0.3, 0.05
                );
            }
        }
    }
    
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        
        Player player = event.player;
        // Skips client-side ticks, so effects and particles come from the server only.
        if (player.m_9236_().m_5776_()) return;
        if (!(player instanceof ServerPlayer)) return;
        
        if (!isMegumiWithExtension(player)) return;
        
        int tickCount = player.f_19797_;
        
        if (tickCount % 20 == 0) {
            // Reapplied every 20 ticks with a 25-tick duration, so it overlaps by 5 ticks and
            // never lapses while the state holds. The two false flags make it non-ambient with
            // hidden particles.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false));
        }
        
        if (tickCount % 10 == 0) {
            if (player.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(
                    ParticleTypes.f_123762_,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    3, 0.3, 0.05, 0.3, 0.005
                );
                
                // Nested inside the 10-tick check, so it fires at multiples of 30, such as ticks
                // 30 and 60.
                if (tickCount % 30 == 0) {
                    level.m_8767_(
                        ParticleTypes.f_123746_,
                        player.m_20185_(),
                        player.m_20186_() + 0.5,
                        player.m_20189_(),
                        2, 0.2, 0.3, 0.2, 0.02
                    );
                }
            }
        }
    }
    
    private static boolean isMegumiWithExtension(Player player) {
        // Without the capability, a fresh PlayerVariables is used and its default values decide
        // the result.
        var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .orElse(new JujutsucraftModVariables.PlayerVariables());
        
        boolean isMegumi = vars.PlayerCurseTechnique == 6.0 
            || vars.PlayerCurseTechnique2 == 6.0;
        
        if (!isMegumi) return false;
        
        // Any exception while reading the addon capability counts as not extended.
        try {
            var addonVars = player.getCapability(
                JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, 
                null
            ).orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            
            return addonVars.InfusedDomain;
        } catch (Exception e) {
            return false;
        }
    }
}
