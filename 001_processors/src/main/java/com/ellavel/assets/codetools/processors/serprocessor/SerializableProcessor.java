/*
 * Checks each class assignable to java.io.Serializable for a static final serialVersionUID equal
 * to 1, and rewrites the class's source file when the field is absent or has another value.
 * process finds the field. injectSerialVersionUID then builds a temp copy: writeTillClassBody
 * copies up to the body's opening brace, the new declaration is written, removeOldSerialVersionUID
 * drops the old declaration line if there is one, and the rest is copied. The temp file is copied
 * over the source, and the manager is told a rebuild is needed. init must run before process
 * because it sets serializableTM.
 */
package com.ellavel.assets.codetools.processors.serprocessor;

import com.ellavel.assets.codetools.processors.CodeProcessor;
import com.ellavel.assets.codetools.processors.ProcessorsManager;
import com.ellavel.assets.codetools.processors.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

public class SerializableProcessor extends CodeProcessor {
	
	/**
	 * Resolved once in init; process uses it for the assignability check.
	 */
	private TypeMirror serializableTM;
	
	public SerializableProcessor() {
		super();
	}

	@Override
	public void init(
			ProcessorsManager manager,
			ProcessingEnvironment processingEnv,
			String args) throws Exception {
		super.init(manager, processingEnv, args);
		
		serializableTM = getElementUtils().getTypeElement("java.io.Serializable").asType();
	}
	
	@Override
	public void process(Element element, RoundEnvironment roundEnv) {
		if(!isClass(element))
			return;
		
		TypeMirror elementTM = element.asType();
		if(!getTypeUtils().isAssignable(elementTM, serializableTM))
			return;
		
		List<? extends Element> elements = element.getEnclosedElements();
        List<VariableElement> fields = ElementFilter.fieldsIn(elements);
        // found becomes true only for a value of exactly 1. versionField holds a matching field
        // with any other value and stays null when there is none. For example, serialVersionUID =
        // 42L leaves found false and versionField set, so the declaration is replaced.
        boolean found = false;
        Element versionField = null;
        for(VariableElement field : fields) {
        	String fieldName = Utils.toString(field.getSimpleName());
        	Set<Modifier> modifiers = field.getModifiers();
        	// Only a static final field named serialVersionUID counts, whatever its access; any other
        	// field is skipped.
        	if(fieldName == null || !fieldName.equals("serialVersionUID") || !isStatic(modifiers) || !isFinal(modifiers))
				continue;
        	long version = (Long) field.getConstantValue();
        	if(version == 1)
        		found = true;
        	else
        		versionField = field;
    		// Only the first matching field is examined.
    		break;
        }
        if(!found) {
    		// Set before the rewrite is attempted, so a rebuild is requested even if the rewrite
    		// then fails.
    		getManager().setRequiresRebuild();
    		File newFile = null;
        	try {
        		// The path comes from the qualified type name, without type arguments. For example,
        		// a.b.Foo<T> gives a/b/Foo.java.
        		String fileName = getTypeUtils().erasure(elementTM).toString().replace(".", "/") + ".java";
        		File oldFile = Utils.getFile(getFiler(), "", fileName);
    			newFile = File.createTempFile("serchecker-", ".java");
    			// removeOld is true only when an existing declaration must be dropped.
    			injectSerialVersionUID(oldFile, newFile, versionField != null);
    			Utils.copy(newFile, oldFile);
    			if(versionField == null)
    				getMessager().printMessage(Diagnostic.Kind.WARNING, "SerializableChecker::serialVersionUID injected", element);
    			else
    				getMessager().printMessage(Diagnostic.Kind.WARNING, "SerializableChecker::serialVersionUID changed", versionField);
        	} catch(Exception e) {
        		// A failed injection is reported as an error, while a failed change is only a
        		// warning because the class still declares a value.
        		if(versionField == null)
        			getMessager().printMessage(Diagnostic.Kind.ERROR, Utils.getStackTrace("SerializableChecker::Cannot inject serialVersionUID", e), element);
        		else
        			getMessager().printMessage(Diagnostic.Kind.WARNING, Utils.getStackTrace("SerializableChecker::Cannot change serialVersionUID", e), versionField);
    		} finally {
    			// Runs on both success and failure, so the temp file never outlives the call.
    			if(newFile != null)
    				newFile.delete();
    		}
        }
	}
	
	private void injectSerialVersionUID(File srcFile, File tempFile, boolean removeOld) throws Exception {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			reader = new BufferedReader(new FileReader(srcFile));
			writer = new BufferedWriter(new FileWriter(tempFile));
			// The new declaration goes right after the opening brace. Text that followed the brace
			// on the same line is moved to its own line after the declaration.
			String afterBodyStart = writeTillClassBody(reader, writer);
			writer.newLine();
			writer.write("	@SuppressWarnings(\"compatibility:-4485906751177687898\")");
			writer.newLine();
			writer.write("	private static final long serialVersionUID = 1L;");
			writer.newLine();
			writer.newLine();
			if(afterBodyStart != null) {
				writer.write(afterBodyStart);
				writer.newLine();
			}
			// If no later line mentions serialVersionUID, the rewrite fails rather than leaving
			// two declarations.
			if(removeOld && !removeOldSerialVersionUID(reader, writer))
				throw new Exception("Cannot remove old serialVersionUID");
			Utils.write(reader, writer);
			// Closed here too, so that a failed flush fails the rewrite before the copy.
			writer.close();
		} finally {
			Utils.close(reader);
			Utils.close(writer);
		}
	}
	
	// Copies lines up to and including the opening brace of the class body; returns any text after that brace
	private String writeTillClassBody(BufferedReader reader, BufferedWriter writer) throws Exception {
		boolean classDecFound = false;
		String line;
		while((line = reader.readLine()) != null) {
			// Lines before the first class declaration are copied verbatim.
			if(line.matches(Utils.CLASS_DECLARATION)) {
				classDecFound = true;
				break;
			} else {
				writer.write(line);
				writer.newLine();
			}
		}
		if(classDecFound) {
			do {
				// For example, "public class Foo implements Serializable { int x;" writes
				// everything up to and including the brace and returns "int x;". When the brace is
				// on a later line, the loop keeps copying lines until it finds one.
				int index = line.indexOf("{");
				if(index >= 0) {
					if(index > 0) {
						writer.write(line.substring(0, index));
					}
					writer.write("{");
					writer.newLine();
					String afterBodyStart = null;
					if(line.length() > index + 1)
						afterBodyStart = Utils.trimToNull(line.substring(index + 1));
					return afterBodyStart;
				} else {
					writer.write(line);
					writer.newLine();
				}
			} while((line = reader.readLine()) != null);
		}
		// Reached when no line matches the class declaration pattern, or when no brace follows the
		// declaration.
		throw new Exception("Class body not found !!!");
	}
	
	// Copies lines until the old serialVersionUID declaration, which is skipped
	private boolean removeOldSerialVersionUID(BufferedReader reader, BufferedWriter writer) throws Exception {
		String line;
		while((line = reader.readLine()) != null) {
			// This matching line is not written. The caller copies everything after it unchanged.
			if(line.contains(" serialVersionUID"))
				return true;
			writer.write(line);
			writer.newLine();
		}
		return false;
	}
	
}
