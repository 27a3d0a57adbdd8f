/*
 * Checks renderer registration by comparing two sources: the providers the game collected at
 * startup and the renderer classes found on the test class path under the addon's package.
 * entityClassesOfRenderers scans the compiled classes and maps each concrete EntityRenderer
 * subclass to the entity class fixed by its generic supertypes, with entityTypeArgument resolving
 * type variables up the chain. mostSpecific then picks, for a sample of each entity type, the
 * renderers made for its narrowest matching class. Such a type must have a provider whose renderer
 * is one of those classes, and every registered provider must build a renderer.
 */
package com.fensafen.jujutsucraftaddon.entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.StandInGame;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Renderers: every entity type that has a renderer class of its own reaches EntityRenderersEvent.RegisterRenderers
 * when the game starts, with that renderer, and every provider registered builds its renderer.
 */
class EntityRenderersTest {
	@Test
	void everyEntityWithARendererClassGetsItsRendererRegistered() {
		StandInGame game = StandInGame.start();
		Map<EntityType<?>, EntityRendererProvider<?>> registered = game.entityRenderers();
		Map<Class<?>, Class<?>> entityOf = entityClassesOfRenderers();
		// Without this floor, a scan that found nothing (for example, only jar roots) would skip
		// every type and pass without checking anything.
		assertTrue(entityOf.size() > 40, entityOf.toString());

		List<EntityType<?>> types = new ArrayList<>();
		// Only ids whose m_135827_ equals "jujutsucraftaddon" are kept, plus the one base-mod type
		// added below.
		for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys())
			if (id.m_135827_().equals("jujutsucraftaddon"))
				types.add(ForgeRegistries.ENTITY_TYPES.getValue(id));
		// the base mod's Garuda is drawn by the addon's replacement renderer
		types.add(JujutsucraftModEntities.GARUDA.get());

		// One context serves every provider; it is built from fresh instances with null in the
		// fifth slot, so each renderer constructor must cope with that.
		EntityRendererProvider.Context context = new EntityRendererProvider.Context(new EntityRenderDispatcher(), new ItemRenderer(), new BlockRenderDispatcher(), new ItemInHandRenderer(), null, new EntityModelSet(), new Font());
		List<String> missing = new ArrayList<>();
		for (EntityType<?> type : types) {
			// A sample entity is created only for its runtime class, which mostSpecific needs; the
			// assertion catches a type that yields no entity.
			Entity sample = type.m_20615_(game.overworld());
			assertNotNull(sample, type.toString());
			List<Class<?>> own = mostSpecific(entityOf, sample.getClass());
			// Types whose classes have no renderer of their own, such as those sharing a generic
			// renderer, are skipped here and checked only by the final loop.
			if (own.isEmpty())
				continue;
			EntityRendererProvider<?> provider = registered.get(type);
			if (provider == null) {
				// Missing types are collected instead of failing at once, so a single run reports
				// every one of them.
				missing.add(type + " (" + own + ")");
				continue;
			}
			EntityRenderer<?> renderer = provider.m_174009_(context);
			// The check uses the exact class: a subclass of an expected renderer would not pass.
			assertTrue(own.contains(renderer.getClass()), type + " is drawn by " + renderer.getClass() + ", not " + own);
		}
		assertTrue(missing.isEmpty(), "no renderer registered for " + missing);

		// providers for the types that only share a generic renderer (the Wood blocks, the special-grade bosses) build too
		for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> entry : registered.entrySet())
			assertNotNull(entry.getValue().m_174009_(context), entry.getKey().toString());
	}

	/** The renderers made for the narrowest of the entity's classes that have one. */
	private static List<Class<?>> mostSpecific(Map<Class<?>, Class<?>> entityOf, Class<?> entityClass) {
		// Distinct entity classes that the entity's class is, extends or implements.
		List<Class<?>> fitting = new ArrayList<>();
		for (Class<?> target : entityOf.values())
			if (target.isAssignableFrom(entityClass) && !fitting.contains(target))
				fitting.add(target);
		List<Class<?>> renderers = new ArrayList<>();
		for (Class<?> target : fitting) {
			// A fitting class is dropped when another fitting class is below it. Example: for
			// entity C extends B extends A, with renderers made for A and B, fitting is {A, B}; A
			// is wider because A.isAssignableFrom(B), so only B's renderers are returned. Two
			// unrelated fitting classes are both kept.
			boolean wider = false;
			for (Class<?> other : fitting)
				if (other != target && target.isAssignableFrom(other))
					wider = true;
			if (!wider)
				for (Map.Entry<Class<?>, Class<?>> e : entityOf.entrySet())
					if (e.getValue() == target)
						renderers.add(e.getKey());
		}
		return renderers;
	}

	/**
	 * The mod's concrete entity renderers (renderer class → entity class), the entity class read from their generic
	 * supertypes; those made for a type variable (shared by several types) are left out.
	 */
	private static Map<Class<?>, Class<?>> entityClassesOfRenderers() {
		Map<Class<?>, Class<?>> entityOf = new LinkedHashMap<>();
		ClassLoader loader = EntityRenderersTest.class.getClassLoader();
		try {
			// getResources returns every class-path root that holds this package, so classes split
			// across output folders are all scanned.
			Enumeration<URL> roots = loader.getResources("com/fensafen/jujutsucraftaddon");
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				// Only directory roots can be walked as files, so jar roots are skipped.
				if (!url.getProtocol().equals("file"))
					continue;
				Path root = Paths.get(url.toURI());
				// The root ends in com/fensafen/jujutsucraftaddon, so three parents up is the
				// class-path root, and relativizing against it yields the binary name with "/"
				// separators.
				Path base = root.getParent().getParent().getParent();
				try (Stream<Path> files = Files.walk(root)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						String name = base.relativize(file).toString().replace('/', '.');
						if (!name.endsWith("Renderer.class"))
							continue;
						// Passing false loads the class without running its static initializers.
						Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
						if (!EntityRenderer.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
							continue;
						// The instanceof test drops renderers whose T resolves to a type variable,
						// to a parameterized type, or to null.
						if (entityTypeArgument(c) instanceof Class<?> entityClass)
							entityOf.put(c, entityClass);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return entityOf;
	}

	/** The T of EntityRenderer&lt;T&gt; as the class fixes it, following the type variables up its superclasses. */
	private static Type entityTypeArgument(Class<?> rendererClass) {
		// Maps each superclass type parameter to the type its subclass passed for it, with earlier
		// bindings substituted in.
		Map<TypeVariable<?>, Type> bound = new HashMap<>();
		Class<?> c = rendererClass;
		while (c != null && c != EntityRenderer.class) {
			Type sup = c.getGenericSuperclass();
			Class<?> raw = c.getSuperclass();
			if (sup instanceof ParameterizedType p) {
				Type[] args = p.getActualTypeArguments();
				TypeVariable<?>[] vars = raw.getTypeParameters();
				for (int i = 0; i < args.length; i++)
					bound.put(vars[i], args[i] instanceof TypeVariable<?> v && bound.containsKey(v) ? bound.get(v) : args[i]);
			}
			c = raw;
		}
		// A null c means the walk left the chain without reaching EntityRenderer, and no type is
		// returned.
		return c == null ? null : bound.get(EntityRenderer.class.getTypeParameters()[0]);
	}
}
