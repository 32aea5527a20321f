/*
 * Models one method declaration of a generated type and writes it as source. Return, parameter and
 * thrown types go through the owning type's Imports, so the stored strings are already in their
 * written form; getFullReturnType and generateId map them back to qualified names. By default the
 * method is written without a body and ends in ";"; subclasses override hasBody and writeBody to
 * supply a body, and addCustomImports to register extra imports.
 */
package com.ellavel.assets.codetools.processors.generation;

import com.ellavel.assets.codetools.processors.Utils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeMirror;

public class SimpleMethod {

    private final SimpleType type;
    private final List<Modifier> modifiers = new ArrayList<>();
    private String returnType;
    private String name;
    private final List<SimpleMethodParam> params = new ArrayList<>();
    private String id;
    private final List<String> thrownTypes = new ArrayList<>();

    public SimpleMethod(SimpleType type) {
        this.type = type;
        // Runs during construction, before any subclass field initializers, so an override must
        // not rely on its own subclass's fields.
        addCustomImports();
    }

    public SimpleType getType() {
        return type;
    }

    public Imports getImports() {
        return type.getImports();
    }

    public void addModifier(Modifier modifier) {
        modifiers.add(modifier);
    }

    public void setReturnType(Element returnTypeEL) {
        returnType = getImports().addImport(returnTypeEL);
    }

    public void setReturnType(TypeMirror returnTypeTM) {
        returnType = getImports().addImport(returnTypeTM);
    }

    public void setReturnType(String returnType) {
        this.returnType = getImports().addImport(returnType);
    }

    public String getReturnType() {
        return returnType;
    }

    public String getFullReturnType() {
        // Converts the written return type back to its qualified name, for example "Date" to
        // "java.util.Date"; a fully qualified or unknown name is returned as stored.
        return getImports().getType(returnType);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addParam(SimpleMethodParam param) {
        params.add(param);
    }

    public List<SimpleMethodParam> getParams() {
        return params;
    }

    /**
     * The name and all params must be set first, because the id is built from them once and is not
     * updated when they change later.
     */
    public void generateId() {
        int paramsSize = params.size();

        if (paramsSize == 0) {
            id = name;
            return;
        }

        // Example: name "put" with params of types "String" and "int" gives
        // "put-java.lang.String,int", since java.lang types are mapped and primitives pass
        // unchanged; with no params the id is just the name.
        StringBuilder sb = new StringBuilder(name);
        sb.append("-");
        sb.append(params.get(0).getFullType());

        for (int i = 1; i < paramsSize; i++) {
            sb.append(",");
            sb.append(params.get(i).getFullType());
        }

        id = sb.toString();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String addThrownType(Element thrownTypeEL) {
        String thrownType = getImports().addImport(thrownTypeEL);
        thrownTypes.add(thrownType);
        return thrownType;
    }

    public String addThrownType(TypeMirror thrownTypeTM) {
        String thrownType = getImports().addImport(thrownTypeTM);
        thrownTypes.add(thrownType);
        return thrownType;
    }

    public String addThrownType(String thrownType) {
        thrownType = getImports().addImport(thrownType);
        thrownTypes.add(thrownType);
        return thrownType;
    }

    public void write(Writer writer, String align) throws IOException {
        writer.write("\n");
        
        writer.write(align);
        
        for (Modifier modifier : modifiers) {
            writer.write(modifier.toString().toLowerCase());
            writer.write(" ");
        }

        // When no return type has been set, none is written, the form a constructor declaration
        // takes.
        if (returnType != null) {
            writer.write(returnType);
            writer.write(" ");
        }

        writer.write(name);
        writer.write("(");

        int paramsSize = params.size();

        if (paramsSize != 0) {
            params.get(0).write(writer);

            for (int i = 1; i < paramsSize; i++) {
                writer.write(", ");
                params.get(i).write(writer);
            }
        }

        writer.write(")");

        int thrownTypesSize = thrownTypes.size();

        if (thrownTypesSize != 0) {
            writer.write(" throws ");

            writer.write(thrownTypes.get(0));

            for (int i = 1; i < thrownTypesSize; i++) {
                writer.write(", ");
                writer.write(thrownTypes.get(i));
            }
        }

        // The body is indented one Utils.ALIGN step deeper than the signature, and the closing
        // brace goes back to the signature's indentation.
        if (hasBody()) {
            writer.write(" {\n");

            writeBody(writer, align + Utils.ALIGN);

            writer.write("\n");
            
            writer.write(align);
            
            writer.write("}\n");

        } else {
            writer.write(";\n");
        }
    }

    protected void addCustomImports() {
    }

    protected boolean hasBody() {
        return false;
    }

    protected void writeBody(Writer writer, String align) throws IOException {
        throw new UnsupportedOperationException("Need to be implemented");
    }
}
