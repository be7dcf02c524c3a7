package beldetia.agent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Provides the object size measurement available in this JVM: an estimate
 * that walks the object graph by reflection, assuming 8 byte references and
 * 16 byte object headers. Objects whose fields cannot be read (those of
 * closed modules) count with their header only.
 */
public class SizeInfoFactory {

    private static final int HEADER = 16;
    private static final int REFERENCE = 8;

    /**
     * Returns the best size measurement available.
     */
    public ObjectSizeInfo getBestImplementationUCanget() {
        return new ObjectSizeInfo() {
            public long deepSizeOf(Object o) {
                return estimate(o);
            }
        };
    }

    static long estimate(Object root) {
        if (root == null) {
            return 0;
        }
        Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
        Deque<Object> todo = new ArrayDeque<Object>();
        todo.push(root);
        long total = 0;
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            if (seen.put(o, Boolean.TRUE) != null) {
                continue;
            }
            Class<?> c = o.getClass();
            if (c.isArray()) {
                int n = Array.getLength(o);
                Class<?> t = c.getComponentType();
                total += align(HEADER + (long) n * primitiveSize(t));
                if (!t.isPrimitive()) {
                    for (int i = 0; i < n; i++) {
                        Object e = Array.get(o, i);
                        if (e != null) {
                            todo.push(e);
                        }
                    }
                }
                continue;
            }
            long size = HEADER;
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    size += primitiveSize(f.getType());
                    if (f.getType().isPrimitive() || f.isAnnotationPresent(NoSize.class)) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        Object v = f.get(o);
                        if (v != null) {
                            todo.push(v);
                        }
                    } catch (RuntimeException e) {
                        // closed module: the referenced object is not counted
                    } catch (IllegalAccessException e) {
                        // not readable: the referenced object is not counted
                    }
                }
            }
            total += align(size);
        }
        return total;
    }

    private static long align(long size) {
        return (size + 7) / 8 * 8;
    }

    private static int primitiveSize(Class<?> t) {
        if (t == long.class || t == double.class) {
            return 8;
        } else if (t == int.class || t == float.class) {
            return 4;
        } else if (t == short.class || t == char.class) {
            return 2;
        } else if (t == byte.class || t == boolean.class) {
            return 1;
        }
        return REFERENCE;
    }
}
