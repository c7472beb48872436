/*
 * Calls a method found by reflection and reports its failure as the method's own exception.
 * cause turns a failure taken from an InvocationTargetException, an ExecutionException or a
 * rollback into something a "throws Exception" method can rethrow: Errors are thrown at once,
 * Exceptions come back unchanged, and any other Throwable is wrapped.
 */
package neutron.core.adapter.session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflective calls whose failures keep their original type. */
final class Bindings {
    private Bindings() {}

    static Object invoke(Method method, Object receiver, Object... arguments) throws Exception {
        try {
            return method.invoke(receiver, arguments);
        } catch (InvocationTargetException failure) {
            throw cause(failure.getCause());
        }
    }

    /** Throws an Error; returns an Exception for the caller to throw. */
    static Exception cause(Throwable failure) {
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof Exception) return (Exception) failure;
        return new Exception(failure);
    }
}
