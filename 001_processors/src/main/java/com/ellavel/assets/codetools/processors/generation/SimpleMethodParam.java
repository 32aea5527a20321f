/*
 * Models one parameter of a generated method; its type is registered through the owning type's
 * Imports and stored in written form, and getFullType maps it back to the qualified name used in
 * method ids.
 */
package com.ellavel.assets.codetools.processors.generation;

import com.ellavel.assets.codetools.processors.Utils;

import java.io.IOException;
import java.io.Writer;

import javax.lang.model.element.Element;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;

public class SimpleMethodParam {

    private final SimpleMethod method;
    private String type;
    private String name;

    public SimpleMethodParam(SimpleMethod method) {
        this.method = method;
    }

    public SimpleMethod getMethod() {
        return method;
    }

    public Imports getImports() {
        return method.getImports();
    }

    public void setType(Element typeEL) {
        type = getImports().addImport(typeEL);
    }

    public void setType(TypeMirror typeTM) {
        type = getImports().addImport(typeTM);
    }

    public void setType(String type) {
        this.type = getImports().addImport(type);
    }

    public String getType() {
        return type;
    }

    public String getFullType() {
        return getImports().getType(type);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void set(VariableElement paramEL) {
        // Takes both the type and the simple name from a parameter element, so this one call
        // replaces setType and setName.
        setType(paramEL.asType());
        name = Utils.toString(paramEL.getSimpleName());
    }

    public void write(Writer writer) throws IOException {
        // Type and name must both be set before writing; the output is just "type name", with no
        // modifiers.
        writer.write(type);
        writer.write(" ");
        writer.write(name);
    }
}
