/*
 * Turns server-side gameplay events into quest progress through QuestEngine.track and its
 * story-objective helpers. A death is credited to a ServerPlayer, who is either the damage
 * source's causing entity or the owner that KillCreditUtil resolves. That player is matched
 * against kill objectives by entity class and by a set of string tags. Hurt events feed damage
 * dealt and cursed-tool use, and pickups feed collection. A player tick that does its work once
 * per second handles survival, cursed-energy charging, level progression, exploration distance and
 * structure discovery. It keeps its state between runs in jjku_q_ keys inside the player's
 * persistent data.
 */
package com.fensafen.jujutsucraftaddon.events;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;
import com.fensafen.jujutsucraftaddon.clan.ClanManager;
import com.fensafen.jujutsucraftaddon.entity.SukunaFushiguroEntity;
import com.fensafen.jujutsucraftaddon.entity.SukunaNoShirtEntity;
import com.fensafen.jujutsucraftaddon.entity.YutaCullingGamesEntity;
import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.AbstractDungeonBossEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonChosoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonDagonEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonHanamiEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMahitoEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonMakiZeninEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonRozetsuEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonSukunaEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonSukunaNoShirtEntity;
import com.fensafen.jujutsucraftaddon.entity.dungeon.DungeonTodoEntity;
import com.fensafen.jujutsucraftaddon.util.KillCreditUtil;
import com.fensafen.jujutsucraftaddon.util.MahoragaPerformance;
import com.fensafen.jujutsucraftaddon.util.quest.QuestDefs;
import com.fensafen.jujutsucraftaddon.util.quest.QuestEngine;
import com.fensafen.jujutsucraftaddon.util.quest.StorySummons;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.jujutsucraft.entity.ChosoEntity;
import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.EsoEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.mcreator.jujutsucraft.entity.KechizuEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.RozetsuEntity;
import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
import net.mcreator.jujutsucraft.entity.ZeninNaoyaCursedSpiritEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetSukunaLevelProcedure;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Feeds quest progress from live gameplay events, forwarding it to the shared
 *  {@link QuestEngine}: kills, damage, item collection, survival, exploration,
 *  structures and cursed-energy charging. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class QuestTrackEvents {

    /** Distance between EXPLORE progress awards. */
    private static final double EXPLORE_STEP = 200.0;

    /** Larger jumps are teleports, not walking — ignore them. */
    private static final double TELEPORT_GUARD_SQ = 1024.0; // 32 blocks of movement per second

    private QuestTrackEvents() {
    }

    /**
     * True when the entity carries the CursedSpirit flag in its persistent data, or when it is a
     * Monster whose registered type is in the jujutsucraft namespace. A vanilla zombie fails both
     * tests and returns false.
     */
    private static boolean isCursedSpirit(LivingEntity e) {
        if (e.getPersistentData().m_128471_("CursedSpirit"))
            return true;
        if (!(e instanceof Monster))
            return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key != null && "jujutsucraft".equals(key.m_135827_());
    }

    /** Special-grade spirit: a wild spirit (not owned, not a worker, not a story summon)
     *  that is one of the named special-grade curses or a jujutsucraft
     *  cursed_spirit_grade_0* type. */
    public static boolean isSpecialGradeSpirit(LivingEntity e) {
        if (e == null)
            return false;
        CompoundTag pd = e.getPersistentData();
        // Each exclusion returns before the class checks, so even a Mahito with an owner UUID or a
        // nonzero worker number is not special grade.
        if (!pd.m_128461_("OWNER_UUID").isEmpty())
            return false;
        if (pd.m_128459_("friend_num_worker") != 0.0)
            return false;
        if (StorySummons.isStorySummon(e))
            return false;
        if (e instanceof HanamiEntity || e instanceof JogoEntity || e instanceof DagonEntity
                || e instanceof MahitoEntity || e instanceof RozetsuEntity
                || e instanceof ZeninNaoyaCursedSpiritEntity
                || e instanceof DungeonHanamiEntity || e instanceof DungeonDagonEntity
                || e instanceof DungeonMahitoEntity || e instanceof DungeonRozetsuEntity)
            return true;
        // Fallback by registry id. A jujutsucraft type whose path starts with
        // cursed_spirit_grade_0 passes, but the same path under any other namespace does not.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key != null && "jujutsucraft".equals(key.m_135827_())
                && key.m_135815_().startsWith("cursed_spirit_grade_0");
    }

    /**
     * Lowest priority, so this runs after handlers at higher priorities. A Throwable from the real
     * logic is logged instead of being thrown back into the event bus.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            handleLivingDeath(event);
        } catch (Throwable t) {
            JujutsucraftaddonMod.LOGGER.error("JJKUR handler QuestTrackEvents.onLivingDeath failed (crash prevented)", t);
        }
    }

    private static void handleLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();

        // Any player death, whatever the cause and even with no killer found, clears that player's
        // daily survival progress before the checks below can return early.
        if (victim instanceof ServerPlayer dead)
            QuestEngine.resetDailyProgressForType(dead, QuestDefs.ObjectiveType.SURVIVE_TIME);

        // Story summons produce no progress at all, not even clan war kills or clan XP.
        if (StorySummons.isStorySummon(victim))
            return;

        // Direct killer, else the owner of a summon.
        ServerPlayer sp;
        if (event.getSource().m_7639_() instanceof ServerPlayer directSp) {
            sp = directSp;
        } else {
            Player resolved = KillCreditUtil.resolveOwnerPlayer(victim);
            if (!(resolved instanceof ServerPlayer rsp))
                return;
            sp = rsp;
        }

        // Kills between players feed clan war scoring with the killer's and the victim's UUIDs.
        if (victim instanceof ServerPlayer victimSp)
            ClanManager.recordWarKill(sp.m_20194_(), sp.m_20148_(), victimSp.m_20148_());

        boolean curse = isCursedSpirit(victim);
        boolean monster = victim instanceof Monster;
        boolean boss = victim instanceof AbstractDungeonBossEntity;

        // KILL_CURSES accepted targets: exact entity id, "any", "curse" (jujutsu spirit),
        // "vanilla" (other monsters), "boss" (dungeon bosses).
        Set<String> tags = new HashSet<>();
        // Example: killing a vanilla zombie yields the tags minecraft:zombie, any and vanilla. A
        // jujutsu spirit gets curse instead of vanilla, so those two never appear together, and a
        // dungeon boss also adds boss.
        ResourceLocation vk = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (vk != null)
            tags.add(vk.toString());
        if (curse || monster || boss) {
            tags.add("any");
            if (curse)
                tags.add("curse");
            else if (monster)
                tags.add("vanilla");
            if (boss)
                tags.add("boss");
            // Every kill that is a curse, a monster or a boss grants 5 clan XP, whether or not any
            // quest tracks it.
            ClanManager.addClanXp(sp.m_20194_(), sp.m_20148_(), 5L);
        }
        // The set is empty only when the type has no registry key and the victim is neither curse,
        // monster nor boss. In that case no KILL_CURSES progress is sent.
        if (!tags.isEmpty())
            QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_CURSES, 1, tags);

        // Special-grade spirit: counts as a special-grade kill, and where the story
        // quest lets it replace a black-flash/domain objective, it also adds one
        // progress to the first open such slot.
        if (isSpecialGradeSpirit(victim)) {
            // Fetched once before the loop so that the progress below is written to the active
            // quest's id.
            QuestDefs.StoryQuest q = QuestEngine.getActiveStoryQuest(sp);
            QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_SPECIAL_GRADE, 1);
            for (QuestDefs.ObjectiveType t : new QuestDefs.ObjectiveType[] {
                    QuestDefs.ObjectiveType.BLACK_FLASH, QuestDefs.ObjectiveType.USE_DOMAIN }) {
                // openStoryObjective is asked only when specialGradeReplaces allows the swap, and
                // -1 means skip. BLACK_FLASH is tried first and the break stops after one slot
                // gains progress, so a single kill never fills both slots.
                int idx = QuestEngine.specialGradeReplaces(sp, t)
                        ? QuestEngine.openStoryObjective(sp, t) : -1;
                if (idx < 0 || q == null) {
                    continue;
                }
                QuestEngine.addStoryProgressAt(sp, q.id, idx, 1);
                break;
            }
        }

        // Sukuna vessel victim = lv15+ Sukuna, the Fushiguro merge or the Heian boss.
        if (victim != sp) {
            // Defeating a vessel completes the kill-player objective at once:
            // award whatever remains of its target.
            if (GetSukunaLevelProcedure.execute(victim) >= 15.0 || victim instanceof SukunaFushiguroEntity
                    || victim instanceof SukunaHeianBossEntity) {
                // Example: if storyRemaining reports 2 left, one vessel kill tracks 2 at once. A
                // result of 0 tracks nothing.
                int rest = QuestEngine.storyRemaining(sp, QuestDefs.ObjectiveType.KILL_PLAYER);
                if (rest > 0)
                    QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_PLAYER, rest);
            } else if (victim instanceof ServerPlayer) {
                // Ordinary player kills add one each. The victim != sp test above keeps a player
                // who dies by their own hand from counting.
                QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_PLAYER, 1);
            }
        }

        // Mahito, including the dungeon version.
        if (victim instanceof MahitoEntity || victim instanceof DungeonMahitoEntity)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_MAHITO, 1);

        // Jogo.
        if (victim instanceof JogoEntity)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_JOGO, 1);

        // The Three Death Paintings, including the dungeon Choso.
        if (victim instanceof ChosoEntity || victim instanceof EsoEntity
                || victim instanceof KechizuEntity || victim instanceof DungeonChosoEntity)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_DEATH_PAINTINGS, 1);

        // Sukuna vessels: base, Fushiguro, perfect, shirtless and dungeon versions.
        if (victim instanceof SukunaEntity || victim instanceof net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity
                || victim instanceof SukunaPerfectEntity || victim instanceof SukunaNoShirtEntity
                || victim instanceof DungeonSukunaEntity || victim instanceof DungeonSukunaNoShirtEntity)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.DEFEAT_SUKUNA_VESSEL, 1);

        // Dungeon sorcerers (Todo, Maki).
        if (victim instanceof DungeonTodoEntity || victim instanceof DungeonMakiZeninEntity)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.DEFEAT_SORCERER, 1);

        // Culling Game targets.
        if (victim instanceof OkkotsuYutaCullingGameEntity || victim instanceof ZeninMakiCullingGameEntity
                || victim instanceof YutaCullingGamesEntity)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.KILL_CULLING_TARGETS, 1);
    }

    /**
     * Credit goes to the owner resolved from the causing entity. When that gives no player, it
     * falls back to the direct entity, such as a projectile. Damage a player deals to themselves
     * is ignored.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        Player credit = KillCreditUtil.resolveOwnerPlayer(event.getEntity().m_9236_(), event.getSource().m_7639_());
        if (credit == null)
            credit = KillCreditUtil.resolveOwnerPlayer(event.getEntity().m_9236_(), event.getSource().m_7640_());
        if (!(credit instanceof ServerPlayer sp) || event.getEntity() == sp)
            return;
        // The amount is rounded up, so 0.3 counts as 1 and 4.2 as 5. Only a zero or negative
        // amount is dropped.
        int dmg = (int) Math.ceil(event.getAmount());
        if (dmg <= 0)
            return;
        QuestEngine.track(sp, QuestDefs.ObjectiveType.DEAL_DAMAGE, dmg);

        // Cursed-tool use counts only for hits the player lands directly, not through a summon or
        // a projectile. The main-hand item must carry the forge:cursed_tool item tag.
        if (event.getSource().m_7640_() != sp)
            return;
        ItemStack weapon = sp.m_21205_();
        if (!weapon.m_41619_() && weapon.m_204117_(ItemTags.create(new ResourceLocation("forge:cursed_tool"))))
            QuestEngine.track(sp, QuestDefs.ObjectiveType.USE_CURSED_TOOL, 1);
    }

    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp))
            return;
        ItemStack stack = event.getStack();
        if (stack == null || stack.m_41619_())
            return;
        // Items without a registry key are skipped. Tags are any, the full item id, and mod for
        // items from either jujutsucraft namespace. The stack count is the amount, and the stack
        // itself is passed along.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null)
            return;
        String ns = key.m_135827_();
        Set<String> tags = new HashSet<>();
        tags.add("any");
        if ("jujutsucraft".equals(ns) || "jujutsucraftaddon".equals(ns))
            tags.add("mod");
        tags.add(key.toString());
        QuestEngine.track(sp, QuestDefs.ObjectiveType.COLLECT, stack.m_41613_(), tags, stack);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Timing starts only on the server (0 otherwise). It is reported in the finally block, so
        // the early returns below are measured too.
        long perfStarted = event.player != null && !event.player.m_9236_().m_5776_() ? MahoragaPerformance.start() : 0L;
        try{
        if (event.phase != TickEvent.Phase.END)
            return;
        if (!(event.player instanceof ServerPlayer sp))
            return;
        // The work below runs once every 20 ticks. Checks on multiples of 100 therefore fire on
        // every fifth run: survival adds 5 each time, matching 5 seconds.
        if (sp.f_19797_ % 20 != 0)
            return;

        CompoundTag pd = sp.getPersistentData();

        // Survival: 5 seconds awarded every 5 seconds alive; a death resets the daily count.
        if (sp.m_6084_() && sp.f_19797_ % 100 == 0)
            QuestEngine.track(sp, QuestDefs.ObjectiveType.SURVIVE_TIME, 5);

        // A missing capability leaves jjc null, which skips charging, progression and the
        // no-energy shortcut. Exploration and structures still run.
        JujutsucraftModVariables.PlayerVariables jjc = sp
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve().orElse(null);

        // Cursed energy charging full — counted on the not-full -> full transition.
        if (jjc != null && jjc.PlayerCursePowerMAX > 0) {
            boolean full = jjc.PlayerCursePower >= jjc.PlayerCursePowerMAX;
            // The first sighting only records the current state. A player already full when first
            // seen earns nothing until the meter drops and refills.
            if (!pd.m_128441_("jjku_q_ce_seen")) {
                pd.m_128379_("jjku_q_ce_seen", true);
                pd.m_128379_("jjku_q_ce_full", full);
            } else {
                boolean wasFull = pd.m_128471_("jjku_q_ce_full");
                // Example: stored false, now full, gives one award and the flag flips to true.
                // Staying full on later runs awards nothing more.
                if (full && !wasFull)
                    QuestEngine.track(sp, QuestDefs.ObjectiveType.CURSED_ENERGY_CHARGE, 1);
                if (full != wasFull)
                    pd.m_128379_("jjku_q_ce_full", full);
            }
        } else if (jjc != null) {
            // No cursed energy to charge: complete the open objective outright.
            int ceIdx = QuestEngine.openStoryObjective(sp, QuestDefs.ObjectiveType.CURSED_ENERGY_CHARGE);
            // With a maximum of zero or less, the open charge objective, if there is one, gets its
            // whole target added at once and completes without any charging.
            QuestDefs.StoryQuest ceQuest = QuestEngine.getActiveStoryQuest(sp);
            if (ceIdx >= 0 && ceQuest != null)
                QuestEngine.addStoryProgressAt(sp, ceQuest.id, ceIdx,
                        ceQuest.objectives.get(ceIdx).target);
        }

        // Periodic level-based quest progression check.
        if (jjc != null && sp.f_19797_ % 100 == 0)
            QuestEngine.checkProgression(sp, (int) jjc.PlayerLevel);

        // Exploration: horizontal move distance accumulated in the persistent data,
        // restarted on a new day or dimension.
        double x = sp.m_20185_(), z = sp.m_20189_();
        // The baseline is reset without an award on the first run, when the quest day changes, or
        // when the dimension id differs from the stored one.
        int exDay = QuestEngine.currentDay(sp);
        String exDim = sp.m_9236_().m_46472_().m_135782_().toString();
        boolean exFresh = !pd.m_128441_("jjku_q_ex_seen")
                || pd.m_128451_("jjku_q_ex_day") != exDay
                || !exDim.equals(pd.m_128461_("jjku_q_ex_dim"));
        if (exFresh) {
            pd.m_128379_("jjku_q_ex_seen", true);
            pd.m_128405_("jjku_q_ex_day", exDay);
            pd.m_128359_("jjku_q_ex_dim", exDim);
            pd.m_128347_("jjku_q_ex_x", x);
            pd.m_128347_("jjku_q_ex_z", z);
            pd.m_128347_("jjku_q_ex_acc", 0.0);
        } else {
            double dx = x - pd.m_128459_("jjku_q_ex_x");
            double dz = z - pd.m_128459_("jjku_q_ex_z");
            double dist2 = dx * dx + dz * dz;
            // The position is saved even when the move is rejected below, so the next step is
            // measured from here and not from before a teleport.
            pd.m_128347_("jjku_q_ex_x", x);
            pd.m_128347_("jjku_q_ex_z", z);
            // Example: a 40-block jump gives dist2 = 1600, over 1024, so nothing is added.
            if (dist2 <= TELEPORT_GUARD_SQ) { // ignore teleports
                double acc = pd.m_128459_("jjku_q_ex_acc") + Math.sqrt(dist2);
                // Example: acc 180 plus a 25-block move is 205, which gives one EXPLORE point and
                // carries 5 forward. The loop can award several steps at once, though the guard
                // caps one move at 32 blocks.
                while (acc >= EXPLORE_STEP) {
                    QuestEngine.track(sp, QuestDefs.ObjectiveType.EXPLORE, 1);
                    acc -= EXPLORE_STEP;
                }
                pd.m_128347_("jjku_q_ex_acc", acc);
            }
        }
        if (sp.m_9236_() instanceof ServerLevel sl) {
            // Returns each structure whose bounds contain the player's block position. Every run
            // spent inside one tracks FIND_STRUCTURE again, with all their registry ids as tags.
            Map<Structure, LongSet> structuresAt = sl.m_215010_().m_220522_(sp.m_20183_());
            if (!structuresAt.isEmpty()) {
                Registry<Structure> sreg = sl.m_9598_().m_175515_(Registries.f_256944_);
                Set<String> structTags = new HashSet<>();
                for (Structure s : structuresAt.keySet()) {
                    ResourceLocation sk = sreg.m_7981_(s);
                    if (sk != null)
                        structTags.add(sk.toString());
                }
                if (!structTags.isEmpty())
                    QuestEngine.track(sp, QuestDefs.ObjectiveType.FIND_STRUCTURE, 1, structTags);
            }
        }
        } finally {
            MahoragaPerformance.event("QuestTrackEvents", perfStarted);
        }
    }
}
