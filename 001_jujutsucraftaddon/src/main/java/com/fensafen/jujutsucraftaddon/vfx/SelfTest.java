/*
 * Runs a scripted side-by-side capture. The client tick handler advances a shared static tick
 * counter t, sets up the world at tick 40, then stages the same husk-and-circle scene twice: at
 * RUN1 with VFX on and at RUN2 with VFX off. Each run is screenshotted every 4 ticks. The server
 * tick handler reads t to log circle and husk state on even ticks from RUN1 on.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Automatischer Vergleichstest, aktiv mit der Systemeigenschaft
 * vfxjjkuaddon.selftest (ohne vfxjjkuaddon.selftest.mode): richtet die Welt
 * ein, beschwört einen Husk samt Kreis erst mit, dann ohne VFX, macht alle
 * 4 Ticks einen Screenshot, protokolliert Kreis- und Husk-Zustand und beendet
 * danach das Spiel.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class SelfTest {
    /**
     * Both handlers return at once unless the selftest property is true and no mode property is
     * set.
     */
    private static final boolean ON = Boolean.getBoolean("vfxjjkuaddon.selftest")
            && System.getProperty("vfxjjkuaddon.selftest.mode") == null;
    /**
     * Run 1 covers ticks 100 to 319 and ends before run 2 starts at 360. Run 2 spans 360 to 579,
     * leaving time before END at 640.
     */
    private static final int RUN1 = 100, RUN2 = 360, SHOTS = 220, END = 640;
    private static int t, sx, sy, sz;

    private SelfTest() {
    }

    private static void cmd(MinecraftServer s, String c) {
        // Queues the command through execute so that it runs on the server thread, not on the
        // client tick thread.
        s.execute(() -> s.m_129892_().m_230957_(s.m_129893_().m_81324_(), c));
    }

    @SubscribeEvent
    public static void client(TickEvent.ClientTickEvent e) {
        if (!ON || e.phase != TickEvent.Phase.END) {
            return;
        }
        var mc = Minecraft.m_91087_();
        var s = mc.m_91092_();
        // While there is no player or server, or while paused, t does not advance, so the schedule
        // waits.
        if (mc.f_91074_ == null || s == null || mc.m_91104_()) {
            return;
        }
        t++;
        if (t == 40) {
            var l = s.m_129783_();
            sx = mc.f_91074_.m_146903_();
            sz = mc.f_91074_.m_146907_();
            // Takes the surface height at the target spot 30 blocks toward +z, not at the player's
            // own column. Both the husk and the teleport use this height.
            sy = l.m_6924_(Heightmap.Types.MOTION_BLOCKING, sx, sz + 30);
            for (var c : new String[]{"gamemode creative @a", "time set 6000", "weather clear",
                    "gamerule doDaylightCycle false", "gamerule doMobSpawning false", "gamerule sendCommandFeedback false",
                    "kill @e[type=!player]"}) {
                cmd(s, c);
            }
            // Yaw 0 faces +z toward the target, and pitch -22 tilts the view upward toward the
            // circle summoned 24 blocks above.
            cmd(s, "tp @p " + sx + " " + (sy + 1) + " " + sz + " 0 -22");
            System.out.println("SELFTEST ziel " + sx + " " + sy + " " + (sz + 30));
        }
        if (t == RUN1 || t == RUN2) {
            VfxJjkuAddon.VFX_ENABLED.set(t == RUN1);
            // Removing earlier husks first keeps only one husk in each run.
            cmd(s, "kill @e[type=minecraft:husk]");
            cmd(s, "summon minecraft:husk " + sx + " " + sy + " " + (sz + 30)
                    + " {NoAI:1b,PersistenceRequired:1b}");
            cmd(s, "summon jujutsucraft:entity_jacobs_ladder_circle " + sx + " " + (sy + 24) + " " + (sz + 30));
            System.out.println("SELFTEST start " + (t == RUN1 ? "vfx_an" : "vfx_aus") + " t=" + t);
        }
        // Before RUN2 this picks RUN1, and ticks below RUN1 then fail the t >= run test.
        int run = t >= RUN2 ? RUN2 : RUN1;
        // Example: t=104 gives t-run=4 and the file on_004.png; t=364 gives off_004.png.
        if (t >= run && t < run + SHOTS && (t - run) % 4 == 0) {
            Screenshot.m_92295_(mc.f_91069_,
                    (run == RUN1 ? "on_" : "off_") + String.format("%03d", t - run) + ".png",
                    mc.m_91385_(), m -> {});
        }
        if (t == END) {
            // Turns VFX back on so that the off run does not leave it disabled.
            VfxJjkuAddon.VFX_ENABLED.set(true);
            mc.m_91395_();
        }
    }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent e) {
        // Logs only on even t. t is written by the client handler.
        if (!ON || e.phase != TickEvent.Phase.END || t < RUN1 || t % 2 != 0) {
            return;
        }
        for (var en : e.getServer().m_129783_().m_8583_()) {
            var id = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(en.m_6095_()));
            // The circle is matched by a suffix of its registry id, and the husk by its exact id.
            if (id.endsWith("jacobs_ladder_circle")) {
                var pd = en.getPersistentData();
                System.out.println("SELFTEST t=" + t + " kreis y=" + Math.round(en.m_20186_())
                        + " cnt1=" + pd.m_128459_("cnt1") + " cnt2=" + pd.m_128459_("cnt2")
                        + " cnt3=" + pd.m_128459_("cnt3") + " beam=" + pd.m_128451_("vfxjjku_beam"));
            } else if (id.equals("minecraft:husk") && en instanceof LivingEntity z) {
                System.out.println("SELFTEST t=" + t + " husk hp=" + z.m_21223_() + " y=" + Math.round(z.m_20186_()));
            }
        }
    }
}
