package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's service dispatcher: calls another app's service through its
 * stand-in class {@code standin.<appId>.<serviceName>} (under stubs/standin/), using the public
 * method of that name taking that many arguments, static or on a new instance. A service with no
 * stand-in is not available.
 */
public class DispatchServiceHelper {

    private static final String STANDIN_PACKAGE = "standin";

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        // cloudId is ignored here, so only appId and serviceName choose the class, while the
        // platform also uses the cloud to find the service.
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeService(String factoryName, String appId, String serviceName, String methodName,
            Object... args) {
        // factoryName is ignored here, while the platform uses it to pick the service factory.
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        String className = STANDIN_PACKAGE + "." + appId + "." + serviceName;
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw unavailable(className, methodName, params.length);
        }
        Method method = find(clazz, methodName, params);
        if (method == null) {
            throw unavailable(className, methodName, params.length);
        }
        try {
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                target = clazz.getDeclaredConstructor().newInstance();
            }
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("ServiceFailed", "service %s.%s failed: %s"),
                    className, methodName, cause);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("ServiceNotAvailable", "service %s.%s is not available: %s"),
                    className, methodName, e);
        }
    }

    /** The public method of that name and arity whose parameters accept the arguments. */
    private static Method find(Class<?> clazz, String methodName, Object[] params) {
        Method byArity = null;
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterTypes().length != params.length) {
                continue;
            }
            if (accepts(m.getParameterTypes(), params)) {
                return m;
            }
            if (byArity == null) {
                byArity = m;
            }
        }
        return byArity;
    }

    private static boolean accepts(Class<?>[] types, Object[] params) {
        for (int i = 0; i < types.length; i++) {
            Object p = params[i];
            Class<?> t = types[i];
            if (p == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (!box(t).isInstance(p)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static KDException unavailable(String className, String methodName, int arity) {
        return new KDException(new ErrorCode("ServiceNotAvailable", "service %s.%s (%s arguments) is not available"),
                className, methodName, arity);
    }
}
