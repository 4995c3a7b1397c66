/*
 * Turns an arbitrary bone object into a Vec3 purely by reflection. resolveWorldPosition asks the
 * bone for a vector through a no-argument method, then reads x, y and z from it by method or
 * public field; any missing piece yields null rather than an exception.
 */
package com.brirerio.mod.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.phys.Vec3;

/**
 * Reads a bone's world-position anchor by reflection, returning null when no suitable accessor is found.
 */
public final class GeoBoneAnchorResolver {

    private GeoBoneAnchorResolver() {}

    public static Vec3 resolveWorldPosition(Object bone) {
        if (bone == null) {
            return null;
        }

        // Model position is a fallback, used only when world position is absent, fails or returns
        // null.
        Object vector = invokeNoArgs(bone, "getWorldPosition");
        if (vector == null) {
            vector = invokeNoArgs(bone, "getModelPosition");
        }
        if (vector == null) {
            return null;
        }

        Double x = component(vector, "x", "x");
        Double y = component(vector, "y", "y");
        Double z = component(vector, "z", "z");
        // A vector lacking any axis gives null, never a partial Vec3.
        if (x == null || y == null || z == null) {
            return null;
        }
        return new Vec3(x.doubleValue(), y.doubleValue(), z.doubleValue());
    }

    private static Object invokeNoArgs(Object target, String name) {
        try {
            // getMethod finds public methods only, inherited ones included.
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Double component(Object vector, String methodName, String fieldName) {
        Object byMethod = invokeNoArgs(vector, methodName);
        // An accessor x() returning Float 1.5f beats a field and becomes 1.5.
        if (byMethod instanceof Number number) {
            return number.doubleValue();
        }

        try {
            Field field = vector.getClass().getField(fieldName);
            field.setAccessible(true);
            Object value = field.get(vector);
            return value instanceof Number number ? number.doubleValue() : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
