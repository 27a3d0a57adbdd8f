/*
 * Reads the mixin config that the addon's mods.toml names and checks it against the compiled
 * classes on the test class path, using ASM for bytecode and reflection for targets. Every
 * mismatch goes into one problems list, so a single failed assertion reports all of them together.
 * The three side lists are first merged into a map from name to side. Then each listed class is
 * parsed for @Mixin, and its targets are loaded without initialising them. The targets' declared
 * members are matched against injector selectors, @Accessor names and @Shadow members. Last, the
 * package is scanned for @Mixin classes that the config leaves out, and the plugin class is
 * checked.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mixin config as Forge reads it: mods.toml names it, it lists every built mixin once in the list of its side, and
 * each listed mixin, its targets and the target methods it names exist (the stand-ins stand for the targets).
 */
class MixinConfigTest {
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String INJECTORS = "Lorg/spongepowered/asm/mixin/injection/(Inject|Redirect|ModifyConstant|ModifyVariable|ModifyArg|ModifyArgs);";
	/**
	 * One loader serves mods.toml, the config, class bytes and Class.forName, so all of them read
	 * the same class path.
	 */
	private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();

	@Test
	void theConfigNamedByModsTomlListsEveryBuiltMixinOnceWithItsTargetsPresent() throws IOException {
		JsonObject config = config();
		// A config without a "package" key makes get return null, and the test then ends with a
		// NullPointerException rather than a listed problem.
		String pkg = config.get("package").getAsString();
		// Insertion order keeps problem messages in config order; each value is the side the name
		// was last listed under.
		Map<String, String> listed = new LinkedHashMap<>();
		List<String> problems = new ArrayList<>();
		for (String side : List.of("mixins", "client", "server")) {
			// A missing side key counts as an empty list, so a config with only "mixins" is
			// accepted.
			JsonArray names = config.has(side) ? config.getAsJsonArray(side) : new JsonArray();
			for (JsonElement e : names) {
				// put returns the earlier side, so a name in both "mixins" and "client" yields
				// "Foo is listed twice (mixins, client)", and the map keeps "client".
				String previous = listed.put(e.getAsString(), side);
				if (previous != null)
					problems.add(e.getAsString() + " is listed twice (" + previous + ", " + side + ")");
			}
		}
		for (Map.Entry<String, String> entry : listed.entrySet()) {
			String name = pkg + "." + entry.getKey();
			// With package "a.b" and entry "sub.Foo", this reads the resource "a/b/sub/Foo.class";
			// classNode returns null when no such resource exists.
			ClassNode node = classNode(name.replace('.', '/') + ".class");
			if (node == null) {
				problems.add(entry.getKey() + " is listed but not built");
				continue;
			}
			AnnotationNode mixin = annotation(node.invisibleAnnotations, MIXIN);
			if (mixin == null) {
				problems.add(entry.getKey() + " has no @Mixin");
				continue;
			}
			List<String> targets = targets(mixin);
			if (targets.isEmpty())
				problems.add(entry.getKey() + " names no target");
			for (String target : targets) {
				// load does not initialise the target, and it returns null for both a missing
				// class and a linkage failure.
				Class<?> type = load(target);
				if (type == null) {
					problems.add(entry.getKey() + ": target " + target + " is missing");
					continue;
				}
				// A mixin whose target is client-only must sit in the "client" list; one in
				// "mixins" or "server" is reported.
				if (clientOnly(target) && !"client".equals(entry.getValue()))
					problems.add(entry.getKey() + " targets the client class " + target + " but is in the " + entry.getValue() + " list");
				// Each method is checked against every target, so with two targets an injector
				// selector must exist on both.
				for (MethodNode method : node.methods)
					problems.addAll(missingMembers(entry.getKey(), method, type));
				// Shadowed fields are matched by name alone, and only among fields the target
				// itself declares.
				for (FieldNode field : node.fields)
					if (annotation(all(field.visibleAnnotations, field.invisibleAnnotations), "Lorg/spongepowered/asm/mixin/Shadow;") != null
							&& declaredField(type, field.name) == null)
						problems.add(entry.getKey() + ": " + target + " has no shadowed field " + field.name);
			}
		}
		String plugin = config.get("plugin").getAsString();
		Class<?> pluginClass = load(plugin);
		// The plugin class must load and be assignable to IMixinConfigPlugin; a missing "plugin"
		// key fails like a missing "package" key.
		if (pluginClass == null || !IMixinConfigPlugin.class.isAssignableFrom(pluginClass))
			problems.add("the plugin " + plugin + " does not load as an IMixinConfigPlugin");
		// This is the reverse check: a compiled @Mixin class directly in the package must appear
		// in some side list.
		for (String built : builtMixins(pkg))
			if (!listed.containsKey(built))
				problems.add(built + " is a built @Mixin that the config does not list");
		assertTrue(problems.isEmpty(), String.join("\n", problems));
		// This keeps a config with empty lists from passing with no problems found.
		assertFalse(listed.isEmpty());
	}

	/** The config file that the mod's mods.toml names under [[mixins]], read from the class path as Forge would. */
	private static JsonObject config() throws IOException {
		String configName = null;
		// Several mods.toml files can be on the class path; the loop stops at the first one that
		// contains the addon's modId.
		Enumeration<URL> tomls = LOADER.getResources("META-INF/mods.toml");
		while (tomls.hasMoreElements() && configName == null) {
			String toml = new String(tomls.nextElement().openStream().readAllBytes(), StandardCharsets.UTF_8);
			// The text match is exact, so modId = "jujutsucraftaddon" with spaces around the
			// equals sign would not be recognised.
			if (!toml.contains("modId=\"jujutsucraftaddon\""))
				continue;
			// Only the first [[mixins]] block is read, and its config key must follow the header
			// after nothing but whitespace.
			Matcher m = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
			assertTrue(m.find(), "the mod's mods.toml names no [[mixins]] config");
			configName = m.group(1);
		}
		assertNotNull(configName, "no mods.toml of jujutsucraftaddon on the class path");
		// The config name is resolved as a class path resource, the same way the toml's entry is
		// used at run time.
		try (InputStream in = LOADER.getResourceAsStream(configName)) {
			assertNotNull(in, configName + " is not on the class path");
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** What one mixin method names on the target (injector methods, accessor fields, shadow members) and the target lacks. */
	private static List<String> missingMembers(String mixin, MethodNode method, Class<?> target) {
		List<String> missing = new ArrayList<>();
		for (AnnotationNode a : all(method.visibleAnnotations, method.invisibleAnnotations)) {
			// Injector annotations name their target methods in "method"; each selector is checked
			// on its own.
			if (a.desc.matches(INJECTORS)) {
				for (String selector : stringList(a, "method"))
					if (!hasMethod(target, selector))
						missing.add(mixin + "." + method.name + ": " + target.getName() + " has no method " + selector);
			} else if (a.desc.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;")) {
				List<String> names = stringList(a, "value");
				// Without an explicit name, only a "get" or "is" prefix is stripped and case is
				// kept: getTicks looks for a field "Ticks", while setTicks stays "setTicks".
				String field = names.isEmpty() ? method.name.replaceFirst("^(get|is)", "") : names.get(0);
				if (declaredField(target, field) == null)
					missing.add(mixin + "." + method.name + ": " + target.getName() + " has no field " + field);
			} else if (a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;")) {
				// A shadowed method must match by exact name and descriptor.
				if (!hasMethod(target, method.name + method.desc))
					missing.add(mixin + ": " + target.getName() + " has no shadowed method " + method.name + method.desc);
			}
		}
		return missing;
	}

	/** A selector "name", "name*" or "name(desc)" against the methods and constructors the target declares. */
	private static boolean hasMethod(Class<?> target, String selector) {
		// "tick(I)V" splits into name "tick" and descriptor "(I)V"; with no parenthesis any
		// descriptor is accepted.
		int paren = selector.indexOf('(');
		String name = paren < 0 ? selector : selector.substring(0, paren);
		String desc = paren < 0 ? null : selector.substring(paren);
		// Keys join name and descriptor so that overloads stay distinct; values hold the bare name
		// for matching.
		Map<String, String> declared = new HashMap<>();
		for (Method m : target.getDeclaredMethods())
			declared.put(m.getName() + Type.getMethodDescriptor(m), m.getName());
		for (Constructor<?> c : target.getDeclaredConstructors())
			declared.put("<init>" + Type.getConstructorDescriptor(c), "<init>");
		for (Map.Entry<String, String> d : declared.entrySet()) {
			String mName = d.getValue();
			// A trailing '*' makes the name a prefix, so "tick*" matches both "tick" and
			// "tickInner".
			boolean nameMatches = name.endsWith("*") ? mName.startsWith(name.substring(0, name.length() - 1)) : mName.equals(name);
			// The descriptor is the key with the name cut off, so for "tick(I)V" it compares
			// "(I)V". Only declared members are searched, not inherited ones.
			if (nameMatches && (desc == null || d.getKey().substring(mName.length()).equals(desc)))
				return true;
		}
		return false;
	}

	/**
	 * Searches only fields the class itself declares, not superclass fields; returns null when
	 * none matches.
	 */
	private static Field declaredField(Class<?> target, String name) {
		for (Field f : target.getDeclaredFields())
			if (f.getName().equals(name))
				return f;
		return null;
	}

	/** Client-only classes: Minecraft's and Blaze3D's client packages and the client packages of the mods. */
	private static boolean clientOnly(String className) {
		// The ".client." test catches any package segment named client, such as a mod's own client
		// package.
		return className.startsWith("net.minecraft.client.") || className.startsWith("com.mojang.blaze3d.") || className.contains(".client.");
	}

	/** The @Mixin classes built into the mixin package (the folder or jar that holds it). */
	private static List<String> builtMixins(String pkg) throws IOException {
		// The trailing slash matches directory resources and jar entry prefixes alike.
		String dir = pkg.replace('.', '/') + "/";
		List<String> found = new ArrayList<>();
		// Each class path root holding the package is scanned, whether it is a directory or a jar.
		Enumeration<URL> roots = LOADER.getResources(dir);
		while (roots.hasMoreElements()) {
			URL root = roots.nextElement();
			List<String> entries = new ArrayList<>();
			if ("jar".equals(root.getProtocol())) {
				try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
					// Only entries directly under the package are kept: any further '/' after the
					// prefix marks a subfolder.
					jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(dir) && n.indexOf('/', dir.length()) < 0).forEach(entries::add);
				}
			} else {
				Path path;
				try {
					path = Paths.get(root.toURI());
				} catch (java.net.URISyntaxException e) {
					throw new IOException(e);
				}
				try (Stream<Path> files = Files.list(path)) {
					// Files.list is not recursive, and names get the package prefix so they look
					// like jar entries.
					files.map(p -> dir + p.getFileName()).forEach(entries::add);
				}
			}
			for (String entry : entries) {
				if (!entry.endsWith(".class"))
					continue;
				// Nested or helper classes are parsed as well, but only those carrying @Mixin are
				// added.
				ClassNode node = classNode(entry);
				if (node != null && annotation(node.invisibleAnnotations, MIXIN) != null)
					found.add(entry.substring(dir.length(), entry.length() - ".class".length()).replace('/', '.'));
			}
		}
		return found;
	}

	private static List<String> targets(AnnotationNode mixin) {
		List<String> targets = new ArrayList<>();
		// Class literals in value arrive from ASM as Type objects; getClassName gives the dotted
		// name.
		for (Object v : values(mixin, "value"))
			targets.add(((Type) v).getClassName());
		// String targets may use slashes, which are turned into dots so that load and clientOnly
		// see one form.
		for (Object v : values(mixin, "targets"))
			targets.add(((String) v).replace('/', '.'));
		return targets;
	}

	private static List<String> stringList(AnnotationNode a, String key) {
		List<String> out = new ArrayList<>();
		for (Object v : values(a, key))
			out.add((String) v);
		return out;
	}

	private static List<?> values(AnnotationNode a, String key) {
		// ASM stores annotation values as a flat list of alternating names and values, e.g.
		// ["method", ["tick"], "at", ...].
		if (a.values != null)
			for (int i = 0; i + 1 < a.values.size(); i += 2)
				if (key.equals(a.values.get(i))) {
					Object v = a.values.get(i + 1);
					// Array values are already lists; a single value is wrapped, so callers always
					// iterate.
					return v instanceof List<?> list ? list : List.of(v);
				}
		// An absent key or annotation values gives an empty list rather than null.
		return List.of();
	}

	private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
		// ASM leaves the annotation lists null when a member has none, so null means not found.
		if (annotations != null)
			for (AnnotationNode a : annotations)
				if (a.desc.equals(desc))
					return a;
		return null;
	}

	@SafeVarargs
	private static List<AnnotationNode> all(List<AnnotationNode>... lists) {
		List<AnnotationNode> out = new ArrayList<>();
		for (List<AnnotationNode> l : lists)
			if (l != null)
				out.addAll(l);
		return out;
	}

	private static ClassNode classNode(String resource) {
		try (InputStream in = LOADER.getResourceAsStream(resource)) {
			if (in == null)
				return null;
			ClassNode node = new ClassNode();
			// SKIP_CODE drops method bodies; only the class header, members and annotations are
			// needed.
			new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
			return node;
		} catch (IOException e) {
			// Read failures are rethrown unchecked so that callers need no throws clause of their
			// own.
			throw new UncheckedIOException(e);
		}
	}

	private static Class<?> load(String name) {
		try {
			// Passing false keeps static initialisers of target classes from running while the
			// test inspects them.
			return Class.forName(name, false, LOADER);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}
