/*
 * Declares a Forge config spec with one double roll-rate entry per cursed technique, all in the
 * single CT_Roll_Rates section and built once in the static initializer. Each entry pairs a
 * ConfigValue field with a file key and a default, and the header groups these defaults into
 * tiers. The tier appears only in each entry's comment, not in any structure the code can read.
 * Calling get() on a field works only once Forge has loaded the spec.
 */
package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds no instance state; all members are static and are set when the class is first initialized,
 * which happens when a field such as SPEC is first read.
 */
public class JogoatConfiguration {
    /**
     * Used only inside the static block below; it is public, but entries added to it after build()
     * do not reach SPEC.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;
    static {
        // The header comment attaches to the CT_Roll_Rates section because it comes before the
        // push on the same chain, so it appears once above all entries in the generated file.
        BUILDER.comment("=== CT Roll Rate Fallback Configuration ===",
                "Each value is a LITERAL PERCENTAGE (0–100).",
                "Only consulted when ServerConfigRegistry returns 0 for a CT.",
                "",
                "Tier targets (v15 Option A, tiers since 15.10.2026; Dabura only in the server config):",
                "  Legendary = 0.0125 %  (8 CTs × 0.0125 = 0.1 %  → 1 : 1000)",
                "  Rare      = 1.5    %  (8 CTs × 1.5    = 12 %)",
                "  Uncommon  = 3.5    %  (10 CTs × 3.5   = 35 %)",
                "  Common    = 2.6    %  (21 CTs × 2.6   = 54.6 %)").push("CT_Roll_Rates");
        // define with a Double default sets no range and accepts only Double values. A rate above
        // 100 or below 0 therefore passes, while an integer literal such as 2 fails the class
        // check, so write 2.0 instead.
        GOJO = BUILDER.comment("Satoru Gojo - Limitless + Six Eyes (Legendary)").define("Gojo", 0.0125);
        SUKUNA = BUILDER.comment("Sukuna - Shrine / Dismantle / Cleave (Legendary)").define("Sukuna", 0.0125);
        OKKOTSU = BUILDER.comment("Yuta Okkotsu - Copy + Rika (Legendary)").define("Okkotsu", 0.0125);
        MAHORAGA = BUILDER.comment("Mahoraga - Adaptation (Legendary)").define("Mahoraga", 0.0125);
        ITADORI = BUILDER.comment("Yuji Itadori - Divergent Fist / Soul (Legendary)").define("Itadori", 0.0125);
        FUSHIGURO = BUILDER.comment("Megumi Fushiguro - Ten Shadows (Legendary)").define("Fushiguro", 0.0125);
        MAKI = BUILDER.comment("Maki Zenin - Heavenly Restriction (Legendary)").define("Maki", 0.0125);
        // As a literal percentage, 1.5 stands for 1.5 rolls in every 100, a probability of 0.015.
        GETO = BUILDER.comment("Suguru Geto - Cursed Spirit Manipulation (Rare)").define("Geto", 1.5);
        MAHITO = BUILDER.comment("Mahito - Idle Transfiguration (Rare)").define("Mahito", 1.5);
        KASHIMO = BUILDER.comment("Hajime Kashimo - Lightning (Rare)").define("Kashimo", 1.5);
        HIGURUMA = BUILDER.comment("Hiromi Higuruma - Judgeman (Rare)").define("Higuruma", 1.5);
        NAOYA = BUILDER.comment("Naoya Zenin - Projection Sorcery (Rare)").define("Naoya", 1.5);
        HAKARI = BUILDER.comment("Kinji Hakari - Jackpot / Gambling (Rare)").define("Hakari", 1.5);
        JOGO = BUILDER.comment("Jogo - Disaster Flames (Rare)").define("Jogo", 1.5);
        TSUKUMO = BUILDER.comment("Yuki Tsukumo - Star Rage (Rare)").define("Tsukumo", 1.5);
        // Uncommon defaults of 3.5 begin here and run through MeiMei. Changing one value does not
        // rescale the others, so the tier totals in the header shift with any edit.
        NANAMI = BUILDER.comment("Kento Nanami - Ratio Technique (Uncommon)").define("Nanami", 3.5);
        INUMAKI = BUILDER.comment("Toge Inumaki - Cursed Speech (Uncommon)").define("Inumaki", 3.5);
        CHOSO = BUILDER.comment("Choso - Blood Manipulation (Uncommon)").define("Choso", 3.5);
        TODO = BUILDER.comment("Aoi Todo - Boogie Woogie (Uncommon)").define("Todo", 3.5);
        DAGON = BUILDER.comment("Dagon - Disaster Tides (Uncommon)").define("Dagon", 3.5);
        HANAMI = BUILDER.comment("Hanami - Disaster Plants (Uncommon)").define("Hanami", 3.5);
        YOROZU = BUILDER.comment("Yorozu - Construction (Uncommon)").define("Yorozu", 3.5);
        URAUME = BUILDER.comment("Uraume - Ice Formation (Uncommon)").define("Uraume", 3.5);
        TAKABA = BUILDER.comment("Fumihiko Takaba - Comedian (Uncommon)").define("Takaba", 3.5);
        MEIMEI = BUILDER.comment("Mei Mei - Black Bird Manipulation (Uncommon)").define("MeiMei", 3.5);
        // Common entries at 2.6 run from here to the end of the section. Adding a technique needs
        // a new define here and a new field below, with the define placed before the pop.
        KUGISAKI = BUILDER.comment("Nobara Kugisaki - Straw Doll (Common)").define("Kugisaki", 2.6);
        KUSAKABE = BUILDER.comment("Atsuya Kusakabe - Simple Domain / Sword (Common)").define("Kusakabe", 2.6);
        JINICHI = BUILDER.comment("Jinichi Zenin (Common)").define("Jinichi", 2.6);
        OGI = BUILDER.comment("Ogi Zenin - Falling Blossom (Common)").define("Ogi", 2.6);
        ISHIGORI = BUILDER.comment("Ryu Ishigori - Granite Blast (Common)").define("Ishigori", 2.6);
        NISHIMIYA = BUILDER.comment("Momo Nishimiya - Broom Flight (Common)").define("Nishimiya", 2.6);
        CHOJURO = BUILDER.comment("Chojuro Zenin - Stone Manipulation (Common)").define("Chojuro", 2.6);
        YAGA = BUILDER.comment("Masamichi Yaga - Puppet Manipulation (Common)").define("Yaga", 2.6);
        KUROURUSHI = BUILDER.comment("Kurourushi - Cockroach Swarm (Common)").define("Kurourushi", 2.6);
        MIGUEL = BUILDER.comment("Miguel Oduol - Black Rope (Common)").define("Miguel", 2.6);
        ANGEL = BUILDER.comment("Angel - Technique Extinguishment (Common)").define("Angel", 2.6);
        DHRUV = BUILDER.comment("Dhruv Lakdawalla (Common)").define("Dhruv", 2.6);
        // The constant is JUNPE but the file key is "Junpei". The file stores the key string, not
        // the field name, so renaming a key leaves the old entry unread and puts the new one at
        // its default.
        JUNPE = BUILDER.comment("Junpei Yoshino - Poison (Common)").define("Junpei", 2.6);
        TAKAKOURO = BUILDER.comment("Takako Uro - Sky Manipulation (Common)").define("TakakoUro", 2.6);
        SMALLPOXDEITY = BUILDER.comment("Smallpox Deity - Disease (Common)").define("SmallpoxDeity", 2.6);
        REGGIE_STAR = BUILDER.comment("Reggie Star - Contractual Re-Creation (Common)").define("Reggie_Star", 2.6);
        HAZENOKI = BUILDER.comment("Iori Hazenoki - Explosive Body Parts (Common)").define("Iori_Hazenoki", 2.6);
        RANTA_ZENIN = BUILDER.comment("Ranta Zenin (Common)").define("Ranta_Zenin", 2.6);
        CRYSTAL_CURSE = BUILDER.comment("Crystal Curse (Common)").define("Crystal_Curse", 2.6);
        // Likewise, the key "Ino_Takuma" differs from the field name INO.
        INO = BUILDER.comment("Takuma Ino (Common)").define("Ino_Takuma", 2.6);
        KAORI = BUILDER.comment("Kaori Itadori (Common)").define("Kaori", 2.6);
        // pop closes CT_Roll_Rates and must come before build, which fixes the spec to every entry
        // defined so far.
        BUILDER.pop();
        SPEC = BUILDER.build();
    }
    /**
     * Declared after the static block but assigned inside it, which Java permits for assignment by
     * simple name. Each final must be assigned exactly once there, or the class does not compile.
     */
    public static final ForgeConfigSpec.ConfigValue<Double> GOJO;
    public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA;
    public static final ForgeConfigSpec.ConfigValue<Double> OKKOTSU;
    public static final ForgeConfigSpec.ConfigValue<Double> MAHORAGA;
    public static final ForgeConfigSpec.ConfigValue<Double> ITADORI;
    public static final ForgeConfigSpec.ConfigValue<Double> FUSHIGURO;
    public static final ForgeConfigSpec.ConfigValue<Double> MAKI;
    public static final ForgeConfigSpec.ConfigValue<Double> GETO;
    public static final ForgeConfigSpec.ConfigValue<Double> MAHITO;
    public static final ForgeConfigSpec.ConfigValue<Double> KASHIMO;
    public static final ForgeConfigSpec.ConfigValue<Double> HIGURUMA;
    public static final ForgeConfigSpec.ConfigValue<Double> NAOYA;
    public static final ForgeConfigSpec.ConfigValue<Double> HAKARI;
    public static final ForgeConfigSpec.ConfigValue<Double> JOGO;
    public static final ForgeConfigSpec.ConfigValue<Double> TSUKUMO;
    public static final ForgeConfigSpec.ConfigValue<Double> NANAMI;
    public static final ForgeConfigSpec.ConfigValue<Double> INUMAKI;
    public static final ForgeConfigSpec.ConfigValue<Double> CHOSO;
    public static final ForgeConfigSpec.ConfigValue<Double> TODO;
    public static final ForgeConfigSpec.ConfigValue<Double> DAGON;
    public static final ForgeConfigSpec.ConfigValue<Double> HANAMI;
    public static final ForgeConfigSpec.ConfigValue<Double> YOROZU;
    public static final ForgeConfigSpec.ConfigValue<Double> URAUME;
    public static final ForgeConfigSpec.ConfigValue<Double> TAKABA;
    public static final ForgeConfigSpec.ConfigValue<Double> MEIMEI;
    public static final ForgeConfigSpec.ConfigValue<Double> KUGISAKI;
    public static final ForgeConfigSpec.ConfigValue<Double> KUSAKABE;
    public static final ForgeConfigSpec.ConfigValue<Double> JINICHI;
    public static final ForgeConfigSpec.ConfigValue<Double> OGI;
    public static final ForgeConfigSpec.ConfigValue<Double> ISHIGORI;
    public static final ForgeConfigSpec.ConfigValue<Double> NISHIMIYA;
    public static final ForgeConfigSpec.ConfigValue<Double> CHOJURO;
    public static final ForgeConfigSpec.ConfigValue<Double> YAGA;
    public static final ForgeConfigSpec.ConfigValue<Double> KUROURUSHI;
    public static final ForgeConfigSpec.ConfigValue<Double> MIGUEL;
    public static final ForgeConfigSpec.ConfigValue<Double> ANGEL;
    public static final ForgeConfigSpec.ConfigValue<Double> DHRUV;
    public static final ForgeConfigSpec.ConfigValue<Double> JUNPE;
    public static final ForgeConfigSpec.ConfigValue<Double> TAKAKOURO;
    public static final ForgeConfigSpec.ConfigValue<Double> SMALLPOXDEITY;
    public static final ForgeConfigSpec.ConfigValue<Double> REGGIE_STAR;
    public static final ForgeConfigSpec.ConfigValue<Double> HAZENOKI;
    public static final ForgeConfigSpec.ConfigValue<Double> RANTA_ZENIN;
    public static final ForgeConfigSpec.ConfigValue<Double> CRYSTAL_CURSE;
    public static final ForgeConfigSpec.ConfigValue<Double> INO;
    public static final ForgeConfigSpec.ConfigValue<Double> KAORI;

}
