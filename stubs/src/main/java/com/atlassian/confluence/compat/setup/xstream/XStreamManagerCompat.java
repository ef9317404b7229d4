/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.compat.setup.xstream;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns objects into XML and back from their fields, as XStream does: the root element names the
 * class, each non-transient field is an element, a value whose class is not its field's type says
 * its class, and objects are read back without running their constructors, then readResolve.
 */
public class XStreamManagerCompat {
    private static final Map<Class<?>, String> ALIASES = Map.ofEntries(
            Map.entry(String.class, "string"), Map.entry(Integer.class, "int"), Map.entry(Long.class, "long"),
            Map.entry(Boolean.class, "boolean"), Map.entry(Double.class, "double"), Map.entry(Float.class, "float"),
            Map.entry(Short.class, "short"), Map.entry(Byte.class, "byte"), Map.entry(Character.class, "char"),
            Map.entry(ArrayList.class, "list"), Map.entry(HashSet.class, "set"));

    public String toXML(Object object) {
        StringBuilder xml = new StringBuilder();
        write(xml, object == null ? "null" : alias(object.getClass()), null, object, "");
        return xml.toString();
    }

    public Object fromXML(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return read(root, null);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read XML: " + e.getMessage(), e);
        }
    }

    private void write(StringBuilder xml, String name, Class<?> declared, Object value, String indent) {
        xml.append(indent).append('<').append(name);
        if (value == null) {
            xml.append("/>\n");
            return;
        }
        Class<?> type = value.getClass();
        if (declared != null && !declared.isPrimitive() && declared != type) {
            xml.append(" class=\"").append(type.getName()).append('"');
        }
        xml.append('>');
        if (isSimple(type)) {
            xml.append(escape(value instanceof Enum ? ((Enum<?>) value).name() : value.toString()));
        } else if (value instanceof Collection) {
            xml.append('\n');
            for (Object item : (Collection<?>) value) {
                write(xml, item == null ? "null" : alias(item.getClass()), null, item, indent + "  ");
            }
            xml.append(indent);
        } else {
            xml.append('\n');
            for (Field field : fields(type)) {
                Object fieldValue = get(field, value);
                if (fieldValue != null) {
                    write(xml, field.getName(), field.getType(), fieldValue, indent + "  ");
                }
            }
            xml.append(indent);
        }
        xml.append("</").append(name).append(">\n");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object read(Element element, Class<?> declared) throws ReflectiveOperationException {
        if (element.getTagName().equals("null")) {
            return null;
        }
        Class<?> type = element.hasAttribute("class") ? load(element.getAttribute("class"))
                : declared != null ? declared : type(element.getTagName());
        if (isSimple(type)) {
            return simple(type, element.getTextContent());
        }
        List<Element> children = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        if (Collection.class.isAssignableFrom(type)) {
            Collection collection = (Collection) type.getDeclaredConstructor().newInstance();
            for (Element child : children) {
                collection.add(read(child, null));
            }
            return collection;
        }
        Object object = allocate(type);
        List<Field> fields = fields(type);
        for (Element child : children) {
            Field field = fields.stream().filter(f -> f.getName().equals(child.getTagName())).findFirst()
                    .orElseThrow(() -> new NoSuchFieldException(type.getName() + "." + child.getTagName()));
            field.set(object, read(child, field.getType()));
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method readResolve = c.getDeclaredMethod("readResolve");
                readResolve.setAccessible(true);
                return readResolve.invoke(object);
            } catch (NoSuchMethodException e) {
                // not declared here; look in the superclass
            }
        }
        return object;
    }

    /** Makes an instance without running the class's own constructors. */
    private static Object allocate(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(type, Object.class.getDeclaredConstructor());
        return constructor.newInstance();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || ALIASES.containsKey(type) && !Collection.class.isAssignableFrom(type) || type.isEnum();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object simple(Class<?> type, String text) {
        if (type == String.class) return text;
        if (type == Integer.class || type == int.class) return Integer.valueOf(text.trim());
        if (type == Long.class || type == long.class) return Long.valueOf(text.trim());
        if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(text.trim());
        if (type == Double.class || type == double.class) return Double.valueOf(text.trim());
        if (type == Float.class || type == float.class) return Float.valueOf(text.trim());
        if (type == Short.class || type == short.class) return Short.valueOf(text.trim());
        if (type == Byte.class || type == byte.class) return Byte.valueOf(text.trim());
        if (type == Character.class || type == char.class) return text.charAt(0);
        return Enum.valueOf((Class<Enum>) type, text.trim());
    }

    /** The element name of a class: its alias, else its name with '$' as '-'. */
    private static String alias(Class<?> type) {
        String alias = ALIASES.get(type);
        return alias != null ? alias : type.getName().replace('$', '-');
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        for (Map.Entry<Class<?>, String> alias : ALIASES.entrySet()) {
            if (alias.getValue().equals(name)) {
                return alias.getKey();
            }
        }
        return load(name.replace('-', '$'));
    }

    /** Loads a class through the thread's class loader, which sees the plug-in's classes. */
    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(name, false, loader != null ? loader : XStreamManagerCompat.class.getClassLoader());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
