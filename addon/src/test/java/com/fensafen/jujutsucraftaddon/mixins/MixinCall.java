/*
 * Lets tests run mixin handler methods by reflection against game objects from StandInGame. call
 * runs static handlers, or instance handlers on a newly constructed mixin object. callOn copies an
 * instance handler's bytecode into a static method of a freshly defined class and passes the
 * target where this was. Both unwrap exceptions thrown by the handler, so a test sees the
 * handler's own failure. The rest hands out the game, named players, the two mods' player-variable
 * capabilities, and game-rule setters that return the old value for restoring in finally.
 */
package com.fensafen.jujutsucraftaddon.mixins;

import com.fensafen.jujutsucraftaddon.network.JujutsucraftaddonModVariables;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.StandInGame;

/**
 * Calls a mixin handler as the applied mixin would (the stand-in game applies no mixins): a static handler directly, an
 * instance handler with the target object as "this"; and what the mixin tests share (players, variables, rules).
 */
final class MixinCall {
	/**
	 * Numbers each class callOn defines, giving every generated class a distinct name.
	 */
	private static final AtomicInteger APPLIED = new AtomicInteger();

	private MixinCall() {
	}

	static CallbackInfo ci() {
		// Cancellable, so handlers may cancel and tests can read isCancelled; the name is only a
		// label.
		return new CallbackInfo("execute", true);
	}

	static <R> CallbackInfoReturnable<R> cir() {
		return new CallbackInfoReturnable<>("execute", true);
	}

	/** Runs the mixin's handler method (static, or an instance handler that needs no "this") with the arguments. */
	static Object call(Class<?> mixin, String handler, Object... args) {
		// Matches on name and parameter count only. With two overloads of the same count,
		// whichever getDeclaredMethods lists first is used.
		Method m = find(mixin, handler, args.length);
		try {
			// An instance handler runs on a new mixin object from its no-argument constructor on
			// every call, so no state carries between calls. The result is the handler's return
			// value, or null for void.
			Object self = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : mixin.getDeclaredConstructor().newInstance();
			return m.invoke(self, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the handler's own exception reaches the test.
			throw rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs an instance handler on the target object, as it runs once merged into the target: the handler's code is
	 * copied into a static method whose first parameter takes the place of "this".
	 */
	static Object callOn(Class<?> mixin, String handler, Object target, Object... args) {
		ClassNode source = read(mixin);
		MethodNode original = null;
		// Keeps the last method with that name and argument count, since the loop does not stop at
		// the first match.
		for (MethodNode m : source.methods)
			if (m.name.equals(handler) && Type.getArgumentTypes(m.desc).length == args.length)
				original = m;
		if (original == null || (original.access & Opcodes.ACC_STATIC) != 0)
			throw new IllegalArgumentException("no instance handler " + handler + " in " + mixin.getName());
		Class<?> targetClass = target.getClass();
		// An anonymous target is typed by its nearest named superclass in the new descriptor.
		while (targetClass.isAnonymousClass())
			targetClass = targetClass.getSuperclass();
		String selfType = Type.getInternalName(targetClass);
		String name = "standin/applied/Applied" + APPLIED.incrementAndGet();
		ClassNode applied = new ClassNode();
		applied.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
		// The new descriptor puts the target type in front of the handler's parameters; for
		// example (La/Ctx;)V becomes (La/Target;La/Ctx;)V. Slot 0, which held this in the instance
		// method, now holds the target, so the copied instructions need no rewriting.
		MethodNode copy = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, handler, "(L" + selfType + ";" + original.desc.substring(1), null, null);
		original.accept(copy);
		copy.access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
		copy.desc = "(L" + selfType + ";" + original.desc.substring(1);
		// The local-variable table and the annotations describe the old parameter layout, so they
		// are dropped rather than left mismatched with the shifted parameters.
		copy.localVariables = null;
		copy.visibleAnnotations = null;
		copy.invisibleAnnotations = null;
		copy.visibleParameterAnnotations = null;
		copy.invisibleParameterAnnotations = null;
		// A handler that reaches fields or methods of its own mixin class is refused here with a
		// named error. Its copy runs with the target, not a mixin object, in slot 0.
		for (AbstractInsnNode insn : copy.instructions) {
			String owner = insn instanceof MethodInsnNode mi ? mi.owner : insn instanceof FieldInsnNode fi ? fi.owner : null;
			if (source.name.equals(owner))
				throw new IllegalArgumentException(handler + " uses members of its mixin class; it cannot run alone");
		}
		applied.methods.add(copy);
		ClassLoader parent = mixin.getClassLoader();
		// COMPUTE_FRAMES makes ASM load classes to find common superclasses. Returning the mixin's
		// loader lets it see the game classes the handler uses.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
			@Override
			protected ClassLoader getClassLoader() {
				return parent;
			}
		};
		applied.accept(writer);
		byte[] bytes = writer.toByteArray();
		// defineClass is protected, so a throwaway subclass exposes it. Each call gets its own
		// loader, with the mixin's loader as parent.
		Class<?> type = new ClassLoader(parent) {
			Class<?> define() {
				return defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
			}
		}.define();
		Object[] all = new Object[args.length + 1];
		// The target goes first, matching the parameter put in front.
		all[0] = target;
		System.arraycopy(args, 0, all, 1, args.length);
		// Matching by name is enough because the generated class declares only the one handler,
		// beside Object's methods.
		for (Method m : type.getMethods())
			if (m.getName().equals(handler)) {
				try {
					return m.invoke(null, all);
				} catch (InvocationTargetException e) {
					throw rethrow(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		throw new IllegalStateException("the applied handler was not made");
	}

	private static Method find(Class<?> mixin, String handler, int arity) {
		for (Method m : mixin.getDeclaredMethods())
			if (m.getName().equals(handler) && m.getParameterCount() == arity) {
				// Allows private handlers to be invoked.
				m.setAccessible(true);
				return m;
			}
		throw new IllegalArgumentException("no handler " + handler + "/" + arity + " in " + mixin.getName());
	}

	private static ClassNode read(Class<?> type) {
		try (InputStream in = type.getClassLoader().getResourceAsStream(Type.getInternalName(type) + ".class")) {
			ClassNode node = new ClassNode();
			// Frames are skipped on reading because the writer recomputes them.
			new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_FRAMES);
			return node;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw rethrow(...) and the
	 * compiler sees that branch end. Errors are thrown as they are; checked exceptions are
	 * wrapped.
	 */
	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException r)
			return r;
		if (t instanceof Error e)
			throw e;
		return new IllegalStateException(t);
	}

	// ---- the game ----

	static StandInGame game() {
		return StandInGame.start();
	}

	/** A player of its own for the test (joins once; a non-operator in survival). */
	static ServerPlayer player(String name) {
		return game().joinSecondPlayer(name);
	}

	static JujutsucraftModVariables.PlayerVariables jjc(Player p) {
		// A player without the capability gives null, and the caller's field access then fails.
		return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	static JujutsucraftaddonModVariables.PlayerVariables addon(Player p) {
		return p.getCapability(JujutsucraftaddonModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
	}

	/** Sets a boolean game rule of the overworld; returns the value it had. */
	static boolean rule(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
		GameRules.BooleanValue r = game().overworld().m_6106_().m_5470_().m_46170_(key);
		// The old value is read before setting so callers can restore it in a finally block.
		boolean old = r.m_46223_();
		r.m_46246_(value, game().server());
		return old;
	}

	/** Sets an integer game rule of the overworld; returns the value it had. */
	static int rule(GameRules.Key<GameRules.IntegerValue> key, int value) {
		GameRules.IntegerValue r = game().overworld().m_6106_().m_5470_().m_46170_(key);
		int old = r.m_46288_();
		r.m_151489_(value, game().server());
		return old;
	}
}
