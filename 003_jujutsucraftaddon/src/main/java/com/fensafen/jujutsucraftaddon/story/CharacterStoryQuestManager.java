/*
 * Runs per-character story questlines on top of the base cursed-technique mod: each quest is a
 * fixed list of stages, and each stage spawns marked enemies near a given point for the owning
 * player to defeat. The player's equipped technique id, primary before secondary, selects a quest
 * through a technique table. Progress, active-encounter counts, cooldowns, claimed rewards and
 * bonus totals all live in one compound under the player's persistent data, read through
 * getStoryData and written back through saveStoryData. A start call spawns the current stage and
 * records how many targets appeared. handleQuestMobKill counts kills of marked entities down and,
 * at zero, pays the stage reward, advances progress and clears the encounter. Quest state is also
 * flattened into StoryQuestView objects, serialized to tags for the menu screens and kept in
 * static client-side caches.
 */
package com.fensafen.jujutsucraftaddon.story;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.spawn.JjkuManualSpawnHelper;
import com.fensafen.jujutsucraftaddon.util.JjkuServerMoneyRewards;
import com.fensafen.jujutsucraftaddon.world.inventory.StoryModeCharacterMenu;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkHooks;

public final class CharacterStoryQuestManager {
    /**
     * Key of the compound inside the player's persistent data that holds STORY_ROOT_TAG;
     * getStoryData creates both levels when they are missing.
     */
    private static final String PLAYER_PERSISTED_TAG = "PlayerPersisted";
    private static final String STORY_ROOT_TAG = "jjkur_dev_story";
    /**
     * The next four keys form the older single-encounter layout; migrateLegacyEncounterState
     * copies their values to the per-quest prefixed keys below and then removes them.
     */
    private static final String KEY_ACTIVE_CLAN = "activeClan";
    private static final String KEY_ACTIVE_STAGE = "activeStage";
    private static final String KEY_ACTIVE_REMAINING = "activeRemaining";
    private static final String KEY_COOLDOWN_TICK = "cooldownTick";
    /**
     * Per-quest keys are these prefixes plus the lowercased quest key, e.g. activeStage_kashimo,
     * activeRemaining_kashimo and cooldownTick_kashimo, so several quests can each hold their own
     * encounter and cooldown.
     */
    private static final String KEY_ACTIVE_STAGE_PREFIX = "activeStage_";
    private static final String KEY_ACTIVE_REMAINING_PREFIX = "activeRemaining_";
    private static final String KEY_COOLDOWN_TICK_PREFIX = "cooldownTick_";
    /**
     * Completed-stage count per quest, e.g. stage_nobara; a stored 3 means all three stages of
     * that questline are done.
     */
    private static final String KEY_STAGE_PREFIX = "stage_";
    /**
     * Claim flags are stored as reward_<lowercased key>_<stage index>, e.g. reward_jogo_2, so each
     * stage reward is paid at most once per player.
     */
    private static final String KEY_REWARD_CLAIM_PREFIX = "reward_";
    /**
     * These five doubles are running totals of every stage reward applied, shown in the completion
     * message; ensureStoryRewardPersistenceMigrated rebuilds them once from stored progress.
     */
    private static final String KEY_BONUS_RCT_REGEN = "bonusRctRegen";
    private static final String KEY_BONUS_RCT_MASTERY = "bonusRctMastery";
    private static final String KEY_BONUS_OUTPUT_LEVEL = "bonusOutputLevel";
    private static final String KEY_BONUS_OUTPUT = "bonusOutput";
    private static final String KEY_BONUS_CE_BASE = "bonusCeBase";
    /**
     * Stored totals whose version is below BONUS_TOTALS_VERSION trigger the one-time rebuild;
     * raising the constant would rebuild them again for every player on their next stage
     * completion.
     */
    private static final String KEY_BONUS_TOTALS_VERSION = "bonusTotalsVersion";
    private static final int BONUS_TOTALS_VERSION = 1;

    /**
     * Persistent-data markers written on each spawned enemy so handleQuestMobKill can match it to
     * a quest, to its owner's UUID string and to the stage it was spawned for.
     */
    private static final String MARKER_QUEST = "jjkur_dev_story_quest";
    private static final String MARKER_OWNER = "jjkur_dev_story_owner";
    private static final String MARKER_CLAN = "jjkur_dev_story_clan";
    private static final String MARKER_STAGE = "jjkur_dev_story_stage";
    /**
     * 2400 ticks, i.e. 120 seconds at 20 ticks per second, counted from the moment an encounter
     * starts.
     */
    private static final long START_COOLDOWN_TICKS = 20L * 60L * 2L;
    /**
     * Substituted by SpawnSpec when a non-positive health multiplier is given.
     */
    private static final double DEFAULT_HEALTH_MULTIPLIER = 1.0D;
    private static final int DEFAULT_STRENGTH_AMPLIFIER = 0;
    /**
     * Weight used by tuneEncounterHealthMultiplier: only half of a multiplier's distance from 1.0
     * is kept.
     */
    private static final double ENCOUNTER_HEALTH_TUNE = 0.5D;
    /**
     * Texture id placed in every view, including unsupported views and decoded tags that carry no
     * texture string.
     */
    private static final String STORY_TEXTURE_ID =
            "jujutsucraftaddon:textures/screens/story_mode_sukuna_1.png";
    /**
     * Quest key to definition; LinkedHashMap keeps registration order, which is the order of
     * catalog views and of the reward rebuild loop.
     */
    private static final Map<String, QuestDefinition> QUESTS = new LinkedHashMap<>();
    /**
     * Rounded technique id to quest key; an id whose key has no registered quest, such as 1 or 2,
     * resolves to no quest in getQuestByTechniqueId.
     */
    private static final Map<Integer, String> TECHNIQUE_QUESTS = new LinkedHashMap<>();
    /**
     * Static client-side caches replaced by the setters below; an empty tag means nothing has been
     * received yet, and the getters then compute views locally instead.
     */
    private static CompoundTag clientCachedViewTag = new CompoundTag();
    private static CompoundTag clientCachedCatalogTag = new CompoundTag();

    static {
        // Each questline has three stages, and stored progress indexes them in this order. The
        // spawn arguments are an X offset in blocks from the start point, a health multiplier and
        // a strength amplifier; SpawnSpec tunes the last two down, so 1.8 and 2 become a
        // multiplier of 1.4 and amplifier 1.
        register(quest(
                "Kashimo",
                "Kashimo Story",
                stage(
                        "Thunder Trial I",
                        "Defeat Higuruma Hiromi.",
                        "Kashimo: Show me your conviction.",
                        "You broke the judge. The next challenge awaits.",
                        spawn(JujutsucraftModEntities.HIGURUMA_HIROMI, 3.0D, 1.8D, 2)
                ),
                stage(
                        "Thunder Trial II",
                        "Defeat Hakari Kinji.",
                        "Kashimo: Let's see if your jackpot saves you.",
                        "You survived the jackpot round.",
                        spawn(JujutsucraftModEntities.HAKARI_KINJI, 4.0D, 2.1D, 3)
                ),
                stage(
                        "Thunder Trial III",
                        "Defeat Uraume and claim the final spark.",
                        "Kashimo: Freeze or break. No third option.",
                        "Kashimo story complete.",
                        spawn(JujutsucraftModEntities.URAUME, 4.0D, 2.5D, 3)
                )
        ));

        // Rewards depend only on the quest key's profile and the stage index, never on which enemy
        // a stage spawns, so this questline pays exactly as the one above.
        register(quest(
                "Hakari",
                "Hakari Story",
                stage(
                        "Jackpot Entry",
                        "Defeat Higuruma Hiromi.",
                        "Hakari: Court is in session. Let's gamble.",
                        "You passed the first table.",
                        spawn(JujutsucraftModEntities.HIGURUMA_HIROMI, 3.0D, 1.8D, 2)
                ),
                stage(
                        "Jackpot Main Event",
                        "Defeat Kashimo Hajime.",
                        "Hakari: Time to bet big.",
                        "The lightning faded. Keep pushing.",
                        spawn(JujutsucraftModEntities.KASHIMO_HAJIME, 4.0D, 2.2D, 3)
                ),
                stage(
                        "Jackpot Finale",
                        "Defeat Uraume.",
                        "Hakari: Let's settle this with style.",
                        "Hakari story complete.",
                        spawn(JujutsucraftModEntities.URAUME, 4.0D, 2.5D, 3)
                )
        ));

        // This key falls under the CONTROL profile in getRewardProfile, so its stages pay the
        // CONTROL table.
        register(quest(
                "Uraume",
                "Uraume Story",
                stage(
                        "Frozen Hunt I",
                        "Defeat Itadori Yuji (Shinjuku).",
                        "Uraume: Your warmth ends here.",
                        "The first target is down.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU, 4.0D, 2.0D, 2)
                ),
                stage(
                        "Frozen Hunt II",
                        "Defeat Okkotsu Yuta (Culling Game).",
                        "Uraume: Another vessel falls.",
                        "You cut through the second wall.",
                        spawn(JujutsucraftModEntities.OKKOTSU_YUTA_CULLING_GAME, 4.0D, 2.3D, 3)
                ),
                stage(
                        "Frozen Hunt III",
                        "Defeat Hakari Kinji.",
                        "Uraume: End the gambler.",
                        "Uraume story complete.",
                        spawn(JujutsucraftModEntities.HAKARI_KINJI, 4.0D, 2.6D, 3)
                )
        ));

        register(quest(
                "Okkotsu",
                "Okkotsu Story",
                stage(
                        "Resolve I",
                        "Defeat Kurusu Hana.",
                        "Okkotsu: I need to sharpen my resolve.",
                        "You cleared the opening duel.",
                        spawn(JujutsucraftModEntities.KURUSU_HANA, 4.0D, 1.8D, 2)
                ),
                stage(
                        "Resolve II",
                        "Defeat Uraume.",
                        "Okkotsu: No hesitation.",
                        "Your cursed energy control improved.",
                        spawn(JujutsucraftModEntities.URAUME, 4.0D, 2.3D, 3)
                ),
                stage(
                        "Resolve III",
                        "Defeat Kenjaku.",
                        "Okkotsu: This ends now.",
                        "Okkotsu story complete.",
                        spawn(JujutsucraftModEntities.KENJAKU, 4.0D, 2.6D, 3)
                )
        ));

        register(quest(
                "Higuruma",
                "Higuruma Story",
                stage(
                        "Judgement I",
                        "Defeat Itadori Yuji (Shinjuku).",
                        "Higuruma: Present your evidence in battle.",
                        "Sentence one delivered.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU, 4.0D, 1.8D, 2)
                ),
                stage(
                        "Judgement II",
                        "Defeat Hakari Kinji.",
                        "Higuruma: The house always loses eventually.",
                        "Second verdict complete.",
                        spawn(JujutsucraftModEntities.HAKARI_KINJI, 4.0D, 2.2D, 3)
                ),
                stage(
                        "Judgement III",
                        "Defeat Kashimo Hajime.",
                        "Higuruma: Final appeal denied.",
                        "Higuruma story complete.",
                        spawn(JujutsucraftModEntities.KASHIMO_HAJIME, 4.0D, 2.5D, 3)
                )
        ));

        register(quest(
                "Choso",
                "Choso Story",
                stage(
                        "Blood Oath I",
                        "Defeat Itadori Yuji.",
                        "Choso: Prove your blood can keep up.",
                        "The first blood debt is settled.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.8D, 2)
                ),
                stage(
                        "Blood Oath II",
                        "Defeat Higuruma Hiromi.",
                        "Choso: Stand firm under judgment.",
                        "You endured the court of battle.",
                        spawn(JujutsucraftModEntities.HIGURUMA_HIROMI, 4.0D, 2.2D, 3)
                ),
                stage(
                        "Blood Oath III",
                        "Defeat Kenjaku.",
                        "Choso: This grudge ends now.",
                        "Choso story complete.",
                        spawn(JujutsucraftModEntities.KENJAKU, 4.0D, 2.6D, 3)
                )
        ));

        // The last stage's multiplier 2.8 and amplifier 4 tune to 1.9 and amplifier 3, the highest
        // settings in this table.
        register(quest(
                "Megumi",
                "Megumi Story",
                stage(
                        "Shadow Trial I",
                        "Defeat Itadori Yuji (Shinjuku).",
                        "Megumi: Focus. No wasted moves.",
                        "Your shadows are sharpening.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU, 4.0D, 1.8D, 2)
                ),
                stage(
                        "Shadow Trial II",
                        "Defeat Choso.",
                        "Megumi: Adapt and overwhelm.",
                        "You controlled the second exchange.",
                        spawn(JujutsucraftModEntities.CHOSO, 4.0D, 2.2D, 3)
                ),
                stage(
                        "Shadow Trial III",
                        "Defeat Fushiguro Toji.",
                        "Megumi: I won't break here.",
                        "Megumi story complete.",
                        spawn(JujutsucraftModEntities.FUSHIGURO_TOJI, 4.0D, 2.8D, 4)
                )
        ));

        register(quest(
                "Itadori",
                "Itadori Story",
                stage(
                        "Resolve I",
                        "Defeat Choso.",
                        "Itadori: I keep moving forward.",
                        "The first wall is down.",
                        spawn(JujutsucraftModEntities.CHOSO, 4.0D, 1.9D, 2)
                ),
                stage(
                        "Resolve II",
                        "Defeat Higuruma Hiromi.",
                        "Itadori: I'll carry the verdict myself.",
                        "Your conviction held.",
                        spawn(JujutsucraftModEntities.HIGURUMA_HIROMI, 4.0D, 2.2D, 3)
                ),
                stage(
                        "Resolve III",
                        "Defeat Uraume.",
                        "Itadori: This fight ends now.",
                        "Itadori story complete.",
                        spawn(JujutsucraftModEntities.URAUME, 4.0D, 2.6D, 3)
                )
        ));

        register(quest(
                "Angel",
                "Angel Story",
                stage(
                        "Extinguish I",
                        "Defeat Uraume.",
                        "Angel: Burn away the curse.",
                        "The first darkness was purged.",
                        spawn(JujutsucraftModEntities.URAUME, 4.0D, 2.0D, 2)
                ),
                stage(
                        "Extinguish II",
                        "Defeat Kenjaku.",
                        "Angel: No deception will remain.",
                        "You broke through the false light.",
                        spawn(JujutsucraftModEntities.KENJAKU, 4.0D, 2.5D, 3)
                ),
                stage(
                        "Extinguish III",
                        "Defeat Kashimo Hajime.",
                        "Angel: Purify the battlefield.",
                        "Angel story complete.",
                        spawn(JujutsucraftModEntities.KASHIMO_HAJIME, 4.0D, 2.7D, 4)
                )
        ));

        // Amplifier 1 tunes to 0 and multiplier 1.4 tunes to 1.2, so the first enemy gets
        // level-one Strength and 20 percent more max health.
        register(quest(
                "Inumaki",
                "Inumaki Story",
                stage(
                        "Cursed Speech I",
                        "Defeat Itadori Yuji.",
                        "Inumaki: Salmon. Start simple.",
                        "Your cursed speech landed cleanly.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.4D, 1)
                ),
                stage(
                        "Cursed Speech II",
                        "Defeat Nobara Kugisaki.",
                        "Inumaki: Tuna mayo. Keep control.",
                        "Your timing improved.",
                        spawn(JujutsucraftModEntities.NOBARA_KUGISAKI, 4.0D, 1.9D, 2)
                ),
                stage(
                        "Cursed Speech III",
                        "Defeat Hanami.",
                        "Inumaki: Blast away the pressure.",
                        "Inumaki story complete.",
                        spawn(JujutsucraftModEntities.HANAMI, 4.0D, 2.5D, 3)
                )
        ));

        // The third stage spawns two enemies on opposite sides, at +4 and -4 blocks on X, so the
        // encounter starts at two targets and needs both kills before the stage completes.
        register(quest(
                "Jogo",
                "Jogo Story",
                stage(
                        "Volcano Spark I",
                        "Defeat Itadori Yuji.",
                        "Jogo: Burn through the weak first.",
                        "The first spark ignited.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.4D, 1)
                ),
                stage(
                        "Volcano Spark II",
                        "Defeat Nanami Kento.",
                        "Jogo: Let the flames rise.",
                        "The battlefield got hotter.",
                        spawn(JujutsucraftModEntities.NANAMI_KENTO, 4.0D, 2.0D, 2)
                ),
                stage(
                        "Volcano Spark III",
                        "Defeat Dagon and Hanami.",
                        "Jogo: Show me a true disaster.",
                        "Jogo story complete.",
                        spawn(JujutsucraftModEntities.DAGON, 4.0D, 2.4D, 3),
                        spawn(JujutsucraftModEntities.HANAMI, -4.0D, 2.4D, 3)
                )
        ));

        register(quest(
                "Dagon",
                "Dagon Story",
                stage(
                        "Tide Trial I",
                        "Defeat Itadori Yuji.",
                        "Dagon: Sink into the tide.",
                        "The tide obeys you now.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.4D, 1)
                ),
                stage(
                        "Tide Trial II",
                        "Defeat Nanami Kento.",
                        "Dagon: Expand the domain of fear.",
                        "Your pressure deepened.",
                        spawn(JujutsucraftModEntities.NANAMI_KENTO, 4.0D, 2.0D, 2)
                ),
                stage(
                        "Tide Trial III",
                        "Defeat Fushiguro Toji.",
                        "Dagon: Survive the impossible.",
                        "Dagon story complete.",
                        spawn(JujutsucraftModEntities.FUSHIGURO_TOJI, 4.0D, 2.8D, 4)
                )
        ));

        register(quest(
                "Nanami",
                "Nanami Story",
                stage(
                        "Overtime I",
                        "Defeat Itadori Yuji.",
                        "Nanami: Work efficiently.",
                        "First assignment complete.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.4D, 1)
                ),
                stage(
                        "Overtime II",
                        "Defeat Dagon.",
                        "Nanami: Stay precise under pressure.",
                        "Second assignment complete.",
                        spawn(JujutsucraftModEntities.DAGON, 4.0D, 2.1D, 2)
                ),
                stage(
                        "Overtime III",
                        "Defeat Mahito.",
                        "Nanami: Finish the job.",
                        "Nanami story complete.",
                        spawn(JujutsucraftModEntities.MAHITO, 4.0D, 2.6D, 3)
                )
        ));

        register(quest(
                "Mahito",
                "Mahito Story",
                stage(
                        "Idle Death I",
                        "Defeat Itadori Yuji.",
                        "Mahito: Let's shape your fear.",
                        "The first soul cracked.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.5D, 1)
                ),
                stage(
                        "Idle Death II",
                        "Defeat Nobara Kugisaki.",
                        "Mahito: Twist the battlefield.",
                        "The pressure rises.",
                        spawn(JujutsucraftModEntities.NOBARA_KUGISAKI, 4.0D, 2.0D, 2)
                ),
                stage(
                        "Idle Death III",
                        "Defeat Todo Aoi.",
                        "Mahito: Break the rhythm.",
                        "Mahito story complete.",
                        spawn(JujutsucraftModEntities.TODO_AOI, 4.0D, 2.6D, 3)
                )
        ));

        register(quest(
                "Todo",
                "Todo Story",
                stage(
                        "Boogie Warmup I",
                        "Defeat Itadori Yuji (Shibuya).",
                        "Todo: Show me your taste in battle!",
                        "Good. You can dance.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI_SHIBUYA, 3.0D, 1.4D, 1)
                ),
                stage(
                        "Boogie Warmup II",
                        "Defeat Hanami.",
                        "Todo: Now raise the tempo.",
                        "Your rhythm sharpened.",
                        spawn(JujutsucraftModEntities.HANAMI, 4.0D, 2.1D, 2)
                ),
                stage(
                        "Boogie Warmup III",
                        "Defeat Mahito.",
                        "Todo: Finish on the beat.",
                        "Todo story complete.",
                        spawn(JujutsucraftModEntities.MAHITO, 4.0D, 2.6D, 3)
                )
        ));

        register(quest(
                "Nobara",
                "Nobara Story",
                stage(
                        "Straw Doll I",
                        "Defeat Itadori Yuji.",
                        "Nobara: Let's start loud.",
                        "First nail landed.",
                        spawn(JujutsucraftModEntities.ITADORI_YUJI, 3.0D, 1.4D, 1)
                ),
                stage(
                        "Straw Doll II",
                        "Defeat Choso.",
                        "Nobara: Keep standing and hit harder.",
                        "Second nail landed.",
                        spawn(JujutsucraftModEntities.CHOSO, 4.0D, 2.0D, 2)
                ),
                stage(
                        "Straw Doll III",
                        "Defeat Mahito.",
                        "Nobara: Resonance. End it.",
                        "Nobara story complete.",
                        spawn(JujutsucraftModEntities.MAHITO, 4.0D, 2.6D, 3)
                )
        ));

        // Technique ids are matched after rounding the player variables; 28 and 78 both lead to
        // the Angel quest, while 1 and 2 name keys with no registered quest and so yield no story,
        // the same two ids hasLegacyStoryCt looks for.
        registerTechniqueQuest(1, "Sukuna");
        registerTechniqueQuest(2, "Gojo");
        registerTechniqueQuest(3, "Inumaki");
        registerTechniqueQuest(4, "Jogo");
        registerTechniqueQuest(5, "Okkotsu");
        registerTechniqueQuest(6, "Megumi");
        registerTechniqueQuest(7, "Kashimo");
        registerTechniqueQuest(8, "Dagon");
        registerTechniqueQuest(10, "Choso");
        registerTechniqueQuest(13, "Nanami");
        registerTechniqueQuest(15, "Mahito");
        registerTechniqueQuest(20, "Todo");
        registerTechniqueQuest(21, "Itadori");
        registerTechniqueQuest(24, "Uraume");
        registerTechniqueQuest(27, "Higuruma");
        registerTechniqueQuest(28, "Angel");
        registerTechniqueQuest(29, "Hakari");
        registerTechniqueQuest(34, "Nobara");
        registerTechniqueQuest(78, "Angel");
    }

    private CharacterStoryQuestManager() {
    }

    /**
     * Opens the story menu for the quest chosen by the equipped techniques, or sends a chat
     * message and returns false when none matches. The view tag is built once here and written
     * after the block position both into the server-side menu's buffer and into the client's extra
     * data, so StoryModeCharacterMenu reads the same layout on each side.
     */
    public static boolean openStoryScreen(ServerPlayer player, BlockPos pos) {
        QuestDefinition quest = getQuestForPlayer(player);
        if (quest == null) {
            sendPlayerMessage(player, "This equipped cursed technique does not have a story mode yet.");
            return false;
        }
        CompoundTag menuData = createMenuData(player);
        // Immutable position captured by both the menu provider and the extra-data writer.
        BlockPos menuPos = pos.m_7949_();
        NetworkHooks.openScreen(
                player,
                new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237113_("StoryModeCharacter");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player menuPlayer) {
                        // The server-side menu gets a fresh buffer in the layout the client
                        // receives: position first, then a copy of the view tag.
                        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
                        data.m_130064_(menuPos);
                        data.m_130079_(menuData.m_6426_());
                        return new StoryModeCharacterMenu(id, inventory, data);
                    }
                },
                buffer -> {
                    // Client extra data; must keep the same field order as the buffer written for
                    // the server-side menu above.
                    buffer.m_130064_(menuPos);
                    buffer.m_130079_(menuData.m_6426_());
                }
        );
        return true;
    }

    /**
     * Starts the current stage of whichever quest the equipped techniques select; a null quest is
     * reported inside startEncounterInternal.
     */
    public static void startCurrentEncounter(LevelAccessor world, double x, double y, double z, Player player) {
        startEncounterInternal(world, x, y, z, player, getQuestForPlayer(player));
    }

    /**
     * Starts a quest chosen by key, but only when one of the player's two equipped techniques maps
     * to that quest. A null or unknown key sends a message only on the server side, and a
     * mismatched technique sends a hint naming the quest.
     */
    public static void startEncounterForQuestKey(LevelAccessor world, double x, double y, double z, Player player, String questKey) {
        QuestDefinition quest = questKey == null ? null : QUESTS.get(questKey);
        if (quest == null) {
            if (player != null && !player.m_9236_().m_5776_()) {
                sendPlayerMessage(player, "Unknown story quest.");
            }
            return;
        }
        if (!isQuestEquipped(player, quest.clanKey)) {
            sendPlayerMessage(player, "Equip the correct cursed technique to start " + quest.displayName + ".");
            return;
        }
        startEncounterInternal(world, x, y, z, player, quest);
    }

    /**
     * Counts a kill toward the killer's own active encounter. The victim must carry the quest
     * marker, its owner UUID string must equal the killer's, its quest key must be registered, the
     * killer must have targets remaining and the marker stage must equal the active stage; any
     * mismatch ignores the kill. Client-side calls and kills without a killer are skipped at once.
     */
    public static void handleQuestMobKill(Entity defeatedEntity, Player killer) {
        if (defeatedEntity == null || killer == null || killer.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag targetData = defeatedEntity.getPersistentData();
        if (!targetData.m_128471_(MARKER_QUEST)) {
            return;
        }
        String ownerId = targetData.m_128461_(MARKER_OWNER);
        // Only the player who started the encounter can advance it; anyone else's kill of a marked
        // enemy does nothing.
        if (!ownerId.equals(killer.m_20149_())) {
            return;
        }
        String markerClan = targetData.m_128461_(MARKER_CLAN);
        QuestDefinition quest = QUESTS.get(markerClan);
        if (quest == null) {
            return;
        }
        int markerStage = targetData.m_128451_(MARKER_STAGE);
        if (!quest.clanKey.equals(markerClan)) {
            return;
        }
        CompoundTag storyData = getStoryData(killer);
        int remaining = getQuestActiveRemaining(storyData, quest.clanKey);
        // No targets left means no active encounter, so late kills of leftover enemies are
        // ignored.
        if (remaining <= 0) {
            return;
        }
        int activeStage = getQuestActiveStage(storyData, quest.clanKey);
        // Enemies from an earlier stage's encounter carry an older stage marker and do not count
        // toward the current one.
        if (activeStage != markerStage) {
            return;
        }
        // The decrement is saved before the completion checks, so partial progress persists; e.g.
        // the two-target stage starts at 2 and the first kill leaves 1 and reports it.
        remaining = Math.max(0, getQuestActiveRemaining(storyData, quest.clanKey) - 1);
        storyData.m_128405_(activeRemainingKey(quest.clanKey), remaining);
        saveStoryData(killer, storyData);
        if (remaining > 0) {
            sendPlayerMessage(killer, "Encounter progress: " + remaining + " target(s) remaining.");
            return;
        }

        // Completion also requires stored progress to equal the marker stage; if it differs, the
        // method returns with the remaining count already saved as 0.
        int currentProgress = getStageProgress(killer, quest);
        if (currentProgress != markerStage) {
            return;
        }
        // Clamped to the last stage index so the completion message lookup stays inside the stage
        // array.
        StageDefinition stage = quest.stages[Math.min(markerStage, quest.stages.length - 1)];
        // The reward is computed for the stage just finished, before progress moves; a stage
        // already marked claimed only yields the "already claimed" text.
        String rewardMessage = applyStageCompletionRewards(killer, quest.clanKey, markerStage);
        currentProgress++;
        setStageProgress(killer, quest, currentProgress);
        // Removes only the active stage and remaining keys; the cooldown written at start stays,
        // so the next stage cannot begin until 120 seconds after the previous one started.
        clearActiveEncounter(killer, quest.clanKey);
        sendPlayerMessage(killer, stage.completionMessage);
        if (!rewardMessage.isBlank()) {
            sendPlayerMessage(killer, rewardMessage);
        }
        // currentProgress now counts completed stages, so reaching the stage count, 3 here, means
        // the questline is finished.
        if (currentProgress < quest.stages.length) {
            sendPlayerMessage(killer, "Next stage unlocked: " + quest.stages[currentProgress].title);
        } else {
            sendPlayerMessage(killer, quest.displayName + " questline complete.");
        }
    }

    /**
     * Tag for the single-quest menu, describing the quest selected by the equipped techniques.
     */
    public static CompoundTag createMenuData(Player player) {
        return getQuestView(player).toTag();
    }

    /**
     * Flattens every registered quest's view into one tag: "count" plus view_0, view_1 and so on
     * in registration order, the layout readCatalogData decodes.
     */
    public static CompoundTag createCatalogData(Player player) {
        StoryQuestView[] views = getAllQuestViews(player);
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("count", views.length);
        for (int i = 0; i < views.length; i++) {
            tag.m_128365_("view_" + i, views[i].toTag());
        }
        return tag;
    }

    /**
     * Client accessor: decodes a copy of the last received menu tag when one exists, otherwise
     * builds the view from the local player's own data.
     */
    public static StoryQuestView getClientCachedQuestView(Player player) {
        CompoundTag localCache = clientCachedViewTag;
        if (localCache == null || localCache.m_128456_()) {
            return getQuestView(player);
        }
        return readMenuData(localCache.m_6426_());
    }

    /**
     * Stores a copy, so later edits to the caller's tag do not reach the cache; null resets it to
     * an empty tag, which makes the getter fall back to local computation.
     */
    public static void setClientCachedQuestViewTag(CompoundTag tag) {
        clientCachedViewTag = tag == null ? new CompoundTag() : tag.m_6426_();
    }

    /**
     * Catalog counterpart of getClientCachedQuestView, with the same fallback to local computation
     * when the cache is empty.
     */
    public static StoryQuestView[] getClientCachedQuestViews(Player player) {
        CompoundTag cache = clientCachedCatalogTag;
        if (cache == null || cache.m_128456_()) {
            return getAllQuestViews(player);
        }
        return readCatalogData(cache.m_6426_());
    }

    public static void setClientCachedQuestCatalogTag(CompoundTag tag) {
        clientCachedCatalogTag = tag == null ? new CompoundTag() : tag.m_6426_();
    }

    public static StoryQuestView readMenuData(CompoundTag tag) {
        return StoryQuestView.fromTag(tag);
    }

    /**
     * Reads the "count" and view_i layout. A negative count yields an empty array, and a missing
     * or non-compound entry decodes from an empty tag, giving a view with supported false and
     * blank text rather than a null slot.
     */
    public static StoryQuestView[] readCatalogData(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return new StoryQuestView[0];
        }
        int count = Math.max(0, tag.m_128451_("count"));
        StoryQuestView[] views = new StoryQuestView[count];
        for (int i = 0; i < count; i++) {
            CompoundTag viewTag = tag.m_128425_("view_" + i, Tag.TAG_COMPOUND) ? tag.m_128469_("view_" + i) : new CompoundTag();
            views[i] = StoryQuestView.fromTag(viewTag);
        }
        return views;
    }

    /**
     * Views the quest selected by the equipped techniques with equipped set to true; with no match
     * the unsupported view carries "CT <id>" or "No CT" from getEquippedTechniqueLabel.
     */
    public static StoryQuestView getQuestView(Player player) {
        QuestDefinition quest = getQuestForPlayer(player);
        if (quest == null) {
            return StoryQuestView.unsupported(getEquippedTechniqueLabel(player));
        }
        return buildQuestView(player, quest, true);
    }

    /**
     * One view per registered quest, each flagged equipped only when a current technique maps to
     * it, so other quests show as blocked while still showing their stored progress.
     */
    public static StoryQuestView[] getAllQuestViews(Player player) {
        StoryQuestView[] views = new StoryQuestView[QUESTS.size()];
        int index = 0;
        for (QuestDefinition quest : QUESTS.values()) {
            views[index++] = buildQuestView(player, quest, isQuestEquipped(player, quest.clanKey));
        }
        return views;
    }

    /**
     * The primary technique wins; the secondary is tried only when the primary maps to no quest. A
     * missing capability falls back to a default variables object.
     */
    private static QuestDefinition getQuestForPlayer(Player player) {
        if (player == null) {
            return null;
        }
        JujutsucraftModVariables.PlayerVariables jjcVars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        QuestDefinition primaryQuest = getQuestByTechniqueId(jjcVars.PlayerCurseTechnique);
        if (primaryQuest != null) {
            return primaryQuest;
        }
        return getQuestByTechniqueId(jjcVars.PlayerCurseTechnique2);
    }

    /**
     * True when either technique slot rounds to 1 or 2, ids present in the technique table whose
     * keys have no registered quest.
     */
    public static boolean hasLegacyStoryCt(Player player) {
        if (player == null) {
            return false;
        }
        JujutsucraftModVariables.PlayerVariables jjcVars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        return hasTechniqueId(jjcVars.PlayerCurseTechnique, 1, 2)
                || hasTechniqueId(jjcVars.PlayerCurseTechnique2, 1, 2);
    }

    /**
     * Compares the given key case-sensitively against the quest of each slot, e.g. "Jogo" matches
     * technique 4 but "jogo" does not.
     */
    public static boolean isQuestEquipped(Player player, String questKey) {
        if (player == null || questKey == null || questKey.isBlank()) {
            return false;
        }
        JujutsucraftModVariables.PlayerVariables jjcVars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        QuestDefinition primaryQuest = getQuestByTechniqueId(jjcVars.PlayerCurseTechnique);
        if (primaryQuest != null && questKey.equals(primaryQuest.clanKey)) {
            return true;
        }
        QuestDefinition secondaryQuest = getQuestByTechniqueId(jjcVars.PlayerCurseTechnique2);
        return secondaryQuest != null && questKey.equals(secondaryQuest.clanKey);
    }

    /**
     * Rounds the raw id, then resolves id to key and key to quest; non-finite ids and ids missing
     * from either map give null.
     */
    private static QuestDefinition getQuestByTechniqueId(double techniqueId) {
        int normalizedId = normalizeTechniqueId(techniqueId);
        if (normalizedId == Integer.MIN_VALUE) {
            return null;
        }
        String questKey = TECHNIQUE_QUESTS.get(normalizedId);
        return questKey == null ? null : QUESTS.get(questKey);
    }

    /**
     * Prefers the quest display name from either slot; otherwise the first non-negative rounded
     * id, primary before secondary. E.g. primary -1 and unmapped secondary 9 give "CT 9", and two
     * negative ids give "No CT".
     */
    private static String getEquippedTechniqueLabel(Player player) {
        if (player == null) {
            return "No CT";
        }
        JujutsucraftModVariables.PlayerVariables jjcVars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());
        int first = normalizeTechniqueId(jjcVars.PlayerCurseTechnique);
        int second = normalizeTechniqueId(jjcVars.PlayerCurseTechnique2);
        QuestDefinition quest = getQuestByTechniqueId(jjcVars.PlayerCurseTechnique);
        if (quest == null) {
            quest = getQuestByTechniqueId(jjcVars.PlayerCurseTechnique2);
        }
        if (quest != null) {
            return quest.displayName;
        }
        if (first != Integer.MIN_VALUE && first >= 0) {
            return "CT " + first;
        }
        if (second != Integer.MIN_VALUE && second >= 0) {
            return "CT " + second;
        }
        return "No CT";
    }

    /**
     * Number of completed stages for the quest, read from stage_<key>; an absent or negative
     * stored value reads as 0.
     */
    private static int getStageProgress(Player player, QuestDefinition quest) {
        CompoundTag storyData = getStoryData(player);
        return Math.max(0, storyData.m_128451_(progressKey(quest.clanKey)));
    }

    /**
     * Negative values are stored as 0; the write is saved at once.
     */
    private static void setStageProgress(Player player, QuestDefinition quest, int value) {
        CompoundTag storyData = getStoryData(player);
        storyData.m_128405_(progressKey(quest.clanKey), Math.max(0, value));
        saveStoryData(player, storyData);
    }

    private static void clearActiveEncounter(Player player) {
        CompoundTag storyData = getStoryData(player);
        storyData.m_128473_(KEY_ACTIVE_CLAN);
        storyData.m_128473_(KEY_ACTIVE_STAGE);
        storyData.m_128473_(KEY_ACTIVE_REMAINING);
        saveStoryData(player, storyData);
    }

    /**
     * Lowercased with Locale.ROOT, so the storage name is the same whatever the key's case or the
     * default locale.
     */
    private static String progressKey(String clanKey) {
        return KEY_STAGE_PREFIX + clanKey.toLowerCase(Locale.ROOT);
    }

    private static String activeStageKey(String clanKey) {
        return KEY_ACTIVE_STAGE_PREFIX + sanitizeQuestKey(clanKey);
    }

    private static String activeRemainingKey(String clanKey) {
        return KEY_ACTIVE_REMAINING_PREFIX + sanitizeQuestKey(clanKey);
    }

    private static String cooldownTickKey(String clanKey) {
        return KEY_COOLDOWN_TICK_PREFIX + sanitizeQuestKey(clanKey);
    }

    /**
     * Null maps to "unknown", so the prefixed key builders do not fail on a null key.
     */
    private static String sanitizeQuestKey(String clanKey) {
        return clanKey == null ? "unknown" : clanKey.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns -1 for invalid input; an absent key reads as 0, so callers trust this value only
     * together with a positive remaining count.
     */
    private static int getQuestActiveStage(CompoundTag storyData, String clanKey) {
        if (storyData == null || clanKey == null || clanKey.isBlank()) {
            return -1;
        }
        return storyData.m_128451_(activeStageKey(clanKey));
    }

    private static int getQuestActiveRemaining(CompoundTag storyData, String clanKey) {
        if (storyData == null || clanKey == null || clanKey.isBlank()) {
            return 0;
        }
        return Math.max(0, storyData.m_128451_(activeRemainingKey(clanKey)));
    }

    /**
     * Absolute game tick before which this quest can neither start nor respawn its encounter.
     */
    private static long getQuestCooldownTick(CompoundTag storyData, String clanKey) {
        if (storyData == null || clanKey == null || clanKey.isBlank()) {
            return 0L;
        }
        return Math.max(0L, storyData.m_128454_(cooldownTickKey(clanKey)));
    }

    /**
     * Writes all three per-quest keys into the given compound without saving; the caller saves.
     * Negative inputs are clamped to 0.
     */
    private static void setQuestActiveEncounter(
            CompoundTag storyData,
            String clanKey,
            int stageIndex,
            int remainingCount,
            long cooldownTick
    ) {
        if (storyData == null || clanKey == null || clanKey.isBlank()) {
            return;
        }
        storyData.m_128405_(activeStageKey(clanKey), Math.max(0, stageIndex));
        storyData.m_128405_(activeRemainingKey(clanKey), Math.max(0, remainingCount));
        storyData.m_128356_(cooldownTickKey(clanKey), Math.max(0L, cooldownTick));
    }

    /**
     * Loads, clears and saves in one step, for callers that hold no compound.
     */
    private static void clearActiveEncounter(Player player, String clanKey) {
        if (player == null || clanKey == null || clanKey.isBlank()) {
            return;
        }
        CompoundTag storyData = getStoryData(player);
        clearActiveEncounter(storyData, clanKey);
        saveStoryData(player, storyData);
    }

    /**
     * Leaves the cooldown key in place, so clearing an encounter never shortens the wait.
     */
    private static void clearActiveEncounter(CompoundTag storyData, String clanKey) {
        if (storyData == null || clanKey == null || clanKey.isBlank()) {
            return;
        }
        storyData.m_128473_(activeStageKey(clanKey));
        storyData.m_128473_(activeRemainingKey(clanKey));
    }

    /**
     * Server-side start of the quest's current stage. Stale active state is dropped first, then
     * the cooldown is checked, then enemies spawn, and only if at least one spawned are the new
     * count and a cooldown 2400 ticks ahead saved. A repeat start of the same stage after the
     * cooldown respawns the enemies and resets the remaining count to the new spawn count.
     */
    private static void startEncounterInternal(LevelAccessor world, double x, double y, double z, Player player, QuestDefinition quest) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!(world instanceof Level worldLevel) || worldLevel.m_5776_()) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (quest == null) {
            sendPlayerMessage(player, "This equipped cursed technique does not have a story mode yet.");
            return;
        }
        int stageIndex = getStageProgress(player, quest);
        // Progress equal to the stage count means every stage is already cleared.
        if (stageIndex >= quest.stages.length) {
            sendPlayerMessage(player, quest.displayName + " questline already completed.");
            return;
        }
        CompoundTag storyData = getStoryData(player);
        long now = worldLevel.m_46467_();
        int progressStage = stageIndex;
        int activeStage = getQuestActiveStage(storyData, quest.clanKey);
        int activeRemaining = getQuestActiveRemaining(storyData, quest.clanKey);
        // An active encounter left over from another stage is stale
        if (activeRemaining > 0 && activeStage != progressStage) {
            clearActiveEncounter(storyData, quest.clanKey);
            activeStage = -1;
            activeRemaining = 0;
        }
        // Checked after the stale clear, so a running cooldown blocks a respawn and a fresh start
        // alike.
        long cooldown = getQuestCooldownTick(storyData, quest.clanKey);
        if (now < cooldown) {
            // Remaining ticks rounded up to whole seconds, e.g. 2399 ticks left shows 120s and 1
            // tick left shows 1s.
            int secondsLeft = (int) Math.ceil((cooldown - now) / 20.0D);
            sendPlayerMessage(player, "Story cooldown: " + secondsLeft + "s");
            return;
        }
        StageDefinition stage = quest.stages[stageIndex];
        // Block position containing the given coordinates; spawn offsets are added to it.
        BlockPos origin = BlockPos.m_274561_(x, y, z);
        int spawnedCount = 0;
        for (SpawnSpec spawnSpec : stage.spawns) {
            if (spawnQuestEntity(serverLevel, origin, player, quest.clanKey, stageIndex, spawnSpec)) {
                spawnedCount++;
            }
        }
        // Nothing is saved when every spawn fails, so no cooldown or encounter is recorded by this
        // attempt.
        if (spawnedCount <= 0) {
            sendPlayerMessage(player, "Failed to start encounter. Try another location.");
            return;
        }
        // The remaining count is the number actually spawned, not the spec count, so a partly
        // failed spawn needs fewer kills.
        setQuestActiveEncounter(storyData, quest.clanKey, progressStage, spawnedCount, now + START_COOLDOWN_TICKS);
        saveStoryData(player, storyData);
        // Uses the values read before the stale clear: a still-active encounter for this same
        // stage means this start was a respawn.
        if (activeRemaining > 0 && activeStage == progressStage) {
            sendPlayerMessage(player, "Respawned encounter for " + quest.displayName + " stage " + (progressStage + 1) + ".");
        }
        sendPlayerMessage(player, stage.startMessage);
        sendPlayerMessage(player, "Objective: " + stage.objective);
        // Closes the player's open container menu after a successful start.
        player.m_6915_();
    }

    /**
     * Returns the story compound at PlayerPersisted/jjkur_dev_story in the entity's persistent
     * data, creating both levels when missing, and runs the legacy encounter migration on every
     * read.
     */
    private static CompoundTag getStoryData(Player player) {
        CompoundTag entityData = player.getPersistentData();
        CompoundTag persisted;
        // A key holding another type is replaced by a fresh compound.
        if (entityData.m_128425_(PLAYER_PERSISTED_TAG, Tag.TAG_COMPOUND)) {
            persisted = entityData.m_128469_(PLAYER_PERSISTED_TAG);
        } else {
            persisted = new CompoundTag();
            entityData.m_128365_(PLAYER_PERSISTED_TAG, persisted);
        }
        CompoundTag storyData;
        if (persisted.m_128425_(STORY_ROOT_TAG, Tag.TAG_COMPOUND)) {
            storyData = persisted.m_128469_(STORY_ROOT_TAG);
        } else {
            storyData = new CompoundTag();
            persisted.m_128365_(STORY_ROOT_TAG, storyData);
            entityData.m_128365_(PLAYER_PERSISTED_TAG, persisted);
        }
        migrateLegacyEncounterState(player, storyData);
        return storyData;
    }

    /**
     * Re-inserts the story compound at its path, creating PlayerPersisted when it is missing or
     * holds another type, so edits made through getStoryData end up under the expected keys.
     */
    private static void saveStoryData(Player player, CompoundTag storyData) {
        CompoundTag entityData = player.getPersistentData();
        CompoundTag persisted = entityData.m_128425_(PLAYER_PERSISTED_TAG, Tag.TAG_COMPOUND)
                ? entityData.m_128469_(PLAYER_PERSISTED_TAG)
                : new CompoundTag();
        persisted.m_128365_(STORY_ROOT_TAG, storyData);
        entityData.m_128365_(PLAYER_PERSISTED_TAG, persisted);
    }

    /**
     * Creates one quest enemy through the spawn helper and reports whether it was added to the
     * world. It is placed at the origin's Y with the spec's X and Z offsets, given a random yaw,
     * tagged with the quest markers, buffed and aimed at the owner before being added. A null
     * entity type or null prepared entity returns false, which the caller counts as a failed
     * spawn.
     */
    private static boolean spawnQuestEntity(
            ServerLevel serverLevel,
            BlockPos origin,
            Player owner,
            String clanKey,
            int stageIndex,
            SpawnSpec spec
    ) {
        EntityType<?> entityType = spec.typeSupplier.get();
        if (entityType == null) {
            return false;
        }
        BlockPos spawnPos = BlockPos.m_274561_(
                origin.m_123341_() + spec.offsetX,
                origin.m_123342_(),
                origin.m_123343_() + spec.offsetZ
        );
        Entity spawned = JjkuManualSpawnHelper.createPreparedEntity(
                serverLevel,
                entityType,
                spawnPos,
                MobSpawnType.MOB_SUMMONED,
                "mission"
        );
        if (spawned == null) {
            return false;
        }
        // Random yaw between 0 and 360 degrees.
        spawned.m_146922_(serverLevel.m_213780_().m_188501_() * 360.0F);

        // Markers let the kill handler attribute the defeat to this quest and owner
        CompoundTag data = spawned.getPersistentData();
        data.m_128379_(MARKER_QUEST, true);
        data.m_128359_(MARKER_OWNER, owner.m_20149_());
        data.m_128359_(MARKER_CLAN, clanKey);
        data.m_128405_(MARKER_STAGE, stageIndex);

        if (spawned instanceof LivingEntity livingEntity) {
            // Strength for 6000 ticks, five minutes, with the ambient and particle flags off;
            // applied only on the server side.
            if (!livingEntity.m_9236_().m_5776_()) {
                livingEntity.m_7292_(new MobEffectInstance(
                        MobEffects.f_19600_,
                        20 * 60 * 5,
                        Math.max(0, spec.strengthAmplifier),
                        false,
                        false
                ));
            }
            // Scales the base max health with the multiplier floored at 0.1 and the result floored
            // at 1, then fills current health to the new maximum; e.g. base 20 with a tuned
            // multiplier of 1.4 gives 28.
            AttributeInstance maxHealth = livingEntity.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) {
                maxHealth.m_22100_(Math.max(1.0D, maxHealth.m_22115_() * Math.max(0.1D, spec.healthMultiplier)));
                livingEntity.m_21153_(livingEntity.m_21233_());
            }
        }
        // Mobs start out targeting the player who started the encounter.
        if (spawned instanceof Mob mob) {
            mob.m_6710_(owner);
        }
        return JjkuManualSpawnHelper.addPreparedEntity(serverLevel, spawned);
    }

    /**
     * Shows the text in chat rather than the action bar; skipped for a null player and on the
     * client side.
     */
    private static void sendPlayerMessage(Player player, String message) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        player.m_5661_(Component.m_237113_(message), false);
    }

    /**
     * A repeated key replaces the earlier quest but keeps its first position in the map.
     */
    private static void register(QuestDefinition quest) {
        QUESTS.put(quest.clanKey, quest);
    }

    /**
     * Builds the menu text for one quest from stored progress, the active encounter and the
     * remaining cooldown. canStart needs equipped, not completed and no cooldown; an active
     * encounter does not block it, which is how a respawn is offered. Status is chosen in order:
     * blocked when not equipped, then the active-encounter text, then the cooldown or Ready.
     */
    private static StoryQuestView buildQuestView(Player player, QuestDefinition quest, boolean equipped) {
        if (player == null || quest == null) {
            return StoryQuestView.unsupported("No CT");
        }
        int progress = getStageProgress(player, quest);
        boolean completed = progress >= quest.stages.length;
        CompoundTag storyData = getStoryData(player);
        int remaining = getQuestActiveRemaining(storyData, quest.clanKey);
        int activeStage = getQuestActiveStage(storyData, quest.clanKey);
        // Active only when the recorded stage is the current one; a leftover count for another
        // stage reads as inactive.
        boolean activeEncounter = remaining > 0 && activeStage == progress;
        Level level = player.m_9236_();
        // Ticks left, clamped at 0 once the stored tick has passed.
        long cooldown = Math.max(0L, getQuestCooldownTick(storyData, quest.clanKey) - level.m_46467_());
        boolean canStart = equipped && !completed && cooldown <= 0L;
        String stageTitle;
        String objective;
        String rewardSummary;
        String status;
        if (completed) {
            stageTitle = "Complete";
            objective = "All stages cleared.";
            rewardSummary = "All stage rewards claimed.";
            status = equipped ? "Questline completed" : "Completed (CT not equipped)";
        } else {
            StageDefinition stage = quest.stages[Math.min(progress, quest.stages.length - 1)];
            stageTitle = stage.title;
            objective = stage.objective;
            rewardSummary = getStageRewardSummary(player, quest.clanKey, progress);
            if (!equipped) {
                // E.g. display name "Kashimo Story" gives "Blocked: equip Kashimo CT".
                status = "Blocked: equip " + quest.displayName.replace(" Story", "") + " CT";
            } else if (activeEncounter) {
                // An active encounter whose cooldown is over offers a respawn; e.g. 2 targets with
                // 600 ticks left show "Respawn in 30s".
                status = cooldown > 0L
                        ? "Active encounter: " + remaining + " target(s) left | Respawn in " + (int) Math.ceil(cooldown / 20.0D) + "s"
                        : "Active encounter pending: " + remaining + " target(s) left | Click to respawn";
            } else {
                status = cooldown > 0L ? "Cooldown: " + (int) Math.ceil(cooldown / 20.0D) + "s" : "Ready";
            }
        }
        // The current row gets the asterisk only when the quest is equipped and its encounter is
        // active.
        String[] stageRows = buildStageRows(quest, progress, completed, activeEncounter && equipped, equipped);
        return new StoryQuestView(
                true,
                quest.clanKey,
                quest.displayName,
                progress,
                quest.stages.length,
                stageTitle,
                objective,
                status,
                rewardSummary,
                stageRows,
                canStart,
                completed,
                STORY_TEXTURE_ID
        );
    }

    /**
     * Negative ids and blank keys are ignored; a repeated id keeps the last key given.
     */
    private static void registerTechniqueQuest(int techniqueId, String questKey) {
        if (techniqueId < 0 || questKey == null || questKey.isBlank()) {
            return;
        }
        TECHNIQUE_QUESTS.put(techniqueId, questKey);
    }

    /**
     * True when the rounded id equals any of the listed ids; a non-finite id never matches.
     */
    private static boolean hasTechniqueId(double rawTechniqueId, int... expectedIds) {
        int normalized = normalizeTechniqueId(rawTechniqueId);
        if (normalized == Integer.MIN_VALUE) {
            return false;
        }
        for (int expectedId : expectedIds) {
            if (normalized == expectedId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds to the nearest int with halves going up, e.g. 4.4 to 4 and 4.5 to 5; NaN and
     * infinities return Integer.MIN_VALUE, which callers treat as no technique.
     */
    private static int normalizeTechniqueId(double rawTechniqueId) {
        if (!Double.isFinite(rawTechniqueId)) {
            return Integer.MIN_VALUE;
        }
        return (int) Math.round(rawTechniqueId);
    }

    /**
     * One row per stage: completed stages, or every stage once completed, get [CONCLUIDA]; the
     * current stage gets [ATUAL], or [ATUAL*] when active, if equipped and [BLOQUEADA] if not;
     * later stages get [BLOQUEADA]. E.g. progress 1, equipped and active gives "[CONCLUIDA] 1.
     * ...", "[ATUAL*] 2. ..." and "[BLOQUEADA] 3. ...".
     */
    private static String[] buildStageRows(QuestDefinition quest, int progress, boolean completed, boolean activeEncounter, boolean equipped) {
        String[] rows = new String[quest.stages.length];
        for (int i = 0; i < quest.stages.length; i++) {
            String prefix;
            if (completed || i < progress) {
                prefix = "[CONCLUIDA]";
            } else if (i == progress) {
                prefix = equipped ? (activeEncounter ? "[ATUAL*]" : "[ATUAL]") : "[BLOQUEADA]";
            } else {
                prefix = "[BLOQUEADA]";
            }
            rows[i] = prefix + " " + (i + 1) + ". " + quest.stages[i].title;
        }
        return rows;
    }

    /**
     * Previews the reward of the stage at stageIndex, appending the server money amount only when
     * it is positive.
     */
    private static String getStageRewardSummary(Player player, String questKey, int stageIndex) {
        int moneyReward = JjkuServerMoneyRewards.storyStageAmount(player, stageIndex);
        String moneySummary = moneyReward > 0 ? " | Server money: " + JjkuServerMoneyRewards.formatMoney(moneyReward) : "";
        return getStageReward(questKey, stageIndex).summary() + moneySummary;
    }

    /**
     * Pays a stage reward at most once per quest and stage. The one-time totals rebuild runs
     * first, so the claimed check also sees flags for stages completed before claim tracking
     * existed. Then the stat reward and money are applied, and the claim flag and totals are
     * written and saved together. Returns the chat text, or an empty string for a null player.
     */
    private static String applyStageCompletionRewards(Player player, String questKey, int stageIndex) {
        if (player == null) {
            return "";
        }
        CompoundTag storyData = getStoryData(player);
        ensureStoryRewardPersistenceMigrated(player, storyData);
        if (isStageRewardClaimed(storyData, questKey, stageIndex)) {
            return "Stage reward already claimed.";
        }
        StageReward reward = getStageReward(questKey, stageIndex);
        reward.apply(player);
        int moneyReward = JjkuServerMoneyRewards.payStoryStageReward(player, stageIndex);
        markStageRewardClaimed(storyData, questKey, stageIndex);
        reward.addPersistentTotals(storyData);
        saveStoryData(player, storyData);
        String moneySummary = moneyReward > 0 ? " | Server money: " + JjkuServerMoneyRewards.formatMoney(moneyReward) : "";
        // E.g. after a first OFFENSE stage with no earlier totals: "Stage reward: +0.04 CT Output,
        // +3 Output, +2 CE Base, +40 CE Max | Total Story Bonus: +0.04 CT Output, +3 Output, +2 CE
        // Base, +40 CE Max".
        return reward.stageMessage() + moneySummary + " | Total Story Bonus: " + getStoryBonusSummary(storyData);
    }

    /**
     * The reward depends only on the quest's profile and the stage index modulo 3, so every quest
     * in a profile pays the same. Arguments are RCT regen, RCT mastery, output level, output and
     * CE base. floorMod keeps negative indexes in range, e.g. -1 picks the third-stage row.
     */
    private static StageReward getStageReward(String questKey, int stageIndex) {
        return switch (getRewardProfile(questKey)) {
            case OFFENSE -> switch (Math.floorMod(stageIndex, 3)) {
                case 0 -> new StageReward(0.0D, 0.0D, 0.04D, 3.0D, 2.0D);
                case 1 -> new StageReward(0.0D, 2.0D, 0.06D, 4.0D, 3.0D);
                default -> new StageReward(0.03D, 3.0D, 0.08D, 5.0D, 5.0D);
            };
            case SUPPORT -> switch (Math.floorMod(stageIndex, 3)) {
                case 0 -> new StageReward(0.04D, 3.0D, 0.0D, 1.0D, 2.0D);
                case 1 -> new StageReward(0.05D, 4.0D, 0.03D, 2.0D, 3.0D);
                default -> new StageReward(0.08D, 6.0D, 0.04D, 2.0D, 4.0D);
            };
            case CONTROL -> switch (Math.floorMod(stageIndex, 3)) {
                case 0 -> new StageReward(0.02D, 1.0D, 0.03D, 2.0D, 3.0D);
                case 1 -> new StageReward(0.03D, 2.0D, 0.04D, 3.0D, 4.0D);
                default -> new StageReward(0.04D, 3.0D, 0.05D, 4.0D, 6.0D);
            };
            case TANK -> switch (Math.floorMod(stageIndex, 3)) {
                case 0 -> new StageReward(0.02D, 2.0D, 0.0D, 1.0D, 4.0D);
                case 1 -> new StageReward(0.03D, 3.0D, 0.02D, 2.0D, 5.0D);
                default -> new StageReward(0.05D, 4.0D, 0.03D, 3.0D, 8.0D);
            };
        };
    }

    /**
     * Case-sensitive match on the quest key; null gives CONTROL and any unlisted key gives TANK.
     * Every quest registered above falls into one of the first three lists.
     */
    private static RewardProfile getRewardProfile(String questKey) {
        if (questKey == null) {
            return RewardProfile.CONTROL;
        }
        return switch (questKey) {
            case "Kashimo", "Hakari", "Itadori", "Jogo", "Mahito", "Todo", "Yorozu" -> RewardProfile.OFFENSE;
            case "Angel", "Higuruma", "Inumaki", "Nanami", "Kusakabe", "Nobara" -> RewardProfile.SUPPORT;
            case "Dagon", "Uraume", "Megumi", "Choso", "Okkotsu", "Geto" -> RewardProfile.CONTROL;
            default -> RewardProfile.TANK;
        };
    }

    // Halves how far the configured multiplier deviates from 1.0, with a floor of 0.8
    private static double tuneEncounterHealthMultiplier(double rawMultiplier) {
        // Inputs below 0.6 are raised first, e.g. 0.5 becomes 0.6 and tunes to 0.8, while 2.6
        // tunes to 1.8.
        double sanitized = Math.max(0.6D, rawMultiplier);
        return Math.max(0.8D, 1.0D + ((sanitized - 1.0D) * ENCOUNTER_HEALTH_TUNE));
    }

    /**
     * Lowers the amplifier by one with a floor of 0, e.g. 3 becomes 2 and both 1 and 0 become 0.
     */
    private static int tuneEncounterStrength(int rawAmplifier) {
        return Math.max(0, rawAmplifier - 1);
    }

    /**
     * Absent flags read as false, so a stage counts as unclaimed until its flag is written.
     */
    private static boolean isStageRewardClaimed(CompoundTag storyData, String questKey, int stageIndex) {
        if (storyData == null) {
            return false;
        }
        return storyData.m_128471_(rewardClaimKey(questKey, stageIndex));
    }

    private static void markStageRewardClaimed(CompoundTag storyData, String questKey, int stageIndex) {
        if (storyData == null) {
            return;
        }
        storyData.m_128379_(rewardClaimKey(questKey, stageIndex), true);
    }

    /**
     * Negative stage indexes collapse to 0 in the key.
     */
    private static String rewardClaimKey(String questKey, int stageIndex) {
        String key = questKey == null ? "unknown" : questKey.toLowerCase(Locale.ROOT);
        return KEY_REWARD_CLAIM_PREFIX + key + "_" + Math.max(0, stageIndex);
    }

    /**
     * Comma-separated non-zero totals in a fixed order, with CE Max derived as 20 times CE Base;
     * "none" when all are zero or the data is null. E.g. totals of 2 mastery, 0.1 output level, 7
     * output and 5 CE base read "+2 RCT Mastery, +0.10 CT Output, +7 Output, +5 CE Base, +100 CE
     * Max".
     */
    private static String getStoryBonusSummary(CompoundTag storyData) {
        if (storyData == null) {
            return "none";
        }
        StringBuilder builder = new StringBuilder();
        appendTotalBonus(builder, storyData.m_128459_(KEY_BONUS_RCT_REGEN), "RCT Regen");
        appendTotalBonus(builder, storyData.m_128459_(KEY_BONUS_RCT_MASTERY), "RCT Mastery");
        appendTotalBonus(builder, storyData.m_128459_(KEY_BONUS_OUTPUT_LEVEL), "CT Output");
        appendTotalBonus(builder, storyData.m_128459_(KEY_BONUS_OUTPUT), "Output");
        appendTotalBonus(builder, storyData.m_128459_(KEY_BONUS_CE_BASE), "CE Base");
        double ceBase = storyData.m_128459_(KEY_BONUS_CE_BASE);
        if (ceBase != 0.0D) {
            appendTotalBonus(builder, ceBase * 20.0D, "CE Max");
        }
        return builder.length() == 0 ? "none" : builder.toString();
    }

    // Rebuilds the stored bonus totals from completed stages once, and marks those stage rewards as claimed
    private static void ensureStoryRewardPersistenceMigrated(Player player, CompoundTag storyData) {
        if (player == null || storyData == null) {
            return;
        }
        // Totals are zeroed and summed from scratch rather than added to, so the rebuild gives the
        // same result however many times it runs before the version is stored.
        if (storyData.m_128451_(KEY_BONUS_TOTALS_VERSION) >= BONUS_TOTALS_VERSION) {
            return;
        }
        storyData.m_128347_(KEY_BONUS_RCT_REGEN, 0.0D);
        storyData.m_128347_(KEY_BONUS_RCT_MASTERY, 0.0D);
        storyData.m_128347_(KEY_BONUS_OUTPUT_LEVEL, 0.0D);
        storyData.m_128347_(KEY_BONUS_OUTPUT, 0.0D);
        storyData.m_128347_(KEY_BONUS_CE_BASE, 0.0D);
        for (QuestDefinition quest : QUESTS.values()) {
            if (quest == null) {
                continue;
            }
            // Progress is clamped to the range 0 to the stage count, e.g. a stored 5 counts three
            // stages. Each counted stage adds to the totals and is marked claimed without touching
            // capabilities, since apply is not called here.
            int progress = Math.max(0, Math.min(storyData.m_128451_(progressKey(quest.clanKey)), quest.stages.length));
            for (int stageIndex = 0; stageIndex < progress; stageIndex++) {
                StageReward reward = getStageReward(quest.clanKey, stageIndex);
                reward.addPersistentTotals(storyData);
                markStageRewardClaimed(storyData, quest.clanKey, stageIndex);
            }
        }
        storyData.m_128405_(KEY_BONUS_TOTALS_VERSION, BONUS_TOTALS_VERSION);
        saveStoryData(player, storyData);
    }

    // Moves the old single-quest encounter keys to the per-quest keys and drops the old ones
    private static void migrateLegacyEncounterState(Player player, CompoundTag storyData) {
        if (storyData == null) {
            return;
        }
        // An absent key reads as an empty string, treated as no legacy quest.
        String legacyQuestKey = storyData.m_128461_(KEY_ACTIVE_CLAN);
        boolean hasLegacy = !legacyQuestKey.isBlank()
                || storyData.m_128441_(KEY_ACTIVE_STAGE)
                || storyData.m_128441_(KEY_ACTIVE_REMAINING)
                || storyData.m_128441_(KEY_COOLDOWN_TICK);
        if (!hasLegacy) {
            return;
        }
        boolean changed = false;
        // Legacy values are copied only into per-quest keys that do not exist yet, so newer data
        // is kept; without a legacy quest key the old values have no destination and are simply
        // removed.
        if (!legacyQuestKey.isBlank()) {
            String stageKey = activeStageKey(legacyQuestKey);
            String remainingKey = activeRemainingKey(legacyQuestKey);
            String cooldownKey = cooldownTickKey(legacyQuestKey);
            if (!storyData.m_128441_(stageKey) && storyData.m_128441_(KEY_ACTIVE_STAGE)) {
                storyData.m_128405_(stageKey, Math.max(0, storyData.m_128451_(KEY_ACTIVE_STAGE)));
                changed = true;
            }
            if (!storyData.m_128441_(remainingKey) && storyData.m_128441_(KEY_ACTIVE_REMAINING)) {
                storyData.m_128405_(remainingKey, Math.max(0, storyData.m_128451_(KEY_ACTIVE_REMAINING)));
                changed = true;
            }
            if (!storyData.m_128441_(cooldownKey) && storyData.m_128441_(KEY_COOLDOWN_TICK)) {
                storyData.m_128356_(cooldownKey, Math.max(0L, storyData.m_128454_(KEY_COOLDOWN_TICK)));
                changed = true;
            }
        }
        // The four legacy keys are removed whether or not their values were copied.
        if (storyData.m_128441_(KEY_ACTIVE_CLAN)) {
            storyData.m_128473_(KEY_ACTIVE_CLAN);
            changed = true;
        }
        if (storyData.m_128441_(KEY_ACTIVE_STAGE)) {
            storyData.m_128473_(KEY_ACTIVE_STAGE);
            changed = true;
        }
        if (storyData.m_128441_(KEY_ACTIVE_REMAINING)) {
            storyData.m_128473_(KEY_ACTIVE_REMAINING);
            changed = true;
        }
        if (storyData.m_128441_(KEY_COOLDOWN_TICK)) {
            storyData.m_128473_(KEY_COOLDOWN_TICK);
            changed = true;
        }
        // Written back only on the server side; on the client this method leaves the changes
        // unsaved.
        if (changed && player != null && player.m_9236_() != null && !player.m_9236_().m_5776_()) {
            saveStoryData(player, storyData);
        }
    }

    /**
     * Same format as StageReward.appendSummary but separated by ", " with no leading label, for
     * the running totals.
     */
    private static void appendTotalBonus(StringBuilder builder, double value, String label) {
        if (value == 0.0D) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append("+").append(StageReward.formatRewardValue(value)).append(" ").append(label);
    }

    /**
     * Factory used by the static table; stage arrays keep the order given.
     */
    private static QuestDefinition quest(String clanKey, String displayName, StageDefinition... stages) {
        return new QuestDefinition(clanKey, displayName, stages);
    }

    private static StageDefinition stage(String title, String objective, String startMessage, String completionMessage, SpawnSpec... spawns) {
        return new StageDefinition(title, objective, startMessage, completionMessage, spawns);
    }

    /**
     * Wraps the registry supplier so the entity type is looked up only when a stage spawns, not
     * while the static table is built; a null type then throws NullPointerException. The Z offset
     * is always 0.
     */
    private static SpawnSpec spawn(Supplier<?> typeSupplier, double offsetX, double healthMultiplier, int strengthAmplifier) {
        return new SpawnSpec(() -> (EntityType<?>) Objects.requireNonNull(typeSupplier.get()), offsetX, 0.0D, healthMultiplier, strengthAmplifier);
    }

    /**
     * Reward tables chosen by getRewardProfile.
     */
    private enum RewardProfile {
        OFFENSE,
        SUPPORT,
        CONTROL,
        TANK
    }

    /**
     * One stage's stat gains. apply changes the player's live capability values, while
     * addPersistentTotals only records the same amounts in the story compound for display;
     * applyStageCompletionRewards calls both for the same stage.
     */
    private static final class StageReward {
        private final double rctRegen;
        private final double rctMastery;
        private final double outputLevel;
        private final double output;
        private final double ceBase;

        private StageReward(double rctRegen, double rctMastery, double outputLevel, double output, double ceBase) {
            this.rctRegen = rctRegen;
            this.rctMastery = rctMastery;
            this.outputLevel = outputLevel;
            this.output = output;
            this.ceBase = ceBase;
        }

        private void apply(Player player) {
            if (player == null) {
                return;
            }
            // The addon capability is touched and synced only when at least one of its four stats
            // changes.
            if (rctRegen != 0.0D || rctMastery != 0.0D || outputLevel != 0.0D || output != 0.0D) {
                player.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.RCTRegen += rctRegen;
                    capability.RCTMastery += rctMastery;
                    capability.OutputLevel += outputLevel;
                    capability.Output += output;
                    capability.syncPlayerVariables(player);
                });
            }
            // CE base raises the former-power stat by the amount and the max by twenty times it,
            // e.g. 5 adds 100 to the max, then syncs the base mod's variables.
            if (ceBase != 0.0D) {
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
                    capability.PlayerCursePowerFormer += ceBase;
                    capability.PlayerCursePowerMAX += ceBase * 20.0D;
                    capability.syncPlayerVariables(player);
                });
            }
        }

        /**
         * Adds each non-zero amount to its running total; an absent total starts at 0.
         */
        private void addPersistentTotals(CompoundTag storyData) {
            if (storyData == null) {
                return;
            }
            if (rctRegen != 0.0D) {
                storyData.m_128347_(KEY_BONUS_RCT_REGEN, storyData.m_128459_(KEY_BONUS_RCT_REGEN) + rctRegen);
            }
            if (rctMastery != 0.0D) {
                storyData.m_128347_(KEY_BONUS_RCT_MASTERY, storyData.m_128459_(KEY_BONUS_RCT_MASTERY) + rctMastery);
            }
            if (outputLevel != 0.0D) {
                storyData.m_128347_(KEY_BONUS_OUTPUT_LEVEL, storyData.m_128459_(KEY_BONUS_OUTPUT_LEVEL) + outputLevel);
            }
            if (output != 0.0D) {
                storyData.m_128347_(KEY_BONUS_OUTPUT, storyData.m_128459_(KEY_BONUS_OUTPUT) + output);
            }
            if (ceBase != 0.0D) {
                storyData.m_128347_(KEY_BONUS_CE_BASE, storyData.m_128459_(KEY_BONUS_CE_BASE) + ceBase);
            }
        }

        /**
         * Builds "Reward:" followed by each non-zero stat, e.g. the OFFENSE third stage gives
         * "Reward: +0.03 RCT Regen, +3 RCT Mastery, +0.08 CT Output, +5 Output, +5 CE Base, +100
         * CE Max".
         */
        private String summary() {
            StringBuilder builder = new StringBuilder("Reward:");
            appendSummary(builder, rctRegen, " RCT Regen");
            appendSummary(builder, rctMastery, " RCT Mastery");
            appendSummary(builder, outputLevel, " CT Output");
            appendSummary(builder, output, " Output");
            appendSummary(builder, ceBase, " CE Base");
            if (ceBase != 0.0D) {
                appendSummary(builder, ceBase * 20.0D, " CE Max");
            }
            return builder.toString();
        }

        /**
         * Same list without the "Reward:" label, e.g. "Stage reward: +0.04 CT Output, +3 Output,
         * +2 CE Base, +40 CE Max".
         */
        private String stageMessage() {
            return "Stage reward: " + summary().replace("Reward:", "").trim();
        }

        private static void appendSummary(StringBuilder builder, double value, String label) {
            if (value == 0.0D) {
                return;
            }
            // A comma is added only after the first item, detected by the builder being longer
            // than the bare label.
            if (builder.length() > "Reward:".length()) {
                builder.append(',');
            }
            builder.append(" +").append(formatRewardValue(value)).append(label);
        }

        /**
         * Values within 0.0001 of a whole number print as integers, so 5.0 gives "5"; others print
         * with two decimals in Locale.ROOT, e.g. 0.03 as "0.03" and 0.1 as "0.10".
         */
        private static String formatRewardValue(double value) {
            if (Math.abs(value - Math.rint(value)) < 1.0E-4D) {
                return Integer.toString((int) Math.round(value));
            }
            return String.format(Locale.ROOT, "%.2f", value);
        }
    }

    /**
     * clanKey is at once the map key, the spawn marker value and, lowercased, the base of every
     * per-quest storage key; the stage array order is the progress order.
     */
    private static final class QuestDefinition {
        private final String clanKey;
        private final String displayName;
        private final StageDefinition[] stages;

        private QuestDefinition(String clanKey, String displayName, StageDefinition[] stages) {
            this.clanKey = clanKey;
            this.displayName = displayName;
            this.stages = stages;
        }
    }

    /**
     * Flat snapshot of one quest for the menus, serializable through toTag and fromTag so server
     * and client show the same text.
     */
    public static final class StoryQuestView {
        public final boolean supported;
        public final String clanKey;
        public final String displayName;
        /**
         * Number of completed stages, equal to totalStages when completed.
         */
        public final int stageIndex;
        public final int totalStages;
        public final String stageTitle;
        public final String objective;
        public final String status;
        public final String rewardSummary;
        public final String[] stageRows;
        public final boolean canStart;
        public final boolean completed;
        public final String texture;

        public StoryQuestView(
                boolean supported,
                String clanKey,
                String displayName,
                int stageIndex,
                int totalStages,
                String stageTitle,
                String objective,
                String status,
                String rewardSummary,
                String[] stageRows,
                boolean canStart,
                boolean completed,
                String texture
        ) {
            this.supported = supported;
            this.clanKey = clanKey;
            this.displayName = displayName;
            this.stageIndex = stageIndex;
            this.totalStages = totalStages;
            this.stageTitle = stageTitle;
            this.objective = objective;
            this.status = status;
            this.rewardSummary = rewardSummary;
            // A null row array becomes an empty one so readers can iterate without a check.
            this.stageRows = stageRows == null ? new String[0] : stageRows;
            this.canStart = canStart;
            this.completed = completed;
            this.texture = texture;
        }

        /**
         * View for players with no matching quest: the parameter is shown as the key, a blank one
         * becoming "No CT", and canStart is false.
         */
        public static StoryQuestView unsupported(String clanKey) {
            String safeCt = clanKey == null || clanKey.isBlank() ? "No CT" : clanKey;
            return new StoryQuestView(
                    false,
                    safeCt,
                    "Character Story",
                    0,
                    0,
                    "Unavailable",
                    "No questline available for the equipped cursed technique yet.",
                    "Unavailable",
                    "",
                    new String[0],
                    false,
                    false,
                    STORY_TEXTURE_ID
            );
        }

        /**
         * Null strings are written as empty strings and rows as stageRowCount plus stageRow_i, the
         * layout fromTag reads; a null texture falls back to STORY_TEXTURE_ID.
         */
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("supported", supported);
            tag.m_128359_("clanKey", clanKey == null ? "" : clanKey);
            tag.m_128359_("displayName", displayName == null ? "" : displayName);
            tag.m_128405_("stageIndex", stageIndex);
            tag.m_128405_("totalStages", totalStages);
            tag.m_128359_("stageTitle", stageTitle == null ? "" : stageTitle);
            tag.m_128359_("objective", objective == null ? "" : objective);
            tag.m_128359_("status", status == null ? "" : status);
            tag.m_128359_("rewardSummary", rewardSummary == null ? "" : rewardSummary);
            tag.m_128405_("stageRowCount", stageRows == null ? 0 : stageRows.length);
            if (stageRows != null) {
                for (int i = 0; i < stageRows.length; i++) {
                    tag.m_128359_("stageRow_" + i, stageRows[i] == null ? "" : stageRows[i]);
                }
            }
            tag.m_128379_("canStart", canStart);
            tag.m_128379_("completed", completed);
            tag.m_128359_("texture", texture == null ? STORY_TEXTURE_ID : texture);
            return tag;
        }

        /**
         * Absent keys decode to false, 0 or an empty string; a negative row count gives no rows
         * and a missing texture string gives the default texture.
         */
        public static StoryQuestView fromTag(CompoundTag tag) {
            if (tag == null) {
                return unsupported("");
            }
            int rowCount = Math.max(0, tag.m_128451_("stageRowCount"));
            String[] stageRows = new String[rowCount];
            for (int i = 0; i < rowCount; i++) {
                stageRows[i] = tag.m_128461_("stageRow_" + i);
            }
            return new StoryQuestView(
                    tag.m_128471_("supported"),
                    tag.m_128461_("clanKey"),
                    tag.m_128461_("displayName"),
                    tag.m_128451_("stageIndex"),
                    tag.m_128451_("totalStages"),
                    tag.m_128461_("stageTitle"),
                    tag.m_128461_("objective"),
                    tag.m_128461_("status"),
                    tag.m_128461_("rewardSummary"),
                    stageRows,
                    tag.m_128471_("canStart"),
                    tag.m_128471_("completed"),
                    tag.m_128425_("texture", Tag.TAG_STRING) ? tag.m_128461_("texture") : STORY_TEXTURE_ID
            );
        }
    }

    /**
     * Display text for one stage plus the enemies its start spawns; the number of specs that
     * actually spawn becomes the stage's kill count.
     */
    private static final class StageDefinition {
        private final String title;
        private final String objective;
        private final String startMessage;
        private final String completionMessage;
        private final SpawnSpec[] spawns;

        private StageDefinition(String title, String objective, String startMessage, String completionMessage, SpawnSpec[] spawns) {
            this.title = title;
            this.objective = objective;
            this.startMessage = startMessage;
            this.completionMessage = completionMessage;
            this.spawns = spawns;
        }
    }

    /**
     * Spawn parameters, with the health multiplier and strength amplifier tuned at construction,
     * so the stored values are the ones applied.
     */
    private static final class SpawnSpec {
        private final Supplier<EntityType<?>> typeSupplier;
        private final double offsetX;
        private final double offsetZ;
        private final double healthMultiplier;
        private final int strengthAmplifier;

        private SpawnSpec(Supplier<EntityType<?>> typeSupplier, double offsetX, double offsetZ, double healthMultiplier, int strengthAmplifier) {
            this.typeSupplier = typeSupplier;
            this.offsetX = offsetX;
            this.offsetZ = offsetZ;
            // A non-positive multiplier is replaced by 1.0 before tuning, which leaves it at 1.0.
            this.healthMultiplier = tuneEncounterHealthMultiplier(healthMultiplier <= 0.0D ? DEFAULT_HEALTH_MULTIPLIER : healthMultiplier);
            this.strengthAmplifier = tuneEncounterStrength(strengthAmplifier);
        }
    }
}
