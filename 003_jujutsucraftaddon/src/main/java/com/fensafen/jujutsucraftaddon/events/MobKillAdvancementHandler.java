/*
 * Grants advancements when a ServerPlayer kills an entity whose type is registered under this
 * mod's namespace. The killer is the causing entity, the direct entity, or the owner of the
 * projectile that did the damage. Each such kill awards the mob-hunter root, the custom-boss root
 * when the type path is in the boss set, and a per-type advancement "mob_kills/<path>". Awarding
 * finishes every remaining criterion, and it skips advancements that are missing or already done.
 */
package com.fensafen.jujutsucraftaddon.events;

import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public class MobKillAdvancementHandler {
    private static final String MOD_ID = "jujutsucraftaddon";
    private static final ResourceLocation ROOT_ADVANCEMENT = new ResourceLocation(MOD_ID, "mob_hunter_root");
    private static final ResourceLocation CUSTOM_BOSS_ROOT_ADVANCEMENT = new ResourceLocation(MOD_ID, "custom_boss_hunter_root");
    /**
     * Only the id path is compared with this set; the namespace was already required to match.
     */
    private static final Set<String> CUSTOM_BOSS_ENTITY_PATHS = Set.of(
            "darkness_boss",
            "tengen_boss",
            "gilgamesh_boss",
            "zeus_boss",
            "carrion_requiem_boss",
            "gallows_weave_boss",
            "catacomb_mold_boss",
            "idol_of_hunger_boss",
            "ash_menagerie_boss",
            "udyr_boss",
            "sharingan_boss"
    );

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null || event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        // Deaths of entity types from other namespaces never award anything.
        if (entityId == null || !MOD_ID.equals(entityId.m_135827_())) {
            return;
        }

        ServerPlayer killer = resolveKiller(event.getSource());
        if (killer == null) {
            return;
        }

        awardAdvancement(killer, ROOT_ADVANCEMENT);
        // For example, killing darkness_boss grants both roots and then
        // jujutsucraftaddon:mob_kills/darkness_boss.
        if (CUSTOM_BOSS_ENTITY_PATHS.contains(entityId.m_135815_())) {
            awardAdvancement(killer, CUSTOM_BOSS_ROOT_ADVANCEMENT);
        }
        // The id is built from the type path even if no such advancement is loaded; in that case
        // awardAdvancement returns without doing anything.
        awardAdvancement(killer, new ResourceLocation(MOD_ID, "mob_kills/" + entityId.m_135815_()));
    }

    /**
     * Checks run in order: the causing entity, then the direct entity, then the owner of a
     * projectile. Any other kind of source, such as a fall, yields null.
     */
    private static ServerPlayer resolveKiller(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity sourceEntity = source.m_7639_();
        if (sourceEntity instanceof ServerPlayer sourcePlayer) {
            return sourcePlayer;
        }
        Entity directEntity = source.m_7640_();
        if (directEntity instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        if (directEntity instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }
        return null;
    }

    private static void awardAdvancement(ServerPlayer player, ResourceLocation id) {
        if (player == null || id == null) {
            return;
        }
        var server = player.f_8924_;
        // The lookup uses the server's loaded advancement list, so an unknown id gives null and
        // ends the method.
        Advancement advancement = server.m_129889_().m_136041_(id);
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return;
        }
        // Every criterion still remaining is awarded in turn, which completes the advancement no
        // matter how many criteria it has.
        for (String criteria : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criteria);
        }
    }
}
