/*
 * Java agent entry of the core jar (its Premain-Class). premain watches class definitions for the
 * game's client class, under any of the owner names the release identification knows, and a start
 * thread then calls Core.start with it, off the game's thread. The define function given to the
 * core defines classes in the client's class loader. A shutdown hook calls Core.stop at exit and,
 * while a client resource retirement is pending, waits for it and tries again.
 */
package neutron.boot;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import neutron.core.Core;

/** Starts the core once the game's client class is loaded and stops it when the JVM exits. */
public final class Agent {
  /** Client owner names of every namespace in ClientSchema, in internal form. */
  private static final Set<String> CLIENTS = new HashSet<>(Arrays.asList(
      "ave", "net/minecraft/client/Minecraft", "enn", "flk", "gfj", "net/minecraft/class_310"));

  private Agent() {}

  /** @param config the agent argument: an explicit config path, or null for the default. */
  public static void premain(String config, Instrumentation inst) {
    AtomicBoolean seen = new AtomicBoolean();
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
          ProtectionDomain domain, byte[] bytes) {
        if (redefined == null && CLIENTS.contains(name) && seen.compareAndSet(false, true)) {
          ClassFileTransformer watch = this;
          // The class is still being defined here, so the start thread looks it up by name; that
          // lookup waits until this definition is finished.
          Thread start = new Thread(() -> {
            inst.removeTransformer(watch);
            start(inst, loader, name.replace('/', '.'), config);
          }, "Neutron start");
          start.setDaemon(true);
          start.start();
        }
        return null;
      }
    });
  }

  private static void start(Instrumentation inst, ClassLoader loader, String name, String config) {
    try {
      Class<?> client = Class.forName(name, false, loader);
      Runtime.getRuntime().addShutdownHook(new Thread(Agent::stop, "Neutron stop"));
      Core.start(inst, client, bytes -> define(inst, loader, bytes), config);
    } catch (Exception | LinkageError failure) {
      System.err.println("[Neutron] Start failed: " + failure);
      failure.printStackTrace();
    }
  }

  /** Defines a class in the client's loader, opening ClassLoader.defineClass to this module first. */
  private static Class<?> define(Instrumentation inst, ClassLoader loader, byte[] bytes) {
    try {
      inst.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
          Map.of("java.lang", Set.of(Agent.class.getModule())), Set.of(), Map.of());
      Method define = ClassLoader.class.getDeclaredMethod(
          "defineClass", String.class, byte[].class, int.class, int.class);
      define.setAccessible(true);
      return (Class<?>) define.invoke(loader, null, bytes, 0, bytes.length);
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException("Cannot define a game class", failure);
    }
  }

  private static void stop() {
    while (true) {
      try {
        Core.stop();
        return;
      } catch (RetirementPending pending) {
        try {
          pending.retirement.get();
        } catch (ExecutionException retryAnyway) {
          // The next stop prepares the retirement again.
        } catch (InterruptedException interrupted) {
          return;
        }
      } catch (Exception failure) {
        System.err.println("[Neutron] Stop failed: " + failure);
        failure.printStackTrace();
        return;
      }
    }
  }
}
