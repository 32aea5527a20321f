/*
 * Compiles small source trees with ProcessorsManager on the processor path to check how it picks
 * its config and reports problems. With no processors-config.properties in the root a default set
 * runs, which here rewrites Serializable classes. A config in the root replaces that set, and a
 * bad config line stops all processing with one error naming the line. Runs that rewrite end with
 * exactly the REBUILD error, and a second run passes with nothing changed; another processor in
 * the same build must still receive its annotations.
 */
package com.ellavel.assets.codetools.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessorsManagerTest {
  /**
   * The exact text of the single error reported by any run that changed a source.
   */
  private static final String REBUILD = "ProcessorsManager::One or more code processor requires rebuild";
  /**
   * A Serializable class without serialVersionUID, so any run of the serializable processor would
   * rewrite it.
   */
  private static final String SERIALIZABLE = "package p;\n\npublic class A implements java.io.Serializable {\n  int x;\n}\n";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void defaultConfigSetsSerialVersionUidToOneAndAsksForOneRebuild() throws Exception {
    Path src = temp.newFolder("src").toPath();
    // A lacks the field; B has it with another value and package access; D is package-private with
    // a javadoc; G is generic; C is not Serializable; E is an enum.
    Path a = Javac.write(src, "p/A.java", SERIALIZABLE);
    Path b = Javac.write(src, "p/B.java",
      "package p;\n\npublic class B implements java.io.Serializable {\n  static final long serialVersionUID = 42L;\n}\n");
    Path d = Javac.write(src, "p/D.java",
      "package p;\n\n/**\n * This class keeps a {@link java.util.Date}.\n */\nclass D implements java.io.Serializable {\n}\n");
    Path g = Javac.write(src, "p/G.java", "package p;\n\npublic class G<T> implements java.io.Serializable {\n}\n");
    String plain = "package p;\n\npublic class C {\n}\n";
    Path c = Javac.write(src, "p/C.java", plain);
    String serializableEnum = "package p;\n\npublic enum E {\n  X\n}\n";
    Path e = Javac.write(src, "p/E.java", serializableEnum);

    Javac first = Javac.run(src);
    assertFalse(first.passed);
    assertEquals(Collections.singletonList(REBUILD), first.errors);
    assertTrue(Javac.read(a).contains("private static final long serialVersionUID = 1L;"));
    assertTrue(Javac.read(a).contains("int x;"));
    assertTrue(Javac.read(b).contains("private static final long serialVersionUID = 1L;"));
    // An existing value is replaced with 1L, not kept.
    assertFalse(Javac.read(b).contains("42L"));
    assertTrue(Javac.read(d), Javac.read(d).contains(" * This class keeps a {@link java.util.Date}.\n */\n"
      + "class D implements java.io.Serializable {\n\n\t@SuppressWarnings"));
    assertTrue(Javac.read(g).contains("private static final long serialVersionUID = 1L;"));
    // The non-serializable class and the enum must be byte-identical.
    assertEquals(plain, Javac.read(c));
    assertEquals(serializableEnum, Javac.read(e));

    String rewritten = Javac.read(a);
    // The second run finds nothing to change, so it passes and A stays as rewritten.
    assertTrue(Javac.run(src).passed);
    assertEquals(rewritten, Javac.read(a));
  }

  /** Another processor of the same build: reports each annotation type that it is handed. */
  @SupportedAnnotationTypes("java.lang.Deprecated")
  public static class Recorder extends AbstractProcessor {
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
      for (TypeElement annotation : annotations) {
        // Reported as an error so it shows up in the collected error list.
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Recorder::" + annotation);
      }
      // Returning true claims the annotation for this processor.
      return true;
    }
  }

  @Test
  public void otherProcessorsStillGetTheirAnnotations() throws Exception {
    Path src = temp.newFolder("src").toPath();
    Javac.write(src, "p/C.java", "package p;\n\n@Deprecated\npublic class C {\n}\n");

    // -processor names both and turns off service discovery. The only error must be Recorder's, so
    // the manager neither claims @Deprecated nor asks for a rebuild on non-serializable C.
    Javac both = Javac.run(src, null, "-processor", ProcessorsManager.class.getName() + "," + Recorder.class.getName());
    assertEquals(Collections.singletonList("Recorder::java.lang.Deprecated"), both.errors);
  }

  @Test
  public void configOnSourcePathIsUsedInsteadOfDefault() throws Exception {
    Path src = temp.newFolder("src").toPath();
    // A config with only a comment and a blank line runs nothing, so A stays unchanged and the
    // compile passes.
    Javac.write(src, "processors-config.properties", "# nothing to run\n\n");
    Path a = Javac.write(src, "p/A.java", SERIALIZABLE);

    assertTrue(Javac.run(src).passed);
    assertEquals(SERIALIZABLE, Javac.read(a));
  }

  @Test
  public void badConfigLineIsReportedAndTurnsProcessingOff() throws Exception {
    Path src = temp.newFolder("src").toPath();
    Path a = Javac.write(src, "p/A.java", SERIALIZABLE);

    Javac.write(src, "processors-config.properties",
      "# listed\n\ncom.ellavel.assets.codetools.processors.serprocessor.SerializableProcessor\nno.such.Processor\n");
    Javac unknown = Javac.run(src);
    assertFalse(unknown.passed);
    // Exactly one error, and A stays unchanged, so the valid processor listed before the bad line
    // did not run either.
    assertEquals(1, unknown.errors.size());
    assertTrue(unknown.errors.get(0), unknown.errors.get(0).contains("Couldn't init Processor 'no.such.Processor' at line #4"));
    assertEquals(SERIALIZABLE, Javac.read(a));

    Javac.write(src, "processors-config.properties",
      "com.ellavel.assets.codetools.processors.serprocessor.SerializableProcessor -> a=1,,b=2\n");
    Javac badArgs = Javac.run(src);
    assertFalse(badArgs.passed);
    assertTrue(badArgs.errors.toString(), badArgs.errors.get(0).endsWith("at line #1->Missing Parameter in Args"));
    assertEquals(SERIALIZABLE, Javac.read(a));
  }
}
