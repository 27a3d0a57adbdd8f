package com.fensafen.jujutsucraftaddon.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Warns in chat once the mod file on disk no longer matches the one that was loaded.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "jujutsucraftaddon")
public final class JarReplacedWarning {
	private static final int CHECK_TICKS = 100;
	private static Path jar;
	private static FileTime loadedAt;
	private static int wait;
	private static boolean warned;

	private JarReplacedWarning() {}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// wait starts at 0, so the first tick checks at once. After that, checks run every
		// CHECK_TICKS ticks until warned is set.
		if (event.phase != TickEvent.Phase.END || warned || --wait > 0) return;
		wait = CHECK_TICKS;
		Minecraft mc = Minecraft.m_91087_();
		try {
			if (jar == null) {
				jar = ModList.get().getModFileById("jujutsucraftaddon").getFile().getFilePath();
				if (!Files.isRegularFile(jar)) {
					warned = true; // No jar file on disk; nothing to compare against.
					return;
				}
				// The first check only records the loaded file's time. Comparison starts on the
				// next check.
				loadedAt = Files.getLastModifiedTime(jar);
				return;
			}
			// A missing file or any change to the modification time counts, earlier or later.
			// Without a player the message is held back until a later check.
			if (mc.f_91074_ == null || Files.isRegularFile(jar) && Files.getLastModifiedTime(jar).equals(loadedAt)) return;
		} catch (IOException | RuntimeException ex) {
			return; // Try again on the next check.
		}
		warned = true;
		mc.f_91074_.m_5661_(Component.m_237113_("JJKU was updated while the game is running. "
				+ "Restart Minecraft now, or it can crash.").m_130940_(ChatFormatting.RED), false);
	}
}
