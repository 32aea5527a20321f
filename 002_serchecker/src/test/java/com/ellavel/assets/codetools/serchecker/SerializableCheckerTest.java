/*
 * Compiles small sources with SerializableChecker on the processor path to check that it gives
 * Serializable classes serialVersionUID = 1L and then stops the build with one rebuild error.
 * compile appends error messages to the shared errors list, which a test clears between runs. When
 * the processors field is set, javac runs that explicit -processor list instead of discovering the
 * checker. A second compile over the rewritten files must pass and leave them unchanged; another
 * test checks that a Recorder in the same build still gets @Deprecated.
 */
package com.ellavel.assets.codetools.serchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializableCheckerTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Error messages from every compile in the test; compile only appends, so a test that compiles
     * twice clears it in between.
     */
    private final List<String> errors = new ArrayList<String>();

    /** Given to -processor when set; else javac finds SerializableChecker through its services file. */
    private String processors;

    /** Another processor of the same build: reports each annotation type that it is handed. */
    @SupportedAnnotationTypes("java.lang.Deprecated")
    public static class Recorder extends AbstractProcessor
    {
        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv)
        {
            for (TypeElement annotation : annotations)
            {
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Recorder::" + annotation);
            }
            return true;
        }
    }

    @Test
    public void serialVersionUidIsInjectedOrChangedThenRebuildPasses() throws Exception
    {
        Path src = temp.newFolder("src").toPath();
        // A's field sits on the same line as the opening brace; the check below shows the new
        // field inserted before it with a blank line after.
        Path a = write(src, "p/A.java", "package p;\n\npublic class A implements java.io.Serializable { int x;\n}\n");
        // B already has the field with another value and package access, tab-indented.
        Path b = write(src, "p/B.java",
            "package p;\n\npublic class B implements java.io.Serializable {\n\tstatic final long serialVersionUID = 42L;\n}\n");
        Path d = write(src, "p/D.java",
            "package p;\n\n/**\n * This class keeps a {@link java.util.Date}.\n */\nclass D implements java.io.Serializable {\n}\n");
        Path g = write(src, "p/G.java", "package p;\n\npublic class G<T> implements java.io.Serializable {\n}\n");
        String plain = "package p;\n\npublic class C {\n}\n";
        Path c = write(src, "p/C.java", plain);
        String serializableEnum = "package p;\n\npublic enum E {\n\tX\n}\n";
        Path e = write(src, "p/E.java", serializableEnum);

        // Only the listed files are compiled; the run fails with the single rebuild error after
        // rewriting.
        assertFalse(compile(src, a, b, c, e, d, g));
        assertEquals(Arrays.asList("SerializableChecker::You need to rebuild"), errors);
        String aSource = read(a);
        // The inserted field is tab-indented and followed by a blank line, then A's old member
        // text without indentation.
        assertTrue(aSource, aSource.contains("\tprivate static final long serialVersionUID = 1L;\n\nint x;\n"));
        assertTrue(read(b).contains("\tprivate static final long serialVersionUID = 1L;\n"));
        assertFalse(read(b).contains("42L"));
        assertTrue(read(d), read(d).contains(" * This class keeps a {@link java.util.Date}.\n */\n"
            + "class D implements java.io.Serializable {\n\n\t@SuppressWarnings"));
        // The generic class gets the same field as a plain one.
        assertTrue(read(g).contains("\tprivate static final long serialVersionUID = 1L;\n"));
        assertEquals(plain, read(c));
        // The non-serializable class and the enum must be byte-identical.
        assertEquals(serializableEnum, read(e));

        // Cleared so the second run's errors are checked on their own.
        errors.clear();
        assertTrue(errors.toString(), compile(src, a, b, c, e, d, g));
        assertEquals(aSource, read(a));
    }

    @Test
    public void otherProcessorsStillGetTheirAnnotations() throws Exception
    {
        Path src = temp.newFolder("src").toPath();
        Path c = write(src, "p/C.java", "package p;\n\n@Deprecated\npublic class C {\n}\n");
        // An explicit list replaces discovery; only Recorder's error is expected, so the checker
        // neither claims @Deprecated nor asks for a rebuild on non-serializable C.
        processors = SerializableChecker.class.getName() + "," + Recorder.class.getName();

        compile(src, c);
        assertEquals(Arrays.asList("Recorder::java.lang.Deprecated"), errors);
    }

    /**
     * javac with this module's classes as -processorpath, so it finds SerializableChecker through
     * the services file as a user's build does.
     */
    private boolean compile(Path src, Path... sources) throws Exception
    {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, null);
        // Both class locations are needed: the checker's and the test classes', where Recorder
        // lives.
        String processorPath = location(SerializableChecker.class) + File.pathSeparator + location(Recorder.class);
        List<String> options = new ArrayList<String>(Arrays.asList("-processorpath", processorPath, "-sourcepath", src.toString(),
            "-d", temp.newFolder().toString()));
        if (processors != null) options.addAll(Arrays.asList("-processor", processors));
        // Only the given files are compiled as sources.
        List<File> sourceFiles = new ArrayList<File>();
        for (Path source : sources)
        {
            sourceFiles.add(source.toFile());
        }
        boolean passed = compiler.getTask(null, files, diagnostics, options, null,
            files.getJavaFileObjectsFromFiles(sourceFiles)).call();
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics())
        {
            // Only errors are kept; warnings and notes would break the exact list comparisons.
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) errors.add(diagnostic.getMessage(null));
        }
        files.close();
        return passed;
    }

    private static String location(Class<?> type) throws Exception
    {
        // Going from URL to URI to File decodes escapes such as spaces and yields the class folder
        // or jar.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    private static Path write(Path root, String path, String text) throws Exception
    {
        Path file = root.resolve(path);
        // Creates the package folders before writing.
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception
    {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
