// Stand-in for Forge: Event, the base of every event posted on an IEventBus (cancel flag and result).
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Event {
	private boolean canceled;
	private Result result = Result.DEFAULT;
	private EventPriority eventPhase;

	public Event() {
	}

	/** True when this event's class (or a superclass) is marked {@link Cancelable}. */
	public boolean isCancelable() {
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass())
			if (c.isAnnotationPresent(Cancelable.class))
				return true;
		return false;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Any event may be canceled here; listeners without receiveCanceled then stop seeing it. */
	public void setCanceled(boolean cancel) {
		this.canceled = cancel;
	}

	/** True when this event's class (or a superclass) is marked {@link HasResult}. */
	public boolean hasResult() {
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass())
			if (c.isAnnotationPresent(HasResult.class))
				return true;
		return false;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result value) {
		this.result = value;
	}

	public EventPriority getPhase() {
		return eventPhase;
	}

	public void setPhase(EventPriority value) {
		this.eventPhase = value;
	}

	public enum Result {
		DENY, DEFAULT, ALLOW
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface HasResult {
	}
}
