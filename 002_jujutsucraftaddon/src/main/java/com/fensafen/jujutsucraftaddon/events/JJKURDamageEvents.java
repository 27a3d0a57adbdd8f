/*
 * Scales damage from living attackers and gives players cursed points for kills. On each hurt
 * event the amount is multiplied in turn by the attacker's awakening multiplier, then a
 * per-technique multiplier from server config, then a Vessel One trait bonus while a Black Flash
 * counter is above zero. Hits with the Inverted Spear of Heaven or Black Rope in the main hand
 * skip all of this. The technique key comes from a one-shot tag in the attacker's persistent data,
 * or else from the attacker's entity class or curse technique number. On death, the number of
 * points is picked from config by the victim's type, max health and whether it is a player.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;
import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.util.AwakeningSystem;

import net.mcreator.jujutsucraft.entity.ChosoEntity;
import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity;
import net.mcreator.jujutsucraft.entity.HakariKinjiEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.entity.NanamiKentoEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class JJKURDamageEvents {
    /**
     * Entity class checks run first, so those mobs match before the capability is read. Other
     * attackers fall through to their curse technique number, compared by exact double equality,
     * where both 28 and 78 map to the same key. Returns null when nothing matches, and the hit
     * then gets no technique scaling.
     */
    private static String deriveDamageKey(LivingEntity attacker, DamageSource source) {
        if (attacker instanceof SukunaEntity || attacker instanceof SukunaFushiguroEntity || attacker instanceof SukunaPerfectEntity) return "sukuna_dismantle";
        if (attacker instanceof GojoSatoruEntity || attacker instanceof GojoSatoruSchoolDaysEntity) return "gojo_blue";
        if (attacker instanceof NanamiKentoEntity) return "nanami_ratio";
        if (attacker instanceof MahitoEntity) return "mahito_idle_transfig";
        if (attacker instanceof ChosoEntity) return "choso_blood";
        if (attacker instanceof HakariKinjiEntity) return "hakari_jackpot";
        if (attacker instanceof OkkotsuYutaCullingGameEntity) return "yuta_quick_attack";
        if (attacker instanceof DagonEntity) return "dagon_shikigami";
        if (attacker instanceof JogoEntity) return "jogo_flames";
        if (attacker instanceof HanamiEntity) return "hanami_plants";

        var caps = attacker.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        if (caps.isPresent()) {
            var vars = caps.orElse(new JujutsucraftModVariables.PlayerVariables());
            double ct = vars.PlayerCurseTechnique;
            if (ct == 1.0) return "sukuna_dismantle";
            if (ct == 2.0) return "gojo_blue";
            if (ct == 5.0) return "yuta_quick_attack";
            if (ct == 6.0) return "megumi_shadows";
            if (ct == 9.0) return "mahito_idle_transfig";
            if (ct == 21.0) return "choso_blood";
            if (ct == 28.0 || ct == 78.0) return "angel_jacobs_ladder";
            if (ct == 29.0) return "hakari_jackpot";
        }
        return null;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker))
            return;

        // Only the main hand is checked, so a spear held in the off hand still gets every
        // multiplier below.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(attacker.m_21205_().m_41720_());
        String heldItemId = key != null ? key.toString() : "";
        if ("jujutsucraft:inverted_spear_of_heaven".equals(heldItemId) || "jujutsucraft:black_rope".equals(heldItemId)) {
            return;
        }

        // Values of 1 or below are ignored, so awakening can only raise damage.
        float awakeningMultiplier = AwakeningSystem.getDamageMultiplier(attacker);
        if (awakeningMultiplier > 1.0f) {
            event.setAmount(event.getAmount() * awakeningMultiplier);
        }

        // Apply Technique Damage Multiplier
        // Uses the stored technique tag, or derives one from the attacker.
        String techniqueTag = attacker.getPersistentData().m_128461_("jjkur_technique_dmg_key");
        // Example: a Sukuna entity with no stored tag derives sukuna_dismantle, which is looked up
        // as the config key Damage Multipliers.sukuna_dismantle.
        if (techniqueTag.isEmpty()) {
            String derived = deriveDamageKey(attacker, event.getSource());
            if (derived != null) techniqueTag = derived;
        }
        
        if (!techniqueTag.isEmpty()) {
             String configKey = "Damage Multipliers." + techniqueTag;
             double techMult = ServerConfigRegistry.getDouble(configKey);
             // Zero, negative or exactly 1.0 values leave the amount unchanged. Example: 10 damage
             // becomes 15 after an awakening multiplier of 1.5, then 30 with a technique
             // multiplier of 2.0.
             if (techMult > 0 && techMult != 1.0) {
                 event.setAmount((float)(event.getAmount() * techMult));
             }
             // Consume the tag
             attacker.getPersistentData().m_128473_("jjkur_technique_dmg_key");
        }

        // Apply Black Flash Damage Multiplier if active
        int ticks = attacker.getPersistentData().m_128451_("jjkur_blackflash_ticks");
        // The counter drops by one for each hurt event this attacker deals, not each game tick, so
        // a value of 3 covers the next three hits; a missing key reads as 0.
        if (ticks > 0) {
            attacker.getPersistentData().m_128405_("jjkur_blackflash_ticks", ticks - 1);
            
            // Apply bonus if Vessel One
            var traitVars = attacker.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftaddonModVariables.PlayerVariables());
            String trait = traitVars.Trait;
            // Without the capability a new default PlayerVariables is read, and equals called on
            // the constant stays false if Trait is null.
            if ("Vessel One".equals(trait)) {
                 double mult = ServerConfigRegistry.getDouble("Trait Bonuses.vessel_one_damage");
                 if (mult > 0 && mult != 1.0) {
                     event.setAmount((float)(event.getAmount() * mult));
                 }
            }
        }
    }

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            // Each later check overwrites the earlier ones, so the order of precedence is PvP,
            // then max health, then monster, then default. Example: a monster with max health 60
            // earns kill_strong, and a player with max health 120 earns pvp_kill.
            int cp = ServerConfigRegistry.getInt("Cursed Points.kill_default");
            
            // Check type
            if (event.getEntity().m_6095_().m_20674_() == MobCategory.MONSTER) {
                 cp = ServerConfigRegistry.getInt("Cursed Points.kill_monster");
            }
            
            // Check health
            if (event.getEntity().m_21233_() >= 100.0f) {
                 cp = ServerConfigRegistry.getInt("Cursed Points.kill_boss");
            } else if (event.getEntity().m_21233_() >= 50.0f) {
                 cp = ServerConfigRegistry.getInt("Cursed Points.kill_strong");
            }

            // Check PvP
            if (event.getEntity() instanceof Player) {
                 cp = ServerConfigRegistry.getInt("Cursed Points.pvp_kill");
            }

            // A zero or negative configured value gives no points.
            if (cp <= 0) return;

            // Copied into an effectively final local so the lambda can use it; if the player lacks
            // the addon capability, nothing is added.
            int award = cp;
            player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                JujutsucraftaddonModVariables.PlayerVariables cap = (JujutsucraftaddonModVariables.PlayerVariables) capability;
                cap.cursedPoints += award;
                cap.syncPlayerVariables(player);
            });
        }
    }
}
