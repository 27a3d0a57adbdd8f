/*
 * Draws small icons for jujutsucraft CT ids and clan names. drawFace first lets WoodClient.icon
 * draw the icon and stops if it reports true. Otherwise it looks the id up in a fixed table of
 * face textures and draws the face and its overlay, or draws the generic CT icon when the id is
 * unknown. drawClanCrest turns a clan name into a lowercase key and draws a crest only for keys in
 * a fixed set.
 */
package com.fensafen.jujutsucraftaddon.client.screens;

import com.fensafen.jujutsucraftaddon.client.WoodClient;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Pixel-art "face" icons for jujutsucraft CT codes. Face textures live in
 * jujutsucraft/textures/entities and use the standard Minecraft player-skin
 * layout, so the 8x8 face region (plus its 8x8 hat/overlay copy) is drawn
 * from there. Codes without a texture fall back to the generic CT icon.
 */
public final class CtFaceIcons {
	private CtFaceIcons() {
	}

	private record Face(ResourceLocation texture, int textureSize) {}

	private static final ResourceLocation CT_FALLBACK = new ResourceLocation("jujutsucraftaddon",
			"textures/gui/tabs/icon_ct.png");

	/**
	 * Textures are 256 pixels square unless a size is given; ids 777 and 999 reuse existing faces,
	 * and Map.ofEntries rejects duplicate ids when the class initializes.
	 */
	private static final Map<Integer, Face> CT_FACES = Map.ofEntries(
			face(-1, "zenin_maki"), face(1, "sukuna"), face(2, "gojo_satoru"), face(3, "inumaki_toge"),
			face(4, "jogo", 640), face(5, "okkotsu_yuta"), face(6, "fushiguro_megumi"), face(7, "kashimo_hajime"),
			face(9, "tsukumo_yuki"), face(10, "choso"), face(11, "meimei"), face(12, "ishigori_ryu"),
			face(13, "nanami_kento"), face(14, "hanami_skin"), face(15, "mahito"), face(16, "mahoraga"),
			face(17, "takaba_fumihiko"), face(19, "zenin_naoya"), face(20, "todo_aoi"), face(21, "itadori_yuji"),
			face(22, "zenin_jinichi"), face(24, "uraume"), face(25, "smallpox_deity", 512),
			face(26, "zenin_ogi"), face(27, "higuruma_hiromi"), face(28, "kurusu_hana"), face(29, "hakari_kinji"),
			face(30, "miguel"), face(31, "kusakabe_atsuya"), face(32, "zenin_chojuro"), face(33, "yaga_masamichi"),
			face(34, "kugisaki_nobara"), face(35, "yoshino_junpei"), face(36, "nishimiya_momo"),
			face(37, "dhruv_lakdawalla", 512), face(38, "uro_takako"), face(39, "yorozu"),
			face(44, "reggie_star"), face(45, "hazenoki"), face(46, "zenin_ranta"),
			face(777, "gojo_satoru"), face(999, "itadori_yuji")
	);

	/** Clan keys that have a crest texture. */
	private static final Set<String> CLAN_KEYS = Set.of("sukuna", "kenjaku", "gojo", "rejected_zenin",
			"itadori", "fujiwara", "sugawara", "hakari", "uraume", "higuruma", "okkotsu", "wu",
			"kashimo", "tsukumo", "zenin", "abe", "kamo", "fushiguro", "inumaki", "kusakabe",
			"kugisaki", "angel", "geto");

	private static Map.Entry<Integer, Face> face(int id, String file) {
		return face(id, file, 256);
	}

	/**
	 * Texture size must be a multiple of 64 for the face offsets in drawFace to land on
	 * skin-layout pixels.
	 */
	private static Map.Entry<Integer, Face> face(int id, String file, int textureSize) {
		return Map.entry(id, new Face(
				new ResourceLocation("jujutsucraft", "textures/entities/" + file + ".png"), textureSize));
	}

	public static void drawFace(GuiGraphics graphics, int ctId, int x, int y, int size) {
		if (WoodClient.icon(graphics, ctId, x, y, size)) return;
		graphics.m_280262_();
		RenderSystem.enableBlend();
		// Ids without an entry, such as 8 or 18, use the 32x32 fallback icon.
		Face face = CT_FACES.get(ctId);
		if (face == null) {
			graphics.m_280411_(CT_FALLBACK, x, y, size, size, 0, 0, 32, 32, 32, 32);
			return;
		}
		int textureSize = face.textureSize();
		// Scales the 64-pixel skin layout to the texture: 256 gives 4, so the face is the 32x32
		// region at 32,32 and the overlay is at 160,32; 640 gives 10, so the face is at 80,80.
		int scale = textureSize / 64;
		graphics.m_280411_(face.texture(), x, y, size, size,
				8 * scale, 8 * scale, 8 * scale, 8 * scale, textureSize, textureSize);
		// The overlay is drawn second so it sits on top of the face.
		graphics.m_280411_(face.texture(), x, y, size, size,
				40 * scale, 8 * scale, 8 * scale, 8 * scale, textureSize, textureSize);
	}

	/** Draws the crest for the given clan name, if it has one. */
	public static void drawClanCrest(GuiGraphics graphics, String clanName, int x, int y, int size) {
		if (clanName == null) return;
		// Locale.ROOT keeps lowercasing independent of the user's locale; for example, "Rejected
		// Zenin" becomes rejected_zenin.
		String key = clanName.toLowerCase(Locale.ROOT).replace(' ', '_');
		// Unknown clans draw nothing, unlike drawFace, which has a fallback.
		if (!CLAN_KEYS.contains(key)) return;
		ResourceLocation texture = new ResourceLocation("jujutsucraftaddon",
				"textures/gui/tabs/clans/clan_" + key + ".png");
		graphics.m_280262_();
		RenderSystem.enableBlend();
		graphics.m_280411_(texture, x, y, size, size, 0, 0, 32, 32, 32, 32);
	}
}
