// Stand-in for Forge's mod loading (FML): finds the @Mod class and the @Mod.EventBusSubscriber classes in the built mod, constructs the mod and posts the loading events in Forge's order.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the stand-in game: {@link #load(ClassLoader, Path...)} (or {@link #load(ClassLoader)}, which finds the
 * mod folders and jars by their META-INF/mods.toml) runs every step below in Forge's order; the steps are public too,
 * so the game can post its own mod-bus events between them (e.g. EntityAttributeCreationEvent after registerAll, key
 * mappings and renderers after clientSetup). Each step runs once.
 * <ol>
 * <li>constructMods: reads each class with Class.forName(name, false, loader) (no static initialisers run; a class that
 * fails to load is logged and skipped), makes a fresh mod bus, constructs each @Mod class, then registers each
 * @Mod.EventBusSubscriber class on the Forge bus or the mod bus (by its bus attribute) when its value names the client
 * (the stand-in is client and integrated server in one process) and its modid is empty or a mod of the same root;</li>
 * <li>registerAll: RegisterEvent for each registry (DeferredRegisters fill them);</li>
 * <li>loadConfigs: each config registered with ModLoadingContext is loaded from its file and ModConfigEvent.Loading posted;</li>
 * <li>registerCapabilities: RegisterCapabilitiesEvent;</li>
 * <li>commonSetup: FMLCommonSetupEvent, then its enqueued work;</li>
 * <li>clientSetup: FMLClientSetupEvent, then its enqueued work;</li>
 * <li>loadComplete: FMLLoadCompleteEvent.</li>
 * </ol>
 */
public final class StandInModLoader {
	private static final Logger LOGGER = LoggerFactory.getLogger(StandInModLoader.class);
	private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

	private static final Map<String, Object> MODS = new LinkedHashMap<>();
	private static final List<String> SKIPPED = new ArrayList<>();
	private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
	private static boolean constructed;
	private static boolean registered;
	private static boolean configsLoaded;
	private static boolean capabilities;
	private static boolean commonSetup;
	private static boolean clientSetup;
	private static boolean loadComplete;

	private StandInModLoader() {
	}

	/** Every step, for the mods in the class loader's folders and jars that hold META-INF/mods.toml. */
	public static synchronized Map<String, Object> load(ClassLoader loader) {
		return load(loader, findModRoots(loader).toArray(new Path[0]));
	}

	/** Every step, for the mods in the given class folders or jars (which the loader must be able to load from). */
	public static synchronized Map<String, Object> load(ClassLoader loader, Path... roots) {
		constructMods(loader, roots);
		registerAll();
		loadConfigs();
		registerCapabilities();
		commonSetup();
		clientSetup();
		loadComplete();
		return getMods();
	}

	/** The folders and jars on the loader holding META-INF/mods.toml. */
	public static List<Path> findModRoots(ClassLoader loader) {
		Set<Path> roots = new LinkedHashSet<>();
		try {
			Enumeration<URL> urls = loader.getResources("META-INF/mods.toml");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					JarURLConnection conn = (JarURLConnection) url.openConnection();
					roots.add(Paths.get(conn.getJarFileURL().toURI()));
				} else if ("file".equals(url.getProtocol())) {
					roots.add(Paths.get(url.toURI()).getParent().getParent());
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot look for META-INF/mods.toml", e);
		}
		return new ArrayList<>(roots);
	}

	public static synchronized void constructMods(ClassLoader loader, Path... roots) {
		if (constructed)
			return;
		constructed = true;
		IEventBus modBus = new EventBus("mod");
		FMLJavaModLoadingContext.get().setModEventBus(modBus);
		for (Path root : roots)
			constructRoot(loader, root);
		if (!SKIPPED.isEmpty())
			LOGGER.warn("{} classes could not be loaded and were skipped, e.g. {}", SKIPPED.size(), SKIPPED.subList(0, Math.min(5, SKIPPED.size())));
	}

	private static void constructRoot(ClassLoader loader, Path root) {
		List<String> names = classNames(root);
		List<Class<?>> modClasses = new ArrayList<>();
		List<Class<?>> subscribers = new ArrayList<>();
		for (String name : names) {
			Class<?> c;
			try {
				c = Class.forName(name, false, loader);
				if (c.isAnnotationPresent(Mod.class))
					modClasses.add(c);
				if (c.isAnnotationPresent(Mod.EventBusSubscriber.class))
					subscribers.add(c);
			} catch (Throwable t) {
				LOGGER.debug("Skipped class {}: {}", name, t.toString());
				SKIPPED.add(name + " (" + t + ")");
			}
		}
		Set<String> rootIds = new LinkedHashSet<>();
		for (Class<?> c : modClasses)
			rootIds.add(c.getAnnotation(Mod.class).value());
		rootIds.addAll(tomlModIds(root));
		String defaultId = rootIds.isEmpty() ? null : rootIds.iterator().next();
		for (String id : rootIds)
			ModList.get().addLoadedMod(id, root);
		for (Class<?> c : modClasses)
			construct(c);
		for (Class<?> c : subscribers)
			subscribe(c, rootIds, defaultId);
	}

	private static void construct(Class<?> modClass) {
		String id = modClass.getAnnotation(Mod.class).value();
		ModLoadingContext.get().setActiveModId(id);
		try {
			Object instance = null;
			for (Constructor<?> k : modClass.getDeclaredConstructors()) {
				Class<?>[] params = k.getParameterTypes();
				if (params.length == 1 && params[0] == FMLJavaModLoadingContext.class) {
					k.setAccessible(true);
					instance = k.newInstance(FMLJavaModLoadingContext.get());
				}
			}
			if (instance == null) {
				Constructor<?> k = modClass.getDeclaredConstructor();
				k.setAccessible(true);
				instance = k.newInstance();
			}
			MODS.put(id, instance);
			LOGGER.info("Constructed mod {} ({})", id, modClass.getName());
		} catch (ReflectiveOperationException | LinkageError e) {
			Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ite ? ite.getCause() : e;
			throw new IllegalStateException("Failed to construct mod " + id + " (" + modClass.getName() + ")", cause);
		}
	}

	private static void subscribe(Class<?> c, Set<String> rootIds, String defaultId) {
		try {
			Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
			String modid = sub.modid().isEmpty() ? defaultId : sub.modid();
			if (modid == null || !rootIds.contains(modid)) {
				LOGGER.debug("Not registering {}: mod {} is not in its file", c.getName(), modid);
				return;
			}
			if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
				LOGGER.debug("Not registering {}: not for {}", c.getName(), FMLEnvironment.dist);
				return;
			}
			IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? FMLJavaModLoadingContext.get().getModEventBus() : MinecraftForge.EVENT_BUS;
			bus.register(c);
			SUBSCRIBERS.add(c);
		} catch (Throwable t) {
			LOGGER.warn("Could not register event subscriber {}: {}", c.getName(), t.toString());
			SKIPPED.add(c.getName() + " (" + t + ")");
		}
	}

	/** The class names under a folder or in a jar, sorted. */
	private static List<String> classNames(Path root) {
		List<String> out = new ArrayList<>();
		try {
			if (Files.isDirectory(root)) {
				try (Stream<Path> walk = Files.walk(root)) {
					walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> out.add(toClassName(root.relativize(p).toString().replace('\\', '/'))));
				}
			} else {
				try (JarFile jar = new JarFile(root.toFile())) {
					for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
						String n = en.nextElement().getName();
						if (n.endsWith(".class") && !n.startsWith("META-INF/"))
							out.add(toClassName(n));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read mod classes in " + root, e);
		}
		out.removeIf(n -> n.endsWith("module-info") || n.endsWith("package-info"));
		Collections.sort(out);
		return out;
	}

	private static String toClassName(String relative) {
		return relative.substring(0, relative.length() - ".class".length()).replace('/', '.');
	}

	/** The modId of each [[mods]] entry in the root's META-INF/mods.toml. */
	private static List<String> tomlModIds(Path root) {
		List<String> ids = new ArrayList<>();
		List<String> lines;
		try {
			if (Files.isDirectory(root)) {
				Path toml = root.resolve("META-INF/mods.toml");
				if (!Files.isRegularFile(toml))
					return ids;
				lines = Files.readAllLines(toml, StandardCharsets.UTF_8);
			} else {
				try (JarFile jar = new JarFile(root.toFile())) {
					JarEntry e = jar.getJarEntry("META-INF/mods.toml");
					if (e == null)
						return ids;
					try (InputStream in = jar.getInputStream(e)) {
						lines = Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R"));
					}
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Cannot read META-INF/mods.toml in {}: {}", root, e.toString());
			return ids;
		}
		boolean inMods = false;
		for (String line : lines) {
			String t = line.trim();
			if (t.startsWith("["))
				inMods = t.equals("[[mods]]");
			Matcher m = MOD_ID.matcher(line);
			if (inMods && m.find())
				ids.add(m.group(1));
		}
		return ids;
	}

	/** RegisterEvent on the mod bus for each registry, in the order the registries were made. */
	public static synchronized void registerAll() {
		if (registered)
			return;
		registered = true;
		IEventBus bus = getModBus();
		for (ForgeRegistry<?> reg : ForgeRegistry.all())
			bus.post(new RegisterEvent(reg));
	}

	public static synchronized void loadConfigs() {
		if (configsLoaded)
			return;
		configsLoaded = true;
		for (ModConfig config : ModLoadingContext.get().getConfigs())
			loadConfig(config);
		ModLoadingContext.get().setConfigsLoaded();
	}

	/** Loads one config from its TOML file in the config folder (written from the defaults when there is none) and posts ModConfigEvent.Loading on the mod bus. */
	static void loadConfig(ModConfig config) {
		config.getSpec().acceptConfig(config.standInLoad(net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()));
		getModBus().post(new ModConfigEvent.Loading(config));
	}

	public static synchronized void registerCapabilities() {
		if (capabilities)
			return;
		capabilities = true;
		getModBus().post(new RegisterCapabilitiesEvent());
	}

	public static synchronized void commonSetup() {
		if (commonSetup)
			return;
		commonSetup = true;
		FMLCommonSetupEvent event = new FMLCommonSetupEvent();
		getModBus().post(event);
		event.runEnqueuedWork();
	}

	public static synchronized void clientSetup() {
		if (clientSetup)
			return;
		clientSetup = true;
		FMLClientSetupEvent event = new FMLClientSetupEvent();
		getModBus().post(event);
		event.runEnqueuedWork();
	}

	public static synchronized void loadComplete() {
		if (loadComplete)
			return;
		loadComplete = true;
		FMLLoadCompleteEvent event = new FMLLoadCompleteEvent();
		getModBus().post(event);
		event.runEnqueuedWork();
	}

	public static IEventBus getModBus() {
		return FMLJavaModLoadingContext.get().getModEventBus();
	}

	/** The constructed mods by id. */
	public static synchronized Map<String, Object> getMods() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(MODS));
	}

	/** The @Mod.EventBusSubscriber classes registered. */
	public static synchronized List<Class<?>> getSubscribers() {
		return Collections.unmodifiableList(new ArrayList<>(SUBSCRIBERS));
	}

	/** The classes that could not be loaded or registered, each with the reason. */
	public static synchronized List<String> getSkippedClasses() {
		return Collections.unmodifiableList(new ArrayList<>(SKIPPED));
	}
}
