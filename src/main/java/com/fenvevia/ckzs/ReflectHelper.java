/*
 * A singleton of reflection helpers that find a method by name, either with no arguments or with
 * given parameter types. Each lookup tries the public lookup first and then falls back to declared
 * members. Callers then invoke the method: invokeMethod propagates failures as exceptions, while
 * setDeviceProp and tryInvokeAny turn any failure into false.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class ReflectHelper {

    public static final ReflectHelper INSTANCE = new ReflectHelper();

    private ReflectHelper() {
    }

    public final Method findMethod(Class<?> clazz, String name) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(name, "name");
        try {
            // getMethod finds public methods, including inherited ones. The fallback scans only
            // this class's own declared methods, not its superclasses, and makes the first
            // zero-argument match accessible.
            return clazz.getMethod(name, new Class[0]);
        } catch (NoSuchMethodException ignored) {
            Method[] declaredMethods = clazz.getDeclaredMethods();
            for (Method it : declaredMethods) {
                if (it.getName().equals(name) && it.getParameterCount() == 0) {
                    it.setAccessible(true);
                    return it;
                }
            }
            return null;
        }
    }

    public final Method findMethodWithParams(Class<?> clazz, String name, Class<?>... paramTypes) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(paramTypes, "paramTypes");
        try {
            return clazz.getMethod(name, Arrays.copyOf(paramTypes, paramTypes.length));
        } catch (NoSuchMethodException ignored) {
            Class<?> cls = clazz;
            // Walks from the class up through each superclass to Object, so non-public methods
            // declared higher up are found. The result is not made accessible here, and null means
            // no class in the chain declares it.
            while (cls != null) {
                try {
                    return cls.getDeclaredMethod(name, Arrays.copyOf(paramTypes, paramTypes.length));
                } catch (Exception e) {
                    cls = cls.getSuperclass();
                }
            }
            return null;
        }
    }

    public final Object invokeMethod(Object target, String methodName) throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(methodName, "methodName");
        // Looks up on the runtime class, so a subclass override is the one found.
        Method findMethod = findMethod(target.getClass(), methodName);
        if (findMethod == null) {
            // A missing method is thrown rather than returned as null. Exceptions from the call
            // itself propagate, with the target's own wrapped in InvocationTargetException.
            throw new NoSuchMethodException(methodName);
        }
        // A void method or a null result gives null.
        return findMethod.invoke(target, new Object[0]);
    }

    public final boolean setDeviceProp(Object deviceObj, String methodName, int value) {
        Intrinsics.checkNotNullParameter(methodName, "methodName");
        if (deviceObj == null) {
            return false;
        }
        Class<?> cls = deviceObj.getClass();
        Class[] paramTypes = new Class[1];
        // Matches only a primitive int parameter; a method declared with Integer is not found.
        paramTypes[0] = Integer.TYPE;
        Method findMethodWithParams = findMethodWithParams(cls, methodName, paramTypes);
        if (findMethodWithParams == null) {
            return false;
        }
        findMethodWithParams.setAccessible(true);
        try {
            // The boxed value is unboxed by invoke. Any failure, including an exception thrown
            // inside the setter, yields false.
            findMethodWithParams.invoke(deviceObj, Integer.valueOf(value));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final boolean tryInvokeAny(Object target, List<String> methodNames, Object arg) {
        Intrinsics.checkNotNullParameter(methodNames, "methodNames");
        Intrinsics.checkNotNullParameter(arg, "arg");
        if (target == null) {
            return false;
        }
        for (String name : methodNames) {
            try {
                // getMethod needs an exact public parameter match on arg's runtime class. For
                // example, an Integer arg does not match m(int) or m(Number). The first name that
                // invokes without throwing wins, and later names are not tried.
                java.lang.reflect.Method method = target.getClass().getMethod(name, arg.getClass());
                method.invoke(target, arg);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }
}
