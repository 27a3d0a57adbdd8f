/*
 * Picks a hotbar icon texture, with its pixel size, for a skill from its display name and a few
 * numeric and flag hints. resolve normalizes the name, then tests keyword groups against it in a
 * fixed order, and the first group that matches wins. If no keyword matches, it falls back to the
 * passive flag, the physical flag, the select number and the technique id, in that order, and
 * finally to a default icon. Each icon is built once as a static constant, so every call hands
 * back one of these shared instances.
 */
package com.fensafen.jujutsucraftaddon.hotbar;

import net.minecraft.resources.ResourceLocation;

public final class TechniqueHotbarIconResolver {
    /**
     * Width and height are the texture's pixel size as declared here, and they vary from icon to
     * icon (32 up to 512, plus one non-square 304 by 355), so callers cannot assume one fixed
     * size.
     */
    public record SkillIcon(ResourceLocation texture, int textureWidth, int textureHeight) {
    }

    /**
     * Constants in the "jujutsucraft" namespace point at textures outside this addon, while the
     * "jujutsucraftaddon" ones further down point at the addon's own assets.
     */
    private static final SkillIcon MAGIC = skillIcon("jujutsucraft", "textures/screens/icon_magic.png", 32, 32);
    private static final SkillIcon DOMAIN = skillIcon("jujutsucraft", "textures/screens/icon_domain_expansion2.png", 32, 32);
    private static final SkillIcon PASSIVE = skillIcon("jujutsucraft", "textures/screens/icon_passive.png", 32, 32);
    private static final SkillIcon PHYSICAL = skillIcon("jujutsucraft", "textures/screens/icon_punch.png", 32, 32);
    private static final SkillIcon RCT = skillIcon("jujutsucraft", "textures/item/icon_skill_reverse_cursed_technique.png", 64, 64);
    private static final SkillIcon MAHORAGA = skillIcon("jujutsucraft", "textures/item/icon_mahoragawheel.png", 128, 128);
    private static final SkillIcon NAIL = skillIcon("jujutsucraft", "textures/item/icon_nail.png", 32, 32);
    private static final SkillIcon JOGO = skillIcon("jujutsucraft", "textures/item/jogo_fire.png", 32, 32);
    private static final SkillIcon MAHITO = skillIcon("jujutsucraft", "textures/item/mahito_hand1.png", 64, 64);
    private static final SkillIcon CLEAVE = skillIcon("jujutsucraftaddon", "textures/item/cleave.png", 128, 128);
    private static final SkillIcon SHRINE = skillIcon("jujutsucraftaddon", "textures/item/fukuma_mizushi.png", 128, 128);
    private static final SkillIcon BLACK_FLASH = skillIcon("jujutsucraftaddon", "textures/item/kokusen.png", 512, 512);
    private static final SkillIcon SIMPLE_DOMAIN = skillIcon("jujutsucraftaddon", "textures/item/realsimpledomain.png", 64, 64);
    private static final SkillIcon PRAYER_SONG = skillIcon("jujutsucraftaddon", "textures/item/prayer_song.png", 32, 32);
    private static final SkillIcon FIRE = skillIcon("jujutsucraftaddon", "textures/screens/fireicon.png", 120, 120);
    private static final SkillIcon LIGHTNING = skillIcon("jujutsucraftaddon", "textures/screens/lightningicon.png", 120, 120);
    private static final SkillIcon EARTH = skillIcon("jujutsucraftaddon", "textures/screens/earthicon.png", 120, 120);
    private static final SkillIcon WATER = skillIcon("jujutsucraftaddon", "textures/screens/watericon.png", 120, 120);
    private static final SkillIcon RED = skillIcon("jujutsucraftaddon", "textures/screens/red.png", 256, 256);
    private static final SkillIcon PURPLE = skillIcon("jujutsucraftaddon", "textures/item/purple.png", 128, 128);
    private static final SkillIcon GOJO = skillIcon("jujutsucraftaddon", "textures/item/gojofinal2.png", 512, 512);
    private static final SkillIcon VIBRASLAP = skillIcon("jujutsucraftaddon", "textures/item/vibraslap.png", 64, 64);
    private static final SkillIcon COMEDIAN = skillIcon("jujutsucraftaddon", "textures/item/icon_comedian.png", 32, 32);
    private static final SkillIcon SUKUNA = skillIcon("jujutsucraftaddon", "textures/item/sukuna_finger.png", 64, 64);
    private static final SkillIcon CURSE_MANIPULATION = skillIcon("jujutsucraftaddon", "textures/item/jurei_sojutsu.png", 64, 64);
    private static final SkillIcon YIN_YANG = skillIcon("jujutsucraftaddon", "textures/item/yinyang.png", 64, 64);
    private static final SkillIcon BARRIERLESS = skillIcon("jujutsucraftaddon", "textures/item/barrierless.png", 304, 355);

    /**
     * Only static lookups are offered, so the private constructor prevents any instance from being
     * created.
     */
    private TechniqueHotbarIconResolver() {
    }

    /**
     * The order of checks is part of the contract: a name matching several groups takes the icon
     * of the earliest one, so moving a block changes results.
     */
    public static SkillIcon resolve(String skillName, boolean passive, boolean physical, double selectNumber, double techniqueId) {
        String normalized = normalize(skillName);
        // This must come before the generic "domain" test below, because "cancel domain" also
        // contains "domain" and would otherwise get DOMAIN.
        if (normalized.contains("cancel domain")) {
            return BARRIERLESS;
        }
        if (normalized.contains("simple domain")) {
            return SIMPLE_DOMAIN;
        }
        // Any name containing "domain" that escaped the two checks above lands here, for example
        // "Domain Amplification".
        if (normalized.contains("domain expansion") || normalized.contains("domain")) {
            return DOMAIN;
        }
        if (normalized.contains("tengen") || normalized.contains("barrier")
                || normalized.contains("veil") || normalized.contains("lattice")
                || normalized.contains("sanctuary")) {
            return SIMPLE_DOMAIN;
        }
        // The leading space in " rct" means the match must start a word. "RCT Heal" becomes " rct
        // heal " and matches, but "Arctic" becomes " arctic " and does not.
        if (normalized.contains("reverse cursed technique") || normalized.contains("reverse curse technique")
                || normalized.contains(" rct")) {
            return RCT;
        }
        if (normalized.contains("black flash") || normalized.contains("kokusen")) {
            return BLACK_FLASH;
        }
        if (normalized.contains("mahoraga") || normalized.contains("wheel")) {
            return MAHORAGA;
        }
        if (normalized.contains("nail") || normalized.contains("hairpin") || normalized.contains("resonance")) {
            return NAIL;
        }
        if (normalized.contains("dismantle") || normalized.contains("cleave")
                || normalized.contains("world slash")) {
            return CLEAVE;
        }
        if (normalized.contains("mizushi") || normalized.contains("malevolent shrine")
                || normalized.contains("shrine") || normalized.contains("fukuma")) {
            return SHRINE;
        }
        // Fire words are tested before "jogo", so "Jogo Fire" gets FIRE. JOGO is returned only
        // when a name mentions jogo with no fire, flame, fuga or meteor in it.
        if (normalized.contains("fuga") || normalized.contains("flame") || normalized.contains("fire")
                || normalized.contains("meteor")) {
            return FIRE;
        }
        if (normalized.contains("jogo")) {
            return JOGO;
        }
        if (normalized.contains("lightning") || normalized.contains("thunder")
                || normalized.contains("bolt") || normalized.contains("kashimo")) {
            return LIGHTNING;
        }
        if (normalized.contains("earth") || normalized.contains("stone")
                || normalized.contains("rock") || normalized.contains("wall")) {
            return EARTH;
        }
        if (normalized.contains("water") || normalized.contains("surge")
                || normalized.contains("flood") || normalized.contains("wave")) {
            return WATER;
        }
        if (normalized.contains("purple")) {
            return PURPLE;
        }
        // Because of the leading space, this matches any word that starts with "red": "Hollow Red"
        // matches and so does "Redirect", but "Hundred" does not.
        if (normalized.contains(" red")) {
            return RED;
        }
        if (normalized.contains("blue") || normalized.contains("limitless")
                || normalized.contains("infinity")) {
            return GOJO;
        }
        if (normalized.contains("boogie") || normalized.contains("vibraslap")) {
            return VIBRASLAP;
        }
        if (normalized.contains("comedian") || normalized.contains("takaba")) {
            return COMEDIAN;
        }
        if (normalized.contains("mahito") || normalized.contains("transfiguration")) {
            return MAHITO;
        }
        if (normalized.contains("sukuna")) {
            return SUKUNA;
        }
        if (normalized.contains("prayer song")) {
            return PRAYER_SONG;
        }
        // YIN_YANG is reached from two separated groups, with the blood and shikigami groups in
        // between. So "Dark Blood" gets YIN_YANG, but "Blood Soul" gets CURSE_MANIPULATION.
        if (normalized.contains("abyss") || normalized.contains("gravity") || normalized.contains("mire")
                || normalized.contains("vortex") || normalized.contains("event horizon")
                || normalized.contains("dark")) {
            return YIN_YANG;
        }
        if (normalized.contains("blood") || normalized.contains("piercing")
                || normalized.contains("supernova") || normalized.contains("convergence")) {
            return CURSE_MANIPULATION;
        }
        if (normalized.contains("spirit manipulation") || normalized.contains("curse manipulation")
                || normalized.contains("shikigami")) {
            return CURSE_MANIPULATION;
        }
        if (normalized.contains("soul") || normalized.contains("idol")
                || normalized.contains("hunger") || normalized.contains("requiem")) {
            return YIN_YANG;
        }
        // These fallbacks run only when no keyword matched. If both flags are true, passive wins
        // over physical.
        if (passive) {
            return PASSIVE;
        }
        if (physical) {
            return PHYSICAL;
        }
        // The doubles are compared within 0.0001 rather than with ==, so a value such as 20.00005
        // still counts as 20.
        if (Math.abs(selectNumber - 20.0) < 0.0001 || Math.abs(selectNumber - 21.0) < 0.0001) {
            return DOMAIN;
        }
        // A technique id of 1 maps to SUKUNA and 2 maps to GOJO, each using the same tolerance.
        // Any other id falls through to MAGIC.
        if (Math.abs(techniqueId - 1.0) < 0.0001) {
            return SUKUNA;
        }
        if (Math.abs(techniqueId - 2.0) < 0.0001) {
            return GOJO;
        }
        return MAGIC;
    }

    /**
     * Pairs a namespace and path into a ResourceLocation together with the size this file declares
     * for that texture.
     */
    private static SkillIcon skillIcon(String namespace, String path, int width, int height) {
        return new SkillIcon(new ResourceLocation(namespace, path), width, height);
    }

    private static String normalize(String skillName) {
        // A null name becomes an empty string, which contains no keyword, so resolution goes
        // straight to the flag and number fallbacks. Padding with spaces lets word-start keywords
        // match at the very beginning of the name. Collapsing each whitespace run into one space
        // lets "Black   Flash" still match "black flash".
        return skillName == null ? "" : (" " + skillName.toLowerCase() + " ").replaceAll("\\s+", " ");
    }
}
