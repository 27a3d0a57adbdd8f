// Stand-in for Minecraft: MinecraftServer, the logical server: its levels, players, commands, game rules, tick count and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stand-in game makes the overworld (addLevel; the data packs' dimensions are made as they load), runs tickServer once a tick on its thread (setRunningThread) and
 * reads the console lines the server sends to itself (commands run from the server console).
 */
public abstract class MinecraftServer implements net.minecraft.commands.CommandSource {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

	private final Path worldDir;
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList;
	private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);
	private final GameRules gameRules = new GameRules();
	private final ServerAdvancementManager advancements = new ServerAdvancementManager();
	/** The levels of the data packs' dimensions (data/NS/dimension/PATH.json): each one not made yet is made (and LevelEvent.Load posted), as when the world opens. */
	private final net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener dimensions = new net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener(new com.google.gson.Gson(), "dimension") {
		@Override
		protected void apply(Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> map, net.minecraft.server.packs.resources.ResourceManager rm, net.minecraft.util.profiling.ProfilerFiller profiler) {
			for (net.minecraft.resources.ResourceLocation id : map.keySet().stream().sorted(java.util.Comparator.comparing(Object::toString)).toList()) {
				ResourceKey<Level> key = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id);
				if (levels.containsKey(key))
					continue;
				ServerLevel level = new ServerLevel(MinecraftServer.this, key);
				addLevel(level);
				standin.StandInGame.post(new net.minecraftforge.event.level.LevelEvent.Load(level));
			}
		}
	};
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final List<String> consoleLines = new ArrayList<>();
	private volatile Thread runningThread = Thread.currentThread();
	private int tickCount;
	private boolean stopped;

	/** getWorldData: a world that is already initialized, named "world". */
	public net.minecraft.world.level.storage.WorldData m_129910_() {
		return new net.minecraft.world.level.storage.WorldData() {
			@Override
			public String m_5462_() {
				return "world";
			}

			@Override
			public net.minecraft.world.level.storage.ServerLevelData m_5996_() {
				return new net.minecraft.world.level.storage.ServerLevelData() {
					@Override
					public net.minecraft.world.level.GameRules m_5470_() {
						return m_129900_();
					}

					@Override
					public boolean m_6535_() {
						return true;
					}
				};
			}
		};
	}

	/** tickTimes: how long each of the last 100 ticks took, in nanoseconds. */
	public long[] f_129748_ = new long[100];

	protected MinecraftServer() {
		this(Path.of("."));
	}

	protected MinecraftServer(Path worldDir) {
		this.worldDir = worldDir;
		this.playerList = new PlayerList(this);
		java.io.File levelDat = worldDir.resolve("level.dat").toFile();
		if (levelDat.isFile()) {
			try {
				gameRules.standInLoad(net.minecraft.nbt.NbtIo.m_128937_(levelDat).m_128469_("Data").m_128469_("GameRules"));
			} catch (java.io.IOException e) {
				LOGGER.error("Could not read {}", levelDat, e);
			}
		}
	}

	/** Stand-in hook: the world's level.dat is written (its game rules), as the server saves the world. */
	public void standInSaveLevelData() {
		net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
		data.m_128365_("GameRules", gameRules.standInSave());
		net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
		root.m_128365_("Data", data);
		try {
			java.nio.file.Files.createDirectories(worldDir);
			net.minecraft.nbt.NbtIo.m_128944_(root, worldDir.resolve("level.dat").toFile());
		} catch (java.io.IOException e) {
			LOGGER.error("Could not save level.dat", e);
		}
	}

	// ---- stand-in hooks ----

	/** Stand-in hook: adds a level (the first one added is the overworld unless OVERWORLD is added). */
	public void addLevel(ServerLevel level) {
		levels.put(level.m_46472_(), level);
	}

	/** Stand-in hook: the server's own reload listeners (its advancements, its dimensions), which run before the mods' (AddReloadListenerEvent). */
	public List<net.minecraft.server.packs.resources.PreparableReloadListener> standInReloadListeners() {
		return List.of(advancements, dimensions);
	}

	/** Stand-in hook: the thread that runs the ticks (isSameThread compares with it). */
	public void setRunningThread(Thread thread) {
		this.runningThread = thread;
	}

	/** Stand-in hook: one tick: the queued tasks run, then the tick count goes up. The game posts the tick events around it. */
	public void tickServer(Runnable body) {
		long start = System.nanoTime();
		runAllTasks();
		body.run();
		runAllTasks();
		f_129748_[tickCount % f_129748_.length] = System.nanoTime() - start;
		tickCount++;
	}

	/** Stand-in hook: runs every queued task now. */
	public void runAllTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) {
			try {
				task.run();
			} catch (RuntimeException e) {
				LOGGER.error("Error executing task on the server", e);
			}
		}
	}

	/** Stand-in hook: what the server sent to its own console, oldest first. */
	public synchronized List<String> consoleLines() {
		return new ArrayList<>(consoleLines);
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	// ---- levels ----

	/** overworld */
	public ServerLevel m_129783_() {
		ServerLevel overworld = levels.get(Level.f_46428_);
		return overworld != null || levels.isEmpty() ? overworld : levels.values().iterator().next();
	}

	public ServerLevel overworld() {
		return m_129783_();
	}

	/** getLevel: null when there is no such level. */
	public ServerLevel m_129880_(ResourceKey<Level> key) {
		return levels.get(key);
	}

	public ServerLevel getLevel(ResourceKey<Level> key) {
		return m_129880_(key);
	}

	/** getAllLevels */
	public List<ServerLevel> m_129785_() {
		return new ArrayList<>(levels.values());
	}

	/** getWorldPath: the world folder (the code asks only for its root, LevelResource.f_78182_). */
	public Path m_129843_(Object resource) {
		return worldDir;
	}

	// ---- players, commands, rules ----

	/** getPlayerList */
	public PlayerList m_6846_() {
		return playerList;
	}

	public PlayerList getPlayerList() {
		return m_6846_();
	}

	/** getCommands */
	public Commands m_129892_() {
		return commands;
	}

	/** getGameRules */
	public GameRules m_129900_() {
		return gameRules;
	}

	public GameRules getGameRules() {
		return m_129900_();
	}

	/** getAdvancements */
	public ServerAdvancementManager m_129889_() {
		return advancements;
	}

	public ServerAdvancementManager getAdvancements() {
		return m_129889_();
	}

	/** createCommandSourceStack: the server console, with every permission. */
	public CommandSourceStack m_129893_() {
		ServerLevel overworld = m_129783_();
		return new CommandSourceStack(this, new Vec3(0.0D, 0.0D, 0.0D), new Vec2(0.0F, 0.0F), overworld, Commands.LEVEL_OWNERS, "Server", Component.m_237113_("Server"), this, null);
	}

	/** sendSystemMessage: to the server console (the log). */
	@Override
	public void m_213846_(Component component) {
		synchronized (this) {
			consoleLines.add(component.getString());
		}
		LOGGER.info("{}", component.getString());
	}

	// ---- ticks and tasks ----

	/** getTickCount */
	public int m_129921_() {
		return tickCount;
	}

	/** getAverageTickTime, in milliseconds. */
	public float m_129903_() {
		long sum = 0;
		for (long t : f_129748_)
			sum += t;
		return sum / (float) f_129748_.length * 1.0E-6F;
	}

	/** isSameThread: the caller is the thread that runs the ticks. */
	public boolean m_18695_() {
		return Thread.currentThread() == runningThread;
	}

	/** execute: at once on the server thread, else at the start of the next tick. */
	public void execute(Runnable task) {
		if (m_18695_() && !stopped)
			task.run();
		else
			m_6937_(task);
	}

	/** tell: queued for the next tick. */
	public void m_6937_(Runnable task) {
		tasks.add(task);
	}

	/** isDedicatedServer */
	public abstract boolean m_6982_();

	public boolean isDedicatedServer() {
		return m_6982_();
	}

	/** isSingleplayer */
	public boolean m_129792_() {
		return false;
	}

	/** isSingleplayerOwner */
	public boolean m_7779_(com.mojang.authlib.GameProfile profile) {
		return false;
	}

	/** The console accepts success and failure messages, and no admin broadcasts. */
	@Override
	public boolean m_6102_() {
		return false;
	}
}
