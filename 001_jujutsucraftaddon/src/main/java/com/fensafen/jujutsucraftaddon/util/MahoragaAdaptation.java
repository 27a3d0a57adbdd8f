/*
 * Keeps adaptation progress for an entity in the NBT of the wheel helmet in its head slot, and
 * uses it to cut incoming damage and to strip an Infinity effect from its victims. Progress keys
 * start when the wearer sees a technique (observeTechnique), lands attacks (observeAttack,
 * onInfinityContact) or takes damage (the two LivingHurt handlers). tick then advances timed keys
 * toward completion and mastery. Every tunable is read through value(). hurtRerouted and
 * hurtDomain store a Hit in a thread-local, so the LOWEST-priority hurt handlers can recover the
 * original source and key of the hit they process.
 */
package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;
import com.fensafen.jujutsucraftaddon.procedures.ModuleYujiBloodShieldProcedure;
import com.fensafen.jujutsucraftaddon.util.gamechange.GameChangeManager;
import com.fensafen.jujutsucraftaddon.util.gamechange.ValueRegistry;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade010Entity;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayAnimationEntityGuardProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraftaddon")
public final class MahoragaAdaptation {
    // Carries the original source and adaptation key into the hurt handlers for a rerouted or domain hit.
    private static final ThreadLocal<Hit> HIT = new ThreadLocal<>();

    private MahoragaAdaptation() {
    }

    /**
     * Prefixes the key with "mahoraga.adapt." and asks GameChangeManager for it, passing the
     * registry default as fallback; e.g. value("max_slots") reads "mahoraga.adapt.max_slots".
     */
    private static double value(String key) {
        String full = "mahoraga.adapt." + key;
        return GameChangeManager.getValue(full, ValueRegistry.find(full).def());
    }

    /**
     * Each progress value is a double stored under its key in the helmet tag, while slots
     * DATA1..DATAn record which keys have been registered.
     */
    private static final class Counters implements MahoragaAdaptMath.Counters {
        private final CompoundTag tag;

        /**
         * Works directly on the helmet stack's tag, so progress belongs to that item rather than
         * to the entity.
         */
        private Counters(ItemStack head) {
            this.tag = head.m_41784_();
        }

        /**
         * Lists keys in slot order, reading DATA1 upward until the first empty slot (at most 800)
         * and dropping repeats. It then appends, in sorted order, any top-level tag keys beginning
         * "DamageSource (" that are not already listed. This picks up counters named after raw
         * damage sources.
         */
        public Iterable<String> keys() {
            List<String> keys = new ArrayList<String>();
            for (int i = 1; i <= 800; ++i) {
                String key = this.tag.m_128461_("DATA" + i);
                if (key.isEmpty()) break;
                if (!keys.contains(key)) keys.add(key);
            }
            this.tag.m_128431_().stream()
                    .filter(k -> k.startsWith("DamageSource ("))
                    .sorted()
                    .filter(k -> !keys.contains(k))
                    .forEach(keys::add);
            return keys;
        }

        public double get(String key) {
            return this.tag.m_128459_(key);
        }

        public void put(String key, double value) {
            this.tag.m_128347_(key, value);
        }

        /**
         * Returns true if the key already sits in a slot scanned before the first empty one, or if
         * it was just written into that empty slot. It returns false only when all max_slots slots
         * hold other keys. For example, with DATA1="a" and DATA2 empty, index("b") writes DATA2
         * and returns true. The bound is re-read from value() on each pass.
         */
        private boolean index(String key) {
            for (int i = 1; i <= MahoragaAdaptation.value("max_slots"); ++i) {
                String old = this.tag.m_128461_("DATA" + i);
                if (old.equals(key)) return true;
                if (!old.isEmpty()) continue;
                this.tag.m_128359_("DATA" + i, key);
                return true;
            }
            return false;
        }
    }

    /**
     * Either wheel helmet item counts.
     */
    public static boolean wheel(ItemStack head) {
        return head.m_150930_(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get())
                || head.m_150930_(JujutsucraftModItems.MAHORAGA_BODY_HELMET.get());
    }

    /**
     * Mahoraga and grade-010 spirit entities qualify outright, and any other non-player never
     * does. A player qualifies through technique 16 in either technique slot, a persistent
     * IsMahoraga of 1, or the addon capability's Mahoraga flag. A missing capability falls back to
     * a fresh PlayerVariables with its defaults.
     */
    private static boolean eligible(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity
                || entity instanceof CursedSpiritGrade010Entity) return true;
        if (!(entity instanceof Player)) return false;
        JujutsucraftModVariables.PlayerVariables vars = entity
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        if (vars.PlayerCurseTechnique == 16 || vars.PlayerCurseTechnique2 == 16) return true;
        if (entity.getPersistentData().m_128459_("IsMahoraga") == 1) return true;
        return entity.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY)
                .orElse(new JujutsucraftaddonModVariables.PlayerVariables()).Mahoraga == 1;
    }

    /**
     * Broader than eligible: any living entity wearing a wheel helmet also counts, players
     * included.
     */
    public static boolean context(Entity entity) {
        return eligible(entity)
                || entity instanceof LivingEntity living && wheel(living.m_6844_(EquipmentSlot.HEAD));
    }

    /**
     * Decides who accumulates adaptation. A player wearing a wheel qualifies only through
     * megumiWheel, while any non-player living wearer qualifies.
     */
    private static boolean adapts(Entity entity) {
        return eligible(entity) || megumiWheel(entity)
                || !(entity instanceof Player) && entity instanceof LivingEntity living
                && wheel(living.m_6844_(EquipmentSlot.HEAD));
    }

    /**
     * True for a player who wears a wheel helmet and has technique 6 in either technique slot.
     */
    private static boolean megumiWheel(Entity entity) {
        if (entity instanceof Player player && wheel(player.m_6844_(EquipmentSlot.HEAD))) {
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return vars.PlayerCurseTechnique == 6 || vars.PlayerCurseTechnique2 == 6;
        }
        return false;
    }

    /**
     * Hides a wheel helmet from head-slot lookups by returning the empty stack. Other slots, and
     * other head items, pass through unchanged.
     */
    public static ItemStack nativeHead(LivingEntity entity, EquipmentSlot slot) {
        ItemStack head = entity.m_6844_(slot);
        return slot == EquipmentSlot.HEAD && wheel(head) ? ItemStack.f_41583_ : head;
    }

    /**
     * Returns null, with nothing written, for client-side or non-living entities and for entities
     * that do not adapt. It also returns null without a wheel helmet (logged), and for a player
     * whose helmet item is on cooldown while block_on_item_cooldown is non-zero. In that case
     * before and after are logged equal because nothing changes.
     */
    private static Counters counters(Entity entity, String handler, String key) {
        if (!(entity instanceof LivingEntity living) || entity.m_9236_().m_5776_() || !adapts(entity)) return null;
        ItemStack head = living.m_6844_(EquipmentSlot.HEAD);
        if (!wheel(head)) {
            log(entity, handler, key, 0.0, 0.0, "missing-helmet");
            return null;
        }
        if (entity instanceof Player player && value("block_on_item_cooldown") != 0.0
                && player.m_36335_().m_41519_(head.m_41720_())) {
            log(entity, handler, key, head.m_41784_().m_128459_(key), head.m_41784_().m_128459_(key),
                    "helmet-item-cooldown");
            return null;
        }
        return new Counters(head);
    }

    private static void log(Entity target, String handler, String key, double before, double after, String decision) {
        // Logging happens only while debug_log is non-zero, so the log calls spread through this
        // class cost little otherwise.
        if (value("debug_log") != 0.0) {
            LogUtils.getLogger().info(
                    "[MahoragaAdapt] target={} id={} handler={} source/key={} before={} after={} decision={}",
                    target.m_6095_().toString(), target.m_20149_(), handler, key, before, after, decision);
        }
    }

    /**
     * Chat text goes only to server players, but the completion sound plays at the target's
     * position for any entity, using the configured volume and pitch.
     */
    private static void message(Entity target, String key, boolean complete) {
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("jujutsu.message.adaptation_" + (complete ? "complete" : "start"))
                    .m_130946_(" - " + key), false);
        }
        if (complete) {
            SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                    .getValue(new ResourceLocation("jujutsucraft:gacon"));
            if (sound != null) target.m_9236_().m_5594_(null, target.m_20183_(), sound, SoundSource.NEUTRAL,
                    (float) value("sound_volume"), (float) value("sound_pitch"));
        }
    }

    /**
     * single_focus is truncated to an int before MahoragaAdaptMath decides; a refusal logs which
     * key is blocking.
     */
    private static boolean allowed(Entity target, Counters counters, String key, String handler) {
        int focus = (int) value("single_focus");
        if (MahoragaAdaptMath.allowed(counters, key, focus)) return true;
        log(target, handler, key, counters.get(key), counters.get(key),
                "blocked-by-focus:" + MahoragaAdaptMath.blocker(counters, key, focus));
        return false;
    }

    private static void inherit(Entity target, Counters counters) {
        // Players who adapt only through the wheel helmet never inherit.
        if (target instanceof Player && !eligible(target)) return;
        double before = counters.get("domain2");
        // When MahoragaAdaptMath reports the inheritance, domain2 is given a slot so keys() and
        // tick see it.
        if (MahoragaAdaptMath.inheritInfinity(counters)) {
            counters.index("domain2");
            log(target, "Infinity", "domain2", before, counters.get("domain2"), "immune:inherited-from-skill205");
        }
    }

    /**
     * Only opens a key, at start_progress; a key already above zero is left alone, and tick does
     * the advancing. inherit runs before the focus check so that the domain2 state is current when
     * focus is decided.
     */
    private static void start(Entity target, String key, String handler) {
        if (key.isEmpty()) return;
        Counters counters = counters(target, handler, key);
        if (counters == null) return;
        inherit(target, counters);
        if (counters.get(key) > 0.0 || !allowed(target, counters, key, handler)) return;
        if (counters.index(key)) {
            counters.put(key, value("start_progress"));
            message(target, key, false);
            log(target, handler, key, 0.0, counters.get(key), "start");
        } else {
            log(target, handler, key, 0.0, 0.0, "slots-full");
        }
    }

    /**
     * Turns a source's persistent data into a key. A skill above 100 with the attack flag clear
     * gives "skill" plus the rounded value (skill 205.4 gives "skill205"). Otherwise a positive
     * skill_domain gives "domain" plus the rounded value, and anything else gives "", which
     * start() ignores.
     */
    private static String technique(Entity source) {
        if (source == null) return "";
        double skill = source.getPersistentData().m_128459_("skill");
        if (skill > 100.0 && !source.getPersistentData().m_128471_("attack")) return "skill" + Math.round(skill);
        double domain = source.getPersistentData().m_128459_("skill_domain");
        return domain > 0.0 ? "domain" + Math.round(domain) : "";
    }

    public static void observeTechnique(Entity source, Entity target) {
        start(target, technique(source), "EffectCharactor");
    }

    public static void observeAttack(Entity attacker, Entity target) { observeAttack(attacker, target, "CursedToolsAbility"); }

    /**
     * Here the attacker is the one adapting. The key is skill205 when the victim has Infinity and
     * the attacker's attack flag is set, and toLiving otherwise. Non-eligible players skip
     * toLiving, but may still open skill205 if adapts lets them.
     */
    private static void observeAttack(Entity attacker, Entity target, String handler) {
        if (!(target instanceof LivingEntity victim)) return;
        boolean infinity = victim.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
                && attacker.getPersistentData().m_128471_("attack");
        String key = infinity ? "skill205" : "toLiving";
        if (!infinity && attacker instanceof Player && !eligible(attacker)) return;
        start(attacker, key, handler);
        // Counters are fetched again after start, so the check below sees the counter start just
        // wrote, at start_progress.
        Counters counters = counters(attacker, handler, key);
        // Once skill205 has reached TECHNIQUE_COMPLETE, an eligible attacker neutralizes the
        // victim: the neutralization effect (amplifier 1, infinity_neutralization_ticks long) is
        // added and Infinity is removed.
        if (infinity && counters != null && counters.get(key) >= MahoragaAdaptMath.TECHNIQUE_COMPLETE && eligible(attacker)) {
            victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.NEUTRALIZATION.get(),
                    (int) value("infinity_neutralization_ticks"), 1));
            victim.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
        }
    }

    /**
     * Runs at HIGHEST priority on the attack event, ahead of the hurt stage. It passes on only
     * server-side, positive-amount hits by an adapting attacker other than the target itself,
     * whose attack flag is set and whose target has Infinity. Animation-tagged sources are
     * skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInfinityContact(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        if (target.m_9236_().m_5776_() || event.getAmount() <= 0.0F || attacker == null || attacker == target) return;
        if (event.getSource().m_269533_(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge:animation")))) return;
        if (!adapts(attacker) || !attacker.getPersistentData().m_128471_("attack")
                || !target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())) return;
        observeAttack(attacker, target, "LivingAttack/InfinityContact");
    }

    /**
     * Runs only when tickCount is a multiple of tick_interval (with 20: ticks 0, 20, 40) and only
     * for living, alive, adapting entities on the server.
     */
    public static void tick(Entity entity) {
        if (!(entity instanceof LivingEntity living) || entity.m_9236_().m_5776_() || !entity.m_6084_()
                || entity.f_19797_ % (int) value("tick_interval") != 0 || !adapts(entity)) return;
        // An eligible entity with an empty head slot gets a fresh wheel helmet when
        // repair_empty_helmet is non-zero, so counters() below can find it.
        if (living.m_6844_(EquipmentSlot.HEAD).m_41619_() && eligible(entity)
                && value("repair_empty_helmet") != 0.0) {
            living.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
            log(entity, "EntityActive", "helmet", 0.0, 0.0, "restored-empty-slot");
        }
        Counters counters = counters(entity, "EntityActive", "tick");
        if (counters == null) return;
        inherit(entity, counters);
        // The focus keys are taken once before the loop, so progress made during this pass does
        // not move the focus until the next interval.
        int focus = (int) value("single_focus");
        String globalFocus = MahoragaAdaptMath.focus(counters);
        String skillFocus = MahoragaAdaptMath.focus(counters, "skill");
        String domainFocus = MahoragaAdaptMath.focus(counters, "domain");
        String toLivingFocus = MahoragaAdaptMath.focus(counters, "toLiving");
        for (String key : counters.keys()) {
            double before = counters.get(key);
            // Skips keys that are not timed, not started, or already at mastery_limit.
            if (!MahoragaAdaptMath.timed(key) || before <= 0.0 || before >= value("mastery_limit")) continue;
            // Before completion with focus on, only the focused key advances. single_focus 2 or
            // more uses one global focus, and lower values use the focus of the key's own
            // category. Keys past completion ignore focus.
            if (before < MahoragaAdaptMath.TECHNIQUE_COMPLETE && focus != 0) {
                String category = MahoragaAdaptMath.category(key);
                String focusedKey = focus >= 2 ? globalFocus : category.equals("domain") ? domainFocus
                        : category.equals("skill") ? skillFocus : toLivingFocus;
                if (!key.equals(focusedKey)) continue;
            }
            // domain keys and skill205 through skill220 use slow_step; e.g. skill212 is slow and
            // skill221 is not.
            boolean slow = key.startsWith("domain") || key.matches("skill(?:20[5-9]|21[0-9]|220)");
            double step = value(slow ? "slow_step" : "technique_step");
            // Past completion, the step shrinks by mastery_step_fraction and the cap rises from
            // TECHNIQUE_COMPLETE to mastery_limit.
            if (before >= MahoragaAdaptMath.TECHNIQUE_COMPLETE) step *= value("mastery_step_fraction");
            double complete = before < MahoragaAdaptMath.TECHNIQUE_COMPLETE ? MahoragaAdaptMath.TECHNIQUE_COMPLETE : value("mastery_limit");
            double after = MahoragaAdaptMath.advance(before, step, complete);
            counters.put(key, after);
            // True only on the interval where the value crosses TECHNIQUE_COMPLETE, so the
            // completion message and sound occur once.
            boolean finished = before < MahoragaAdaptMath.TECHNIQUE_COMPLETE && after >= MahoragaAdaptMath.TECHNIQUE_COMPLETE;
            if (finished) message(entity, key, true);
            log(entity, "EntityActive", key, before, after, finished ? "complete" : "progress");
        }
        // Running inherit again lets a skill205 crossing in this pass carry over to domain2 in
        // this same tick.
        inherit(entity, counters);
        // When skill205 reaches WORLD_CUT_MASTERY, an eligible server player is awarded each
        // criterion listed by the player's progress for that advancement, if it is registered.
        if (entity instanceof ServerPlayer player && eligible(entity) && counters.get("skill205") >= MahoragaAdaptMath.WORLD_CUT_MASTERY) {
            Advancement advancement = player.f_8924_.m_129889_()
                    .m_136041_(new ResourceLocation("jujutsucraft:skill_dismantle_cut_the_world"));
            if (advancement != null) {
                for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_())
                    player.m_8960_().m_135988_(advancement, criterion);
            }
        }
    }

    /**
     * Marks the rerouted source as the received one and the original as the one to judge by, with
     * an empty key so the hurt handlers derive it. The previous Hit is restored in finally, so
     * nested calls unwind correctly even if the hurt call throws.
     */
    public static boolean hurtRerouted(Entity target, DamageSource original, DamageSource rerouted, float amount) {
        Hit previous = HIT.get();
        HIT.set(new Hit(target, rerouted, original, ""));
        try {
            return ModuleYujiBloodShieldProcedure.hurtReroutedMelee(target, original, rerouted, amount, false);
        } finally {
            if (previous == null) HIT.remove();
            else HIT.set(previous);
        }
    }

    /**
     * The key is "domain" plus the owner's rounded skill_domain, or skill3705 when there is no
     * owner or no domain value. The same source serves as both received and original.
     */
    public static boolean hurtDomain(Entity target, DamageSource source, float amount) {
        Hit previous = HIT.get();
        Entity owner = source.m_7639_();
        String key = owner != null && owner.getPersistentData().m_128459_("skill_domain") > 0.0
                ? "domain" + Math.round(owner.getPersistentData().m_128459_("skill_domain")) : "skill3705";
        HIT.set(new Hit(target, source, source, key));
        try {
            return target.m_6469_(source, amount);
        } finally {
            if (previous == null) HIT.remove();
            else HIT.set(previous);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMegumiWheelHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target instanceof Player) || target.m_9236_().m_5776_() || event.getAmount() <= 0.0F || eligible(target)
                || !adapts(target)) return;
        DamageSource source = event.getSource();
        Hit hit = HIT.get();
        // A Hit applies only when its target and received source are these exact instances, so
        // unrelated nested hurt calls are not attributed to it.
        boolean chained = hit != null && hit.target == target && hit.received == source;
        if (chained) source = hit.original;
        // Animation-tagged sources and two specific damage types are excluded, judged on the
        // original source when chained.
        if (source.m_269533_(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge:animation")))
                || source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)) return;
        // Key order: preset Hit key, then the technique of the direct entity, then that of the
        // causing entity, then the source's text form.
        String key = chained ? hit.key : "";
        if (key.isEmpty()) key = technique(source.m_7640_());
        if (key.isEmpty()) key = technique(source.m_7639_());
        if (key.isEmpty()) key = String.valueOf(source);
        Counters counters = counters(target, "LivingHurt/megumi-wheel", key);
        if (counters == null || !allowed(target, counters, key, "LivingHurt/megumi-wheel")) return;
        double before = counters.get(key);
        // An unstarted key with no free slot is dropped without a log.
        if (before <= 0.0 && !counters.index(key)) return;
        double complete = MahoragaAdaptMath.complete(key);
        // Timed keys are only opened here at start_progress, and tick advances them. Other keys
        // advance by damage_step toward their complete value.
        double after = MahoragaAdaptMath.timed(key) ? (before <= 0.0 ? value("start_progress") : before)
                : MahoragaAdaptMath.advance(before, value("damage_step"), complete);
        if (after != before) counters.put(key, after);
        log(target, "LivingHurt/megumi-wheel", key, before, after, "count only, no reduction");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_() || event.getAmount() <= 0.0F || !eligible(target)) return;
        DamageSource source = event.getSource();
        Hit hit = HIT.get();
        boolean chained = hit != null && hit.target == target && hit.received == source;
        if (chained) source = hit.original;
        if (source.m_269533_(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge:animation")))) return;
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)) return;
        String key = chained ? hit.key : "";
        if (key.isEmpty()) key = technique(source.m_7640_());
        if (key.isEmpty()) key = technique(source.m_7639_());
        if (key.isEmpty()) key = String.valueOf(source);
        Counters counters = counters(target, "LivingHurt", key);
        if (counters == null) return;
        inherit(target, counters);
        if (!allowed(target, counters, key, "LivingHurt")) return;

        double before = counters.get(key);
        if (before <= 0.0 && !counters.index(key)) {
            log(target, "LivingHurt", key, before, before, "slots-full");
            return;
        }
        double complete = MahoragaAdaptMath.complete(key);
        boolean mastered = before >= complete;
        // Fire-tagged damage and three specific damage types count as environmental.
        boolean environmental = source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268444_);
        // A mastered domain2 is treated like environmental damage, so it also yields full
        // immunity.
        boolean targetlessEnvironmental = key.equals("domain2") && mastered;
        // Mastered environmental damage gives fraction 0. Otherwise MahoragaAdaptMath scales by
        // progress and damage_fraction, and a fraction of 0 also cancels the event.
        double fraction = mastered && (environmental || targetlessEnvironmental)
                ? 0.0 : MahoragaAdaptMath.fraction(before, complete, value("damage_fraction"));
        event.setAmount((float) (event.getAmount() * fraction));
        if (fraction == 0.0) event.setCanceled(true);

        // Guard feedback fires only for a mastered hit that still gets through, has a causing
        // entity, and has guard_on_adapted set.
        if (mastered && fraction > 0.0 && source.m_7639_() != null
                && value("guard_on_adapted") != 0.0) justGuardLook(target, source);

        if (mastered && environmental) environment(target, source);

        // Progress follows the same rule as onMegumiWheelHurt. Messages mark the start and the
        // first crossing of complete; mastered keys send no completion message again.
        double after = before;
        if (!MahoragaAdaptMath.timed(key)) after = MahoragaAdaptMath.advance(before, value("damage_step"), complete);
        else if (before <= 0.0) after = value("start_progress");
        if (after != before) {
            counters.put(key, after);
            if (before <= 0.0) message(target, key, false);
            if (!mastered && after >= complete) message(target, key, true);
        }
        // The handler label tells the entry point apart: a chained hit with an empty key came
        // through hurtRerouted, one with a key through hurtDomain. A fraction of 0.25 logs as
        // "reduced 75.0%".
        String transition = before <= 0.0 ? "start;" : after > before ? "progress;" : "";
        log(target, chained ? "LivingHurt/" + (hit.key.isEmpty() ? "WhenEntityAttacked2" : "DomainCollision")
                        : "LivingHurt/direct",
                key, before, after, transition + (fraction == 0.0 ? "immune" : "reduced " + (1.0 - fraction) * 100.0 + "%"));
    }

    /**
     * Plays the guard sound at volume 0.3, shows a gold bold guard message on a server player's
     * action bar, then runs the guard animation with the attacker and the target.
     */
    private static void justGuardLook(LivingEntity target, DamageSource source) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                .getValue(new ResourceLocation("jujutsucraft:guard_just"));
        if (sound != null) target.m_9236_().m_5594_(null, target.m_20183_(), sound,
                SoundSource.NEUTRAL, 0.3F, 1.0F);
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_("jujutsu.message.guard")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) PlayAnimationEntityGuardProcedure.execute(target.m_9236_(), attacker, target);
    }

    /**
     * Each effect is added without ambient flag or particles for environment_effect_ticks.
     * Fire-tagged damage also clears fire on the target, and the third damage type only triggers a
     * call with 0 on the target.
     */
    private static void environment(LivingEntity target, DamageSource source) {
        int duration = (int) value("environment_effect_ticks");
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19607_, duration, 0, false, false));
            target.m_20095_();
        } else if (source.m_276093_(DamageTypes.f_268722_)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19608_, duration, 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19593_, duration, 0, false, false));
        } else if (source.m_276093_(DamageTypes.f_268444_)) {
            target.m_146917_(0);
        }
    }

    /**
     * target and received identify the exact hurt call a Hit belongs to. original is the source
     * used for exclusions and key lookup, and key is a preset adaptation key, or "" to derive one.
     */
    private record Hit(Entity target, DamageSource received, DamageSource original, String key) {
    }
}
