/*
 * Static entry point that forwards start, stop and status queries to one CoreSession created when
 * the class initializes, so every caller that sees this class shares that session's state.
 */
package neutron.core;

import java.lang.instrument.Instrumentation;
import java.util.function.Function;

import neutron.core.adapter.session.CoreSession;

public final class Core {
    private static final CoreSession session = new CoreSession();

    private Core() {
    }

    public static void start(Instrumentation inst, Class<?> minecraft, Function<byte[], Class<?>> defineClass) throws Exception {
        // Equivalent to the four-argument form with a null config path.
        start(inst, minecraft, defineClass, null);
    }

    public static void start(Instrumentation inst, Class<?> minecraft, Function<byte[], Class<?>> defineClass, String configPath) throws Exception {
        session.start(inst, minecraft, defineClass, configPath);
    }

    public static void stop() throws Exception {
        session.stop();
    }

    public static boolean isRunning() {
        return session.isRunning();
    }

    public static boolean isRollbackPending() {
        return session.isRollbackPending();
    }
}
