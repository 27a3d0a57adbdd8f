/*
 * Runs a client-side self-test, configured by the vfxjjkuaddon.selftest.mode property, that drives
 * a loaded single-player world through one technique cast. The client tick handler counts ticks in
 * t; at fixed ticks it hands commands and persistent-data changes to the integrated server's
 * thread, and sukuna sets the technique by reflection. The shared cast and release ticks anchor
 * every later step: the key press, optional damage, teleports and wound steps, the log lines and
 * the screenshot window. serverLog, the client lines and the sound handler print SELFTEST lines
 * for comparison.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Selbsttest: baut in der geladenen Welt ein Ziel (Villager) vor dem Spieler auf,
 * loest die per -Dvfxjjkuaddon.selftest.mode gewaehlte Technik automatisch aus,
 * protokolliert Server-, Client- und Tonzustand und speichert Screenshots.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class FugaSelfTest {

    /**
     * Empty when the property is absent; then AB is null (unless the mode starts with "rct"), ON
     * is false and every handler returns at once.
     */
    private static final String MODE = System.getProperty("vfxjjkuaddon.selftest.mode", "");

    // {technik-id, skill-id, haltedauer}
    record Ab(double tech, double skill, int hold) {}

    /**
     * The lookup key is the text before the first underscore, so "fuga_domain_lang" uses the fuga
     * entry (technique 1, skill 107, hold 80); an unknown prefix gives null.
     */
    private static final Ab AB = Map.of(
            "blue", new Ab(2, 206, 40),
            "red", new Ab(2, 207, 40),
            "purple", new Ab(2, 215, 60),
            "jacob", new Ab(28, 2815, 60),
            "fuga", new Ab(1, 107, 80),
            "blackflash", new Ab(1, 0, 5),
            "dismantle", new Ab(1, 105, 10),
            "cleave", new Ab(1, 106, 10),
            "sd", new Ab(2, 0, 5),
            "ce", new Ab(1, 101, 180)
    ).getOrDefault(MODE.split("_")[0],
            // rct-varianten tragen zusatz-tokens (rct_wu): modus steckt im praefix
            MODE.startsWith("rct") ? new Ab(2, 0, 5) : null);
    /**
     * Master switch read by client and sound; stopped also prints nothing while it is false.
     */
    private static final boolean ON = AB != null;
    /**
     * Domain modes press Z twice: first to open the domain, then for the technique once cast has
     * been fixed.
     */
    private static final boolean DOMAIN = MODE.startsWith("fuga_domain");
    // halte-varianten: haltedauer per modus-token ueberschreiben
    private static final int HOLD = AB == null ? 80
            : MODE.contains("_kurz") ? 45
            : MODE.contains("_lang") ? 180
            : MODE.contains("_sneak") ? 40
            : MODE.contains("_voll") ? 120 : AB.hold();
    /**
     * Used instead of HOLD in domain runs, so release = cast + 32 whatever hold token the mode
     * carries.
     */
    private static final int HOLD_DOMAIN = 32;

    /**
     * Client lines and server logs cover t from cast to cast + 330 inclusive; screenshots stop one
     * tick earlier.
     */
    private static final int SHOTS = 330; // aufnahmefenster in ticks ab cast
    /**
     * Villager distance on the z axis: blackflash 4, cleave 3 (but "cleave_leer" 20), otherwise
     * fern 90, mittel 50, _inf 7, else 20; the first match wins.
     */
    private static final int DIST = MODE.startsWith("blackflash") ? 4
            : (MODE.startsWith("cleave") && !MODE.contains("_leer")) ? 3
            : MODE.contains("fern") ? 90 : MODE.contains("mittel") ? 50 : MODE.contains("_inf") ? 7 : 20;

    /**
     * t counts only client ticks that get past the wait check in client; wait counts the ticks
     * spent waiting and paces the button clicks.
     */
    private static int t, wait;
    // domaene: cast = -1, bis die domaene offen ist; dann wird der cast-tick gesetzt
    private static volatile int cast = DOMAIN ? -1 : 80, release = cast + HOLD;

    /**
     * Static-only holder; never instantiated.
     */
    private FugaSelfTest() {}

    /** Meldet das Ende eines Effekts im Log. */
    static void stopped(String name) {
        // Uses the client tick count, so stop lines line up with the other SELFTEST lines.
        if (ON) System.out.println("SELFTEST stop t=" + t + " jujutsucraftaddon:" + name);
    }

    private static void cmd(MinecraftServer s, String c) {
        // execute queues the command on the server thread; commands queued in one tick therefore
        // run in queue order there.
        s.execute(() -> s.m_129892_().m_230957_(s.m_129893_().m_81324_(), c));
    }

    @SubscribeEvent
    public static void client(TickEvent.ClientTickEvent e) {
        // Only the END phase counts, so t advances once per client tick.
        if (!ON || e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer s = mc.m_91092_();
        // While any of the three conditions holds, t does not advance and the whole schedule
        // waits.
        if (mc.f_91074_ == null || s == null || mc.m_91104_()) {
            if (++wait % 40 == 0 && mc.f_91080_ instanceof ConfirmScreen cs) {
                // Every 40th waiting tick, clicks the first Button on an open ConfirmScreen, then
                // stops looking for that tick.
                for (GuiEventListener g : cs.m_6702_()) if (g instanceof Button b) { b.m_5691_(); return; }
            }
            return;
        }
        t++;
        if (t == 40) {
            mc.f_91066_.f_92062_ = true; // HUD ausblenden
            // kamera-perspektive per modus-token
            if (MODE.endsWith("_vorn")) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            if (MODE.endsWith("_hinten")) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            // "novfx" modes switch the addon effects off for a baseline run; the flag is set back
            // to true at the end.
            VfxJjkuAddon.VFX_ENABLED.set(!MODE.contains("novfx"));
            ServerLevel l = s.m_129783_();
            int x = mc.f_91074_.m_146903_(), z = mc.f_91074_.m_146907_();
            // Ground height at the player's column, used for the teleport below.
            int y = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Fixes time and weather, removes every non-player entity and gives long buffs.
            for (String c : new String[] {"gamemode survival @a", "time set 6000", "weather clear",
                    "gamerule doDaylightCycle false", "gamerule doMobSpawning false", "gamerule sendCommandFeedback false",
                    "kill @e[type=!player]", "effect give @a minecraft:resistance 99999 4 true",
                    "effect give @a minecraft:regeneration 99999 4 true"}) cmd(s, c);
            cmd(s, "tp @p " + x + " " + y + " " + z + " 0 0");
            // The villager's y comes from the heightmap at its own column, z + DIST. Rotation 180
            // makes it face negative z, back toward the player.
            int vy = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z + DIST);
            cmd(s, "summon minecraft:villager " + x + " " + vy + " " + (z + DIST)
                    + " {NoAI:1b,PersistenceRequired:1b,Silent:1b,Rotation:[180f,0f]"
                    // cleave/_hp: ziel mit 2000 hp
                    + (MODE.startsWith("cleave") || MODE.contains("_hp") ?
                    ",Attributes:[{Name:\"generic.max_health\",Base:2000}],Health:2000f" : "") + "}");
            System.out.println("SELFTEST fuga start " + MODE + " vfx=" + VfxJjkuAddon.VFX_ENABLED.get() + " spieler " + x + " " + y + " " + z + " villager y=" + vy);
        }
        if (t == 60) {
            // Runs on the server thread; takes the first player in the list.
            s.execute(() -> sukuna(s.m_6846_().m_11314_().get(0)));
            // Queued after sukuna, so the player is turned toward the villager before the first
            // cast tick at 80.
            cmd(s, "execute as @p at @s run tp @s ~ ~ ~ facing entity @e[type=minecraft:villager,limit=1,sort=nearest] feet");
            // Granted up front so the domain press at tick 66 can work.
            if (DOMAIN) cmd(s, "advancement grant @a only jujutsucraft:mastery_domain_expansion");
        }
        if (DOMAIN && t == 66) s.execute(() -> {
            ServerPlayer p = s.m_6846_().m_11314_().get(0);
            // Skill 120 together with PRESS_Z opens the domain; cnt1 is cleared first so it starts
            // from zero.
            p.getPersistentData().m_128347_("skill", 120);
            p.getPersistentData().m_128347_("cnt1", 0);
            p.getPersistentData().m_128379_("PRESS_Z", true);
            cmd(s, "effect give @p jujutsucraft:cursed_technique 30 0 true");
        });
        // domaene: Z wieder loslassen
        if (DOMAIN && t == 96) s.execute(() ->
                s.m_6846_().m_11314_().get(0).getPersistentData().m_128379_("PRESS_Z", false));
        // cast festlegen, sobald die domaene offen ist (spaetestens nach t=260)
        if (DOMAIN && cast < 0 && t > 96) s.execute(() -> {
            // Several polls may be queued before the first one runs, so any that find cast already
            // set do nothing.
            if (cast >= 0) return;
            ServerPlayer p = s.m_6846_().m_11314_().get(0);
            boolean open = p.m_21220_().stream()
                    .anyMatch(x -> x.m_19576_().endsWith("domain_expansion"));
            // Reads the client's t on the server thread. After t passes 260 cast is fixed even if
            // no domain effect showed up, so a run never waits forever.
            if ((open && p.getPersistentData().m_128459_("skill") == 0) || t > 260) {
                // The client reaches cast five ticks later, since the new cast is ahead of t.
                cast = t + 5; // technik kurz nach Feldstart loesen
                release = cast + HOLD_DOMAIN;
                System.out.println("SELFTEST domaene offen=" + open + " cast bei " + cast);
            }
        });
        // at copies t so the log line shows the tick when it was queued.
        if (DOMAIN && cast < 0 && t > 60 && t % 10 == 0) { int at = t; s.execute(() -> serverLog(s, at)); }
        // Sets the key each tick: down from 70 until release + 40. With "_sneak" HOLD is 40, so
        // for cast 80 release is 120 and the key is down until tick 160.
        if (MODE.contains("_sneak"))
            mc.f_91066_.f_92090_.m_7249_(t >= 70 && t < release + 40); // schleichtaste halten
        // "kontrolle" modes never press or release, as a no-cast control.
        if (t == cast && !MODE.contains("kontrolle")) s.execute(() -> {
            ServerPlayer p = s.m_6846_().m_11314_().get(0);
            // Clears these counters before the press so the skill starts fresh.
            for (String k : new String[] {"cnt1", "cnt2", "cnt3", "cnt6"}) p.getPersistentData().m_128347_(k, 0);
            // _ct21/_kb ueberschreiben die skill-id
            p.getPersistentData().m_128347_("skill", MODE.contains("_ct21") ? 2101 : MODE.contains("_kb") ? 100 : AB.skill());
            p.getPersistentData().m_128379_("PRESS_Z", true);
            cmd(s, "effect give @p jujutsucraft:cursed_technique 30 0 true");
            System.out.println("SELFTEST cast " + MODE);
        });
        // Summons at cast+100, +170, +176 and +182, four blocks ahead of the player, where the
        // blackflash villager stands.
        if (MODE.startsWith("blackflash") && cast >= 0 && (t == cast + 100 || t == cast + 170 || t == cast + 176 || t == cast + 182))
            cmd(s, "execute as @p at @s run summon jujutsucraft:entity_black_flash ^ ^1 ^4");
        if (MODE.startsWith("sd") && cast >= 0 && t == cast + 10) cmd(s, "effect give @p jujutsucraft:simple_domain 120 1 true");
        // Removes the buffs so the damage two ticks later lands.
        if ((MODE.contains("_wu") || MODE.contains("_herz")) && cast >= 0 && t == cast + 2) {
            cmd(s, "effect clear @p minecraft:regeneration");
            cmd(s, "effect clear @p minecraft:resistance");
        }
        if ((MODE.contains("_wu") || MODE.contains("_herz")) && cast >= 0 && t == cast + 4)
            cmd(s, "damage @p 14 minecraft:out_of_world");
        // Logs player health every 20 ticks from cast on, for the whole rest of the run.
        if (MODE.startsWith("rct") && cast >= 0 && t >= cast && t % 20 == 0) { int at = t; s.execute(() -> {
            ServerPlayer p = s.m_6846_().m_11314_().get(0);
            System.out.println("SELFTEST herzen t=" + at + " hp=" + p.m_21223_() + "/" + p.m_21233_());
        }); }
        // Runs two ticks after the damage, adding two wounds to the player.
        if (MODE.contains("_wu") && cast >= 0 && t == cast + 6) s.execute(() -> {
            ServerPlayer p = s.m_6846_().m_11314_().get(0);
            WoundServer.add(p, 0, 3, 0.9f);
            WoundServer.add(p, 0, 1, 0.9f);
        });
        // With _wu or _herz, RCT starts at cast+90, after the damage and wounds; otherwise at
        // cast+10. It is cleared at cast+250.
        if (MODE.startsWith("rct") && cast >= 0 && t == cast + (MODE.contains("_wu") || MODE.contains("_herz") ? 90 : 10)) s.execute(() -> {
            s.m_6846_().m_11314_().get(0).getPersistentData().m_128379_("PRESS_M", true);
            cmd(s, "effect give @p jujutsucraft:reverse_cursed_technique 240 0 true");
        });
        if (MODE.startsWith("rct") && cast >= 0 && t == cast + 250)
            cmd(s, "effect clear @p jujutsucraft:reverse_cursed_technique");
        // _infself gives the effect to the player, otherwise to the villager.
        if (MODE.contains("_inf") && t == 62) {
            cmd(s, "effect give " + (MODE.contains("_infself") ? "@p" : "@e[type=minecraft:villager]") + " jujutsucraft:infinity_effect 9999 0 true");
        }
        // Hits at cast+20, +80, +140 and so on; arrows follow 30 ticks later each cycle, from 7
        // blocks along +x, moving toward -x.
        if (MODE.contains("_inf") && cast >= 0 && t > cast && (t - cast) % 60 == 20)
            cmd(s, MODE.contains("_infself") ? "damage @p 2 minecraft:player_attack by @e[type=minecraft:villager,limit=1]" : "damage @e[type=minecraft:villager,limit=1] 2 minecraft:player_attack by @p");
        if (MODE.contains("_inf") && cast >= 0 && t > cast && (t - cast) % 60 == 50)
            cmd(s, "execute at " + (MODE.contains("_infself") ? "@p" : "@e[type=minecraft:villager,limit=1]") + " run summon minecraft:arrow ~7 ~2 ~ {Motion:[-1.6d,0d,0d]}");
        // The text after the last "_weg" is the backward shift, so "fuga_weg30" moves the player
        // 30 blocks toward negative z at release+5.
        if (MODE.contains("_weg") && t == release + 5)
            cmd(s, "execute as @p at @s run tp @s ~ ~ ~-" + MODE.replaceAll(".*_weg", ""));
        if (MODE.endsWith("_innen") && t == release + 10)
            cmd(s, "execute as @p at @e[type=minecraft:villager,limit=1,sort=nearest] run tp @s ~ ~4 ~-2 ~ ~");
        if (MODE.endsWith("_seite") && t == release + 14)
            cmd(s, "execute as @p at @e[type=minecraft:villager,limit=1,sort=nearest] run tp @s ~-22 ~4 ~-4 facing entity @e[type=minecraft:villager,limit=1,sort=nearest] eyes");
        // Skips "mittel" because that text also contains "mitte".
        if (MODE.contains("mitte") && !MODE.contains("mittel") && t == release + 3)
            cmd(s, "execute as @p at @e[type=minecraft:villager,limit=1,sort=nearest] run tp @s ~1.5 ~ ~ ~ ~");
        // Lets Z go at release; in domain runs the time comes from the poll above.
        if (cast >= 0 && t == release && !MODE.contains("kontrolle")) s.execute(() -> { s.m_6846_().m_11314_().get(0).getPersistentData().m_128379_("PRESS_Z", false); System.out.println("SELFTEST loslassen"); });
        // Server snapshot every 5 ticks inside the window.
        if (cast >= 0 && t >= cast && t <= cast + SHOTS && t % 5 == 0) {
            int at = t;
            s.execute(() -> serverLog(s, at));
        }
        // Client state every 10 ticks: for each shot, release and impact are printed relative to
        // seen, or -1 while they are not set.
        if (cast >= 0 && t >= cast && t <= cast + SHOTS && t % 10 == 0) {
            StringBuilder b = new StringBuilder("SELFTEST cli t=" + t + " shots=" + FugaClient.SHOTS.size());
            for (FugaClient.Shot x : FugaClient.SHOTS.values())
                b.append(" [charging=").append(x.charging).append(" release=").append(x.release < 0 ? -1 : x.release - x.seen)
                        .append(" impact=").append(x.impact < 0 ? -1 : x.impact - x.seen).append(" domain=").append(x.domain)
                        .append(" fx=").append(x.fx.size()).append(']');
            System.out.println(b);
        }
        // Every second tick ("_t1": every tick), named by offset, e.g. cast+7 gives d_007.png; the
        // default run writes d_000 to d_328, 165 files.
        if (cast >= 0 && t >= cast && t < cast + SHOTS && (t - cast) % (MODE.contains("_t1") ? 1 : 2) == 0)
        Screenshot.m_92295_(mc.f_91069_, "d_" + String.format("%03d", t - cast) + ".png", mc.m_91385_(), msg -> {});
        // Runs once, 20 ticks after the window, restoring the VFX flag.
        if (cast >= 0 && t == cast + SHOTS + 20) { VfxJjkuAddon.VFX_ENABLED.set(true); mc.m_91395_(); }
    }

    /**
     * Always called on the server thread; t is the tick the caller captured.
     */
    private static void serverLog(MinecraftServer s, int t) {
        ServerPlayer p = s.m_6846_().m_11314_().get(0);
        CompoundTag pd = p.getPersistentData();
        StringBuilder b = new StringBuilder(String.format("SELFTEST srv t=%d skill=%.0f cnt1=%.0f cnt6=%.1f eff=%s",
                t, pd.m_128459_("skill"), pd.m_128459_("cnt1"), pd.m_128459_("cnt6"),
                p.m_21220_().stream().filter(x -> x.m_19576_().contains("jujutsucraft"))
                        .map(x -> x.m_19576_().replace("effect.", "") + "/" + x.m_19564_()).toList()));
        // Only addon projectiles, flame arrows and villagers add fields; other entities are
        // skipped.
        for (Entity en : s.m_129783_().m_8583_()) {
            String id = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(en.m_6095_()));
            // substring(13) removes "jujutsucraft:", so "jujutsucraft:blue" becomes "blue".
            if (id.matches("jujutsucraft:(blue|red|purple|entity_jacobs_ladder.*)")) {
                b.append(String.format(" | %s dist=%.1f", id.substring(13), en.m_20270_(p)));
            } else if (id.endsWith("flame_arrow")) {
                // Shows the arrow's vfxjjku_fuga state and vfxjjku_age tags; a missing tag prints
                // 0.
                b.append(String.format(" | pfeil state=%d age=%d dist=%.1f unsichtbar=%s",
                        en.getPersistentData().m_128451_("vfxjjku_fuga"), en.getPersistentData().m_128451_("vfxjjku_age"),
                        en.m_20270_(p), en.m_20145_()));
            } else if (id.equals("minecraft:villager") && en instanceof LivingEntity v) {
                b.append(String.format(" | villager hp=%.1f", v.m_21223_()));
            }
        }
        System.out.println(b);
    }

    /** Jede abgespielte Quelle bis 160 Bloecke Entfernung protokollieren, ausser ambient/music. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sound(net.minecraftforge.client.event.sound.PlaySoundEvent event) {
        // LOWEST priority runs after the other listeners, so getSound shows what they left in
        // place.
        Minecraft mc = Minecraft.m_91087_();
        // Sounds before tick 60 are ignored.
        if (!ON || t < 60 || mc.f_91074_ == null || event.getOriginalSound() == null) return;
        net.minecraft.client.resources.sounds.SoundInstance o = event.getOriginalSound();
        // The root gives a distance, so the 160 limit is in blocks.
        double d = Math.sqrt(mc.f_91074_.m_20275_(o.m_7772_(), o.m_7780_(), o.m_7778_()));
        if (d > 160 || o.m_7904_().m_135815_().startsWith("ambient") || o.m_7904_().m_135815_().startsWith("music")) return;
        // Extra fields only when the sound is a FugaClient.DistSnd.
        String extra = event.getSound() instanceof FugaClient.DistSnd ds
                ? String.format(" vol=%.2f delay=%d", ds.vol0, ds.m_7766_()) : "";
        // STUMM means a listener replaced the sound with null, so it will not play.
        System.out.println(String.format("SELFTEST snd t=%d %s d=%.1f %s%s", t, o.m_7904_(), d,
                event.getSound() == null ? "STUMM" : "gespielt", extra));
    }

    /** Technik der Testfigur per Reflexion setzen. */
    private static void sukuna(ServerPlayer p) {
        // Any reflective or runtime failure is logged and the test goes on, even if the technique
        // is wrong.
        try {
            // Looks the capability up by class name at run time, without initialising the class.
            net.minecraftforge.common.capabilities.Capability<?> cap = (net.minecraftforge.common.capabilities.Capability<?>)
                    Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables", false, FugaSelfTest.class.getClassLoader())
                            .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            Object v = p.getCapability(cap).resolve().orElseThrow();
            // "_ct4" gives 4, "_ct21" gives 21; otherwise the mode's technique id is used.
            v.getClass().getField("PlayerCurseTechnique").setDouble(v, MODE.contains("_ct4") ? 4 : MODE.contains("_ct21") ? 21 : AB.tech());
            // Sync is called after the field is set so the change reaches the client.
            v.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(v, p);
            // _ceg: ce-farbe des addons setzen
            if (MODE.contains("_ceg")) {
                // Sets the addon's CE colour to 50/200/80.
                cap = (net.minecraftforge.common.capabilities.Capability<?>)
                        Class.forName("com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables", false, FugaSelfTest.class.getClassLoader())
                                .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Object w = p.getCapability(cap).resolve().orElseThrow();
                w.getClass().getField("ceColorR").setInt(w, 50);
                w.getClass().getField("ceColorG").setInt(w, 200);
                w.getClass().getField("ceColorB").setInt(w, 80);
                w.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(w, p);
            }
            // _lvl3: simple-domain-stufe 3
            if (MODE.contains("_lvl3")) {
                // Same capability lookup as above, for the simple-domain level.
                cap = (net.minecraftforge.common.capabilities.Capability<?>)
                        Class.forName("com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables", false, FugaSelfTest.class.getClassLoader())
                                .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Object w = p.getCapability(cap).resolve().orElseThrow();
                w.getClass().getField("SimpleDomainLevel").setDouble(w, 3);
            }
            // Printed only when every step above succeeded.
            System.out.println("SELFTEST technik sukuna");
        } catch (ReflectiveOperationException | RuntimeException x) {
            // The exception text shows which step failed.
            System.out.println("SELFTEST sukuna fehlgeschlagen " + x);
        }
    }

}
