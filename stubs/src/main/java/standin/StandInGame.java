// Stand-in game: runs the mods as Forge would, client and integrated server in one process, and lets a person (standard input) or a test drive it.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.StandInModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The stand-in game.
 *
 * <p>Start: {@link #start()} (once per JVM; later calls return the same game) sets the game directory (the system
 * property {@code standin.gameDir}, else a new temporary folder), makes the client, loads the mods found by their
 * META-INF/mods.toml on the class path, posts the registration events, starts the integrated server with its
 * overworld, logs the host player in (an operator at level 4, as in a single-player world with cheats on) and puts
 * the same player on the client side.</p>
 *
 * <p>Use: {@link #main(String[])} reads lines from standard input (see {@link #HELP}) and ticks 20 times a second;
 * tests call the same things as methods ({@link #command}, {@link #key}, {@link #click}, {@link #use}, {@link #tick})
 * and read what the player saw ({@link #chat()}, {@link #actionBar()}, {@link #output()}, {@link #screen()}).</p>
 *
 * <p>Everything runs on the thread that calls the game (the main thread in the interactive run). An exception thrown
 * by a mod's handler is reported once per place (as "[error] ...") and the game goes on.</p>
 */
public final class StandInGame {
	public static final String HELP = String.join("\n",
			"Lines the game reads:",
			"  /command args     run a chat command as the player",
			"  key NAME          press a key mapping (its name, e.g. key.jujutsucraftaddon.clan_menu, or the last part, e.g. clan_menu)",
			"  hold NAME TICKS   hold a key mapping down for TICKS ticks (20 a second), then let go (an open screen hears it first)",
			"  keys              list the key mappings",
			"  sneak on|off      start or stop sneaking (holding Shift; off: an open screen hears Shift let go first)",
			"  click X Y         click the open screen at X,Y (screen size " + Minecraft.STANDIN_WIDTH + "x" + Minecraft.STANDIN_HEIGHT + ")",
			"  scroll N          turn the mouse wheel N steps over the open screen where the pointer is (negative: down)",
			"  type TEXT         type TEXT into the focused text box (then a client tick runs)",
			"  esc               press Escape (closes most screens)",
			"  press CODE        press a keyboard key by its GLFW code (e.g. 267 Page Down, 49 the 1 key)",
			"  screen            show the open screen again, with all the texts it draws",
			"  use ITEM_ID       put the item (e.g. jujutsucraftaddon:clan_changer) in the main hand and right-click it (held: food is eaten and a charge grows while ticks run)",
			"  use               right-click the stack already held again",
			"  release           let go of the right button (a charged item fires)",
			"  interact TARGET   right-click an entity with the main hand: TARGET is a player's name or an entity id (the nearest)",
			"  attack TARGET     hit an entity (a player's name or an entity id, the nearest)",
			"  pickup [ITEM_ID]  pick up the nearest item lying within reach (of that item, when given)",
			"  place X Y Z BLOCK place the block (e.g. jujutsucraftaddon:claim_anchor) at X Y Z",
			"  break X Y Z       break the block at X Y Z",
			"  hud               show the texts the HUD draws now",
			"  tick N            run N ticks now",
			"  respawn [NAME]    the (dead) player respawns, as on the death screen's Respawn button",
			"  join NAME         a second player (not an operator) joins",
			"  as NAME LINE      that player does LINE: a /command, say, use, sneak, interact, attack, pickup, place or break",
			"  say TEXT          send a chat line as the player",
			"  players           list the players",
			"  help              this text",
			"  quit              stop the game");

	public static final String HOST_NAME = "Dev";
	private static final int KEY_PRESS = 1;
	private static final int KEY_RELEASE = 0;
	private static final int MAX_SCREEN_TEXTS = 40;

	private static StandInGame instance;
	private static Throwable startFailure;

	private final PrintStream out;
	private final Path gameDir;
	private final List<String> output = Collections.synchronizedList(new ArrayList<>());
	private final List<String> chat = Collections.synchronizedList(new ArrayList<>());
	private final List<String> actionBar = Collections.synchronizedList(new ArrayList<>());
	private final Map<UUID, List<String>> chatByPlayer = Collections.synchronizedMap(new HashMap<>());
	private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> errorPlaces = Collections.synchronizedSet(new LinkedHashSet<>());
	private final List<KeyMapping> keyMappings = new ArrayList<>();
	private final List<String> screens = Collections.synchronizedList(new ArrayList<>());

	private Minecraft minecraft;
	private IntegratedServer server;
	private ServerLevel overworld;
	private ClientLevel clientLevel;
	private ServerPlayer player;
	private LocalPlayer localPlayer;
	private String lastScreenListing;
	/** When the open screen opened or was last clicked (System.nanoTime), until the settled screen has been shown again; 0 after. */
	private long screenOpenedAt;
	private int nextContainerId = 1;
	/** Where the pointer is on the screen (where the last click was; off the screen at first). */
	private double mouseX = -1;
	private double mouseY = -1;
	private volatile boolean running = true;

	private StandInGame(PrintStream out, Path gameDir) {
		this.out = out;
		this.gameDir = gameDir;
	}

	// ---- start ----

	/** The logger the Forge bus writes each handler exception to: the game reports them itself, once each. */
	private static final String EVENT_BUS_LOG = "org.slf4j.simpleLogger.log.net.minecraftforge.eventbus.EventBus";

	/** The game, started on first call (mods load once per JVM). */
	public static synchronized StandInGame start() {
		if (instance == null) {
			if (System.getProperty(EVENT_BUS_LOG) == null)
				System.setProperty(EVENT_BUS_LOG, "off");
			if (startFailure != null)
				throw new IllegalStateException("The stand-in game failed to start earlier in this JVM", startFailure);
			StandInGame game = new StandInGame(System.out, gameDirectory());
			instance = game;
			try {
				game.boot();
			} catch (RuntimeException | Error e) {
				instance = null;
				startFailure = e;
				throw e;
			}
		}
		instance.bindThread();
		return instance;
	}

	/** The running game, or null before start(). */
	public static synchronized StandInGame current() {
		return instance;
	}

	private static Path gameDirectory() {
		String dir = System.getProperty("standin.gameDir");
		try {
			Path path = dir != null && !dir.isBlank() ? Paths.get(dir) : Files.createTempDirectory("standin-game");
			Files.createDirectories(path);
			return path.toAbsolutePath().normalize();
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot make the game directory", e);
		}
	}

	private void boot() {
		FMLPaths.setGameDir(gameDir);
		print("[game] game directory " + gameDir);
		minecraft = Minecraft.createStandIn();
		loadMods();
		startServer();
		logInHost();
		print("[game] ready: " + player.m_36316_().getName() + " is in the world");
	}

	private void loadMods() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = StandInGame.class.getClassLoader();
		List<Path> roots = StandInModLoader.findModRoots(loader);
		modRoots.addAll(roots);
		StandInModLoader.constructMods(loader, roots.toArray(new Path[0]));
		for (Map.Entry<String, Object> mod : StandInModLoader.getMods().entrySet())
			print("[mods] constructed " + mod.getKey() + " (" + mod.getValue().getClass().getName() + ")");
		StandInModLoader.registerAll();
		EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent(net.minecraft.world.entity.ai.attributes.DefaultAttributes.standInForgeSuppliers());
		postModBus(attributes);
		StandInModLoader.loadConfigs();
		StandInModLoader.registerCapabilities();
		StandInModLoader.commonSetup();
		StandInModLoader.clientSetup();
		RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
		postModBus(keys);
		keyMappings.addAll(keys.getKeyMappings());
		EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
		postModBus(renderers);
		entityRenderers.putAll(renderers.getEntityRenderers());
		StandInModLoader.loadComplete();

		StringBuilder counts = new StringBuilder("[mods] registered:");
		for (ForgeRegistry<?> registry : ForgeRegistry.all()) {
			Map<String, Integer> byMod = new TreeMap<>();
			for (ResourceLocation key : registry.getKeys())
				byMod.merge(key.m_135827_(), 1, Integer::sum);
			if (!byMod.isEmpty())
				counts.append("\n  ").append(registry.getRegistryName().m_135815_()).append(": ").append(registry.getKeys().size()).append(' ').append(byMod);
		}
		counts.append("\n  key mappings: ").append(keyMappings.size());
		counts.append("\n  entity renderers: ").append(renderers.getEntityRenderers().size());
		counts.append("\n  event subscribers: ").append(StandInModLoader.getSubscribers().size());
		print(counts.toString());
		if (!StandInModLoader.getSkippedClasses().isEmpty())
			print("[mods] " + StandInModLoader.getSkippedClasses().size() + " classes could not be loaded, e.g. " + StandInModLoader.getSkippedClasses().get(0));
	}

	/** The entity renderer providers the mods registered (EntityRenderersEvent.RegisterRenderers), by entity type. */
	private final Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();

	/** The entity renderer providers the mods registered, by entity type (Minecraft builds its renderers from them). */
	public Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> entityRenderers() {
		return Collections.unmodifiableMap(entityRenderers);
	}

	/** The folders and jars the mods were loaded from. */
	private final List<Path> modRoots = new ArrayList<>();

	/**
	 * The world's data packs are (re)loaded, as when the world opens or on /reload: Forge's AddReloadListenerEvent,
	 * then each listener added reads the data packs (the mods' data/ folders and the world folder's datapacks/); when
	 * players are online, OnDatapackSyncEvent for all of them.
	 */
	public void reloadData() {
		net.minecraftforge.event.AddReloadListenerEvent event = new net.minecraftforge.event.AddReloadListenerEvent();
		safePost(event, "AddReloadListenerEvent");
		DataPackResources resources = new DataPackResources(modRoots, server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_));
		for (net.minecraft.server.packs.resources.PreparableReloadListener listener : event.getListeners()) {
			if (listener instanceof net.minecraft.server.packs.resources.SimplePreparableReloadListener<?> simple)
				guard(listener.getClass().getName() + " reload", () -> simple.standInReload(resources));
			else if (listener instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener plain)
				guard(listener.getClass().getName() + " reload", () -> plain.m_6213_(resources));
		}
		if (!server.m_6846_().m_11314_().isEmpty())
			safePost(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), null), "OnDatapackSyncEvent");
	}

	/** The client's own commands (RegisterClientCommandsEvent). */
	private final Commands clientCommands = new Commands();

	private void startServer() {
		GameProfile host = new GameProfile(offlineUuid(HOST_NAME), HOST_NAME);
		Path worldDir = gameDir.resolve("saves").resolve("World");
		try {
			Files.createDirectories(worldDir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server = new IntegratedServer(worldDir, host);
		server.setRunningThread(Thread.currentThread());
		overworld = new ServerLevel(server, Level.f_46428_);
		server.addLevel(overworld);
		ServerLifecycleHooks.setCurrentServer(server);
		NetworkHooks.setScreenOpener(this::openMenu);
		reloadData();
		safePost(new LevelEvent.Load(overworld), "LevelEvent.Load");
		safePost(new RegisterCommandsEvent(server.m_129892_().m_82094_(), Commands.CommandSelection.INTEGRATED), "RegisterCommandsEvent");
		safePost(new net.minecraftforge.client.event.RegisterClientCommandsEvent(clientCommands.m_82094_()), "RegisterClientCommandsEvent");
		safePost(new ServerStartingEvent(server), "ServerStartingEvent");
		safePost(new ServerStartedEvent(server), "ServerStartedEvent");
		print("[server] started; commands: " + server.m_129892_().m_82094_().getRoot().getChildren().size());
	}

	private void logInHost() {
		GameProfile profile = new GameProfile(offlineUuid(HOST_NAME), HOST_NAME);
		server.m_6846_().op(profile, Commands.LEVEL_OWNERS);
		clientLevel = new ClientLevel(Level.f_46428_);
		localPlayer = new LocalPlayer(clientLevel, profile);
		localPlayer.m_6034_(0.5D, 64.0D, 0.5D);
		localPlayer.setPermissionLevel(Commands.LEVEL_OWNERS);
		localPlayer.gatherCapabilities();
		clientLevel.standInAdd(localPlayer);
		minecraft.standInSetThread(Thread.currentThread());
		minecraft.standInJoin(clientLevel, localPlayer, server);
		player = logIn(profile);
		SimpleChannel.setLocalPlayer(player);
		safePost(new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn(localPlayer, null), "ClientPlayerNetworkEvent.LoggingIn");
		safePost(new PlayerEvent.PlayerLoggedInEvent(player), "PlayerLoggedInEvent");
	}

	private ServerPlayer logIn(GameProfile profile) {
		ServerPlayer p = new ServerPlayer(server, overworld, profile);
		new net.minecraft.server.network.ServerGamePacketListenerImpl(server, new net.minecraft.network.Connection(), p);
		p.m_6034_(0.5D, 64.0D, 0.5D);
		p.gatherCapabilities();
		server.m_6846_().addPlayer(p);
		guard("EntityJoinLevelEvent", () -> overworld.m_7967_(p));
		overworld.standInAdd(p);
		safePost(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), p), "OnDatapackSyncEvent");
		return p;
	}

	private static UUID offlineUuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private void bindThread() {
		if (server != null)
			server.setRunningThread(Thread.currentThread());
		if (minecraft != null)
			minecraft.standInSetThread(Thread.currentThread());
	}

	// ---- ticks ----

	/** Runs n game ticks now: each a server tick (with its levels, entities and players) and a client tick. */
	public void tick(int n) {
		bindThread();
		for (int i = 0; i < n; i++) {
			serverTick();
			clientTick();
		}
	}

	private void serverTick() {
		server.tickServer(() -> {
			syncMenus();
			safePost(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server), "ServerTickEvent START");
			for (ServerLevel level : server.m_129785_()) {
				safePost(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, () -> true), "LevelTickEvent START");
				level.standInTickTime();
				tickEntities(level);
				safePost(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, () -> true), "LevelTickEvent END");
			}
			safePost(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server), "ServerTickEvent END");
			trackPlayers();
		});
	}

	/** How far (blocks, along x and z) a player tracks the other players: ten chunks, the default view distance. */
	private static final double TRACKING_RANGE = 160.0D;
	/** The other players each player tracks (StartTracking was posted for each). */
	private final Map<ServerPlayer, Set<ServerPlayer>> tracked = new HashMap<>();
	/** The host's client's copies of the players the host tracks, by the server's player. */
	private final Map<ServerPlayer, net.minecraft.client.player.RemotePlayer> remotePlayers = new LinkedHashMap<>();

	/**
	 * As the server's entity tracker: each player tracks the other players in its level within TRACKING_RANGE. When the
	 * host starts tracking one, its client gets a copy of him (RemotePlayer, under the server's entity id, with the
	 * effects he has then, as the spawn packets carry them) before Forge's PlayerEvent.StartTracking is posted; the copy
	 * is kept in step each tick (position, rotation, sneaking, health, held and worn items) and leaves the client's level
	 * when the tracking ends.
	 */
	private void trackPlayers() {
		List<ServerPlayer> online = server.m_6846_().m_11314_();
		tracked.keySet().retainAll(online);
		for (ServerPlayer viewer : online) {
			Set<ServerPlayer> seen = tracked.computeIfAbsent(viewer, k -> new LinkedHashSet<>());
			seen.retainAll(online);
			for (ServerPlayer target : online) {
				if (target == viewer || target.m_9236_() != viewer.m_9236_() || Math.abs(target.m_20185_() - viewer.m_20185_()) > TRACKING_RANGE || Math.abs(target.m_20189_() - viewer.m_20189_()) > TRACKING_RANGE) {
					seen.remove(target);
				} else if (seen.add(target)) {
					if (viewer == player && clientLevel != null)
						pairRemote(target);
					safePost(new PlayerEvent.StartTracking(viewer, target), "PlayerEvent.StartTracking");
				}
			}
		}
		Set<ServerPlayer> hostSees = tracked.getOrDefault(player, Set.of());
		for (ServerPlayer gone : new ArrayList<>(remotePlayers.keySet()))
			if (!hostSees.contains(gone))
				unpairRemote(remotePlayers.remove(gone));
		remotePlayers.forEach(StandInGame::keepInStep);
	}

	private void pairRemote(ServerPlayer target) {
		net.minecraft.client.player.RemotePlayer copy = new net.minecraft.client.player.RemotePlayer(clientLevel, target.m_36316_());
		copy.m_20234_(target.m_19879_());
		keepInStep(target, copy);
		for (net.minecraft.world.effect.MobEffectInstance effect : target.m_21220_())
			copy.standInForceEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
		unpairRemote(remotePlayers.put(target, copy));
		guard("EntityJoinLevelEvent (client)", () -> clientLevel.m_7967_(copy));
	}

	private void unpairRemote(net.minecraft.client.player.RemotePlayer copy) {
		if (copy == null || !clientLevel.standInEntities().contains(copy))
			return;
		clientLevel.standInRemove(copy);
		copy.m_142687_(Entity.RemovalReason.DISCARDED);
		safePost(new EntityLeaveLevelEvent(copy, clientLevel), "EntityLeaveLevelEvent (client)");
	}

	/** What the server's movement, entity data and equipment packets tell a tracking client of a player. */
	private static void keepInStep(ServerPlayer target, net.minecraft.client.player.RemotePlayer copy) {
		copy.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
		copy.m_146922_(target.m_146908_());
		copy.m_146926_(target.m_146909_());
		copy.f_20885_ = target.f_20885_;
		copy.f_20883_ = target.f_20883_;
		copy.m_20260_(target.m_6144_());
		copy.m_21153_(target.m_21223_());
		for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values())
			if (!ItemStack.m_41728_(copy.m_6844_(slot), target.m_6844_(slot)))
				copy.m_8061_(slot, target.m_6844_(slot).m_41777_());
	}

	/** What the host's client was last sent of each inventory slot. */
	private final List<ItemStack> sentSlots = new ArrayList<>();

	/**
	 * As the server's players are ticked, before their own ticks use what commands and the last tick left: each open
	 * menu broadcasts its changes; the host's inventory slots that changed since they were last sent (item, count or
	 * tag) reach its client as copies (the inventory menu's sync).
	 */
	private void syncMenus() {
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			AbstractContainerMenu menu = p.f_36096_;
			if (menu != null)
				guard(menu.getClass().getSimpleName() + ".broadcastChanges", menu::m_38946_);
		}
		player.m_36335_().standInSendTo(localPlayer.m_36335_());
		net.minecraft.world.entity.player.Inventory inventory = player.m_150109_();
		for (int i = 0; i < inventory.m_6643_(); i++) {
			ItemStack now = inventory.m_8020_(i);
			if (i == sentSlots.size())
				sentSlots.add(ItemStack.f_41583_);
			if (!ItemStack.m_41728_(now, sentSlots.get(i))) {
				sentSlots.set(i, now.m_41777_());
				localPlayer.m_150109_().m_6836_(i, now.m_41777_());
			}
		}
		// as the attribute and health packets: the host's client gets the server's max health (base and modifiers) and health
		net.minecraft.world.entity.ai.attributes.AttributeInstance max = player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
		net.minecraft.world.entity.ai.attributes.AttributeInstance clientMax = localPlayer.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
		if (max != null && clientMax != null) {
			clientMax.m_22100_(max.m_22115_());
			for (net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op : net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.values()) {
				for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : new ArrayList<>(clientMax.m_22104_(op)))
					clientMax.m_22120_(m.m_22209_());
				for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : max.m_22104_(op))
					clientMax.m_22125_(m);
			}
		}
		localPlayer.m_21153_(player.m_21223_());
	}

	/** The server tells a player's client of an effect added, changed or removed: the host's client takes a copy or drops it. */
	public static void effectToClient(ServerPlayer who, net.minecraft.world.effect.MobEffectInstance instance, boolean removed) {
		StandInGame game = current();
		if (game == null || who != game.player || game.localPlayer == null)
			return;
		if (removed)
			game.localPlayer.standInDropEffect(instance.m_19544_());
		else
			game.localPlayer.standInForceEffect(new net.minecraft.world.effect.MobEffectInstance(instance));
	}

	/** A packet the server sends a player's client: titles are shown ("[title]", "[subtitle]"); the host's client sets an inventory slot it is sent. */
	public static void packetToClient(ServerPlayer who, net.minecraft.network.protocol.Packet<?> packet) {
		StandInGame game = current();
		if (game == null || who == null)
			return;
		String to = who == game.player ? "" : " → " + who.m_36316_().getName();
		if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket title && title.standInText != null)
			game.print("[title" + to + "] " + plain(title.standInText));
		else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket subtitle && subtitle.standInText != null)
			game.print("[subtitle" + to + "] " + plain(subtitle.standInText));
		else if (packet instanceof net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket slot && who == game.player && slot.standInContainerId == -2)
			game.localPlayer.m_150109_().m_6836_(slot.standInSlot, slot.standInItem.m_41777_());
	}

	private void tickEntities(Level level) {
		for (Entity e : new ArrayList<>(level.standInEntities())) {
			if (!e.m_213877_()) {
				e.f_19797_++;
				if (e instanceof LivingEntity living)
					living.tickCount = e.f_19797_;
				guard(e.getClass().getSimpleName() + ".tick", e::m_8119_);
			}
			if (e.m_213877_() && !(e instanceof Player)) {
				level.standInRemove(e);
				safePost(new EntityLeaveLevelEvent(e, level), "EntityLeaveLevelEvent");
			}
		}
	}

	private void clientTick() {
		guard("client tasks", minecraft::standInRunTasks);
		safePost(new TickEvent.ClientTickEvent(TickEvent.Phase.START), "ClientTickEvent START");
		if (clientLevel != null) {
			clientLevel.standInTickTime();
			tickEntities(clientLevel);
		}
		Screen screen = minecraft.f_91080_;
		if (screen != null)
			guard(screen.getClass().getSimpleName() + ".tick", screen::m_86600_);
		safePost(new TickEvent.ClientTickEvent(TickEvent.Phase.END), "ClientTickEvent END");
		// a frame is drawn after each tick: the HUD, then the open screen (unseen)
		drawHud();
		Screen shown = minecraft.f_91080_;
		if (shown != null)
			guardQuiet(() -> shown.m_88315_(GuiGraphics.standInRecorder(), (int) mouseX, (int) mouseY, 0.0F));
	}

	/** The texts the last HUD frame drew. */
	private volatile List<String> hudTexts = new ArrayList<>();

	/**
	 * One frame of the in-game HUD, as Forge's ForgeGui draws it: RenderGuiEvent.Pre (canceled: no HUD this frame), each
	 * vanilla overlay between its RenderGuiOverlayEvent.Pre (canceled: that overlay is skipped) and Post, then
	 * RenderGuiEvent.Post. The stand-in draws nothing of its own; the texts the mods draw are kept (hud()).
	 */
	private void drawHud() {
		if (localPlayer == null)
			return;
		GuiGraphics graphics = GuiGraphics.standInRecorder();
		com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
		// ForgeGui starts each frame with the rows above the hotbar empty
		if (minecraft.f_91065_ instanceof net.minecraftforge.client.gui.overlay.ForgeGui forgeGui)
			forgeGui.leftHeight = 39;
		if (!safePost(new net.minecraftforge.client.event.RenderGuiEvent.Pre(window, graphics, 0.0F), "RenderGuiEvent.Pre")) {
			for (net.minecraftforge.client.gui.overlay.VanillaGuiOverlay overlay : net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.values()) {
				net.minecraftforge.client.gui.overlay.NamedGuiOverlay named = new net.minecraftforge.client.gui.overlay.NamedGuiOverlay(overlay.id(), null);
				if (!safePost(new net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre(window, graphics, 0.0F, named), "RenderGuiOverlayEvent.Pre"))
					safePost(new net.minecraftforge.client.event.RenderGuiOverlayEvent.Post(window, graphics, 0.0F, named), "RenderGuiOverlayEvent.Post");
			}
			safePost(new net.minecraftforge.client.event.RenderGuiEvent.Post(window, graphics, 0.0F), "RenderGuiEvent.Post");
		}
		hudTexts = new ArrayList<>(graphics.standInTexts());
	}

	/** The server's answer to the client's stats request: the host's stats reach the client, and the open screen hears of it (StatsUpdateListener). */
	public static void sendStatsToClient() {
		StandInGame game = current();
		if (game == null || game.player == null || game.localPlayer == null)
			return;
		game.player.m_8951_().standInValues().forEach((stat, value) -> game.localPlayer.m_108630_().m_6085_(game.localPlayer, stat, value));
		if (game.minecraft.f_91080_ instanceof net.minecraft.client.gui.screens.achievement.StatsUpdateListener listener)
			game.guard("StatsUpdateListener.onStatsUpdated", ((Screen) listener)::m_7819_);
	}

	/** The texts the in-game HUD drew in the last frame (one frame a tick), as "x,y text". */
	public List<String> hud() {
		return new ArrayList<>(hudTexts);
	}

	// ---- what a player does ----

	/** Runs a chat command line as the host player (a leading '/' is optional); the result as the command gives it (0 on failure). */
	public int command(String line) {
		return commandAs(player, line);
	}

	/** A command the client sends to the server (ClientPacketListener.sendCommand): run as the host player. */
	public static void commandFromClient(String command) {
		StandInGame game = current();
		if (game != null && game.player != null)
			game.command("/" + command);
	}

	/** Runs a chat command line as the given player. */
	public int commandAs(ServerPlayer who, String line) {
		bindThread();
		String cmd = line.trim();
		if (cmd.startsWith("/"))
			cmd = cmd.substring(1);
		String run = cmd;
		int[] result = new int[1];
		// Forge runs a client command on the client when its root is a client command
		Commands target = who == player && clientCommands.m_82094_().getRoot().getChild(run.split(" ", 2)[0]) != null ? clientCommands : server.m_129892_();
		guard("command /" + run, () -> result[0] = target.m_230957_(who.m_20203_(), run));
		return result[0];
	}

	/** Presses a key mapping (by name, by the part after the last dot, or by the field-style name) and lets it go. */
	public void key(String name) {
		bindThread();
		KeyMapping mapping = findKey(name);
		if (mapping == null)
			return;
		int code = mapping.standInKeyCode();
		Screen screen = minecraft.f_91080_;
		if (screen != null) {
			guard(screen.getClass().getSimpleName() + ".keyPressed", () -> screen.m_7933_(code, 0, 0));
			safePost(new InputEvent.Key(code, 0, KEY_PRESS, 0), "InputEvent.Key");
			clientTick();
			guard(screen.getClass().getSimpleName() + ".keyReleased", () -> screen.m_7920_(code, 0, 0));
			safePost(new InputEvent.Key(code, 0, KEY_RELEASE, 0), "InputEvent.Key");
			return;
		}
		guard(mapping.m_90860_() + " pressed", () -> mapping.m_7249_(true));
		safePost(new InputEvent.Key(code, 0, KEY_PRESS, 0), "InputEvent.Key");
		clientTick();
		guard(mapping.m_90860_() + " released", () -> mapping.m_7249_(false));
		safePost(new InputEvent.Key(code, 0, KEY_RELEASE, 0), "InputEvent.Key");
	}

	/** Presses a key mapping and keeps it down (no screen open), as a player holding the key, until releaseKey. */
	public void holdKey(String name) {
		bindThread();
		KeyMapping mapping = findKey(name);
		if (mapping == null)
			return;
		guard(mapping.m_90860_() + " pressed", () -> mapping.m_7249_(true));
		safePost(new InputEvent.Key(mapping.standInKeyCode(), 0, KEY_PRESS, 0), "InputEvent.Key");
	}

	/** Lets go of a key mapping that holdKey pressed: an open screen hears of it first (keyReleased), and when it takes the key the game goes no further. */
	public void releaseKey(String name) {
		bindThread();
		KeyMapping mapping = findKey(name);
		if (mapping == null || releasedOnScreen(mapping.standInKeyCode()))
			return;
		guard(mapping.m_90860_() + " released", () -> mapping.m_7249_(false));
		safePost(new InputEvent.Key(mapping.standInKeyCode(), 0, KEY_RELEASE, 0), "InputEvent.Key");
	}

	/** A key let go while a screen is open reaches that screen (keyReleased); true when the screen took it. */
	private boolean releasedOnScreen(int code) {
		Screen screen = minecraft.f_91080_;
		boolean[] taken = new boolean[1];
		if (screen != null)
			guard(screen.getClass().getSimpleName() + ".keyReleased", () -> taken[0] = screen.m_7920_(code, 0, 0));
		return taken[0];
	}

	/** The registered key mappings, in order. */
	public List<KeyMapping> keyMappings() {
		return Collections.unmodifiableList(keyMappings);
	}

	private KeyMapping findKey(String name) {
		String wanted = name.trim().toLowerCase(Locale.ROOT);
		for (KeyMapping k : keyMappings)
			if (k.m_90860_().equalsIgnoreCase(wanted))
				return k;
		List<KeyMapping> found = new ArrayList<>();
		for (KeyMapping k : keyMappings) {
			String n = k.m_90860_().toLowerCase(Locale.ROOT);
			if (n.substring(n.lastIndexOf('.') + 1).equals(wanted))
				found.add(k);
		}
		if (found.size() == 1)
			return found.get(0);
		if (found.isEmpty())
			print("[error] no key mapping named " + name + " (type keys for the list)");
		else
			print("[error] " + found.size() + " key mappings end in " + name + ": give the full name of one of " + names(found));
		return null;
	}

	private static List<String> names(List<KeyMapping> keys) {
		List<String> out = new ArrayList<>();
		for (KeyMapping k : keys)
			out.add(k.m_90860_());
		return out;
	}

	/** Clicks the open screen at the point (left button, pressed and let go). False when no screen is open or nothing took the click. */
	public boolean click(double x, double y) {
		bindThread();
		Screen screen = minecraft.f_91080_;
		if (screen == null) {
			print("[error] no screen is open");
			return false;
		}
		boolean[] taken = new boolean[1];
		// the pointer moves there first (screens that select what is under the pointer see it), then presses
		mouseX = x;
		mouseY = y;
		guard(screen.getClass().getSimpleName() + ".mouseMoved", () -> screen.m_94757_(x, y));
		guard(screen.getClass().getSimpleName() + ".mouseClicked", () -> taken[0] = screen.m_6375_(x, y, 0));
		guard(screen.getClass().getSimpleName() + ".mouseReleased", () -> screen.m_6348_(x, y, 0));
		if (!taken[0])
			print("[click] " + fmt(x) + "," + fmt(y) + ": the screen answered that it did not take the click (what it did with it shows above)");
		showAgain(screen);
		return taken[0];
	}

	/** The screen, still open, is shown again now (when it changed) and once more where its parts came to rest. */
	private void showAgain(Screen screen) {
		if (minecraft.f_91080_ == screen) {
			showScreen(screen, true);
			screenOpenedAt = System.nanoTime();
		}
	}

	/** Types the text into the open screen (its focused part gets each character), then a client tick runs, as the game's would before the next frame. */
	public void type(String text) {
		bindThread();
		Screen screen = minecraft.f_91080_;
		if (screen == null) {
			print("[error] no screen is open");
			return;
		}
		for (char c : text.toCharArray())
			guard(screen.getClass().getSimpleName() + ".charTyped", () -> screen.m_5534_(c, 0));
		clientTick();
	}

	/** Presses Escape on the open screen. */
	public void escape() {
		bindThread();
		Screen screen = minecraft.f_91080_;
		if (screen == null) {
			print("[error] no screen is open");
			return;
		}
		guard(screen.getClass().getSimpleName() + ".keyPressed", () -> screen.m_7933_(256, 0, 0));
	}

	/** Presses a keyboard key by its GLFW code (e.g. 267 Page Down, 49 the 1 key) and lets it go: the open screen gets it; with none, the game (InputEvent.Key, a tick between). */
	public void pressKey(int glfwKey) {
		bindThread();
		Screen screen = minecraft.f_91080_;
		if (screen == null) {
			safePost(new InputEvent.Key(glfwKey, 0, KEY_PRESS, 0), "InputEvent.Key");
			clientTick();
			safePost(new InputEvent.Key(glfwKey, 0, KEY_RELEASE, 0), "InputEvent.Key");
			return;
		}
		guard(screen.getClass().getSimpleName() + ".keyPressed", () -> screen.m_7933_(glfwKey, 0, 0));
		guard(screen.getClass().getSimpleName() + ".keyReleased", () -> screen.m_7920_(glfwKey, 0, 0));
		if (minecraft.f_91080_ == screen)
			showScreen(screen, true);
	}

	/** Puts a stack of the item in the host's main hand (server and client) and right-clicks it, as the client and then the server do. */
	public InteractionResultHolder<ItemStack> use(String itemId) {
		bindThread();
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
		if (item == null) {
			print("[error] no item " + itemId);
			return null;
		}
		// a use still going on (food, a charge) ends with the stack that is put away
		localPlayer.m_5810_();
		player.m_5810_();
		localPlayer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
		InteractionResultHolder<ItemStack> client = rightClick(localPlayer, clientLevel, "client");
		InteractionResultHolder<ItemStack> result = rightClick(player, overworld, "server");
		print("[use] " + itemId + ": server " + describe(result) + ", client " + describe(client));
		return result;
	}

	/** Right-clicks again the stacks the host already holds in the main hand (client, then server), as a second click on the same item. */
	public InteractionResultHolder<ItemStack> useHeld() {
		bindThread();
		localPlayer.m_5810_();
		player.m_5810_();
		InteractionResultHolder<ItemStack> client = rightClick(localPlayer, clientLevel, "client");
		InteractionResultHolder<ItemStack> result = rightClick(player, overworld, "server");
		print("[use] held " + player.m_21205_() + ": server " + describe(result) + ", client " + describe(client));
		return result;
	}

	/** Another player (no client here) right-clicks a stack of the item put in its main hand: the server side only. */
	public InteractionResultHolder<ItemStack> use(ServerPlayer who, String itemId) {
		bindThread();
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
		if (item == null) {
			print("[error] no item " + itemId);
			return null;
		}
		who.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
		InteractionResultHolder<ItemStack> result = rightClick(who, who.m_9236_(), "server");
		print("[use → " + who.m_36316_().getName() + "] " + itemId + ": server " + describe(result));
		return result;
	}

	/** Another player (no client here) right-clicks the stack it already holds in the main hand again: the server side only. */
	public InteractionResultHolder<ItemStack> useHeld(ServerPlayer who) {
		bindThread();
		InteractionResultHolder<ItemStack> result = rightClick(who, who.m_9236_(), "server");
		print("[use → " + who.m_36316_().getName() + "] held " + who.m_21205_() + ": server " + describe(result));
		return result;
	}

	/** Lets go of the right button: an item still in use (a charge) gets its release, as the client and then the server do. The use itself goes on in tick(n) while the button is held. */
	public void release() {
		bindThread();
		guard("release (client)", localPlayer::m_21253_);
		guard("release (server)", player::m_21253_);
	}

	private InteractionResultHolder<ItemStack> rightClick(Player who, Level level, String side) {
		// as the game's use-item step on either side: an item on cooldown is not used
		if (who.m_36335_().m_41519_(who.m_21120_(InteractionHand.MAIN_HAND).m_41720_()))
			return InteractionResultHolder.m_19098_(who.m_21120_(InteractionHand.MAIN_HAND));
		PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(who, InteractionHand.MAIN_HAND);
		boolean[] canceled = new boolean[1];
		guard("RightClickItem (" + side + ")", () -> canceled[0] = MinecraftForge.EVENT_BUS.post(event));
		if (canceled[0])
			return new InteractionResultHolder<>(event.getCancellationResult(), who.m_21120_(InteractionHand.MAIN_HAND));
		ItemStack stack = who.m_21120_(InteractionHand.MAIN_HAND);
		if (stack.m_41619_())
			return InteractionResultHolder.m_19098_(stack);
		List<InteractionResultHolder<ItemStack>> holder = new ArrayList<>();
		guard(stack.m_41720_().getClass().getSimpleName() + ".use (" + side + ")", () -> holder.add(stack.m_41720_().m_7203_(level, who, InteractionHand.MAIN_HAND)));
		InteractionResultHolder<ItemStack> result = holder.isEmpty() ? null : holder.get(0);
		if (result != null && result.m_19095_() != null && result.m_19095_() != stack)
			who.m_21008_(InteractionHand.MAIN_HAND, result.m_19095_());
		return result;
	}

	private static String describe(InteractionResultHolder<ItemStack> holder) {
		return holder == null || holder.m_19089_() == null ? "no result" : holder.m_19089_().name();
	}

	/**
	 * The player hits the entity (a left click on it): Forge's AttackEntityEvent (canceled: nothing happens), then the
	 * entity is hurt by a player attack for the player's attack damage (its ATTACK_DAMAGE attribute), the player's swing
	 * charge starts again, and a living entity so hurt is hit by the item in the main hand (its hurtEnemy). True when hurt.
	 */
	public boolean attack(ServerPlayer who, Entity target) {
		bindThread();
		if (safePost(new net.minecraftforge.event.entity.player.AttackEntityEvent(who, target), "AttackEntityEvent"))
			return false;
		float damage = (float) who.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
		boolean[] hurt = new boolean[1];
		guard(target.getClass().getSimpleName() + ".hurt", () -> hurt[0] = target.m_6469_(who.m_269291_().m_269075_(who), damage));
		// the swing is dealt: its charge (getAttackStrengthScale) starts again
		who.m_36334_();
		// as Player.attack: a hit that hurt a living target counts for the held item (hurtEnemy) and the target is the one the player hurt last
		if (hurt[0])
			who.m_21335_(target);
		ItemStack held = who.m_21205_();
		if (hurt[0] && target instanceof LivingEntity living && !held.m_41619_())
			guard(held.m_41720_().getClass().getSimpleName() + ".hurtEnemy", () -> held.m_41720_().m_7579_(held, living, who));
		return hurt[0];
	}

	/**
	 * The player right-clicks the entity with the item in its main hand: Forge's PlayerInteractEvent.EntityInteract
	 * (canceled: nothing more), then the held item's interactLivingEntity on a living target. The item's result.
	 */
	public net.minecraft.world.InteractionResult useOn(ServerPlayer who, Entity target) {
		bindThread();
		if (safePost(new PlayerInteractEvent.EntityInteract(who, InteractionHand.MAIN_HAND, target), "EntityInteract"))
			return net.minecraft.world.InteractionResult.PASS;
		ItemStack stack = who.m_21120_(InteractionHand.MAIN_HAND);
		if (!(target instanceof LivingEntity living) || stack.m_41619_())
			return net.minecraft.world.InteractionResult.PASS;
		net.minecraft.world.InteractionResult[] result = { net.minecraft.world.InteractionResult.PASS };
		guard(stack.m_41720_().getClass().getSimpleName() + ".interactLivingEntity", () -> result[0] = stack.m_41720_().m_6880_(stack, who, living, InteractionHand.MAIN_HAND));
		return result[0];
	}

	/**
	 * The player picks up the nearest item entity (of the item, when not null) that its pickup box (its bounding box grown
	 * by 1, 0.5, 1) touches, as ItemEntity.playerTouch does: Forge's EntityItemPickupEvent (canceled: it stays), the stack
	 * into the inventory, PlayerEvent.ItemPickupEvent with what was taken, and the emptied item entity is discarded. The
	 * host's client gets its inventory. What was taken (empty: nothing).
	 */
	public ItemStack pickUp(ServerPlayer who, Item item) {
		bindThread();
		net.minecraft.world.entity.item.ItemEntity nearest = null;
		for (net.minecraft.world.entity.item.ItemEntity e : who.m_9236_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class, who.m_20191_().m_82377_(1.0D, 0.5D, 1.0D), e -> !e.m_213877_() && !e.m_32055_().m_41619_() && (item == null || e.m_32055_().m_41720_() == item)))
			if (nearest == null || e.m_20280_(who) < nearest.m_20280_(who))
				nearest = e;
		if (nearest == null || safePost(new net.minecraftforge.event.entity.player.EntityItemPickupEvent(who, nearest), "EntityItemPickupEvent"))
			return ItemStack.f_41583_;
		ItemStack stack = nearest.m_32055_();
		ItemStack taken = stack.m_41777_();
		if (!who.m_150109_().m_36054_(stack))
			return ItemStack.f_41583_;
		taken.m_41764_(taken.m_41613_() - stack.m_41613_());
		safePost(new PlayerEvent.ItemPickupEvent(who, nearest, taken), "PlayerEvent.ItemPickupEvent");
		if (stack.m_41619_())
			nearest.m_146870_();
		if (who == player)
			syncMenus();
		return taken;
	}

	/** The host hits the entity: attack(player(), target). */
	public boolean attack(Entity target) {
		return attack(player, target);
	}

	/** The player breaks the block at the position (ServerPlayerGameMode.destroyBlock: Forge's BlockEvent.BreakEvent, canceled: the block stays). True when it was broken. */
	public boolean breakBlock(ServerPlayer who, net.minecraft.core.BlockPos pos) {
		bindThread();
		boolean[] broken = new boolean[1];
		guard("breaking a block", () -> broken[0] = who.f_8941_.m_9280_(pos));
		return broken[0];
	}

	/**
	 * The player places the block state at the position (as a block item does, with Forge's snapshot): the block is set,
	 * then BlockEvent.EntityPlaceEvent (placed against the block below) is posted; canceled, the old block is put back.
	 * True when the block stays.
	 */
	public boolean placeBlock(ServerPlayer who, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
		bindThread();
		Level level = who.m_9236_();
		net.minecraftforge.common.util.BlockSnapshot snapshot = new net.minecraftforge.common.util.BlockSnapshot(level.m_46472_(), level, pos, level.m_8055_(pos), null, 11);
		if (!level.m_7731_(pos, state, 11))
			return false;
		if (safePost(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, level.m_8055_(pos.m_7495_()), who), "BlockEvent.EntityPlaceEvent")) {
			level.m_7731_(pos, snapshot.getReplacedBlock(), 3);
			return false;
		}
		return true;
	}

	/** The player right-clicks the block at the position with the main hand (top face): Forge's RightClickBlock (canceled: nothing), then the block's use. */
	public net.minecraft.world.InteractionResult useBlock(ServerPlayer who, net.minecraft.core.BlockPos pos) {
		bindThread();
		net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(pos), net.minecraft.core.Direction.UP, pos, false);
		PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(who, InteractionHand.MAIN_HAND, pos, hit);
		if (safePost(event, "RightClickBlock"))
			return event.getCancellationResult();
		net.minecraft.world.level.block.state.BlockState state = who.m_9236_().m_8055_(pos);
		net.minecraft.world.InteractionResult[] result = { net.minecraft.world.InteractionResult.PASS };
		guard(state.m_60734_().getClass().getSimpleName() + ".use", () -> result[0] = state.m_60734_().m_6227_(state, who.m_9236_(), pos, who, InteractionHand.MAIN_HAND, hit));
		return result[0];
	}

	/** Holds a key mapping down (no screen open) while the given number of ticks run at the game's pace (20 a second, as a player's hold lasts), then lets it go. */
	public void hold(String name, int ticks) {
		if (findKey(name) == null)
			return;
		holdKey(name);
		long next = System.nanoTime();
		for (int i = 0; i < ticks; i++) {
			tick(1);
			next += TimeUnit.MILLISECONDS.toNanos(50);
			long wait = next - System.nanoTime();
			if (wait > 0)
				java.util.concurrent.locks.LockSupport.parkNanos(wait);
		}
		releaseKey(name);
	}

	/** The player starts or stops sneaking (the sneak key, Shift, held or let go): the host's client and the server see it; the host's Shift let go reaches an open screen first. */
	public void sneak(ServerPlayer who, boolean on) {
		bindThread();
		if (!on && who == player && releasedOnScreen(340))
			return;
		who.m_20260_(on);
		if (who == player)
			localPlayer.m_20260_(on);
	}

	/** Turns the mouse wheel over the open screen where the pointer is (the screen's middle when it has not moved there yet); negative steps scroll down. True when the screen took it. */
	public boolean scroll(double steps) {
		bindThread();
		Screen screen = minecraft.f_91080_;
		if (screen == null) {
			print("[error] no screen is open");
			return false;
		}
		if (mouseX < 0) {
			mouseX = screen.f_96543_ / 2.0;
			mouseY = screen.f_96544_ / 2.0;
		}
		boolean[] taken = new boolean[1];
		guard(screen.getClass().getSimpleName() + ".mouseScrolled", () -> taken[0] = screen.m_6050_(mouseX, mouseY, steps));
		if (!taken[0])
			print("[scroll] nothing at " + fmt(mouseX) + "," + fmt(mouseY) + " scrolled");
		showAgain(screen);
		return taken[0];
	}

	/** The online player of that name, else the entity of that type id nearest to the player (not the player itself); null when there is none. */
	private Entity target(ServerPlayer who, String nameOrId) {
		ServerPlayer named = server.m_6846_().m_11255_(nameOrId);
		if (named != null)
			return named;
		ResourceLocation id = ResourceLocation.m_135820_(nameOrId);
		Entity nearest = null;
		for (Entity e : who.m_9236_().standInEntities())
			if (e != who && !e.m_213877_() && id != null && id.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) && (nearest == null || e.m_20280_(who) < nearest.m_20280_(who)))
				nearest = e;
		return nearest;
	}

	/** A second player (not an operator) joins; the game has no client for it, so what it sees is shown as "[chat → NAME]". */
	public ServerPlayer joinSecondPlayer(String name) {
		return joinSecondPlayer(name, offlineUuid(name));
	}

	/** A second player with its own account id (as on an online-mode server) joins; see joinSecondPlayer(name). */
	public ServerPlayer joinSecondPlayer(String name, UUID id) {
		bindThread();
		ServerPlayer existing = server.m_6846_().m_11255_(name);
		if (existing != null)
			return existing;
		ServerPlayer p = logIn(new GameProfile(id, name));
		safePost(new PlayerEvent.PlayerLoggedInEvent(p), "PlayerLoggedInEvent");
		if (server.m_6846_().m_11259_(id) == p)
			print("[server] " + name + " joined the game");
		return p;
	}

	/**
	 * A player's connection is closed by the server (a kick, e.g. a ban): the reason is printed, and a joined player logs
	 * out and leaves the player list and the world. The host stays (its world would close; the game goes on).
	 */
	public static void disconnect(ServerPlayer who, Component reason) {
		StandInGame game = current();
		if (game == null || who == null || game.server.m_6846_().m_11259_(who.m_20148_()) != who)
			return;
		game.print("[server] " + who.m_36316_().getName() + " was disconnected: " + (reason == null ? "" : plain(reason).replace('\n', ' ')));
		if (who == game.player)
			return;
		game.safePost(new PlayerEvent.PlayerLoggedOutEvent(who), "PlayerLoggedOutEvent");
		game.server.m_6846_().removePlayer(who);
		who.m_9236_().standInRemove(who);
	}

	/**
	 * The player clicks Respawn on the death screen: as the server's PlayerList.respawn, the old player object leaves
	 * the world and the player list (removed, its capabilities invalidated), a new one for the same profile is made at
	 * the spawn point and takes over what carries over (ServerPlayer.m_9015_, which posts PlayerEvent.Clone with
	 * wasDeath set), joins the world, and PlayerRespawnEvent is posted. The new player is returned (for the host,
	 * player() gives it from now on).
	 */
	public ServerPlayer respawn(ServerPlayer old) {
		bindThread();
		old.m_9236_().standInRemove(old);
		server.m_6846_().removePlayer(old);
		old.m_142687_(Entity.RemovalReason.DISCARDED);
		ServerPlayer p = new ServerPlayer(server, overworld, old.m_36316_());
		new net.minecraft.server.network.ServerGamePacketListenerImpl(server, old.f_8906_ == null ? new net.minecraft.network.Connection() : old.f_8906_.f_9742_, p);
		p.m_6034_(0.5D, 64.0D, 0.5D);
		p.gatherCapabilities();
		guard("PlayerEvent.Clone", () -> p.m_9015_(old, false));
		server.m_6846_().addPlayer(p);
		guard("EntityJoinLevelEvent", () -> overworld.m_7967_(p));
		overworld.standInAdd(p);
		if (old == player) {
			player = p;
			SimpleChannel.setLocalPlayer(p);
			// the client plays the new player, which has none of the old one's effects
			for (net.minecraft.world.effect.MobEffectInstance effect : new ArrayList<>(localPlayer.m_21220_()))
				localPlayer.standInDropEffect(effect.m_19544_());
		}
		safePost(new PlayerEvent.PlayerRespawnEvent(p, false), "PlayerRespawnEvent");
		print("[server] " + p.m_36316_().getName() + " respawned");
		return p;
	}

	/** The player sends a chat line (not a command): the server posts ServerChatEvent; unless a handler cancels it, every player sees "<Name> message". True when it went out. */
	public boolean say(ServerPlayer who, String text) {
		bindThread();
		net.minecraftforge.event.ServerChatEvent event = new net.minecraftforge.event.ServerChatEvent(who, text, Component.m_237113_(text));
		if (safePost(event, "ServerChatEvent"))
			return false;
		Component line = Component.m_237113_("<" + who.m_36316_().getName() + "> ").m_7220_(event.getMessage());
		for (ServerPlayer p : server.m_6846_().m_11314_())
			p.m_213846_(line);
		return true;
	}

	/** Stops the game: the players log out and the server stops (the stopping and stopped events). */
	public void stop() {
		bindThread();
		if (!running)
			return;
		running = false;
		for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
			safePost(new PlayerEvent.PlayerLoggedOutEvent(p), "PlayerLoggedOutEvent");
			server.m_6846_().removePlayer(p);
		}
		safePost(new ServerStoppingEvent(server), "ServerStoppingEvent");
		for (ServerLevel level : server.m_129785_())
			guard("saving " + level.m_46472_().m_135782_(), level::standInSaveData);
		server.setStopped(true);
		safePost(new ServerStoppedEvent(server), "ServerStoppedEvent");
		ServerLifecycleHooks.setCurrentServer(null);
		print("[game] stopped");
	}

	/**
	 * The server stops and the same world is opened again (as quitting and loading the world): the players log out,
	 * ServerStoppingEvent, the levels save their data (data/NAME.dat in the world folder), ServerStoppedEvent; then each
	 * level reads its data from the world folder again, LevelEvent.Load, ServerStartingEvent and ServerStartedEvent are
	 * posted and the same players log in again (their player objects keep what their saved player data would hold).
	 */
	public void restartServer() {
		bindThread();
		List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
		for (ServerPlayer p : players) {
			safePost(new PlayerEvent.PlayerLoggedOutEvent(p), "PlayerLoggedOutEvent");
			server.m_6846_().removePlayer(p);
			p.m_9236_().standInRemove(p);
		}
		safePost(new ServerStoppingEvent(server), "ServerStoppingEvent");
		for (ServerLevel level : server.m_129785_())
			guard("saving " + level.m_46472_().m_135782_(), level::standInSaveData);
		server.setStopped(true);
		safePost(new ServerStoppedEvent(server), "ServerStoppedEvent");
		print("[game] server stopped; opening the world again");
		server.setStopped(false);
		reloadData();
		for (ServerLevel level : server.m_129785_()) {
			level.standInReloadData();
			safePost(new LevelEvent.Load(level), "LevelEvent.Load");
		}
		safePost(new ServerStartingEvent(server), "ServerStartingEvent");
		safePost(new ServerStartedEvent(server), "ServerStartedEvent");
		for (ServerPlayer p : players) {
			server.m_6846_().addPlayer(p);
			guard("EntityJoinLevelEvent", () -> p.m_9236_().m_7967_(p));
			((ServerLevel) p.m_9236_()).standInAdd(p);
			safePost(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), p), "OnDatapackSyncEvent");
			safePost(new PlayerEvent.PlayerLoggedInEvent(p), "PlayerLoggedInEvent");
		}
		print("[server] started again");
	}

	// ---- reading lines ----

	/** Handles one input line (as typed in the interactive run); false after quit. */
	public boolean handle(String rawLine) {
		String line = rawLine.trim();
		if (line.isEmpty())
			return true;
		if (line.startsWith("/")) {
			command(line);
			return true;
		}
		String[] parts = line.split("\\s+", 2);
		String verb = parts[0].toLowerCase(Locale.ROOT);
		String rest = parts.length > 1 ? parts[1].trim() : "";
		if (act(player, verb, rest))
			return true;
		switch (verb) {
		case "key":
			if (rest.isEmpty())
				print("[error] key NAME");
			else
				key(rest);
			return true;
		case "hold": {
			String[] nameTicks = rest.split("\\s+");
			try {
				hold(nameTicks[0], Integer.parseInt(nameTicks[1]));
			} catch (RuntimeException e) {
				print("[error] hold NAME TICKS");
			}
			return true;
		}
		case "scroll":
			try {
				scroll(Double.parseDouble(rest));
			} catch (NumberFormatException e) {
				print("[error] scroll N");
			}
			return true;
		case "hud": {
			List<String> texts = hud();
			print(texts.isEmpty() ? "[hud] nothing drawn" : "[hud] " + String.join("\n  ", texts));
			return true;
		}
		case "keys":
			for (KeyMapping k : keyMappings)
				print("[key] " + k.m_90860_() + " (" + k.m_90858_() + ", key code " + k.standInKeyCode() + ")");
			return true;
		case "click": {
			String[] xy = rest.split("[\\s,]+");
			try {
				click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
			} catch (RuntimeException e) {
				print("[error] click X Y");
			}
			return true;
		}
		case "type":
			type(rest);
			return true;
		case "esc":
			escape();
			return true;
		case "press":
			try {
				pressKey(Integer.parseInt(rest));
			} catch (NumberFormatException e) {
				print("[error] press CODE");
			}
			return true;
		case "screen":
			if (minecraft.f_91080_ == null)
				print("[screen] none open");
			else
				showScreen(minecraft.f_91080_, false, Integer.MAX_VALUE);
			return true;
		case "release":
			release();
			return true;
		case "tick":
			try {
				tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
			} catch (NumberFormatException e) {
				print("[error] tick N");
			}
			return true;
		case "respawn": {
			ServerPlayer p = rest.isEmpty() ? player : server.m_6846_().m_11255_(rest);
			if (p == null)
				print("[error] respawn [NAME] (NAME must be online)");
			else
				respawn(p);
			return true;
		}
		case "join":
			if (rest.isEmpty())
				print("[error] join NAME");
			else
				joinSecondPlayer(rest);
			return true;
		case "as": {
			String[] who = rest.split("\\s+", 2);
			ServerPlayer p = who.length < 2 ? null : server.m_6846_().m_11255_(who[0]);
			if (p == null) {
				print("[error] as NAME LINE (NAME must have joined)");
			} else if (who[1].startsWith("/")) {
				commandAs(p, who[1]);
			} else {
				String[] asParts = who[1].split("\\s+", 2);
				if (!act(p, asParts[0].toLowerCase(Locale.ROOT), asParts.length > 1 ? asParts[1].trim() : ""))
					print("[error] as " + who[0] + " " + who[1] + ": only Dev's client runs here; another player can run a /command, say, use, sneak, interact, attack, pickup, place or break");
			}
			return true;
		}
		case "players":
			for (ServerPlayer p : server.m_6846_().m_11314_())
				print("[player] " + p.m_36316_().getName() + " op level " + p.m_8088_() + " at " + fmt(p.m_20185_()) + " " + fmt(p.m_20186_()) + " " + fmt(p.m_20189_()));
			return true;
		case "help":
			print(HELP);
			return true;
		case "quit":
		case "exit":
		case "stop":
			stop();
			return false;
		default:
			print("[error] not understood: " + line + " (type help)");
			return true;
		}
	}

	/** The lines a player does on the server (the host, or another through "as NAME"): false when the verb is none of them. */
	private boolean act(ServerPlayer who, String verb, String rest) {
		String name = who.m_36316_().getName();
		switch (verb) {
		case "say":
			say(who, rest);
			return true;
		case "use":
			if (rest.isEmpty() && who == player)
				useHeld();
			else if (rest.isEmpty())
				useHeld(who);
			else if (who == player)
				use(rest);
			else
				use(who, rest);
			return true;
		case "sneak":
			if (!rest.equals("on") && !rest.equals("off")) {
				print("[error] sneak on|off");
				return true;
			}
			sneak(who, rest.equals("on"));
			print("[sneak] " + name + (who.m_6144_() ? " is sneaking" : " stopped sneaking"));
			return true;
		case "interact":
		case "attack": {
			Entity target = rest.isEmpty() ? null : target(who, rest);
			if (target == null) {
				print("[error] " + verb + " TARGET: no player or entity " + rest + " (give a player's name or an entity id)");
				return true;
			}
			String what = (target instanceof Player p ? p.m_36316_().getName() : String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()))) + " at " + fmt(target.m_20185_()) + " " + fmt(target.m_20186_()) + " " + fmt(target.m_20189_());
			if (verb.equals("attack"))
				print("[attack] " + name + " hits " + what + ": " + (attack(who, target) ? "hurt" : "not hurt") + (target instanceof LivingEntity l ? ", health " + fmt(l.m_21223_()) : ""));
			else
				print("[interact] " + name + " right-clicks " + what + ": " + useOn(who, target));
			return true;
		}
		case "pickup": {
			ResourceLocation itemId = rest.isEmpty() ? null : ResourceLocation.m_135820_(rest);
			if (!rest.isEmpty() && (itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId))) {
				print("[error] pickup [ITEM_ID]: no item " + rest);
				return true;
			}
			ItemStack taken = pickUp(who, itemId == null ? null : ForgeRegistries.ITEMS.getValue(itemId));
			print("[pickup] " + name + (taken.m_41619_() ? " picks nothing up (none lies within reach, or the pickup was refused)" : " picks up " + taken.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(taken.m_41720_())));
			return true;
		}
		case "place":
		case "break": {
			String[] a = rest.split("\\s+");
			net.minecraft.core.BlockPos pos;
			try {
				pos = new net.minecraft.core.BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			} catch (RuntimeException e) {
				print("[error] " + (verb.equals("place") ? "place X Y Z BLOCK_ID" : "break X Y Z"));
				return true;
			}
			String at = pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
			if (verb.equals("break")) {
				String was = String.valueOf(ForgeRegistries.BLOCKS.getKey(who.m_9236_().m_8055_(pos).m_60734_()));
				print("[break] " + name + " breaks " + was + " at " + at + ": " + (breakBlock(who, pos) ? "broken" : "refused, the block stays"));
				return true;
			}
			ResourceLocation blockId = a.length < 4 ? null : ResourceLocation.m_135820_(a[3]);
			if (blockId == null || !ForgeRegistries.BLOCKS.containsKey(blockId))
				print("[error] place X Y Z BLOCK_ID: no block " + (a.length < 4 ? "given" : a[3]));
			else
				print("[place] " + name + " places " + blockId + " at " + at + ": " + (placeBlock(who, pos, ForgeRegistries.BLOCKS.getValue(blockId).m_49966_()) ? "placed" : "refused, the block is taken back"));
			return true;
		}
		default:
			return false;
		}
	}

	/** The interactive run: ticks 20 times a second and handles the lines read from standard input between ticks. */
	public static void main(String[] args) throws InterruptedException {
		StandInGame game = start();
		game.print(HELP);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			} catch (IOException e) {
				// the input is gone: stop as on quit
			}
			lines.add("quit");
		}, "stand-in input");
		reader.setDaemon(true);
		reader.start();
		long next = System.nanoTime();
		while (game.running) {
			String line;
			while (game.running && (line = lines.poll()) != null)
				game.handle(line);
			if (!game.running)
				break;
			game.tick(1);
			game.showSettledScreen();
			next += TimeUnit.MILLISECONDS.toNanos(50);
			long wait = next - System.nanoTime();
			if (wait > 0) {
				line = lines.poll(wait, TimeUnit.NANOSECONDS);
				if (line != null)
					game.handle(line);
			} else {
				next = System.nanoTime();
			}
		}
		System.exit(0);
	}

	// ---- what the player sees ----

	/** Everything the game printed, oldest first. */
	public List<String> output() {
		synchronized (output) {
			return new ArrayList<>(output);
		}
	}

	/** The host's chat lines (system messages and command feedback), as plain text, oldest first. */
	public List<String> chat() {
		synchronized (chat) {
			return new ArrayList<>(chat);
		}
	}

	/** The host's action-bar texts, oldest first. */
	public List<String> actionBar() {
		synchronized (actionBar) {
			return new ArrayList<>(actionBar);
		}
	}

	/** The chat lines a given player saw (the host's are chat()). */
	public List<String> chatOf(Player who) {
		List<String> lines = chatByPlayer.get(who.m_20148_());
		if (lines == null)
			return new ArrayList<>();
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	/** The errors the mods' code threw (once per place), oldest first. */
	public List<String> errors() {
		synchronized (errors) {
			return new ArrayList<>(errors);
		}
	}

	/** Forgets the chat, action bar, output, screen and error lines so far. */
	public void clearChat() {
		output.clear();
		chat.clear();
		actionBar.clear();
		chatByPlayer.clear();
		screens.clear();
		errors.clear();
		errorPlaces.clear();
	}

	/** The open screen, or null. */
	public Screen screen() {
		return minecraft.f_91080_;
	}

	/** The class name of the last screen that opened, or null. */
	public String lastScreen() {
		synchronized (screens) {
			return screens.isEmpty() ? null : screens.get(screens.size() - 1);
		}
	}

	/** The host player on the server. */
	public ServerPlayer player() {
		return player;
	}

	/** The host player on the client. */
	public LocalPlayer localPlayer() {
		return localPlayer;
	}

	public IntegratedServer server() {
		return server;
	}

	public Minecraft minecraft() {
		return minecraft;
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public Path gameDir() {
		return gameDir;
	}

	/** A message shown to a player: the host's (server or client side) go to its chat or action bar, another player's are marked with its name. */
	public static void showMessage(Player viewer, Component message, boolean actionBar) {
		StandInGame game = current();
		if (game == null || message == null)
			return;
		game.show(viewer, message, actionBar);
	}

	private void show(Player viewer, Component message, boolean overlay) {
		String text = plain(message);
		boolean host = viewer == null || viewer == player || viewer == localPlayer || player != null && viewer.m_20148_().equals(player.m_20148_());
		String color = isRed(message) ? "(red) " : "";
		if (host) {
			(overlay ? actionBar : chat).add(text);
			// the action bar keeps showing a text sent again each tick: it is printed once
			if (overlay && text.equals(lastActionBar))
				return;
			lastActionBar = overlay ? text : lastActionBar;
			for (String line : (text + clicks(message)).split("\n", -1))
				print((overlay ? "[action bar] " : "[chat] ") + color + line);
		} else {
			// a player whose connection the server closed (e.g. banned as it joined) receives nothing more
			if (viewer instanceof ServerPlayer && server.m_6846_().m_11259_(viewer.m_20148_()) == null)
				return;
			String name = viewer.m_36316_() == null ? viewer.m_7755_().getString() : viewer.m_36316_().getName();
			chatByPlayer.computeIfAbsent(viewer.m_20148_(), k -> Collections.synchronizedList(new ArrayList<>())).add(text);
			for (String line : (text + clicks(message)).split("\n", -1))
				print((overlay ? "[action bar → " : "[chat → ") + name + "] " + color + line);
		}
	}

	private static final Pattern CLICK_COMMAND = Pattern.compile("clickEvent=ClickEvent\\{action=RUN_COMMAND, value='([^']*)'\\}");

	/** The commands the message's clickable parts run, as the player sees them offered: " (click: /command)" each. */
	private static String clicks(Component message) {
		StringBuilder out = new StringBuilder();
		Matcher m = CLICK_COMMAND.matcher(String.valueOf(message));
		while (m.find())
			out.append(" (click: ").append(m.group(1)).append(')');
		return out.toString();
	}

	/** The host's action-bar text printed last. */
	private String lastActionBar;

	private static final Pattern FORMAT_CODE = Pattern.compile("§.");
	private static final Pattern TOP_COLOR = Pattern.compile("^[^\\[]*?, style=\\{color=([a-z_]+)");

	private static String plain(Component message) {
		return FORMAT_CODE.matcher(message.getString()).replaceAll("");
	}

	private static boolean isRed(Component message) {
		Matcher m = TOP_COLOR.matcher(String.valueOf(message));
		return m.find() && "red".equals(m.group(1));
	}

	/** Called by Minecraft.setScreen: shows the screen that opened (with its parts) or that it closed. */
	public static void screenChanged(Screen old, Screen now) {
		StandInGame game = current();
		if (game == null)
			return;
		if (old instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> && old != now)
			game.closeMenus();
		if (now != null) {
			game.screens.add(now.getClass().getSimpleName());
			game.showScreen(now, false);
			game.screenOpenedAt = System.nanoTime();
		} else if (old != null) {
			game.lastScreenListing = null;
			game.print("[screen] closed " + old.getClass().getSimpleName());
		}
	}

	/** Screens that slide or fade in place their parts as they draw: half a second after one opens or is clicked, it is shown again where its parts came to rest (when that differs). */
	private void showSettledScreen() {
		Screen screen = minecraft.f_91080_;
		if (screenOpenedAt == 0 || System.nanoTime() - screenOpenedAt < TimeUnit.MILLISECONDS.toNanos(500))
			return;
		screenOpenedAt = 0;
		if (screen != null)
			showScreen(screen, true);
	}

	private void showScreen(Screen screen, boolean onlyIfChanged) {
		showScreen(screen, onlyIfChanged, MAX_SCREEN_TEXTS);
	}

	/** Prints the screen, its parts and at most maxTexts of the texts it draws. */
	private void showScreen(Screen screen, boolean onlyIfChanged, int maxTexts) {
		List<String> lines = new ArrayList<>();
		String title = screen.f_96539_ == null ? "" : plain(screen.f_96539_);
		lines.add("[screen] " + screen.getClass().getSimpleName() + (title.isEmpty() ? "" : " \"" + title + "\"") + " (" + screen.f_96543_ + "x" + screen.f_96544_ + ")");
		// drawn first: screens that place their parts as they draw them show where they are
		GuiGraphics graphics = GuiGraphics.standInRecorder();
		String failure = guardQuiet(() -> screen.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F));
		for (GuiEventListener child : screen.m_6702_())
			lines.add("  " + describe(child));
		if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> container)
			lines.addAll(slots(container));
		// only what lies on the screen (a list drawn past its bottom edge is hidden there too)
		List<String> texts = new ArrayList<>();
		for (String t : graphics.standInTexts()) {
			int y = Integer.parseInt(t.substring(t.startsWith("c") ? 1 : 0, t.indexOf(' ')).split(",")[1]);
			if (y >= 0 && y < screen.f_96544_)
				texts.add(t);
		}
		for (int i = 0; i < texts.size() && i < maxTexts; i++)
			lines.add("  [text] " + texts.get(i));
		if (texts.size() > maxTexts)
			lines.add("  [text] ... " + (texts.size() - maxTexts) + " more (the line screen shows them all)");
		if (failure != null)
			lines.add("  (drawing the screen stopped: " + failure + ")");
		String listing = String.join("\n", lines);
		if (onlyIfChanged && listing.equals(lastScreenListing))
			return;
		lastScreenListing = listing;
		print(listing);
	}

	/** A container screen's slots as the player sees them, four a line: the menu's own slots, then the inventory slots that hold a stack, each with the point to click. */
	private static List<String> slots(net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen) {
		List<String> parts = new ArrayList<>();
		for (net.minecraft.world.inventory.Slot slot : screen.m_6262_().f_38839_) {
			ItemStack stack = slot.m_7993_();
			boolean inventory = slot.f_40218_ instanceof net.minecraft.world.entity.player.Inventory;
			if (!inventory || !stack.m_41619_())
				parts.add((inventory ? "inventory " + slot.m_150661_() : "slot " + slot.f_40219_) + " at " + (screen.f_97735_ + slot.f_40220_ + 8) + "," + (screen.f_97736_ + slot.f_40221_ + 8) + ": "
						+ (stack.m_41619_() ? "empty" : stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
		}
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < parts.size(); i += 4)
			lines.add("  [slots] " + String.join("; ", parts.subList(i, Math.min(i + 4, parts.size()))));
		return lines;
	}

	private static String describe(GuiEventListener child) {
		if (child instanceof AbstractWidget w) {
			String kind = child instanceof EditBox ? "text box" : child instanceof net.minecraft.client.gui.components.AbstractButton ? "button" : "widget";
			String label = w.m_6035_() == null ? "" : plain(w.m_6035_());
			StringBuilder sb = new StringBuilder("[" + kind + "] ");
			if (child instanceof EditBox box)
				sb.append("value \"").append(box.m_94155_()).append("\"").append(label.isEmpty() ? "" : " (" + label + ")");
			else
				sb.append('"').append(label).append('"');
			sb.append(" at ").append(w.m_252754_()).append(',').append(w.m_252907_()).append(" size ").append(w.m_5711_()).append('x').append(w.m_93694_());
			sb.append(" -> click ").append(w.m_252754_() + w.m_5711_() / 2).append(' ').append(w.m_252907_() + w.m_93694_() / 2);
			if (!w.f_93623_)
				sb.append(" (inactive)");
			if (!w.f_93624_)
				sb.append(" (hidden)");
			if (w.m_93696_())
				sb.append(" (focused)");
			return sb.toString();
		}
		return "[" + child.getClass().getSimpleName() + "]";
	}

	/** The server sends a player's changed advancement progress to its client (ClientboundUpdateAdvancementsPacket): the host's client keeps it. */
	public static void advancementChanged(ServerPlayer who, net.minecraft.advancements.Advancement advancement, net.minecraft.advancements.AdvancementProgress progress) {
		StandInGame game = current();
		if (game == null || who == null || who != game.player || game.localPlayer == null || game.localPlayer.f_108617_ == null)
			return;
		game.localPlayer.f_108617_.m_105145_().standInUpdate(advancement, progress);
	}

	/** ServerPlayer.closeContainer: the host's client gets the close packet and closes its menu screen (other screens stay). */
	public static void menuClosedByServer(ServerPlayer who) {
		StandInGame game = current();
		if (game == null || who != game.player)
			return;
		if (game.minecraft.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>)
			game.minecraft.m_91152_(null);
	}

	/** A menu screen closed: the client's and the server's menus are told (removed) and each player is back to its inventory menu. */
	private void closeMenus() {
		AbstractContainerMenu clientMenu = localPlayer.f_36096_;
		if (clientMenu != null && clientMenu != localPlayer.f_36095_) {
			guard(clientMenu.getClass().getSimpleName() + ".removed (client)", () -> clientMenu.m_6877_(localPlayer));
			localPlayer.m_6915_();
		}
		AbstractContainerMenu serverMenu = player.f_36096_;
		if (serverMenu != null && serverMenu != player.f_36095_) {
			if (serverMenu != clientMenu)
				guard(serverMenu.getClass().getSimpleName() + ".removed", () -> serverMenu.m_6877_(player));
			player.m_6915_();
		}
	}

	/** A slot click on the client's menu screen (MultiPlayerGameMode.handleInventoryMouseClick): the client's menu takes it, then the server's (its own copy). */
	public static void containerClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType clickType) {
		StandInGame game = current();
		if (game == null)
			return;
		AbstractContainerMenu clientMenu = game.localPlayer.f_36096_;
		AbstractContainerMenu serverMenu = game.player.f_36096_;
		if (clientMenu != null && clientMenu.f_38840_ == containerId && clientMenu != serverMenu)
			game.guard(clientMenu.getClass().getSimpleName() + ".clicked (client)", () -> clientMenu.m_150399_(slotId, button, clickType, game.localPlayer));
		if (serverMenu != null && serverMenu.f_38840_ == containerId) {
			game.guard(serverMenu.getClass().getSimpleName() + ".clicked", () -> serverMenu.m_150399_(slotId, button, clickType, game.player));
			game.guard(serverMenu.getClass().getSimpleName() + ".broadcastChanges", serverMenu::m_38946_);
		}
	}

	/** NetworkHooks.openScreen: the server makes the menu; the client makes its own from the menu type and the extra data (the server's when it cannot), then the screen registered for the type. */
	private void openMenu(ServerPlayer who, MenuProvider provider, net.minecraft.network.FriendlyByteBuf extraData) {
		// as Forge's NetworkHooks.openScreen: a menu still open is closed first (its screen with it)
		if (who.f_36096_ != null && who.f_36096_ != who.f_36095_)
			who.m_6915_();
		int id = nextContainerId++;
		AbstractContainerMenu menu = provider.m_7208_(id, who.m_150109_(), who);
		if (menu == null) {
			print("[screen] " + provider.getClass().getSimpleName() + " made no menu");
			return;
		}
		who.f_36096_ = menu;
		who.containerMenu = menu;
		if (who != player) {
			print("[screen → " + who.m_36316_().getName() + "] " + menu.getClass().getSimpleName());
			return;
		}
		Component title = provider.m_5446_() == null ? Component.m_237119_() : provider.m_5446_();
		AbstractContainerMenu clientMenu = menu;
		if (menu.m_6772_() != null) {
			List<AbstractContainerMenu> made = new ArrayList<>();
			guard(menu.getClass().getSimpleName() + " (client)", () -> made.add(menu.m_6772_().create(id, localPlayer.m_150109_(), extraData)));
			if (!made.isEmpty() && made.get(0) != null)
				clientMenu = made.get(0);
		}
		Screen screen = MenuScreens.standInCreate(clientMenu, localPlayer.m_150109_(), title);
		if (screen == null) {
			print("[screen] menu " + menu.getClass().getSimpleName() + " opened, but no screen is registered for its type");
			return;
		}
		localPlayer.f_36096_ = clientMenu;
		localPlayer.containerMenu = clientMenu;
		minecraft.m_91152_(screen);
	}

	// ---- printing and errors ----

	/** Prints a line (to standard output) and keeps it in output(). */
	public void print(String text) {
		for (String line : text.split("\n", -1))
			output.add(line);
		out.println(text);
		out.flush();
	}

	/** Posts the event; a handler that throws is reported and the event stays as the handlers before it left it (canceled or not). */
	private boolean safePost(Event event, String what) {
		guard(what, () -> MinecraftForge.EVENT_BUS.post(event));
		return event.isCancelable() && event.isCanceled();
	}

	/** Runs a part of a game step (one effect's tick): while the game runs, a throwable is reported once and the step goes on. */
	public static void run(String what, Runnable action) {
		StandInGame game = current();
		if (game == null)
			action.run();
		else
			game.guard(what, action);
	}

	/**
	 * Posts an event on the Forge bus from inside a game step (an entity's tick): while the game runs, a handler that
	 * throws is reported once and the step goes on; without the game it is an ordinary post. True when canceled.
	 */
	public static boolean post(Event event) {
		StandInGame game = current();
		if (game == null)
			return MinecraftForge.EVENT_BUS.post(event);
		return game.safePost(event, event.getClass().getName().substring(event.getClass().getName().lastIndexOf('.') + 1).replace('$', '.'));
	}

	private void postModBus(Event event) {
		guard(event.getClass().getSimpleName(), () -> StandInModLoader.getModBus().post(event));
	}

	/** Runs the action; a throwable is reported once per place (what + exception + where) and swallowed. */
	private void guard(String what, Runnable action) {
		try {
			action.run();
		} catch (Throwable t) {
			report(what, t);
		}
	}

	private String guardQuiet(Runnable action) {
		try {
			action.run();
			return null;
		} catch (Throwable t) {
			return t.toString() + where(t);
		}
	}

	private void report(String what, Throwable t) {
		String place = what + ": " + t.getClass().getName() + where(t);
		if (!errorPlaces.add(place))
			return;
		String line = "[error] " + what + ": " + t + where(t) + " (shown once)";
		errors.add(line);
		print(line);
	}

	private static String where(Throwable t) {
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		for (StackTraceElement e : root.getStackTrace()) {
			if (!e.getClassName().startsWith("java.") && !e.getClassName().startsWith("jdk.") && !e.getClassName().startsWith("net.minecraftforge.eventbus."))
				return " at " + e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
		}
		return "";
	}

	private static String fmt(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.ROOT, "%.2f", d);
	}
}
