package com.telrinia.softtoken.ezid.http.e;

/**
 * Looks up the app core's classes by name for the screens, which reach the core only by
 * reflection.
 */
public final class ReflectionBridge {

    private ReflectionBridge() {
    }

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public static Class<?> classForName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public static Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
