package com.fensafen.jujutsucraftaddon.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hides JJC effects (particles, sounds and entity renders) inside temporary zones.
 * A zone is anchored to a position and lists the registry names (or Java class
 * names) it hides.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraftaddon", value = Dist.CLIENT)
final class JjcHide {

    /**
     * r2 holds the radius squared so zone tests compare squared distances. until is the last tick
     * count at which the zone still applies.
     */
    private record Zone(Vec3 at, double r2, Set<String> names, int until) {}

    private static final List<Zone> ZONES = new ArrayList<>();
    private static int ticks;

    /** Name that makes a zone also hide JJC sounds near it. */
    static final String SOUND = "SOUND";

    private JjcHide() {}

    /** Hides matching stuff within {@code r} of {@code at} for {@code life} more ticks. */
    static void mark(Vec3 at, double r, int life, Set<String> names) {
        if (at == null || !VfxJjkuAddon.VFX_ENABLED.get()) return;
        // For example, a zone marked at ticks 100 with life 20 gets until 120. It is dropped on
        // the tick where ticks reaches 121.
        ZONES.add(new Zone(at, r * r, names, ticks + life));
    }

    /** Patterns end with '*' (registry-name prefix); plain names compare exactly. */
    private static boolean match(Set<String> names, String n) {
        if (names.contains(n)) return true;
        for (String p : names) {
            // A trailing '*' matches by prefix, so "ab*" accepts "abc" and "ab".
            if (p.endsWith("*") && n.startsWith(p.substring(0, p.length() - 1))) return true;
        }
        return false;
    }

    private static boolean hidden(String name, Vec3 c) {
        for (Zone z : ZONES) {
            if (c.m_82557_(z.at) < z.r2 && match(z.names, name)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so ticks advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Zones are cleared while there is no world or VFX is off, so none carry into the next
        // world.
        if (mc.f_91073_ == null || !VfxJjkuAddon.VFX_ENABLED.get()) { ZONES.clear(); return; }
        ticks++;
        // A zone stays alive through its until tick inclusive.
        ZONES.removeIf(z -> z.until < ticks);
        if (ZONES.isEmpty()) return;
        // Remove particles whose class name is hidden at the centre of their bounding box.
        GraniteClient.eachParticle(mc, pa -> {
            if (hidden(pa.getClass().getSimpleName(), pa.m_107277_().m_82399_())) pa.m_107274_();
        });
    }

    /** Vanilla sounds that JJC plays; these are hidden in sound zones along with
     *  every sound of the jujutsucraft namespace. */
    static final java.util.Set<String> JJC_VANILLA_SOUNDS = java.util.Set.of(
            "minecraft:entity.generic.explode",
            "minecraft:entity.lightning_bolt.thunder",
            "minecraft:entity.lightning_bolt.impact",
            "minecraft:entity.wither.shoot",
            "minecraft:item.trident.thunder",
            "minecraft:block.end_gateway.spawn");

    @SubscribeEvent
    public static void sound(PlaySoundEvent event) {
        SoundInstance s = event.getSound();
        if (s == null || ZONES.isEmpty() || !VfxJjkuAddon.VFX_ENABLED.get()) return;
        ResourceLocation id = s.m_7904_();
        if (!id.m_135827_().equals("jujutsucraft") && !JJC_VANILLA_SOUNDS.contains(id.toString())) return;
        Vec3 at = new Vec3(s.m_7772_(), s.m_7780_(), s.m_7778_());
        for (Zone z : ZONES) {
            if (!z.names.contains(SOUND)) continue;
            // Sound zones reach 8 blocks past their radius. r2 = 16 gives 4 + 8 = 12, compared as
            // 144.
            double r = Math.sqrt(z.r2) + 8;
            // The first sound zone in range is enough to drop the sound.
            if (at.m_82557_(z.at) < r * r) { event.setSound(null); return; }
        }
    }

    @SubscribeEvent
    public static void hideEntity(RenderLivingEvent.Pre<?, ?> event) {
        if (ZONES.isEmpty()) return;
        var e = event.getEntity();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Only jujutsucraft entity types are tested, by full registry name at the entity's
        // position.
        if (id != null && id.m_135827_().equals("jujutsucraft")
                && hidden(id.toString(), e.m_20182_())) event.setCanceled(true);
    }
}
