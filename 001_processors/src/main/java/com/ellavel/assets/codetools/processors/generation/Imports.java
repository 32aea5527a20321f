/*
 * Tracks which types a generated source file uses and decides how each is spelled in it: as a
 * simple name with an import line when one is needed, or fully qualified when another type already
 * holds its simple name. Every addImport variant returns the text to write, recursing through type
 * arguments, arrays and wildcards, while getType maps written names back to qualified ones through
 * the same name map. The first type to claim a simple name keeps it, so the order of addImport
 * calls decides which colliding type stays qualified.
 */
package com.ellavel.assets.codetools.processors.generation;

import com.ellavel.assets.codetools.processors.Utils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.lang.model.element.Element;
import javax.lang.model.type.TypeMirror;

public class Imports {

    private final SimpleType type;
    private final String pkg;
    /**
     * Qualified names that need an import line; the TreeSet makes write list them in alphabetical
     * order.
     */
    private final Set<String> types = new TreeSet<>();
    /**
     * Maps each simple name to the qualified name that owns it, including same-package and
     * java.lang types, which claim a name without an import line.
     */
    private final Map<String, String> namesToTypes = new HashMap<>();

    public Imports(SimpleType type, String pkg) {
        this.type = type;
        this.pkg = pkg;
        // Reserves the generated type's own simple name, so a different type with that simple name
        // is always written fully qualified.
        namesToTypes.put(type.getName(), type.getFullName());
    }

    public String getPackage() {
        return pkg;
    }
    
    public String addImport(Element typeEL) {
        // The element's toString is taken as the qualified name and its enclosing element as the
        // package.
        String type = typeEL.toString();

        if (isGenericType(type)) {
            return addGenericImport(type);
        }

        String typePkg = typeEL.getEnclosingElement().toString();
        String typeName = Utils.toString(typeEL.getSimpleName());
        return addImport(type, typePkg, typeName);
    }

    public String addImport(TypeMirror typeTM) {
        return addImport(typeTM.toString());
    }

    public String addImport(String type) {
        if (isGenericType(type)) {
            return addGenericImport(type);
        }

        return addImport0(type);
    }

    protected String addImport0(String type) {
        // An array imports its element type, e.g. "java.util.Date[]" gives "Date[]".
        if (type.endsWith("[]")) {
            return addImport0(type.substring(0, type.length() - 2)) + "[]";
        }
        // A wildcard imports its bound, e.g. "? extends java.lang.Number" gives "? extends Number".
        if (type.startsWith("? ")) {
            int boundIndex = type.indexOf(" ", 2) + 1;
            return type.substring(0, boundIndex) + addImport0(type.substring(boundIndex));
        }

        int index = type.lastIndexOf(".");
        // With no dot, as with primitives, type variables or a bare "?", the name comes back
        // unchanged and is not recorded.
        if (index < 0) {
            return type;
        }

        String typePkg = type.substring(0, index);
        String typeName = type.substring(index + 1, type.length());

        return addImport(type, typePkg, typeName);
    }

    public String addImport(String type, String typePkg, String typeName) {
        if (isGenericType(type)) {
            return addGenericImport(type);
        }

        // A repeat request for the type that already owns this simple name returns the simple name
        // again without adding a second import.
        if (type.equals(namesToTypes.get(typeName))) {
            return typeName;
        }

        // Simple name already taken by another type: keep the fully qualified name
        if (namesToTypes.containsKey(typeName)) {
            return type;
        }

        if (pkg.equals(typePkg)) {
            namesToTypes.put(typeName, type);
            return typeName;
        }

        // Same-package and java.lang types need no import line, but their simple names are taken
        // in namesToTypes.
        if (typePkg.equals("java.lang")) {
            namesToTypes.put(typeName, type);
            return typeName;
        }

        // Example with package "com.x": "java.util.Date" reaches this point, gets an import line
        // and returns "Date"; a later "java.sql.Date" then takes the taken-name branch and comes
        // back as "java.sql.Date".
        types.add(type);
        namesToTypes.put(typeName, type);

        return typeName;
    }

    public String getType(String typeName) {
        if (isGenericType(typeName)) {
            return getGenericType(typeName);
        } else {
            return getType0(typeName);
        }
    }

    /**
     * Names with no entry come back unchanged, including primitives and the qualified names
     * returned for a taken simple name.
     */
    protected String getType0(String typeName) {
        if (typeName.endsWith("[]")) {
            return getType0(typeName.substring(0, typeName.length() - 2)) + "[]";
        }

        String type = namesToTypes.get(typeName);
        return type == null ? typeName : type;
    }

    public String addGenericImport(String type) {
        StringBuilder sb = new StringBuilder();
        addGenericImport(sb, type);
        return sb.toString();
    }

    protected void addGenericImport(StringBuilder sb, String type) {
        // Everything before the first "<" is the base type and everything up to the final
        // character is the argument list, so the string must end with its matching ">".
        int index = type.indexOf("<");

        if (index < 0) {
            sb.append(addImport0(type));
        } else {
            String baseType = type.substring(0, index);
            String containedType = type.substring(index + 1, type.length() - 1);

            sb.append(addImport0(baseType));
            sb.append("<");

            // Example: "java.util.Map<java.lang.String, java.util.List<V>>" splits into
            // "java.lang.String" and "java.util.List<V>" and is written as "Map<String, List<V>>".
            List<String> typeArgs = splitTypeArgs(containedType);
            for (int i = 0; i < typeArgs.size(); i++) {
                sb.append(i == 0 ? "" : ", ");
                addGenericImport(sb, typeArgs.get(i));
            }

            sb.append(">");
        }
    }

    public String getGenericType(String typeName) {
        StringBuilder sb = new StringBuilder();
        getGenericType(sb, typeName);
        return sb.toString();
    }

    /**
     * Mirrors addGenericImport but resolves each written name back through namesToTypes.
     */
    public void getGenericType(StringBuilder sb, String typeName) {
        int index = typeName.indexOf("<");

        if (index < 0) {
            sb.append(getType0(typeName));
        } else {
            String baseTypeName = typeName.substring(0, index);
            String containedTypeName = typeName.substring(index + 1, typeName.length() - 1);

            sb.append(getType0(baseTypeName));
            sb.append("<");

            List<String> typeArgs = splitTypeArgs(containedTypeName);
            for (int i = 0; i < typeArgs.size(); i++) {
                sb.append(i == 0 ? "" : ", ");
                getGenericType(sb, typeArgs.get(i));
            }

            sb.append(">");
        }
    }

    /**
     * Writes only the package line, a blank line and the import lines, so every addImport call
     * must happen before this one for its import to appear.
     */
    public void write(Writer writer) throws IOException {
        writer.write("package ");
        writer.write(pkg);
        writer.write(";");
        writer.write("\n\n");

        for (String type : types) {
            writer.write("import ");
            writer.write(type);
            writer.write(";\n");
        }
    }

    /**
     * Splits type arguments at the commas outside angle brackets, e.g. "K, java.util.List<V>" gives
     * "K" and "java.util.List<V>".
     */
    protected List<String> splitTypeArgs(String typeArgs) {
        List<String> args = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < typeArgs.length(); i++) {
            char c = typeArgs.charAt(i);
            // Only a comma at depth zero ends an argument, so commas inside an argument's own
            // angle brackets stay with it.
            depth += c == '<' ? 1 : c == '>' ? -1 : 0;
            if (c == ',' && depth == 0) {
                args.add(typeArgs.substring(start, i).trim());
                start = i + 1;
            }
        }
        args.add(typeArgs.substring(start).trim());
        return args;
    }

    protected boolean isGenericType(String type) {
        return type.contains("<");
    }
}
