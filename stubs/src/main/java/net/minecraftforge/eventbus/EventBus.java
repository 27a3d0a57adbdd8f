// Stand-in for Forge: EventBus, the IEventBus behind MinecraftForge.EVENT_BUS and the mod bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventExceptionHandler;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import net.jodah.typetools.TypeResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners are kept in one list and sorted by priority, then by the order they were added. A post calls each
 * listener whose event type is assignable from the event's class (and, for a GenericEvent, whose generic type
 * equals the event's), skipping canceled events for listeners without receiveCanceled.
 *
 * addListener(Consumer) with a lambda or method reference: Java keeps no type for these at run time; as in Forge,
 * the event type is found when the listener is added (typetools), and a listener whose type cannot be found is refused.
 */
public class EventBus implements IEventBus, IEventExceptionHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(EventBus.class);

	private final String name;
	/** Named as the mod's EventBusExceptionLogger expects; it swaps this handler by reflection. */
	private IEventExceptionHandler exceptionHandler;
	private final List<Listener> listeners = new ArrayList<>();
	private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<Class<?>, Listener[]> byEventClass = new ConcurrentHashMap<>();
	private long added;

	public EventBus(String name) {
		this.name = name;
		this.exceptionHandler = this;
	}

	public String getName() {
		return name;
	}

	@Override
	public void register(Object target) {
		synchronized (this) {
			if (registered.contains(target))
				return;
		}
		List<Listener> found = new ArrayList<>();
		if (target instanceof Class<?> cls) {
			for (Method m : subscribeMethods(cls)) {
				if (!Modifier.isStatic(m.getModifiers())) {
					LOGGER.warn("[{}] {} is not static but {} was registered as a class; skipped", name, m, cls.getName());
					continue;
				}
				Listener l = methodListener(target, null, m);
				if (l != null)
					found.add(l);
			}
		} else {
			for (Method m : subscribeMethods(target.getClass())) {
				if (Modifier.isStatic(m.getModifiers())) {
					LOGGER.warn("[{}] {} is static but an instance of {} was registered; skipped", name, m, target.getClass().getName());
					continue;
				}
				Listener l = methodListener(target, target, m);
				if (l != null)
					found.add(l);
			}
		}
		synchronized (this) {
			if (!registered.add(target))
				return;
			add(found);
		}
	}

	/** The @SubscribeEvent methods of a class and its superclasses, any visibility, overridden ones once. */
	private static List<Method> subscribeMethods(Class<?> cls) {
		List<Method> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.isAnnotationPresent(SubscribeEvent.class))
					continue;
				StringBuilder sig = new StringBuilder(m.getName());
				for (Class<?> p : m.getParameterTypes())
					sig.append(',').append(p.getName());
				if (seen.add(sig.toString()))
					out.add(m);
			}
		}
		return out;
	}

	private Listener methodListener(Object owner, Object instance, Method m) {
		// A method that does not take exactly one Event is logged and skipped here, unlike Forge's
		// bus, which throws IllegalArgumentException and fails the registration.
		if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
			LOGGER.warn("[{}] {} has @SubscribeEvent but does not take exactly one Event; skipped", name, m);
			return null;
		}
		m.setAccessible(true);
		SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
		Type param = m.getGenericParameterTypes()[0];
		Consumer<Event> call = event -> {
			try {
				m.invoke(instance, event);
			} catch (InvocationTargetException e) {
				throw EventBus.<RuntimeException>sneaky(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		};
		return new Listener(owner, sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], genericFilter(param), call, m.toString());
	}

	/** For a parameter such as AttachCapabilitiesEvent<Entity>, the type Entity; null when any generic type fits. */
	private static Type genericFilter(Type param) {
		if (param instanceof ParameterizedType pt && pt.getRawType() instanceof Class<?> raw && GenericEvent.class.isAssignableFrom(raw)) {
			Type arg = pt.getActualTypeArguments()[0];
			if (arg instanceof WildcardType)
				return null;
			return arg instanceof ParameterizedType ap ? ap.getRawType() : arg;
		}
		return null;
	}

	@Override
	public <T extends Event> void addListener(Consumer<T> consumer) {
		addListener(EventPriority.NORMAL, false, consumer);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
		addListener(priority, false, consumer);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
		addConsumer(priority, receiveCanceled, consumerEventType(consumer.getClass()), null, consumer);
	}

	@Override
	public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
		addConsumer(priority, receiveCanceled, eventType, null, consumer);
	}

	@Override
	public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
		addConsumer(EventPriority.NORMAL, false, consumerEventType(consumer.getClass()), genericClassFilter, consumer);
	}

	@Override
	public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
		addConsumer(priority, receiveCanceled, eventType, genericClassFilter, consumer);
	}

	@SuppressWarnings("unchecked")
	private void addConsumer(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type generic, Consumer<?> consumer) {
		Consumer<Event> call = (Consumer<Event>) consumer;
		add(List.of(new Listener(consumer, priority, receiveCanceled, eventType, generic, call, String.valueOf(consumer))));
	}

	/** E of the Consumer<E>, a named class or a lambda or method reference, found as Forge finds it (typetools). */
	private static Class<?> consumerEventType(Class<?> cls) {
		Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, cls);
		if (type == TypeResolver.Unknown.class)
			throw new IllegalStateException("Cannot tell the event type of listener " + cls.getName() + ": give the type (addListener with a Class)");
		return type;
	}

	private synchronized void add(List<Listener> found) {
		for (Listener l : found) {
			l.order = added++;
			listeners.add(l);
		}
		listeners.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order));
		byEventClass.clear();
	}

	@Override
	public synchronized void unregister(Object object) {
		registered.remove(object);
		if (listeners.removeIf(l -> l.owner == object))
			byEventClass.clear();
	}

	@Override
	public boolean post(Event event) {
		Listener[] list = byEventClass.computeIfAbsent(event.getClass(), this::collect);
		Type generic = event instanceof GenericEvent<?> g ? g.getGenericType() : null;
		for (int i = 0; i < list.length; i++) {
			Listener l = list[i];
			if (event.isCanceled() && !l.receiveCanceled)
				continue;
			if (l.generic != null && !l.generic.equals(generic))
				continue;
			event.setPhase(l.priority);
			try {
				l.invoke(event);
			} catch (Throwable t) {
				exceptionHandler.handleException(this, event, list, i, t);
				throw EventBus.<RuntimeException>sneaky(t);
			}
		}
		return event.isCanceled();
	}

	private synchronized Listener[] collect(Class<?> eventClass) {
		List<Listener> out = new ArrayList<>();
		for (Listener l : listeners)
			if (l.eventType.isAssignableFrom(eventClass))
				out.add(l);
		return out.toArray(new Listener[0]);
	}

	@Override
	public void handleException(IEventBus bus, Event event, IEventListener[] list, int index, Throwable throwable) {
		LOGGER.error("[{}] Exception caught during firing event {} in listener {}", name, event.getClass().getName(), list[index], throwable);
	}

	@SuppressWarnings("unchecked")
	private static <X extends Throwable> X sneaky(Throwable t) throws X {
		throw (X) t;
	}

	@Override
	public String toString() {
		return "EventBus[" + name + "]";
	}

	private static final class Listener implements IEventListener {
		final Object owner;
		final EventPriority priority;
		final boolean receiveCanceled;
		final Class<?> eventType;
		final Type generic;
		final Consumer<Event> call;
		final String description;
		long order;

		Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> eventType, Type generic, Consumer<Event> call, String description) {
			this.owner = owner;
			this.priority = priority;
			this.receiveCanceled = receiveCanceled;
			this.eventType = eventType;
			this.generic = generic;
			this.call = call;
			this.description = description;
		}

		@Override
		public void invoke(Event event) {
			call.accept(event);
		}

		@Override
		public String toString() {
			return description;
		}
	}
}
