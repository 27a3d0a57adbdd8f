/*
 * Runs a scripted test of the addon's effects on the client tick, switched on only when the system
 * property names a mode. It first waits for a loaded, unpaused world, pressing the first button of
 * any open ConfirmScreen every 40 waiting ticks. Then one counter, t, drives all stages: setup
 * commands at t=40, a camera switch for marker modes, technique setup at 60 and the cast at CAST.
 * Screenshots, console logs and per-tick inputs are recorded up to SHOT_END, and a last client
 * call is made at END. Every change to server-side data goes through s.execute or cmd, so it runs
 * as a task on the server thread.
 */
package com.fensafen.jujutsucraftaddon.vfx;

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
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Batch-Selftest, nur aktiv ueber -Dvfxjjkuaddon.selftest.mode. Modi:
 *  granite/granite2/kashimoNNN[a]/stun/gojoskillNNN/chosoNNNN/jogoNNN, dazu Suffixe
 *  _vorn|_hinten|_seite|_fern|_oben, _dreh, _aus, _nogrief, leer, weit. Screenshots: d_NNN.png. */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class GraniteSelfTest {

    /**
     * Only static members; the class is never instantiated.
     */
    private GraniteSelfTest() {}

    /**
     * With the property unset, MODE is empty, every family flag is false, and client returns at
     * once, so normal play is unaffected.
     */
    private static final String MODE = System.getProperty("vfxjjkuaddon.selftest.mode", "");
    private static final boolean KASHIMO = MODE.startsWith("kashimo");
    private static final boolean STUN = MODE.startsWith("stun");
    private static final boolean GOJO = MODE.startsWith("gojoskill");
    private static final boolean CHOSO = MODE.startsWith("choso");
    private static final boolean JOGO = MODE.startsWith("jogo");
    /**
     * "granite2" also matches because it starts with "granite".
     */
    private static final boolean ON = MODE.startsWith("granite") || KASHIMO || STUN || GOJO || CHOSO || JOGO;
    // skill id digits sit right behind the family prefix; bare "granite" runs 1205, "granite2" 1206
    private static final double SKILL = CHOSO ? Double.parseDouble(MODE.substring(5, 9))
            : JOGO ? Double.parseDouble(MODE.substring(4, 7))
            : GOJO ? Double.parseDouble(MODE.substring(9, 12))
            : KASHIMO ? Double.parseDouble(MODE.substring(7, 10))
            : MODE.startsWith("granite2") ? 1206 : 1205;
    /**
     * Counts ticks in _aus runs where Choso effects exist while VFX are enabled; it is checked
     * only for equality with 12, so the switch-off fires once.
     */
    private static int visibleTicks;

    /**
     * All timings are client ticks of t. The cast starts at 80, and PRESS_Z is released HOLD ticks
     * later, at 140.
     */
    private static final int CAST = 80;
    private static final int HOLD = 60;
    /**
     * Screenshots and probes cover t in [80, 260), which is 180 ticks; END adds 20 more ticks
     * before the final call.
     */
    private static final int SHOT_END = CAST + 180;
    private static final int END = CAST + 200;

    /**
     * t advances only on ticks with a loaded, unpaused world, so every offset is counted from the
     * first usable tick; wait counts the other ticks.
     */
    private static int t = 0;
    private static int wait = 0;

    @SubscribeEvent
    public static void client(TickEvent.ClientTickEvent e) {
        // Handles only the END phase, so each stage runs once per tick.
        if (!ON || e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer s = mc.m_91092_();
        // Returns before t++, so setup timing does not start while the world is loading or paused.
        if (mc.f_91074_ == null || s == null || mc.m_91104_()) {
            // waiting for the world: every 40 ticks confirm an open ConfirmScreen
            if (++wait % 40 == 0 && mc.f_91080_ instanceof ConfirmScreen cs)
                for (GuiEventListener g : cs.m_6702_())
                    if (g instanceof Button b) { b.m_5691_(); break; }
            return;
        }
        t++;

        // Runs exactly once and resets the world for a repeatable run.
        if (t == 40) { // scripted casting run: clean world
            mc.f_91066_.f_92062_ = true;
            // endsWith means a camera suffix only works as the last part of the mode.
            if (MODE.endsWith("_vorn")) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            if (MODE.endsWith("_hinten")) mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            ServerLevel l = s.m_129783_();
            int sx = mc.f_91074_.m_146903_(), sz = mc.f_91074_.m_146907_();
            // The top motion-blocking height at the player's column puts the teleport on the
            // surface; sy is also the base height for the markers and the villager.
            int sy = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, sx, sz);
            // Each string becomes its own server task, so the commands run in array order; the
            // kill runs before the player effects are applied.
            for (String c : new String[]{
                    "gamemode survival @a",
                    "time set 6000", "weather clear",
                    "gamerule doDaylightCycle false", "gamerule doMobSpawning false",
                    "gamerule sendCommandFeedback false",
                    // wipe last runs' leftovers
                    "kill @e[type=!player]",
                    "effect give @a minecraft:resistance 99999 4 true",
                    "effect give @a minecraft:regeneration 99999 4 true"
            }) cmd(s, c);
            // contains, not endsWith, so _nogrief may appear anywhere in the mode.
            if (MODE.contains("_nogrief")) cmd(s, "gamerule mobGriefing false");
            // Yaw 0 and pitch 0 face the player toward +z, where the villager is summoned 20
            // blocks (or 50 for "weit") ahead.
            cmd(s, "tp @p " + sx + " " + sy + " " + sz + " 0 0");
            // marker armor stands serve as camera positions for the side, far and top shots
            if (MODE.endsWith("_seite")) cmd(s, "summon minecraft:armor_stand "
                    + (sx + 18) + " " + (sy + 1) + " " + (sz + 10) + " {Marker:1b,Invisible:1b,NoGravity:1b,Rotation:[90f,0f]}");
            // The far marker sits at +45 x and the top marker at +70 x; both use yaw 90 like the
            // side marker.
            if (MODE.endsWith("_fern")) cmd(s, "summon minecraft:armor_stand "
                    + (sx + 45) + " " + (sy + 1) + " " + (sz + 12) + " {Marker:1b,Invisible:1b,NoGravity:1b,Rotation:[90f,-20f]}");
            if (MODE.endsWith("_oben")) cmd(s, "summon minecraft:armor_stand "
                    + (sx + 70) + " " + (sy + 1) + " " + (sz + 12) + " {Marker:1b,Invisible:1b,NoGravity:1b,Rotation:[90f,-40f]}");
            // target villager in front of the player, unless the run is "leer"
            if (!MODE.contains("leer")) cmd(s, "summon minecraft:villager " + sx + " " + sy + " "
                    + (sz + (MODE.contains("weit") ? 50 : 20))
                    + " {NoAI:1b,PersistenceRequired:1b,Silent:1b,Rotation:[180f,0f]"
                    + (KASHIMO ? ",Health:1000f,Attributes:[{Name:\"generic.max_health\",Base:1000}]" : "") + "}");
        }

        // switch the camera onto the marker armor stand before the cast
        if (t >= 50 && t < CAST - 1
                && (MODE.endsWith("_seite") || MODE.endsWith("_fern") || MODE.endsWith("_oben"))
                && mc.m_91288_() == mc.f_91074_) {
            // No break, so if several armor stands are loaded the last one iterated becomes the
            // target; the camera check stops the loop once the switch has taken effect.
            for (Entity en : mc.f_91073_.m_104735_())
                if (en instanceof ArmorStand) mc.m_91118_(en);
        }
        // Sets the technique 20 ticks before the cast, on the first player in the server's list.
        if (t == 60) s.execute(() -> technique(s.m_6846_().m_11314_().get(0)));
        // For "kashimo705a", index 10 is the character after the three skill digits.
        if (t == 60 && KASHIMO && MODE.length() > 10 && MODE.charAt(10) == 'a')
            cmd(s, "item replace entity @p armor.head with jujutsucraft:mythical_beast_amber_helmet");
        // _dreh runs turn the player while casting
        if (MODE.contains("_dreh") && t >= CAST && t < SHOT_END) {
            // Logs every 5 ticks, but the call on the next line runs every tick of the window.
            if ((t - CAST) % 5 == 0) System.out.println("SELFTEST look t=" + (t - CAST)
                    + " yaw=" + Math.round(mc.f_91074_.m_146908_()) + " pitch=" + Math.round(mc.f_91074_.m_146909_())
                    + " cnt1=" + s.m_6846_().m_11314_().get(0).getPersistentData().m_128459_("cnt1"));
            mc.f_91074_.m_19884_(6.0, 0.0);
        }
        // Choso 1008: three timed steps, 1006 twice and then 1008 with PRESS_Z held
        if (CHOSO && SKILL == 1008 && t > CAST && (t - CAST == 30 || t - CAST == 60 || t - CAST == 90)) {
            // Copied into a final local for the lambda, since t has moved on by the time the
            // server task runs.
            final int step = t - CAST;
            s.execute(() -> {
                CompoundTag pd = s.m_6846_().m_11314_().get(0).getPersistentData();
                // Steps 30 and 60 set 1006; step 90 sets 1008.
                pd.m_128347_("skill", step == 90 ? 1008 : 1006);
                // every step starts from reset counters
                for (String k : new String[]{"cnt1", "cnt2", "cnt3", "cnt4", "cnt5"}) pd.m_128347_(k, 0.0);
                // The key flag is true only in the last step.
                pd.m_128379_("PRESS_Z", step == 90);
                // The effect is given again at each step.
                cmd(s, "effect give @p jujutsucraft:cursed_technique 30 0 true");
                System.out.println("SELFTEST nova schritt " + step);
            });
        }
        // _aus: switch the VFX off after they were visible for 12 ticks
        if (MODE.contains("_aus") && VfxJjkuAddon.VFX_ENABLED.get() && (!ChosoClient.WAVES.isEmpty()
                || !ChosoClient.PIERCES.isEmpty() || !ChosoClient.CONVERGING.isEmpty()) && ++visibleTicks == 12) {
            // After this, the _aus condition is false, so visibleTicks stops counting.
            VfxJjkuAddon.VFX_ENABLED.set(false);
            System.out.println("SELFTEST vfx aus bei t=" + t);
        }
        if (STUN && t >= CAST) {
            // Applied only once, at the cast tick.
            if (t == CAST) cmd(s, "effect give @p jujutsucraft:stun 3 1 false");
            // look-probe: shows whether rotation and movement still get through while stunned
            if ((t - CAST) % 5 == 0) System.out.println("SELFTEST stun t=" + (t - CAST)
                    + " yaw=" + Math.round(mc.f_91074_.m_146908_()) + " pitch=" + Math.round(mc.f_91074_.m_146909_())
                    + " z=" + Math.round(mc.f_91074_.m_20189_()*10)/10.0);
            // Unlike the capture window, this runs every tick from CAST until the run ends at END,
            // so input keeps being applied throughout the stun.
            mc.f_91074_.m_19884_(30.0, 4.0);
            // Held down again each tick, alongside the rotation input above.
            mc.f_91066_.f_92085_.m_7249_(true);
        }

        // Stun runs never cast; they only test input while stunned.
        if (t == CAST && !STUN) s.execute(() -> {
            ServerPlayer p = s.m_6846_().m_11314_().get(0);
            // Choso 1008 starts as 1006, so the timed steps at +30, +60 and +90 can build up to
            // 1008.
            p.getPersistentData().m_128347_("skill", CHOSO && SKILL == 1008 ? 1006 : SKILL);
            // Zeroing cnt1 and cnt3 makes each run start from the same counters.
            p.getPersistentData().m_128347_("cnt1", 0);
            p.getPersistentData().m_128347_("cnt3", 0);
            p.getPersistentData().m_128379_("PRESS_Z", true);
            // For Kashimo 705, every villager in the overworld gets Thunder set to 6 before the
            // cast.
            if (KASHIMO && SKILL == 705) s.m_129783_().m_8583_().forEach(en -> { if (en instanceof Villager) en.getPersistentData().m_128347_("Thunder", 6); });
            cmd(s, "effect give @p jujutsucraft:cursed_technique 30 0 true");
            System.out.println("SELFTEST cast " + MODE);
        });
        // release the key after the hold time
        if (t == CAST + (CHOSO && SKILL == 1008 ? 120 : HOLD))
            s.execute(() -> s.m_6846_().m_11314_().get(0).getPersistentData().m_128379_("PRESS_Z", false));

        // Kashimo, Choso and Jogo capture every tick (180 frames), the others every second tick
        // (90 frames); names run d_000, d_002 and so on, zero-padded to three digits.
        if (t >= CAST && t < SHOT_END && (t - CAST) % ((KASHIMO || CHOSO || JOGO) ? 1 : 2) == 0) {
            Screenshot.m_92295_(mc.f_91069_,
                "d_" + String.format("%03d", t - CAST) + ".png", mc.m_91385_(), k -> {});
        }
        // server-side snapshot every 10 ticks: skill counters and foreign entities
        if (t >= CAST && t % 10 == 0) {
            // Captured before the task runs, for the same reason as step.
            final int at = t - CAST;
            s.execute(() -> {
                StringBuilder ids = new StringBuilder();
                s.m_129783_().m_8583_().forEach(en -> {
                    String id = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(en.m_6095_()));
                    // Players and villagers are left out, so the list shows only effect entities
                    // and markers.
                    if (!id.equals("minecraft:player") && !id.equals("minecraft:villager")) ids.append(id).append(' ');
                });
                CompoundTag pd = s.m_6846_().m_11314_().get(0).getPersistentData();
                System.out.println("SELFTEST t=" + at + " skill=" + pd.m_128459_("skill")
                        + " cnt1=" + pd.m_128459_("cnt1") + " cnt6=" + pd.m_128459_("cnt6")
                        + " ent=" + ids);
            });
        }
        // Probes run over the same window as the screenshots.
        if (t >= CAST && t < SHOT_END) probe(mc);

        if (t == END) mc.m_91395_();
    }

    /**
     * Logs matching projectiles relative to the player every tick, then a count of live particles
     * by class.
     */
    private static void probe(Minecraft mc) {
        // client-side projectiles relative to the player
        StringBuilder b = new StringBuilder();
        for (Entity en : mc.f_91073_.m_104735_()) {
            String id = String.valueOf(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(en.m_6095_()));
            // Only ids containing bullet_cannon or energy_ball are reported.
            if (!id.contains("bullet_cannon") && !id.contains("energy_ball")) continue;
            // Prints a six-character slice of the id, and offsets from the player's x, eye height
            // and z. v is the distance from the entity's previous position, which is its movement
            // this tick.
            b.append(String.format(" %s#%d(%.1f,%.1f,%.1f v%.2f inv=%s)",
                    id.substring(13, 19), en.m_19879_(),
                    en.m_20185_() - mc.f_91074_.m_20185_(), en.m_20186_() - mc.f_91074_.m_20188_(),
                    en.m_20189_() - mc.f_91074_.m_20189_(),
                    en.m_20182_().m_82554_(new net.minecraft.world.phys.Vec3(en.f_19854_, en.f_19855_, en.f_19856_)),
                    en.m_20145_()));
        }
        // Nothing is printed on ticks with no matching entity.
        if (b.length() > 0) System.out.println("SELFTEST ent t=" + (t - CAST) + b);
        // particle census every 10 ticks (kashimo: every tick for the first 12)
        if ((t - CAST) % 10 != 0 && (!KASHIMO || t - CAST >= 12)) return;
        // A TreeMap sorts class names, which keeps log lines comparable between ticks.
        java.util.Map<String, Integer> m = new java.util.TreeMap<>();
        try {
            // Reads every Map-typed field of ParticleEngine and counts the elements of each Queue
            // value, so the census counts whichever queues those maps hold.
            for (java.lang.reflect.Field fd : net.minecraft.client.particle.ParticleEngine.class.getDeclaredFields())
                if (java.util.Map.class.isAssignableFrom(fd.getType())) {
                    fd.setAccessible(true);
                    for (Object q : ((java.util.Map<?, ?>) fd.get(mc.f_91061_)).values())
                        if (q instanceof java.util.Queue) for (Object o : (java.util.Queue<?>) q)
                            m.merge(o.getClass().getSimpleName(), 1, Integer::sum);
                }
        } catch (IllegalAccessException x) { System.out.println("SELFTEST probe " + x); }
        // Logs even an empty map, so a census tick with no particles still shows up.
        System.out.println("SELFTEST part t=" + (t - CAST) + " " + m);
    }

    // sets the player's technique via reflection, the Jujutsu classes are only looked up at runtime
    private static void technique(ServerPlayer p) {
        try {
            // Loaded by name without initialising it, so this class needs no compile-time link to
            // those classes.
            Class<?> v = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables", false, GraniteSelfTest.class.getClassLoader());
            Capability<?> cap = (Capability<?>) v.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            // orElseThrow throws a RuntimeException when the capability is absent; the catch below
            // logs it.
            Object s = p.getCapability(cap).resolve().orElseThrow();
            // Technique values per family: Choso 10, Jogo 4, Gojo 2, Kashimo 7, and 12 for the
            // granite and stun modes.
            s.getClass().getField("PlayerCurseTechnique").setDouble(s, CHOSO ? 10 : JOGO ? 4 : GOJO ? 2 : (KASHIMO ? 7 : 12));
            // Synced right after the change so the client sees the new technique before the cast.
            s.getClass().getMethod("syncPlayerVariables", Entity.class).invoke(s, p);
            System.out.println("SELFTEST technik gesetzt");
        } catch (ReflectiveOperationException | RuntimeException x) { System.out.println("SELFTEST technik fehlgeschlagen " + x); }
    }

    // runs a server command with suppressed output on the server thread
    private static void cmd(MinecraftServer s, String c) {
        // Queued as a server task, so the command runs in order with the other s.execute tasks,
        // not at once.
        s.execute(() -> s.m_129892_().m_230957_(s.m_129893_().m_81324_(), c));
    }
}
