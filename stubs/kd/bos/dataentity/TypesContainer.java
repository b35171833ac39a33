// Stand-in for the platform's type registry: classes by name.
package kd.bos.dataentity;

public class TypesContainer {
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
