/*
 * Starts a positional voice sound for each Sukuna boss when its voice cue changes, and keeps that
 * sound on the boss until the cue or the boss goes away. The static tick handler scans client
 * entities and uses HEARD so each voiceStart plays at most once. It skips cues more than 5 ticks
 * old. Each sound instance then follows its boss and stops once voiceStart no longer matches the
 * start it was created with.
 */
package com.fensafen.jujutsucraftaddon.client.boss;

import com.fensafen.jujutsucraftaddon.entity.boss.SukunaHeianBossEntity;
import com.fensafen.jujutsucraftaddon.init.JujutsucraftaddonModSounds;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client-side voice line that follows the Sukuna boss's mouth while its voice cue is current.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
public final class BossVoiceSound extends AbstractTickableSoundInstance {
    /**
     * Last voiceStart seen for each boss. Weak keys let removed bosses be collected without
     * explicit cleanup.
     */
    private static final Map<SukunaHeianBossEntity, Long> HEARD = new WeakHashMap<>();
    /**
     * Turned on by the jjkur.boss.fightlog system property; it only adds console lines.
     */
    private static final boolean LOG = Boolean.getBoolean("jjkur.boss.fightlog");
    private final SukunaHeianBossEntity boss;
    private final long start;

    private BossVoiceSound(SukunaHeianBossEntity boss, SoundEvent sound, long start) {
        super(sound, SoundSource.HOSTILE, boss.m_217043_());
        this.boss = boss;
        this.start = start;
        this.f_119573_ = 3.0F;
        this.f_119574_ = 1.0F;
        this.f_119578_ = false;
        // Places the sound at the boss before it is first played.
        follow();
    }

    private void follow() {
        // Approximate mouth position: slightly in front of and below the eyes.
        Vec3 look = boss.m_20154_();
        // The offset is horizontal only: 0.3 along the x and z parts of the look vector.
        this.f_119575_ = boss.m_20185_() + look.f_82479_ * 0.3D;
        this.f_119576_ = boss.m_20188_() - 0.25D;
        this.f_119577_ = boss.m_20189_() + look.f_82481_ * 0.3D;
    }

    @Override
    public void m_7788_() {
        // When a newer cue arrives, this instance stops on its next tick while the static handler
        // starts the new sound.
        if (boss.m_213877_() || boss.voiceStart() != start) {
            m_119609_();
        } else {
            follow();
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof SukunaHeianBossEntity boss)) {
                continue;
            }
            long start = boss.voiceStart();
            // put runs before the checks, so a stale cue is still recorded and never retried.
            Long heard = HEARD.put(boss, start);
            // Example: a cue started at time 1000 plays if first seen by 1005. At 1006 it is
            // skipped as stale.
            if ((heard != null && heard == start) || mc.f_91073_.m_46467_() - start > 5) {
                continue;
            }
            RegistryObject<SoundEvent> sound = JujutsucraftaddonModSounds.BOSS_SUKUNA_VOICE
                .get(boss.voice());
            // Voices with no registered sound are skipped silently.
            if (sound == null || !sound.isPresent()) {
                continue;
            }
            mc.m_91106_().m_120367_(new BossVoiceSound(boss, sound.get(), start));
            if (LOG) {
                System.out.println("BossFight Stimme am Mund " + boss.voice()
                    + " gameTime=" + start);
            }
        }
    }
}
