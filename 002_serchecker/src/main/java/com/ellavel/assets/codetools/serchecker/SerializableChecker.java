/*
 * An annotation processor that, in each round, finds top-level classes (enums excluded) that are
 * Serializable and lack a static final serialVersionUID equal to 1, then rewrites their source
 * files to declare one. init stores the tool helpers and the Serializable type, and process relies
 * on them. For each such class, process maps the type name to a file on the source path and has
 * injectSerialVersionUID write the new text into a temp file. replace then copies that file back
 * over the source, and the temp file is deleted. The rebuildLogged flag spans all rounds, so the
 * rebuild error is reported once per processor instance.
 */
package com.ellavel.assets.codetools.serchecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Name;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * The wildcard makes process run for every root element in every round, whether or not it carries
 * an annotation. Returning false claims no annotation type, so other processors still get them.
 */
@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class SerializableChecker
extends AbstractProcessor 
{
    /**
     * The tool helpers below are set once in init and read by process and its helpers.
     */
    private Types typeUtils    ;
    private Elements elementUtils ;
    private Messager messager     ;
    private Filer filer           ; 
    
    /**
     * The Serializable type is compared with isAssignable, so a class counts even when it inherits
     * Serializable from a superclass or interface.
     */
    private TypeMirror serializableTM  ;
    /**
     * Stays true after the first rewrite attempt in any round, so later classes only get the
     * injected or changed warnings.
     */
    private boolean rebuildLogged ;

    public synchronized void init(ProcessingEnvironment processingEnv) 
    {
        super.init(processingEnv);
        typeUtils     = processingEnv.getTypeUtils();
        elementUtils  = processingEnv.getElementUtils();
        messager      = processingEnv.getMessager() ;
        filer         = processingEnv.getFiler() ;

        serializableTM = elementUtils.getTypeElement("java.io.Serializable").asType();
    }

    public boolean process(Set<? extends TypeElement> types, RoundEnvironment roundEnv) 
    {
        for (Element element : roundEnv.getRootElements()) 
        {
            ElementKind ekind = element.getKind();
            // isClass is true for both classes and enums; enums are skipped because Java
            // serializes enum constants by name and ignores their serialVersionUID. Interfaces and
            // annotation types fail isClass.
            if(    ekind.isClass() 
                && ekind != ElementKind.ENUM
              )
            {
                TypeMirror elementTM = element.asType();
                boolean isSerializable = typeUtils.isAssignable(elementTM, serializableTM);
                if (isSerializable)  
                {        
                    List<? extends Element> elements = element.getEnclosedElements();
                    List<VariableElement> fields = ElementFilter.fieldsIn(elements);
                    boolean found = false;
                    Element versionField = null;
                    for (VariableElement field : fields) 
                    {
                      // The helper gives null for a null name, which the null check below then
                      // rejects.
                      String fieldName = toString(field.getSimpleName());
                      Set<Modifier> modifiers = field.getModifiers();
                      if (    fieldName != null  
                           && fieldName.equals("serialVersionUID")
                           && isStatic  (modifiers)
                           && isFinal   (modifiers) 
                         )
                      {
                        long version = (Long) field.getConstantValue();
                        // Only the value 1 is accepted, the same value the injected declaration
                        // writes. For example, 1L sets found, while 42L records the field so that
                        // its line gets replaced.
                        if (version == 1) 
                            found = true;
                        else
                            versionField = field;
                        // Only the first static final field with this name is examined, whatever
                        // its access.
                        break;
                      }
                    }

                    // Reached when there is no qualifying field or its value is not 1.
                    if (!found)
                    {
                        if (!rebuildLogged)
                        {
                            // Reported once as an error so the build fails and is run again on the updated sources.
                            messager.printMessage ( Diagnostic.Kind.ERROR
                                                  , "SerializableChecker::You need to rebuild"
                                                  , element
                                                  ) ;
                            rebuildLogged = true ;
                        }
                        // Declared outside the try so the finally block can delete the temp file
                        // whether or not the rewrite succeeded.
                        File tempFile = null ;
                        try
                        {
                            // Maps the qualified name to a relative source path, e.g. com.x.Foo<T>
                            // becomes com/x/Foo.java. This only fits top-level types, which is
                            // what getRootElements yields.
                            String fileName = typeUtils.erasure ( elementTM ).toString ( )
                                                       .replace  ( "."
                                                                 , "/"
                                                                 )
                                                       + ".java"
                                                       ;
                            // Any failure to locate the file here is caught below and reported
                            // like any other rewrite failure.
                            FileObject srcFO = filer.getResource(StandardLocation.SOURCE_PATH, "", fileName);
                            // The File(URI) constructor accepts only file: URIs and throws for
                            // anything else, which also ends up in the catch below.
                            File srcFile = new File ( srcFO.toUri() ) ;
                            tempFile = File.createTempFile("serchecker-" , ".java");
                            // The old line is removed only when a field with a different value
                            // exists; otherwise the new declaration is simply added.
                            injectSerialVersionUID ( srcFile
                                                   , tempFile
                                                   , versionField != null
                                                   ) ;
                            // This runs only after injectSerialVersionUID has returned, so a
                            // failed rewrite leaves the source file as it was.
                            replace( tempFile
                                   , srcFile
                                   ) ;
                            // These are warnings because the build has already been failed by the
                            // single rebuild error.
                            if (versionField == null)
                            {
                                messager.printMessage ( Diagnostic.Kind.WARNING
                                                      , "SerializableChecker::serialVersionUID injected"
                                                      , element
                                                      ) ;
                            }
                            else
                            {
                                messager.printMessage ( Diagnostic.Kind.WARNING
                                                      , "SerializableChecker::serialVersionUID changed"
                                                      , versionField
                                                      ) ;
                            }                            
                        }
                        catch (Exception e)
                        {
                            // Failing to add a missing field is an error, while failing to change
                            // an existing value is only a warning.
                            if (versionField == null)
                            {
                                messager.printMessage ( Diagnostic.Kind.ERROR
                                                      , "SerializableChecker::Cannot inject serialVersionUID"
                                                      , element
                                                      ) ;
                            }
                            else
                            {
                                messager.printMessage ( Diagnostic.Kind.WARNING
                                                      , "SerializableChecker::Cannot change serialVersionUID"
                                                      , versionField
                                                      ) ;
                            }
                            e.printStackTrace();
                        }
                        finally
                        {
                            // The temp file is removed on success and on failure alike.
                            if (tempFile != null)
                            {
                                tempFile.delete() ;
                            }
                        }
                    }
                }            
            }
        }  
        return false;
    }

    private String toString(Name name) 
    {
        return name == null ? null : name.toString();
    }

    private boolean isPrivate  ( Set<Modifier> modifiers ) { return modifiers.contains ( Modifier.PRIVATE  ) ; }
    private boolean isStatic   ( Set<Modifier> modifiers ) { return modifiers.contains ( Modifier.STATIC   ) ; }
    private boolean isFinal    ( Set<Modifier> modifiers ) { return modifiers.contains ( Modifier.FINAL    ) ; }

    /**
     * Copies the source up to and including the class body's "{", writes the new declaration, and
     * then writes the rest of that line. If removeOld is set, it copies lines up to the old
     * declaration and drops that one line, then copies the remainder unchanged.
     */
    private void injectSerialVersionUID ( File srcFile
                                        , File tempFile 
                                        , boolean removeOld
                                        ) throws Exception
    {
        BufferedReader reader = null      ;
        BufferedWriter writer = null      ;
        try
        {
            reader = new BufferedReader ( new FileReader   ( srcFile  ) ) ;
            writer = new BufferedWriter ( new FileWriter   ( tempFile ) ) ;

            String afterBodyStart = writeTillClassBody ( reader
                                                       , writer
                                                       ) ;
            
            writer.newLine() ;
            // The inserted lines are tab-indented, with a blank line before and after them.
            writer.write("\t@SuppressWarnings(\"compatibility:-4485906751177687898\")")  ;
            writer.newLine() ;
            writer.write("\tprivate static final long serialVersionUID = 1L;")  ;
            writer.newLine() ;
            writer.newLine() ;
            
            // This is null when nothing but whitespace followed "{" on the declaration line.
            if (afterBodyStart != null)
            {
                writer.write ( afterBodyStart )  ;  
                writer.newLine() ;
            }
            
            if (removeOld)
            {
                // Throwing here stops process before replace, so the source keeps its old field
                // rather than ending up with two declarations.
                if (!removeOldSerialVersionUID ( reader, writer ) )
                {
                    throw new Exception ( "Cannot remove old serialVersionUID" ) ;
                }
            }

            write ( reader, writer ) ;
            // Closed here first, so that a failed flush fails the rewrite before the source is
            // replaced.
            writer.close() ;
        }
        finally
        {
            // A second close of the already closed writer is harmless, and on failure these calls
            // still release both files.
            close ( reader ) ;
            close ( writer ) ;
        }
    }

    /**
     * A class declaration is the first line that is not a comment and holds "class" after any
     * modifiers. The search for "{" starts on that same line. For example, "public class A {int x;"
     * writes "public class A {" and returns "int x;".
     */
    private String writeTillClassBody ( BufferedReader reader , BufferedWriter writer ) throws Exception
    {
        String line                     ;
        boolean classDecFound = false   ;
        // Lines before the declaration, such as package, imports and annotations on their own
        // lines, are copied as they are.
        while ( (line = reader.readLine() ) != null )
        {
            // Words such as modifiers or annotations, then "class": a comment line never matches.
            if ( line.matches ( "\\s*([\\w@]\\S*\\s+)*class(\\s.*)?" ) ) 
            {
                classDecFound = true ;
                break ;
            }
            writer.write(line) ;
            writer.newLine() ;
        }
        
        if (classDecFound)
        {
            do
            {
                // The first "{" on a line is taken as the body start. For example, "class A<T>
                // extends B" with no brace is copied whole, and the search continues on the next
                // line.
                int index = line.indexOf("{");
                if ( index >= 0 )
                {         
                    if (index > 0)
                    {
                        writer.write ( line.substring( 0, index ) ) ;
                    }
                    writer.write ( "{" ) ;
                    writer.newLine() ;
                    String afterBodyStart = null ; 
                    // For "class A {" (length 9, index 8) nothing follows the brace, so null is
                    // returned.
                    if ( line.length ( ) > index + 1 )
                        afterBodyStart = trim ( line.substring( index + 1 ) ) ;
                    return afterBodyStart ;
                }
                writer.write ( line ) ;
                writer.newLine() ;
            } while ( (line = reader.readLine() ) != null) ;
        }
        // Reached both when no line matches a class declaration and when a declaration is found
        // but no "{" follows before the end of the file.
        throw new Exception ( "Class body not found !!!" ) ;
    }
    
    /**
     * Copies lines up to the first one containing " serialVersionUID", preceded by a space, and
     * leaves that line out of the output. A comment that mentions the name in this way would also
     * match. It returns false if the end of the file is reached first.
     */
    private boolean removeOldSerialVersionUID ( BufferedReader reader, BufferedWriter writer ) throws Exception
    {
        String line = null ;
        while ( (line = reader.readLine() ) != null)
        {
            if ( line.contains ( " serialVersionUID" ) )
            {
                return true ;
            }
            writer.write(line) ;
            writer.newLine() ;
        }
        return false ;
    }
    
    private void write(BufferedReader reader, BufferedWriter writer) throws Exception
    {
        // Copies the remaining characters in 8 KiB blocks; read returns -1 only at end of stream.
        char[] buff = new char[8 * 1024];
        int len     ;
        while ( ( len = reader.read(buff) ) != -1)
        {
            writer.write(buff, 0, len)  ;
        }        
    }
    
    /**
     * Opening a FileOutputStream truncates the source before any bytes are copied, and the content
     * is then copied in 16 KiB blocks.
     */
    private void replace(File tempFile, File srcFile) throws Exception
    {
        InputStream is = null ;
        OutputStream os = null ;
        try
        {
            is = new FileInputStream ( tempFile ) ;
            os = new FileOutputStream( srcFile  ) ;
            byte[] buff = new byte[16 * 1024] ;
            int len ;
            while ( ( len = is.read(buff) ) != -1)
            {
                os.write(buff, 0, len)  ;
            }
        }
        finally
        {
            close ( is ) ;
            close ( os ) ;
        }
    }
    
    /**
     * Returns null for null, empty or whitespace-only input; for example, "  int x; " becomes "int
     * x;".
     */
    private String trim ( String s )    
    {
        if (s == null || s.length() == 0) return null ; 
        s = s.trim() ;
        return s.length() == 0 ? null : s ;
    }
    
    /**
     * Null-tolerant, and it swallows every Throwable from close, so cleanup never replaces an
     * exception that is already propagating.
     */
    private void close ( Closeable closeable )
    {
        if (closeable != null)
        {
            try
            {
                closeable.close() ;
            }
            catch ( Throwable e ) {}
        }
    }
}
