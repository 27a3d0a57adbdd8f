/*
 * Spawns a high-health training spirit beside a player whose meditation effect starts, tuned to
 * that player's curse technique. The technique value is read from the player's capability, rounded
 * to an int id and used twice: to look up a texture in CT_CONFIG and to choose an attack damage in
 * getAttackDamageForCT. The spirit is positioned, tagged with its owner and id, given health,
 * regeneration and damage, and only then added to the level.
 */
package com.fensafen.jujutsucraftaddon.procedures;

import com.fensafen.jujutsucraftaddon.entity.TrainingSpiritEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModEntities;

import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

/**
 * Spawns a Training Spirit (player clone) when meditation starts.
 * Each curse technique gets its own:
 *  - Texture
 *  - Attack damage
 */
public class MeditationStateEffectStartedappliedProcedure {

    // Per-CT config
    // index: [ct_id]  -> [0]=texture, [1]=display_name
    private static final Map
            <Integer, String[]> CT_CONFIG = Map.ofEntries(
                    Map.entry(-1, new String[]{"training_spirit_default", "Toji"}),
                    Map.entry(1, new String[]{"training_spirit_sukuna", "Sukuna"}),
                    Map.entry(2, new String[]{"training_spirit_gojo", "Gojo"}),
                    Map.entry(3, new String[]{"training_spirit_default", "Inumaki"}),
                    Map.entry(4, new String[]{"training_spirit_default", "Blood User"}),
                    Map.entry(5, new String[]{"training_spirit_yuta", "Yuta"}),
                    Map.entry(6, new String[]{"training_spirit_megumi", "Megumi"}),
                    Map.entry(7, new String[]{"training_spirit_kashimo", "Kashimo"}),
                    Map.entry(8, new String[]{"training_spirit_default", "Dagon"}),
                    Map.entry(9, new String[]{"training_spirit_default", "Yuki"}),
                    Map.entry(10, new String[]{"training_spirit_default", "Choso"}),
                    Map.entry(11, new String[]{"training_spirit_default", "Mei Mei"}),
                    Map.entry(12, new String[]{"training_spirit_default", "Ishigori"}),
                    Map.entry(13, new String[]{"training_spirit_default", "Nanami"}),
                    Map.entry(14, new String[]{"training_spirit_default", "Hanami"}),
                    Map.entry(15, new String[]{"training_spirit_mahito", "Mahito"}),
                    Map.entry(16, new String[]{"training_spirit_default", "Mahoraga"}),
                    Map.entry(17, new String[]{"training_spirit_default", "Takaba"}),
                    Map.entry(18, new String[]{"training_spirit_default", "Geto"}),
                    Map.entry(19, new String[]{"training_spirit_default", "Naoya"}),
                    Map.entry(20, new String[]{"training_spirit_default", "Todo"}),
                    Map.entry(21, new String[]{"training_spirit_default", "Yuji"}),
                    Map.entry(22, new String[]{"training_spirit_default", "Jinichi"}),
                    Map.entry(23, new String[]{"training_spirit_default", "Uraume"}),
                    Map.entry(24, new String[]{"training_spirit_default", "Cursed Spirit"}),
                    Map.entry(25, new String[]{"training_spirit_default", "Ogi"}),
                    Map.entry(26, new String[]{"training_spirit_default", "Higuruma"}),
                    Map.entry(27, new String[]{"training_spirit_default", "Hana"}),
                    Map.entry(28, new String[]{"training_spirit_hakari", "Hakari"}),
                    Map.entry(29, new String[]{"training_spirit_default", "Miguel"}),
                    Map.entry(30, new String[]{"training_spirit_default", "Kusakabe"}),
                    Map.entry(31, new String[]{"training_spirit_default", "Chojuro"}),
                    Map.entry(32, new String[]{"training_spirit_default", "Yaga"}),
                    Map.entry(33, new String[]{"training_spirit_default", "Nobara"}),
                    Map.entry(34, new String[]{"training_spirit_default", "Junpei"}),
                    Map.entry(35, new String[]{"training_spirit_default", "Momo"}),
                    Map.entry(36, new String[]{"training_spirit_default", "Dhruv"}),
                    Map.entry(37, new String[]{"training_spirit_default", "Uro"}),
                    Map.entry(38, new String[]{"training_spirit_default", "Yorozu"})
            );

    /**
     * Runs only for a non-null Player in a ServerLevel; any other case returns before anything is
     * sent or spawned.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        if (!(entity instanceof Player player)) return;
        // A second side check on the player's own level, so the message and spawn happen once, on
        // the server.
        if (player.m_9236_().m_5776_()) return;

        // The false flag sends this to the player as a chat message rather than an action-bar
        // line.
        player.m_5661_(Component.m_237113_("§6Your inner spirit awakens... Face yourself!"), false);

        // ── Get Curse Technique ────────────────────────────────────────────────────
        double curseTechnique = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables()).PlayerCurseTechnique;

        // Math.round yields a long, which is cast to int, so 2.0 gives 2 and 2.6 gives 3; a
        // missing capability falls back to fresh PlayerVariables and that default value.
        int ctId = (int) Math.round(curseTechnique);
        // An id with no entry, for example 39, gets the fallback pair, so config is never null;
        // only the texture at index 0 is read here.
        String[] config = CT_CONFIG.getOrDefault(ctId, new String[]{"training_spirit_default", "Spirit"});
        String textureFallback = config[0];

        // ── Spawn Training Spirit ──────────────────────────────────────────────────
        TrainingSpiritEntity spirit = JujutsucraftaddonModEntities.TRAINING_SPIRIT.get().m_20615_(serverLevel);
        // Entity creation can return null, in which case nothing is configured or spawned.
        if (spirit == null) return;

        // Places the spirit at the given coordinates with a random facing, a random value times
        // 360 degrees, and zero pitch.
        spirit.m_7678_(x, y, z, world.m_213780_().m_188501_() * 360f, 0f);
        spirit.setTexture(textureFallback);
        // The rounded id is stored as text, so technique 2 is stored as "2" and -1 as "-1".
        spirit.setCTType(String.valueOf(ctId));
        // The owner is recorded twice: as the entity's owner UUID and as a UUID string in
        // persistent data under "jjku_training_owner".
        spirit.setOwnerUUID(player.m_20148_());
        spirit.getPersistentData().m_128359_("jjku_training_owner", player.m_20149_());

        // ── Name & visibility ──────────────────────────────────────────────────────
        String playerName = player.m_7755_().getString();
        // The name shows the player's display name followed by a grey "[Spirit]" tag; the next
        // line makes it always visible.
        spirit.m_6593_(Component.m_237113_("§6" + playerName + " §7[Spirit]"));
        spirit.m_20340_(true);

        // ── Initialize training damage ─────────────────────────────────────────────
        spirit.getPersistentData().m_128347_("jjku_training_damage", 0.0);

        // ── Mark as spirit in ForgeData ────────────────────────────────────────────
        CompoundTag dataIndex = new CompoundTag();
        // Saves the entity into a fresh tag, sets Spirit to 1.0 in its ForgeData compound, then
        // loads the tag back. This lets the marker reach the entity without a direct setter.
        spirit.m_20240_(dataIndex);
        dataIndex.m_128469_("ForgeData").m_128347_("Spirit", 1.0);
        spirit.m_20258_(dataIndex);

        // ── High HP ────────────────────────────────────────────────────────────────
        var maxHealthAttr = spirit.m_21051_(Attributes.f_22276_);
        // Sets the base maximum health to 900 when the attribute exists.
        if (maxHealthAttr != null) maxHealthAttr.m_22100_(900.0);
        // Health is raised to the new maximum here; without this step the spirit would spawn with
        // its earlier health under a 900 cap.
        spirit.m_21153_(spirit.m_21233_());

        // ── Permanent strong regeneration ─────────────────────────────────────────
        spirit.m_7292_(new MobEffectInstance(
                MobEffects.f_19605_, -1, 253, false, false
        ));

        // ── CT-specific attack damage ──────────────────────────────────────────────
        var attackAttr = spirit.m_21051_(Attributes.f_22281_);
        // The base attack damage comes from the technique tier, for example id 7 gives 12.0.
        if (attackAttr != null)
            attackAttr.m_22100_(getAttackDamageForCT(ctId));

        // Added to the level last, so every setting above is in place before the spirit first
        // exists in the world.
        serverLevel.m_7967_(spirit);
    }

    // ── CT-specific attack damage ─────────────────────────────────────────────────
    private static double getAttackDamageForCT(int ctId) {
        // Four tiers: 14.0, 12.0, 10.0, and 8.0 for any other id, including -1 and unknown ids
        // such as 39.
        return switch (ctId) {
            case 1  -> 14.0;  // Sukuna
            case 2  -> 14.0;  // Gojo
            case 16 -> 14.0;  // Mahoraga
            case 5  -> 12.0;  // Yuta
            case 7  -> 12.0;  // Kashimo
            case 18 -> 12.0;  // Geto
            case 28 -> 12.0;  // Hakari
            case 6  -> 10.0;  // Megumi
            case 8  -> 10.0;  // Dagon
            case 15 -> 10.0;  // Mahito
            case 20 -> 10.0;  // Todo
            case 22 -> 10.0;  // Jinichi
            default -> 8.0;   // All others
        };
    }
}
