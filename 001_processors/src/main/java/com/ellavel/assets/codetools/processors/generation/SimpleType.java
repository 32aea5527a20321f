/*
 * Models a generated class or interface: its modifiers, supertypes and methods, plus an Imports
 * instance that decides how every referenced type is spelled. Supertypes and method types pass
 * through that Imports as they are added. write emits the package and import lines first, then the
 * declaration and each method in the order added. All types must therefore be registered before
 * write or generate runs, or their import lines are absent. generate marks the processor for a
 * rebuild and writes the source to a file named after the type.
 */
package com.ellavel.assets.codetools.processors.generation;

import com.ellavel.assets.codetools.processors.CodeProcessor;
import com.ellavel.assets.codetools.processors.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeMirror;

public class SimpleType {

    private final CodeProcessor processor;
    private final Imports imports;
    private final List<Modifier> modifiers = new ArrayList<>();
    private final boolean iface;
    private final String name;
    private final String fullName;
    private final List<String> extendedTypes = new ArrayList<>();
    private final List<String> implementedTypes = new ArrayList<>();
    private final List<SimpleMethod> methods = new ArrayList<>();

    public SimpleType(CodeProcessor processor, String pkg, boolean iface, String name) {
        this.processor = processor;
        this.iface = iface;
        this.name = name;
        // The qualified name joins package and simple name with a dot; for example "com.x" and
        // "Foo" give "com.x.Foo".
        this.fullName = String.format("%s.%s", pkg, name);
        // Imports is created last because its constructor calls getName and getFullName, which
        // need name and fullName already assigned.
        this.imports = new Imports(this, pkg);
    }

    public CodeProcessor getProcessor() {
        return processor;
    }

    public String getPackage() {
        return imports.getPackage();
    }

    public Imports getImports() {
        return imports;
    }
    
    public void addModifier(Modifier modifier) {
        modifiers.add(modifier);
    }

    public boolean isIface() {
        return iface;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }
    
    public String addExtendedType(Element extendedTypeEL) {
        String extendedType = getImports().addImport(extendedTypeEL);
        extendedTypes.add(extendedType);
        return extendedType;
    }
    
    public String addExtendedType(TypeMirror extendedTypeTM) {
        String extendedType = getImports().addImport(extendedTypeTM);
        extendedTypes.add(extendedType);
        return extendedType;
    }
    
    public String addExtendedType(String extendedType) {
        extendedType = getImports().addImport(extendedType);
        extendedTypes.add(extendedType);
        return extendedType;
    }

    public String addImplementedType(Element implementedTypeEL) {
        String implementedType = getImports().addImport(implementedTypeEL);
        implementedTypes.add(implementedType);
        return implementedType;
    }
    
    public String addImplementedType(TypeMirror implementedTypeTM) {
        String implementedType = getImports().addImport(implementedTypeTM);
        implementedTypes.add(implementedType);
        return implementedType;
    }
    
    public String addImplementedType(String implementedType) {
        implementedType = getImports().addImport(implementedType);
        implementedTypes.add(implementedType);
        return implementedType;
    }

    public void addMethod(SimpleMethod method) {
        methods.add(method);
    }

    public void generate() throws IOException {
        processor.setRequiresRebuild();
        
        // The file location comes from the processor's Filer through Utils.getFile, using the
        // package and the type's simple name plus ".java".
        File file = Utils.getFile(processor.getFiler(), getPackage(), getName() + ".java");

        Writer writer = null;

        // The writer is handed to Utils.close in the finally block whether or not writing throws,
        // and is still null there if opening the file failed; the IOException itself propagates to
        // the caller.
        try {
            writer = new FileWriter(file);

            write(writer);
        } finally {
            Utils.close(writer);
        }
    }

    public void write(Writer writer) throws IOException {
        imports.write(writer);
        writer.write("\n");
        
        for (Modifier modifier : modifiers) {
            writer.write(modifier.toString().toLowerCase());
            writer.write(" ");
        }
        
        if (iface) {
            writer.write("interface ");
        } else {
            writer.write("class ");
        }

        writer.write(name);

        int extendedTypesSize = extendedTypes.size();

        // Several extended types are joined with commas, the form an interface's extends clause
        // takes.
        if (extendedTypesSize != 0) {
            writer.write(" extends ");

            writer.write(extendedTypes.get(0));

            for (int i = 1; i < extendedTypesSize; i++) {
                writer.write(", ");
                writer.write(extendedTypes.get(i));
            }
        }

        int implementedTypesSize = implementedTypes.size();

        if (implementedTypesSize != 0) {
            writer.write(" implements ");

            writer.write(implementedTypes.get(0));

            for (int i = 1; i < implementedTypesSize; i++) {
                writer.write(", ");
                writer.write(implementedTypes.get(i));
            }
        }

        // Each method writes its own leading newline and is indented by one Utils.ALIGN.
        writer.write(" { \n");

        for (SimpleMethod method : methods) {
            method.write(writer, Utils.ALIGN);
        }           

        writer.write("\n}\n");
    }
}
