package com.fensafen.jujutsucraftaddon.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Roll weight of each bloodline clan for the Clan Changer, one Double entry per clan under the
 * Clan_Roll_Rates section. ClanSystemManager reads them as the clans' roll weights. The defaults
 * are the Clan Rates defaults of the server config.
 */
public class JujutsuClanRatesConfiguration {
	public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
	public static final ForgeConfigSpec SPEC;
	public static final ForgeConfigSpec.ConfigValue<Double> SUKUNA;
	public static final ForgeConfigSpec.ConfigValue<Double> KENJAKU;
	public static final ForgeConfigSpec.ConfigValue<Double> GOJO;
	public static final ForgeConfigSpec.ConfigValue<Double> REJECTEDZENIN;
	public static final ForgeConfigSpec.ConfigValue<Double> ITADORI;
	public static final ForgeConfigSpec.ConfigValue<Double> FUJIWARA;
	public static final ForgeConfigSpec.ConfigValue<Double> SUGAWARA;
	public static final ForgeConfigSpec.ConfigValue<Double> HAKARI;
	public static final ForgeConfigSpec.ConfigValue<Double> URAUME;
	public static final ForgeConfigSpec.ConfigValue<Double> HIGURUMA;
	public static final ForgeConfigSpec.ConfigValue<Double> OKKOTSU;
	public static final ForgeConfigSpec.ConfigValue<Double> WU;
	public static final ForgeConfigSpec.ConfigValue<Double> KASHIMO;
	public static final ForgeConfigSpec.ConfigValue<Double> TSUKUMO;
	public static final ForgeConfigSpec.ConfigValue<Double> ZENIN;
	public static final ForgeConfigSpec.ConfigValue<Double> ABE;
	public static final ForgeConfigSpec.ConfigValue<Double> KAMO;
	public static final ForgeConfigSpec.ConfigValue<Double> FUSHIGURO;
	public static final ForgeConfigSpec.ConfigValue<Double> INUMAKI;
	public static final ForgeConfigSpec.ConfigValue<Double> KUSAKABE;
	public static final ForgeConfigSpec.ConfigValue<Double> KUGISAKI;
	public static final ForgeConfigSpec.ConfigValue<Double> ANGEL;
	public static final ForgeConfigSpec.ConfigValue<Double> GETO;
	static {
		BUILDER.comment("Roll weight of each clan for the Clan Changer.").push("Clan_Roll_Rates");
		SUKUNA = BUILDER.define("Sukuna", 0.01);
		KENJAKU = BUILDER.define("Kenjaku", 0.01);
		GOJO = BUILDER.define("Gojo", 0.01);
		REJECTEDZENIN = BUILDER.define("Rejected_Zenin", 0.01);
		ITADORI = BUILDER.define("Itadori", 0.01);
		FUJIWARA = BUILDER.define("Fujiwara", 1.5);
		SUGAWARA = BUILDER.define("Sugawara", 2.0);
		HAKARI = BUILDER.define("Hakari", 2.5);
		URAUME = BUILDER.define("Uraume", 2.5);
		HIGURUMA = BUILDER.define("Higuruma", 3.0);
		OKKOTSU = BUILDER.define("Okkotsu", 3.0);
		WU = BUILDER.define("Wu", 5.0);
		KASHIMO = BUILDER.define("Kashimo", 5.0);
		TSUKUMO = BUILDER.define("Tsukumo", 5.0);
		ZENIN = BUILDER.define("Zenin", 8.0);
		ABE = BUILDER.define("Abe", 8.0);
		KAMO = BUILDER.define("Kamo", 8.0);
		FUSHIGURO = BUILDER.define("Fushiguro", 8.0);
		INUMAKI = BUILDER.define("Inumaki", 8.0);
		KUSAKABE = BUILDER.define("Kusakabe", 8.0);
		KUGISAKI = BUILDER.define("Kugisaki", 8.0);
		ANGEL = BUILDER.define("Angel", 8.0);
		GETO = BUILDER.define("Geto", 8.0);
		BUILDER.pop();
		SPEC = BUILDER.build();
	}
}
