/*
 * Compiles one source root in-process with the system compiler and keeps the outcome for tests to
 * assert on. The constructor does the whole compile; run is the entry point. write and read move
 * UTF-8 text in and out of the temporary tree, and location turns a class into a path for -cp or
 * -processorpath.
 */
package com.ellavel.assets.codetools.processors;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * One javac run over every .java file of a source root, with this module's classes (and the test
 * classes, for a user's own CodeProcessor) as -processorpath, as a user's build runs it.
 */
final class Javac {
  /**
   * The value returned by the compile task; false when the compile reported errors, including a
   * processor's rebuild request.
   */
  final boolean passed;
  /**
   * Only ERROR diagnostics, in the order collected; warnings and notes are dropped so tests can
   * compare the list exactly.
   */
  final List<String> errors = new ArrayList<String>();

  private Javac(Path src, String classPath, String... extraOptions) throws Exception {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
    StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, null);
    List<File> sources;
    // The stream from Files.walk holds open directory handles, so it is closed here; every .java
    // file in nested package folders is collected, and other files such as the config are not
    // compiled.
    try (Stream<Path> paths = Files.walk(src)) {
      sources = paths.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
    }
    // Joins the location of the main classes and of the test classes with the platform path
    // separator.
    String processorPath = location(ProcessorsManager.class) + File.pathSeparator + location(Javac.class);
    // -sourcepath points at the root being compiled; class files go to a sibling "out" folder,
    // which keeps them out of the source tree.
    List<String> options = new ArrayList<String>(Arrays.asList("-processorpath", processorPath,
      "-sourcepath", src.toString(), "-d", Files.createDirectories(src.resolveSibling("out")).toString()));
    // With a null classPath, -cp is left out and the compiler's default classpath applies.
    if (classPath != null) options.addAll(Arrays.asList("-cp", classPath));
    // Extra options go last; a -processor option here makes javac run only the named processors.
    options.addAll(Arrays.asList(extraOptions));
    passed = compiler.getTask(null, files, diagnostics, options, null,
      files.getJavaFileObjectsFromFiles(sources)).call();
    for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
      // A null locale asks for the message in the default locale.
      if (diagnostic.getKind() == Diagnostic.Kind.ERROR) errors.add(diagnostic.getMessage(null));
    }
    files.close();
  }

  static Javac run(Path src) throws Exception {
    return new Javac(src, null);
  }

  static Javac run(Path src, String classPath, String... extraOptions) throws Exception {
    return new Javac(src, classPath, extraOptions);
  }

  static String location(Class<?> type) throws Exception {
    // Going from URL to URI to File decodes escaped characters such as spaces and yields the class
    // folder or jar of the type.
    return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
  }

  static Path write(Path root, String path, String text) throws Exception {
    Path file = root.resolve(path);
    // Creates the package folders the relative path names before writing.
    Files.createDirectories(file.getParent());
    return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }
}
