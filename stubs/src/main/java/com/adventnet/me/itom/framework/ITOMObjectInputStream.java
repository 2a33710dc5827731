// Stand-in for the maker's filtering object stream: reads only the classes (or packages) named with setClassName,
// plain java.lang value types, java.util and java.math classes, and arrays of these or of primitives.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ITOMObjectInputStream extends ObjectInputStream {

    private static final List<String> LANG_TYPES = Arrays.asList("java.lang.String", "java.lang.Boolean",
            "java.lang.Character", "java.lang.Number", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
            "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Enum");

    private final Set<String> allowed = new HashSet<>();

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    /** Each entry is a class name, or a package name allowing the classes of that package and its subpackages. */
    public void setClassName(String[] classNamesOrPackagePrefixes) {
        allowed.addAll(Arrays.asList(classNamesOrPackagePrefixes));
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!isAllowed(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class not allowed to be deserialized");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("proxy classes are not allowed to be deserialized");
    }

    private boolean isAllowed(String name) {
        if (allowed.contains(name)) {
            return true;
        }
        if (name.startsWith("[")) {
            String component = name.replaceFirst("^\\[+", "");
            if (!component.startsWith("L")) {
                return true; // primitive component
            }
            return isAllowed(component.substring(1, component.length() - 1));
        }
        for (String prefix : allowed) {
            if (name.startsWith(prefix + ".")) {
                return true;
            }
        }
        if (LANG_TYPES.contains(name)) {
            return true;
        }
        return isDirectlyIn(name, "java.util.") || isDirectlyIn(name, "java.math.");
    }

    private static boolean isDirectlyIn(String name, String packagePrefix) {
        return name.startsWith(packagePrefix) && name.indexOf('.', packagePrefix.length()) < 0;
    }
}
