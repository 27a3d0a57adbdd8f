/*
 * Defines two Forge config specs, built in static initializers: a client spec with a master switch
 * and one toggle per technique, and a common spec with a single Fuga timing flag. register must
 * run during mod construction. It registers three config files, and when a mod with id
 * "vfxjjkuaddon" is loaded it hooks config events to force the VFX flags off. It then starts the
 * network messages of the server-side helpers and registers the Black Flash particles on the mod
 * event bus. jjcType looks up optional entity types in the "jujutsucraft" namespace.
 */
package com.fensafen.jujutsucraftaddon.vfx;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

public final class VfxJjkuAddon {

    /**
     * Shared by the other classes as the namespace for their channels, textures and event-bus
     * subscriptions.
     */
    public static final String MODID = "jujutsucraftaddon";

    // Client-Config: jede Technik zeigt ihr VFX nur, wenn sie hier auf true steht.
    // Umschalten im Spiel mit F7.
    public static final ForgeConfigSpec CLIENT_SPEC;
    /** Master-Schalter; false schaltet saemtliche Technik-VFX ab. */
    public static final ForgeConfigSpec.BooleanValue VFX_ENABLED;
    /**
     * Each per-technique toggle is meant to be read together with VFX_ENABLED; WoundClient.on, for
     * example, requires both WOUND_VFX and the master switch.
     */
    public static final ForgeConfigSpec.BooleanValue JACOB_VFX;
    public static final ForgeConfigSpec.BooleanValue BLUE_VFX;
    public static final ForgeConfigSpec.BooleanValue RED_VFX;
    public static final ForgeConfigSpec.BooleanValue PURPLE_VFX;
    public static final ForgeConfigSpec.BooleanValue FUGA_VFX;
    public static final ForgeConfigSpec.BooleanValue GOJO_DOMAIN_VFX;
    public static final ForgeConfigSpec.BooleanValue SUKUNA_DOMAIN_VFX;
    public static final ForgeConfigSpec.BooleanValue GRANITE_VFX;
    /** Black Flash, Dismantle und Cleave: je einzeln abschaltbar. */
    public static final ForgeConfigSpec.BooleanValue BLACK_FLASH_VFX;
    public static final ForgeConfigSpec.BooleanValue DISMANTLE_VFX;
    public static final ForgeConfigSpec.BooleanValue CLEAVE_VFX;
    public static final ForgeConfigSpec.BooleanValue INFINITY_VFX;
    /** Simple Domain: Lichtband am Boden. */
    public static final ForgeConfigSpec.BooleanValue SIMPLE_DOMAIN_VFX;
    public static final ForgeConfigSpec.BooleanValue CE_AURA_VFX;
    public static final ForgeConfigSpec.BooleanValue RCT_VFX;
    public static final ForgeConfigSpec.BooleanValue WOUND_VFX;

    static {
        // Every define key becomes an entry in the client TOML registered in register, and every
        // entry defaults to true.
        var c = new ForgeConfigSpec.Builder();
        VFX_ENABLED = c
                .comment("VFX an (true) oder aus (false). Aus = nur die normalen JJC-Effekte. "
                        + "Umschalten im Spiel mit F7.")
                .define("vfxEnabled", true);
        JACOB_VFX = c.comment("Jacob's Ladder mit VFX zeichnen").define("jacobsLadder", true);
        BLUE_VFX = c.comment("Gojo Blue mit VFX zeichnen").define("blue", true);
        RED_VFX = c.comment("Gojo Red mit VFX zeichnen").define("red", true);
        PURPLE_VFX = c.comment("Gojo Hollow Purple mit VFX zeichnen").define("purple", true);
        FUGA_VFX = c.comment("Sukuna Fuga mit VFX zeichnen").define("fuga", true);
        GOJO_DOMAIN_VFX = c.comment("Gojos Domain (Unlimited Void) mit VFX zeichnen")
                .define("gojoDomain", true);
        SUKUNA_DOMAIN_VFX = c.comment("Sukunas Domain (Malevolent Shrine) mit VFX zeichnen")
                .define("sukunaDomain", true);
        GRANITE_VFX = c.comment("Ryu Ishigori Granite Blast mit VFX zeichnen")
                .define("graniteBlast", true);
        BLACK_FLASH_VFX = c.comment("Black Flash mit VFX zeichnen").define("blackFlash", true);
        DISMANTLE_VFX = c.comment("Sukuna Dismantle mit VFX zeichnen").define("dismantle", true);
        CLEAVE_VFX = c.comment("Sukuna Cleave mit VFX zeichnen").define("cleave", true);
        INFINITY_VFX = c.comment("Gojo Infinity: kleine Welle bei geblockten Treffern, "
                        + "sonst bleibt Infinity unsichtbar")
                .define("infinity", true);
        SIMPLE_DOMAIN_VFX = c.comment("Simple Domain: Lichtband am Boden").define("simpleDomain", true);
        CE_AURA_VFX = c.comment("Curse-Energy-Aura beim geladenen Angriff: Flammenzungen statt Partikel")
                .define("curseEnergy", true);
        RCT_VFX = c.comment("Reverse Cursed Technique: Flammen an den Haenden und Rauchfaeden")
                .define("rct", true);
        WOUND_VFX = c.comment("Sichtbare Wunden: Schnitte, Verbrennungen, Prellungen, RCT schliesst sie")
                .define("wounds", true);
        // These values can only be read once Forge has loaded the file for this spec; reading one
        // earlier fails.
        CLIENT_SPEC = c.build();
    }

    /** Serverseitig und damit fuer Dedicated-Server maßgeblich: wann der Knall der Fuga kommt. */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Defaults to true; register forces it to false when vfxjjkuaddon is loaded.
     */
    public static final ForgeConfigSpec.BooleanValue FUGA_VFX_TIMING;

    static {
        // A separate builder is used because this spec is registered as the COMMON type with its
        // own file, apart from the client spec.
        var s = new ForgeConfigSpec.Builder();
        FUGA_VFX_TIMING = s.comment("Nur dedizierter Server: true = Fuga laeuft nach VFX-Zeiten "
                        + "(Knall bei Tick 26, Feuer), false = normales JJC fuer alle.",
                        "Einzelspieler/LAN-Host: entscheidet der eigene VFX-Schalter (F7 bzw. "
                        + "vfxEnabled + fuga in der Client-Config).")
                .define("fugaVfxTiming", true);
        COMMON_SPEC = s.build();
    }

    public static void register() {
        // Ist vfxjjkuaddon geladen, werden die VFX bei jedem Laden der Config abgeschaltet.
        if (ModList.get().isLoaded("vfxjjkuaddon")) {
            // A listener for ModConfigEvent receives both loading and reloading events, so a flag
            // set back to true in the file is set false again at the next load or reload.
            FMLJavaModLoadingContext.get().getModEventBus().addListener(
                    (ModConfigEvent ev) -> {
                // The spec's identity tells which file the event belongs to, so each flag is only
                // cleared by its own config's events.
                if (ev.getConfig().getSpec() == CLIENT_SPEC) VFX_ENABLED.set(false);
                if (ev.getConfig().getSpec() == COMMON_SPEC) FUGA_VFX_TIMING.set(false);
            });
        }
        // All three file names are distinct, so the two client specs do not share a file.
        ModLoadingContext.get()
                .registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "jujutsucraftaddon-vfx-client.toml");
        ModLoadingContext.get()
                .registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "jujutsucraftaddon-vfx-common.toml");
        // Black Flash keeps its own client spec, with a separate file from CLIENT_SPEC.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, BlackFlashClientConfig.SPEC,
                "jujutsucraftaddon-vfx-blackflash-client.toml");
        // SukunaServer.init registers its Cast message here. Running it during setup ensures the
        // channel knows the message before any packet is sent.
        SukunaServer.init();
        KashimoServer.init();
        InfinityServer.init();
        SimpleDomainServer.init();
        RctServer.init();
        WoundServer.init();
        // The particle types go on the mod event bus, which is the same bus the config listener
        // above uses.
        BlackFlashParticles.register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    // JJC entity types are optional at runtime; null when the type is not registered.
    static EntityType<?> jjcType(String path) {
        // containsKey guards the lookup, so a missing type gives null rather than whatever
        // getValue returns for an unknown key.
        ResourceLocation id = new ResourceLocation("jujutsucraft", path);
        return ForgeRegistries.ENTITY_TYPES.containsKey(id)
                ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
    }
}
