package com.fensafen.jujutsucraftaddon.util;

import com.fensafen.jujutsucraftaddon.JujutsucraftaddonMod;

import java.lang.reflect.Field;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventExceptionHandler;
import net.minecraftforge.eventbus.api.IEventListener;

/**
 * Replaces the exception handler of {@code MinecraftForge.EVENT_BUS} with one that
 * logs the throwing listener, the event and the full stacktrace at ERROR level.
 *
 * <p>Installation: {@link #install()} swaps the handler field of the bus via reflection.
 * If that fails, the Forge default handler stays active.
 */
public final class EventBusExceptionLogger implements

IEventExceptionHandler {

	private EventBusExceptionLogger() {
	}

	/** Idempotent. Safe to call multiple times - only installs once. */
	public static void install() {
		try {
			IEventBus bus = MinecraftForge.EVENT_BUS;
			// getDeclaredField looks only at the bus's concrete class, not its superclasses. If
			// the field is absent, the catch below keeps the Forge handler.
			Field handlerField = bus.getClass().getDeclaredField("exceptionHandler");
			handlerField.setAccessible(true);
			Object current = handlerField.get(bus);
			// Stops a second install from wrapping or replacing an existing logger.
			if (current instanceof EventBusExceptionLogger)
				return; // already installed
			handlerField.set(bus, new EventBusExceptionLogger());
			JujutsucraftaddonMod.LOGGER.info(
					"[JJKUR] EventBus exception logger installed - listener exceptions will now be logged with their real stacktrace.");
		} catch (Throwable t) {
			JujutsucraftaddonMod.LOGGER.error(
					"[JJKUR] Could not install EventBus exception logger - Forge default handler stays active.", t);
		}
	}

	@Override
	public void handleException(IEventBus bus, Event event, IEventListener[] listeners, int index, Throwable throwable) {
		try {
			String eventName = event == null ? "<null>" : event.getClass().getName();
			String culprit = "<unknown>";
			// Bounds are checked because index comes from the bus and listeners may be null. The
			// total is printed as -1 in that case.
			if (listeners != null && index >= 0 && index < listeners.length && listeners[index] != null) {
				IEventListener listener = listeners[index];
				// The listener's toString may throw. The outer catch absorbs that.
				culprit = String.valueOf(listener) + " [" + listener.getClass().getName() + "]";
			}
			JujutsucraftaddonMod.LOGGER.error(
					"[EventBus diagnostics, reported by JJKUR] A Forge event listener threw an exception. "
							+ "The culprit is the listener below - it can belong to ANY mod, not necessarily JJKUR. "
							+ "listener=" + culprit + " event=" + eventName + " listenerIndex=" + index
							+ "/" + (listeners == null ? -1 : listeners.length),
					throwable);
		} catch (Throwable ignored) {
			// The handler itself must never throw.
		}
	}
}
