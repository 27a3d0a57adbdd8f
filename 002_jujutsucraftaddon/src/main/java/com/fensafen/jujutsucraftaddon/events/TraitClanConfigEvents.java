/*
 * Keeps per-player attribute modifiers in step with the player's Trait and Clans capability values
 * and the server config. The login, respawn and dimension-change handlers, plus a per-player tick
 * counter that fires every 100 ticks, all lead into applyAllBonuses. That method strips quotes
 * from the stored strings, then runs trait bonuses, clan bonuses and the Physical Gifted check, in
 * that order. Each bonus owns a fixed UUID, so every pass first removes every modifier of its
 * group and then re-adds only those that apply. This lets config or capability changes take effect
 * without stacking duplicates, and applyModifier turns each config multiplier into a MULTIPLY_BASE
 * modifier.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sistema de bônus de Trait e Clan
 * Aplica ao entrar, respawnar e mudar de dimensão,
 * e reaplica periodicamente (a cada 100 ticks = 5 segundos)
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class TraitClanConfigEvents {

    // UUIDs estáveis para cada modificador (necessário para atualização)
    private static final UUID VESSEL_ONE_SPEED_UUID = UUID.fromString("c1a11111-1111-1111-1111-111111111111");
    /**
     * Each trait modifier has its own UUID, even when two traits touch the same attribute, so
     * removeTraitBonuses can target each one. Removal matches only this exact UUID, so a modifier
     * added under one value is not found under another.
     */
    private static final UUID CURSED_QUEEN_DAMAGE_UUID = UUID.fromString("c1a22222-2222-2222-2222-222222222222");
    private static final UUID CURSED_QUEEN_HEALTH_UUID = UUID.fromString("c1a23333-3333-3333-3333-333333333333");
    private static final UUID SWORD_MASTER_DAMAGE_UUID = UUID.fromString("c1a33333-3333-3333-3333-333333333333");
    private static final UUID SWORD_MASTER_SPEED_UUID = UUID.fromString("c1a34444-4444-4444-4444-444444444444");
    private static final UUID HEAVENLY_RESTRICTION_HEALTH_UUID = UUID.fromString("c1a44444-4444-4444-4444-444444444444");
    private static final UUID HEAVENLY_RESTRICTION_SPEED_UUID = UUID.fromString("c1a45555-5555-5555-5555-555555555555");
    private static final UUID HEAVENLY_RESTRICTION_DAMAGE_UUID = UUID.fromString("c1a46666-6666-6666-6666-666666666666");
    
    // Bônus de Clans
    private static final UUID GOJO_SPEED_UUID = UUID.fromString("c1a50000-0000-0000-0000-000000000000");
    /**
     * Clan UUIDs are distinct from the trait ones, so a clan bonus and a trait bonus on the same
     * attribute exist as two separate modifiers rather than replacing each other.
     */
    private static final UUID ZENIN_DAMAGE_UUID = UUID.fromString("c1a51000-0000-0000-0000-000000000000");
    private static final UUID ZENIN_SPEED_UUID = UUID.fromString("c1a51100-0000-0000-0000-000000000000");
    private static final UUID ZENIN_HEALTH_UUID = UUID.fromString("c1a51200-0000-0000-0000-000000000000");
    private static final UUID KAMO_HEALTH_UUID = UUID.fromString("c1a52000-0000-0000-0000-000000000000");
    private static final UUID KAMO_DAMAGE_UUID = UUID.fromString("c1a52100-0000-0000-0000-000000000000");
    private static final UUID INUMAKI_HEALTH_UUID = UUID.fromString("c1a53000-0000-0000-0000-000000000000");
    private static final UUID INUMAKI_SPEED_UUID = UUID.fromString("c1a53100-0000-0000-0000-000000000000");
    private static final UUID FUSHIGURO_DAMAGE_UUID = UUID.fromString("c1a54000-0000-0000-0000-000000000000");
    private static final UUID OKKOTSU_DAMAGE_UUID = UUID.fromString("c1a55000-0000-0000-0000-000000000000");
    private static final UUID TSUKUMO_HEALTH_UUID = UUID.fromString("c1a56000-0000-0000-0000-000000000000");
    private static final UUID TSUKUMO_DAMAGE_UUID = UUID.fromString("c1a56100-0000-0000-0000-000000000000");
    private static final UUID KASHIMO_SPEED_UUID = UUID.fromString("c1a57000-0000-0000-0000-000000000000");
    private static final UUID KASHIMO_DAMAGE_UUID = UUID.fromString("c1a57100-0000-0000-0000-000000000000");

    /**
     * Aplica bônus quando o player entra no mundo
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        // Every handler returns early when the level's m_5776_ check is true, so modifiers are
        // only touched where that check is false.
        if (player.m_9236_().m_5776_()) return;
        // Applying at login puts the bonuses in place at once, instead of after the first 100-tick
        // pass.
        applyAllBonuses(player);
    }

    /**
     * Aplica bônus quando o player morre e respawna
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // Reapplying on respawn means the respawned player does not wait up to 100 ticks for the
        // bonuses.
        applyAllBonuses(player);
    }

    /**
     * Aplica bônus quando o player entra em outra dimensão
     * Isso garante reaplicação após mudar de mundo
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // The same immediate reapply runs after a dimension change.
        applyAllBonuses(player);
    }

    /**
     * Verifica e atualiza bônus periodicamente (a cada 100 ticks = 5 segundos)
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase counts, so the counter advances once per tick rather than once for
        // each phase.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;
        // The counter and the periodic pass run only for ServerPlayer instances.
        if (!(event.player instanceof ServerPlayer)) return;

        // The counter lives in the player's persistent data under its own key, so each player
        // keeps an independent cadence.
        int tickCounter = event.player.getPersistentData().m_128451_("jjkur_trait_clan_tick_counter");
        tickCounter++;

        // A cada 100 ticks (5 segundos), verifica e atualiza TODOS os bônus
        if (tickCounter >= 100) {
            tickCounter = 0;
            applyAllBonuses(event.player);
        }

        // The value is written back on every tick, including the reset 0, so the count survives
        // between ticks.
        event.player.getPersistentData().m_128405_("jjkur_trait_clan_tick_counter", tickCounter);
    }

    /**
     * Aplica todos os bônus (trait e clan)
     */
    private static void applyAllBonuses(Player player) {
        if (player == null || player.m_9236_().m_5776_()) return;

        // When the capability is absent, a fresh PlayerVariables stands in, so trait and clan take
        // whatever that default holds and the removal steps still run.
        var capOpt = player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        JujutsucraftaddonModVariables.PlayerVariables cap = capOpt.orElse(new JujutsucraftaddonModVariables.PlayerVariables());

        // Remove aspas do trait e clan
        String trait = cap.Trait;
        if (trait != null) {
            // Quote characters are stripped and whitespace trimmed, so a stored value wrapped in
            // quotes still matches the plain names compared later.
            trait = trait.replaceAll("\"", "").trim();
        }
        String clan = cap.Clans;
        if (clan != null) {
            clan = clan.replaceAll("\"", "").trim();
        }
        
        // Aplica bônus de trait
        applyTraitBonuses(player, trait);
        
        // Aplica bônus de clan
        applyClanBonuses(player, clan);
        
        // Reaplica Physical Gifted para quem não tem técnica
        reapplyMakiPhysicalGifted(player);
    }
    
    /**
     * Aplica bônus de trait baseado no valor atual do config
     */
    private static void applyTraitBonuses(Player player, String trait) {
        // Remove bônus antigos primeiro
        removeTraitBonuses(player);
        
        // Removal has already happened, so an empty, "Y" or "None" trait ends with no trait
        // modifiers at all; any trait name not listed below behaves the same way.
        if (trait == null || trait.isEmpty() || "Y".equals(trait) || "None".equals(trait)) {
            return;
        }

        // Config values are read fresh on each pass, so an edited ServerConfigRegistry value
        // changes the modifier by the next pass at the latest.
        if ("Vessel One".equals(trait)) {
            double speedMult = ServerConfigRegistry.getDouble("Trait Bonuses.vessel_one_speed");
            applyModifier(player, Attributes.f_22279_, VESSEL_ONE_SPEED_UUID, "Config Vessel One Speed", speedMult);
        } else if ("Cursed Queen".equals(trait)) {
            double damageMult = ServerConfigRegistry.getDouble("Trait Bonuses.cursed_queen_damage");
            double healthMult = ServerConfigRegistry.getDouble("Trait Bonuses.cursed_queen_health");
            applyModifier(player, Attributes.f_22281_, CURSED_QUEEN_DAMAGE_UUID, "Config Cursed Queen Damage", damageMult);
            applyModifier(player, Attributes.f_22276_, CURSED_QUEEN_HEALTH_UUID, "Config Cursed Queen Health", healthMult);
        } else if ("Sword Master".equals(trait)) {
            double damageMult = ServerConfigRegistry.getDouble("Trait Bonuses.sword_master_damage");
            double speedMult = ServerConfigRegistry.getDouble("Trait Bonuses.sword_master_speed");
            applyModifier(player, Attributes.f_22281_, SWORD_MASTER_DAMAGE_UUID, "Config Sword Master Damage", damageMult);
            applyModifier(player, Attributes.f_22279_, SWORD_MASTER_SPEED_UUID, "Config Sword Master Speed", speedMult);
        } else if ("Heavenly Restriction".equals(trait)) {
            double healthMult = ServerConfigRegistry.getDouble("Trait Bonuses.heavenly_restriction_health");
            double speedMult = ServerConfigRegistry.getDouble("Trait Bonuses.heavenly_restriction_speed");
            double damageMult = ServerConfigRegistry.getDouble("Trait Bonuses.heavenly_restriction_damage");
            applyModifier(player, Attributes.f_22276_, HEAVENLY_RESTRICTION_HEALTH_UUID, "Config Heavenly Restriction Health", healthMult);
            applyModifier(player, Attributes.f_22279_, HEAVENLY_RESTRICTION_SPEED_UUID, "Config Heavenly Restriction Speed", speedMult);
            applyModifier(player, Attributes.f_22281_, HEAVENLY_RESTRICTION_DAMAGE_UUID, "Config Heavenly Restriction Damage", damageMult);
        }
    }
    
    /**
     * Reaplica Physical Gifted se o player não tem técnica (técnica -1) e está sem o efeito
     */
    private static void reapplyMakiPhysicalGifted(Player player) {
        if (player.m_9236_().m_5776_()) return;
        
        // The base mod's capability falls back to a default PlayerVariables when it is missing;
        // the effect is granted only when PlayerCurseTechnique equals -1.
        var ctech = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;
        // Checking for the effect first leaves an existing instance untouched instead of re-adding
        // it on every pass.
        if (ctech == -1 && !player.m_21023_((MobEffect) JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())) {
            // The effect is added with duration -1, amplifier 4 and both boolean flags false.
            player.m_7292_(new MobEffectInstance((MobEffect) JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(), -1, 4, false, false));
        }
    }
    
    /**
     * Remove todos os bônus de trait antigos
     */
    private static void removeTraitBonuses(Player player) {
        // Every trait UUID is removed whatever the current trait is, so switching from Heavenly
        // Restriction to Vessel One drops all three old modifiers before the new one is added.
        removeModifier(player, Attributes.f_22279_, VESSEL_ONE_SPEED_UUID);
        removeModifier(player, Attributes.f_22281_, CURSED_QUEEN_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22276_, CURSED_QUEEN_HEALTH_UUID);
        removeModifier(player, Attributes.f_22281_, SWORD_MASTER_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22279_, SWORD_MASTER_SPEED_UUID);
        removeModifier(player, Attributes.f_22276_, HEAVENLY_RESTRICTION_HEALTH_UUID);
        removeModifier(player, Attributes.f_22279_, HEAVENLY_RESTRICTION_SPEED_UUID);
        removeModifier(player, Attributes.f_22281_, HEAVENLY_RESTRICTION_DAMAGE_UUID);
    }
    
    /**
     * Aplica bônus de clan baseado no valor atual do config
     * Suporta múltiplos clans separados por vírgula
     */
    private static void applyClanBonuses(Player player, String clan) {
        // Remove bônus antigos primeiro
        removeClanBonuses(player);
        
        // Only the whole string is compared with "None"; an entry "None" inside a comma list
        // reaches the switch and matches no case, so it adds nothing.
        if (clan == null || clan.isEmpty() || "None".equals(clan)) {
            return;
        }
        
        // Divide por vírgula caso tenha múltiplos clans
        String[] clans = clan.split(",");
        
        for (String c : clans) {
            c = c.trim();
            // A clan listed twice adds nothing extra, because its second applyModifier call
            // removes the first modifier by UUID before adding it again.
            applyClanBonusesForSingleClan(player, c);
        }
    }
    
    /**
     * Aplica bônus de um único clan
     */
    private static void applyClanBonusesForSingleClan(Player player, String clan) {
        // This catches entries left empty by input such as "Gojo,,Kamo" or a trailing comma.
        if (clan == null || clan.isEmpty()) {
            return;
        }
        
        // Matching is exact and case-sensitive; names outside these cases fall through and add no
        // modifier.
        switch (clan) {
            case "Gojo": {
                double gojoSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.gojo_speed");
                applyModifier(player, Attributes.f_22279_, GOJO_SPEED_UUID, "Clan Gojo Speed", gojoSpeed);
                break;
            }
            case "Zenin": {
                double zeninDamage = ServerConfigRegistry.getDouble("Clan Bonuses.zenin_damage");
                double zeninSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.zenin_speed");
                double zeninHealth = ServerConfigRegistry.getDouble("Clan Bonuses.zenin_health");
                applyModifier(player, Attributes.f_22281_, ZENIN_DAMAGE_UUID, "Clan Zenin Damage", zeninDamage);
                applyModifier(player, Attributes.f_22279_, ZENIN_SPEED_UUID, "Clan Zenin Speed", zeninSpeed);
                applyModifier(player, Attributes.f_22276_, ZENIN_HEALTH_UUID, "Clan Zenin Health", zeninHealth);
                break;
            }
            case "Kamo": {
                double kamoHealth = ServerConfigRegistry.getDouble("Clan Bonuses.kamo_health");
                double kamoDamage = ServerConfigRegistry.getDouble("Clan Bonuses.kamo_damage");
                applyModifier(player, Attributes.f_22276_, KAMO_HEALTH_UUID, "Clan Kamo Health", kamoHealth);
                applyModifier(player, Attributes.f_22281_, KAMO_DAMAGE_UUID, "Clan Kamo Damage", kamoDamage);
                break;
            }
            case "Inumaki": {
                double inumakiHealth = ServerConfigRegistry.getDouble("Clan Bonuses.inumaki_health");
                double inumakiSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.inumaki_speed");
                applyModifier(player, Attributes.f_22276_, INUMAKI_HEALTH_UUID, "Clan Inumaki Health", inumakiHealth);
                applyModifier(player, Attributes.f_22279_, INUMAKI_SPEED_UUID, "Clan Inumaki Speed", inumakiSpeed);
                break;
            }
            case "Fushiguro": {
                double fushiguroDamage = ServerConfigRegistry.getDouble("Clan Bonuses.fushiguro_damage");
                applyModifier(player, Attributes.f_22281_, FUSHIGURO_DAMAGE_UUID, "Clan Fushiguro Damage", fushiguroDamage);
                break;
            }
            case "Okkotsu": {
                double okkotsuDamage = ServerConfigRegistry.getDouble("Clan Bonuses.okkotsu_damage");
                applyModifier(player, Attributes.f_22281_, OKKOTSU_DAMAGE_UUID, "Clan Okkotsu Damage", okkotsuDamage);
                break;
            }
            case "Tsukumo": {
                double tsukumoHealth = ServerConfigRegistry.getDouble("Clan Bonuses.tsukumo_health");
                double tsukumoDamage = ServerConfigRegistry.getDouble("Clan Bonuses.tsukumo_damage");
                applyModifier(player, Attributes.f_22276_, TSUKUMO_HEALTH_UUID, "Clan Tsukumo Health", tsukumoHealth);
                applyModifier(player, Attributes.f_22281_, TSUKUMO_DAMAGE_UUID, "Clan Tsukumo Damage", tsukumoDamage);
                break;
            }
            case "Kashimo": {
                double kashimoSpeed = ServerConfigRegistry.getDouble("Clan Bonuses.kashimo_speed");
                double kashimoDamage = ServerConfigRegistry.getDouble("Clan Bonuses.kashimo_damage");
                applyModifier(player, Attributes.f_22279_, KASHIMO_SPEED_UUID, "Clan Kashimo Speed", kashimoSpeed);
                applyModifier(player, Attributes.f_22281_, KASHIMO_DAMAGE_UUID, "Clan Kashimo Damage", kashimoDamage);
                break;
            }
        }
    }
    
    /**
     * Remove todos os bônus de clan antigos
     */
    private static void removeClanBonuses(Player player) {
        // Mirrors removeTraitBonuses for every clan UUID, so a clan dropped from the list loses
        // its modifiers on the next pass.
        removeModifier(player, Attributes.f_22279_, GOJO_SPEED_UUID);
        removeModifier(player, Attributes.f_22281_, ZENIN_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22279_, ZENIN_SPEED_UUID);
        removeModifier(player, Attributes.f_22276_, ZENIN_HEALTH_UUID);
        removeModifier(player, Attributes.f_22276_, KAMO_HEALTH_UUID);
        removeModifier(player, Attributes.f_22281_, KAMO_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22276_, INUMAKI_HEALTH_UUID);
        removeModifier(player, Attributes.f_22279_, INUMAKI_SPEED_UUID);
        removeModifier(player, Attributes.f_22281_, FUSHIGURO_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22281_, OKKOTSU_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22276_, TSUKUMO_HEALTH_UUID);
        removeModifier(player, Attributes.f_22281_, TSUKUMO_DAMAGE_UUID);
        removeModifier(player, Attributes.f_22279_, KASHIMO_SPEED_UUID);
        removeModifier(player, Attributes.f_22281_, KASHIMO_DAMAGE_UUID);
    }

    /**
     * Aplica um modificador de atributo multiplicador ao player
     * IMPORTANTE: Este método SEMPRE remove o modificador antigo e aplica o novo
     * para garantir que mudanças no config sejam refletidas imediatamente
     */
    private static void applyModifier(Player player, Attribute attr, UUID uuid, String name, double multiplier) {
        // An attribute the player does not have returns null and is skipped without error.
        AttributeInstance instance = player.m_21051_(attr);
        // Because the later test is !(multiplier > 0), a NaN or negative config value also leaves
        // the modifier removed. MULTIPLY_BASE amounts on one attribute add together, so a trait
        // value of 2.0 and a clan value of 1.5 give base × (1 + 1.0 + 0.5), that is 2.5 times
        // base.
        if (instance == null) return;

        // SEMPRE remove o modificador antigo primeiro (para garantir atualização)
        instance.m_22120_(uuid);

        // Se o multiplicador for 0 ou inválido, já removeu o modificador
        if (!(multiplier > 0)) return;

        // Se o multiplicador for exatamente 1 (sem bônus), não aplica modificador
        // Se o config diz 2.0 (dobro), queremos que o multiplicador seja +1.0 = +100%
        // Se o config diz 0.9 (reduzir 10%), queremos +(-0.1) = -10%
        if (multiplier == 1.0) {
            // Sem bônus - não aplica modificador
            return;
        }

        // Calcula o bônus adicional: 
        // Se multiplier = 2.0 (dobro), bônus = 1.0 (dobro total)
        // Se multiplier = 0.9 (reduzir 10%), bônus = -0.1 (reduzir 10%)
        double bonusAmount = multiplier - 1.0;
        
        // Usa MULTIPLY_BASE com o bônus calculado
        // Isso garante que seja um multiplicador REAL (não adiciona flat value)
        // Exemplo: base 0.1 speed * (1 + 1.0) = 0.2 speed (dobro)
        // Exemplo: base 0.1 speed * (1 + (-0.1)) = 0.09 speed (10% reduzido)
        instance.m_22125_(new AttributeModifier(uuid, name, bonusAmount, AttributeModifier.Operation.MULTIPLY_BASE));
    }

    /**
     * Remove um modificador de atributo
     */
    private static void removeModifier(Player player, Attribute attr, UUID uuid) {
        // The same null check as in applyModifier makes removal a no-op for attributes the player
        // lacks, and removing a UUID that is not attached changes nothing.
        AttributeInstance instance = player.m_21051_(attr);
        if (instance == null) return;
        instance.m_22120_(uuid);
    }
}
