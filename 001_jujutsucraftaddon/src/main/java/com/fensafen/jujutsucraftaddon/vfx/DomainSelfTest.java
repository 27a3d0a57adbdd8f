/*
 * Runs a scripted client-side domain test when the vfxjjkuaddon.selftest.mode property starts with
 * "domain" or "sukuna". It waits for a player and an integrated server, builds a fixed scene with
 * server commands, forces a domain cast by writing player persistent data, then logs state and
 * saves numbered screenshots. The tick counter t drives every step: scene setup at 40, technique
 * at 60, cast at CAST (80), key release at 110, a client-side fake at 240, close at CLOSE (290),
 * screenshots until SHOT_END, and a final client call at END. Mode suffixes pick camera, movement
 * and barrier variants. All state lives in static fields, so a run happens once per session.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Debug-Selbsttest für Domänen (-Dvfxjjkuaddon.selftest.mode=...): Cast, Screenshots und Protokoll. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class DomainSelfTest {
    private DomainSelfTest() {}
    /**
     * The empty default matches no mode prefix, so without the property the tick handler returns
     * at once.
     */
    private static final String RAW = System.getProperty("vfxjjkuaddon.selftest.mode", "");
    /**
     * "_esc" is removed before suffix checks so endsWith tests still match. "sukuna_vorn_esc", for
     * example, gives MODE "sukuna_vorn" with ESC true.
     */
    private static final String MODE = RAW.replace("_esc", "");
    private static final boolean ESC = RAW.endsWith("_esc");
    private static boolean opened; private static int escT;
    private static final boolean SUKUNA = MODE.startsWith("sukuna");
    private static final boolean JOGO = MODE.startsWith("domain_jogo");
    private static final int CAST = 80, CLOSE = 290, SHOT_END = 340, END = 360;
    /**
     * sx/sy/sz hold the block the scene is built around. wait counts gated ticks for its throttled
     * log and dialog handling, and faked records that a client-side fake domain must be removed at
     * CLOSE.
     */
    private static int t, sx, sy, sz, wait; private static boolean faked;

    /**
     * Commands are queued onto the server through s.execute rather than run inside the client
     * tick, so commands issued in one tick run later, in the order they were queued.
     */
    private static void cmd(MinecraftServer s, String c) {
        s.execute(() -> s.m_129892_().m_230957_(s.m_129893_().m_81324_(), c));
    }

    @SubscribeEvent public static void client(TickEvent.ClientTickEvent e) {
        if ((!MODE.startsWith("domain") && !MODE.startsWith("sukuna")) || e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_(); MinecraftServer s = mc.m_91092_();
        // In _esc runs, once the pause screen has been opened and m_91104_ reports true, this
        // branch replaces the script. It saves e_NNN.png on every 10th escT tick, clears the
        // screen at escT 120, and returns early so t does not advance meanwhile.
        if (ESC && opened && mc.m_91104_()) {
            if (++escT % 10 == 0) Screenshot.m_92295_(mc.f_91069_, "e_" + String.format("%03d", escT) + ".png",
                    mc.m_91385_(), m -> {});
            if (escT == 120) { mc.m_91152_(null); System.out.println("SELFTEST esc zu t=" + t); }
            return;
        }
        // Logs every 100 gated ticks, checks for a ConfirmScreen every 40, and presses only the
        // first Button found.
        if (mc.f_91074_ == null || s == null || mc.m_91104_()) {
            // Auf die Welt warten und Bestätigungsdialoge automatisch annehmen
            if (++wait % 100 == 0) System.out.println("SELFTEST warte screen="
                    + (mc.f_91080_ == null ? "-" : mc.f_91080_.getClass().getName()) + " server=" + (s != null));
            if (wait % 40 == 0 && mc.f_91080_ instanceof ConfirmScreen cs) {
                for (GuiEventListener g : cs.m_6702_())
                    if (g instanceof Button b) {
                        System.out.println("SELFTEST bestaetige " + cs.m_96636_().getString() + " -> "
                                + b.m_6035_().getString());
                        b.m_5691_(); return;
                    }
            }
            return;
        }
        // t counts only ticks that passed the gate, so every later threshold is relative to the
        // world being ready.
        t++;
        if (t >= CAST) seen(mc); // neue Entities und Partikel protokollieren
        // The pause screen opens 120 ticks after the cast.
        if (ESC && !opened && t == 200) {
            opened = true; mc.m_91152_(new PauseScreen(true));
            System.out.println("SELFTEST esc auf t=" + t);
        }
        // sy is the motion-blocking height at the player's column, so the player is teleported
        // onto the surface. The villager stands 7 blocks toward +Z, which the yaw 0 teleport
        // faces, and is rotated 180° to face back.
        if (t == 40) {
            mc.f_91066_.f_92062_ = true; // HUD ausblenden
            if (MODE.endsWith("_vorn")) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            if (MODE.endsWith("_hinten")) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            ServerLevel l = s.m_129783_();
            sx = mc.f_91074_.m_146903_(); sz = mc.f_91074_.m_146907_();
            sy = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, sx, sz);
            for (String c : new String[]{"gamemode survival @a", "time set 6000", "weather clear",
                    "gamerule doDaylightCycle false", "gamerule doMobSpawning false",
                    "gamerule sendCommandFeedback false", "kill @e[type=!player]",
                    "effect give @a minecraft:resistance 99999 4 true",
                    "effect give @a minecraft:regeneration 99999 4 true"}) cmd(s, c);
            cmd(s, "tp @p " + sx + " " + sy + " " + sz + " 0 5");
            // Regloser Dorfbewohner als Ziel vor dem Spieler
            s.execute(() -> System.out.println("SELFTEST summon=" + s.m_129892_().m_230957_(s.m_129893_(),
                    "summon minecraft:villager " + sx + " " + (sy + 0.5) + " " + (sz + 7)
                            + " {NoAI:1b,PersistenceRequired:1b,Silent:1b,Rotation:[180f,0f]}")));
            // _weit: unsichtbarer Rüstungsständer in 22 Blöcken Abstand dient als Kamera
            if (MODE.endsWith("_weit"))
                cmd(s, "summon minecraft:armor_stand " + sx + " " + (sy + 1) + " " + (sz + 22)
                        + " {Marker:1b,Invisible:1b,NoGravity:1b,Rotation:[180f,-12f]}");
            // Logs the scene origin once setup is queued.
            System.out.println("SELFTEST domain start " + sx + " " + sy + " " + sz);
        }
        // _weit: Kamera auf den Rüstungsständer setzen
        if (t >= 50 && t < CAST && MODE.endsWith("_weit") && mc.m_91288_() == mc.f_91074_)
            for (Entity en : mc.f_91073_.m_104735_())
                if (en instanceof ArmorStand) mc.m_91118_(en);

        // The technique comes from gojo on the server thread, and the advancement grants unlock
        // domain expansion; sukuna_frei also gets the open-barrier grant.
        if (t == 60) {
            s.execute(() -> gojo(s.m_6846_().m_11314_().get(0)));
            cmd(s, "advancement grant @a only jujutsucraft:mastery_domain_expansion");
            if (MODE.equals("sukuna_frei"))
                cmd(s, "advancement grant @a only jujutsucraft:mastery_open_barrier_type_domain");
        }
        // skill is 120 for Sukuna modes, 420 for Jogo and 220 otherwise. cnt1 and cnt3 are reset,
        // and PRESS_Z stays true for 30 ticks until the release below.
        if (t == CAST) {
            // Domänen-Skill setzen und Z gedrückt halten
            s.execute(() -> {
                ServerPlayer p = s.m_6846_().m_11314_().get(0); CompoundTag pd = p.getPersistentData();
                pd.m_128347_("skill", SUKUNA ? 120 : JOGO ? 420 : 220);
                pd.m_128347_("cnt1", 0); pd.m_128347_("cnt3", 0);
                pd.m_128379_("PRESS_Z", true);
                cmd(s, "effect give @p jujutsucraft:cursed_technique 30 0 true");
                System.out.println("SELFTEST cast " + MODE);
            });
        }
        if (t == CAST + 30) s.execute(() -> s.m_6846_().m_11314_().get(0)
                .getPersistentData().m_128379_("PRESS_Z", false));
        // Counts villagers to confirm that the summon at t = 40 succeeded.
        if (t == 70) s.execute(() -> System.out.println("SELFTEST villager="
                + s.m_129783_().m_143280_(EntityType.f_20492_, x -> true).size()));
        // From t 80 to 220, every 10th tick, logs the persistent-data counters and active effects.
        // at copies t because the lambda runs later on the server thread, after t may have
        // changed.
        if (t >= CAST && t <= 220 && t % 10 == 0) {
            final int at = t;
            s.execute(() -> {
                CompoundTag pd = s.m_6846_().m_11314_().get(0).getPersistentData();
                ServerPlayer pl = s.m_6846_().m_11314_().get(0);
                String effs = pl.m_21220_().stream().map(x -> x.m_19576_().replace("effect.", "")
                        + ":" + x.m_19557_() + "/" + x.m_19564_()).reduce("", (all, one) -> all + " " + one);
                System.out.println("SELFTEST srv t=" + at + " skill=" + pd.m_128459_("skill")
                        + " cnt1=" + pd.m_128459_("cnt1") + " cnt3=" + pd.m_128459_("cnt3")
                        + " select=" + pd.m_128459_("select") + " Failed=" + pd.m_128471_("Failed")
                        + " eff=" + effs);
            });
        }
        // At t = 240, if DomainClient.DOMS is still empty and the mode is not Jogo, a domain is
        // faked on the client around the player's current position, and faked is set so CLOSE
        // undoes it.
        if (t == CAST + 160 && DomainClient.DOMS.isEmpty() && !JOGO) {
            // Ohne JJKU-Paket die Domäne clientseitig vortäuschen
            faked = true;
            System.out.println("SELFTEST fake (kein JJKU-Paket)");
            DomainClient.fake(mc.f_91074_.m_19879_(), SUKUNA ? 1 : 2, mc.f_91074_.m_20182_(), 22, MODE.contains("_frei"), true);
        }
        // _lauf: Spieler seitlich verschieben
        if (MODE.contains("_lauf") && t >= CAST + 95 && t < CAST + 150)
            mc.f_91074_.m_6034_(mc.f_91074_.m_20185_() + 0.6, mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());
        // Logs the first token of f_90977_ and the player's integer X every 20 ticks.
        if (t % 20 == 0 && t >= CAST)
            System.out.println("SELFTEST fps t=" + (t - CAST) + " "
                    + mc.f_90977_.split(" ")[0] + " x=" + (int) mc.f_91074_.m_20185_());
        // Yaw grows 4° per tick from CAST + 95 (t = 185 gives 40°), with pitch fixed at -22 and X
        // moving 0.5 per tick.
        if (MODE.contains("_dreh") && t >= CAST + 95) { // _dreh: 4° Drehung pro Tick bei seitlicher Bewegung
            float deg = t - CAST - 95;
            mc.f_91074_.m_146922_(deg * 4f); mc.f_91074_.m_146926_(-22f);
            mc.f_91074_.m_6034_(mc.f_91074_.m_20185_() + 0.5, mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());
        }
        // These turns happen at t 200 and 250; the _hinten one happens at 245.
        if (SUKUNA && t == CAST + 120) cmd(s, "execute as @p at @s run tp @s ~ ~ ~ 180 -5");      // nach hinten blicken
        if (SUKUNA && t == CAST + 170) cmd(s, "execute as @p at @s run tp @s ~ ~ ~ 0 5");        // wieder nach vorn
        if (MODE.endsWith("_hinten") && t == CAST + 165) cmd(s, "execute as @p at @s run tp @s ~ ~ ~ 35 5");
        // Clears both effects. If the fake was used, fake is called again with zeroed arguments
        // and a null position.
        if (t == CLOSE) {
            cmd(s, "effect clear @p jujutsucraft:domain_expansion");
            cmd(s, "effect clear @p jujutsucraft:cursed_technique");
            if (faked) DomainClient.fake(mc.f_91074_.m_19879_(), 0, null, 0, false, false);
            System.out.println("SELFTEST close");
        }
        // Saves every second tick from t 80 to 338, giving 130 frames named d_000 to d_258.
        if (t >= CAST && t < SHOT_END && (t - CAST) % 2 == 0)
            Screenshot.m_92295_(mc.f_91069_, "d_" + String.format("%03d", t - CAST) + ".png", mc.m_91385_(), m -> {});
        if (t % 20 == 0 && t >= CAST)
            System.out.println("SELFTEST t=" + t + " doms=" + DomainClient.DOMS.size() + " fps=" + mc.m_260875_());
        // At END the script makes its final client call and stops scheduling further steps.
        if (t == END) mc.m_91395_();
    }

    // bereits protokollierte Entity-Typen und Partikelklassen
    private static final Set<String> SEEN = new HashSet<>();

    /**
     * Runs each tick from CAST. It logs the first sighting of each entity type and particle class,
     * relative to the cast. Particles are found by reflection over every Map field of
     * ParticleEngine whose values are Queues. The "ent " and "par " prefixes keep both kinds apart
     * in the one SEEN set.
     */
    private static void seen(Minecraft mc) {
        for (Entity en : mc.f_91073_.m_104735_()) {
            String id = "ent " + ForgeRegistries.ENTITY_TYPES.getKey(en.m_6095_());
            if (SEEN.add(id)) System.out.println("SELFTEST neu t=" + (t - CAST) + " " + id);
        }
        try {
            for (Field fd : ParticleEngine.class.getDeclaredFields())
                if (Map.class.isAssignableFrom(fd.getType())) {
                    fd.setAccessible(true);
                    for (Object q : ((Map<?, ?>) fd.get(mc.f_91061_)).values())
                        if (q instanceof Queue<?> qq)
                            for (Object o : qq)
                                if (SEEN.add("par " + o.getClass().getName()))
                                    System.out.println("SELFTEST neu t=" + (t - CAST) + " par "
                                            + o.getClass().getName());
                }
        } catch (IllegalAccessException x) { System.out.println("SELFTEST neu " + x); }
    }

    /**
     * Reaches the other mods' capability classes by reflection. The classes are loaded through
     * this class loader without initialization. Any reflective or runtime failure is logged
     * instead of thrown, so the test continues. syncPlayerVariables runs after the technique
     * write.
     */
    private static void gojo(ServerPlayer p) {
        try {
            ClassLoader cl = DomainSelfTest.class.getClassLoader();
            var cap = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables", false, cl)
                    .getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            var variables = p.getCapability((Capability<?>) cap)
                    .resolve().orElseThrow();
            // Technik: 1 für Sukuna, 4 für Jogo, sonst 2
            variables.getClass().getField("PlayerCurseTechnique").setDouble(variables, SUKUNA ? 1 : JOGO ? 4 : 2);
            variables.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(variables, p);
            System.out.println("SELFTEST technik gesetzt");
            // JJKU-Variablen nur für die Varianten domain_02 und _frei setzen
            if (MODE.startsWith("domain_02") || MODE.contains("_frei")) {
                var jc = Class.forName("com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables",
                        false, cl).getField("PLAYER_VARIABLES_CAPABILITY").get(null);
                Object v = p.getCapability((Capability<?>) jc)
                        .resolve().orElseThrow();
                // domain_02 only sets domainStyle to 1, while _frei modes switch to the
                // barrierless settings.
                if (MODE.startsWith("domain_02")) {
                    v.getClass().getField("domainStyle").setInt(v, 1);
                } else { // barrierefreie Domäne mit Radius 22
                    v.getClass().getField("BarrierlessDomain").setBoolean(v, true);
                    v.getClass().getField("DomainType").setDouble(v, 2);
                    v.getClass().getField("RadiusDomain").setDouble(v, 22);
                }
                System.out.println("SELFTEST JJKU-Variante " + MODE);
            }
        } catch (ReflectiveOperationException | RuntimeException x) { System.out.println("SELFTEST gojo fehlgeschlagen " + x); }
    }
}
