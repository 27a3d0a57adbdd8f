package com.fensafen.jujutsucraftaddon.configuration;

import com.fensafen.jujutsucraftaddon.configuration.serverconfig.ServerConfigRegistry;

import java.util.function.Supplier;

/**
 * Roll weight of each bloodline clan for the Clan Changer: its "Clan Rates" entry of the server
 * config, which /jjkuserverchange and the ServerChangeScreen edit. ClanSystemManager reads them as
 * the clans' roll weights. A Legendary clan's weight is scaled by the legendary clan rarity
 * multiplier (0 to 10).
 */
public class JujutsuClanRatesConfiguration {
	public static final Supplier<Double> SUKUNA = legendary("sukuna");
	public static final Supplier<Double> KENJAKU = legendary("kenjaku");
	public static final Supplier<Double> GOJO = legendary("gojo");
	public static final Supplier<Double> REJECTEDZENIN = legendary("rejected_zenin");
	public static final Supplier<Double> ITADORI = legendary("itadori");
	public static final Supplier<Double> FUJIWARA = rate("fujiwara");
	public static final Supplier<Double> SUGAWARA = rate("sugawara");
	public static final Supplier<Double> HAKARI = rate("hakari");
	public static final Supplier<Double> URAUME = rate("uraume");
	public static final Supplier<Double> HIGURUMA = rate("higuruma");
	public static final Supplier<Double> OKKOTSU = rate("okkotsu");
	public static final Supplier<Double> WU = rate("wu");
	public static final Supplier<Double> KASHIMO = rate("kashimo");
	public static final Supplier<Double> TSUKUMO = rate("tsukumo");
	public static final Supplier<Double> ZENIN = rate("zenin");
	public static final Supplier<Double> ABE = rate("abe");
	public static final Supplier<Double> KAMO = rate("kamo");
	public static final Supplier<Double> FUSHIGURO = rate("fushiguro");
	public static final Supplier<Double> INUMAKI = rate("inumaki");
	public static final Supplier<Double> KUSAKABE = rate("kusakabe");
	public static final Supplier<Double> KUGISAKI = rate("kugisaki");
	public static final Supplier<Double> ANGEL = rate("angel");
	public static final Supplier<Double> GETO = rate("geto");

	private static Supplier<Double> rate(String key) {
		return () -> ServerConfigRegistry.getDouble(ServerConfigRegistry.CAT_CLAN_RATES + "." + key);
	}

	private static Supplier<Double> legendary(String key) {
		return () -> ServerConfigRegistry.getDouble(ServerConfigRegistry.CAT_CLAN_RATES + "." + key)
				* Math.max(0, Math.min(10, ServerConfigRegistry.getDouble(ServerConfigRegistry.CAT_GENERAL + ".legendary_clan_rarity_multiplier")));
	}
}
