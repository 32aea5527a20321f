/*
 * Compiles a temporary source root twice to check that the exception processor rewrites subclasses
 * of BaseException in place. Each test writes a processors-config.properties naming the processors
 * to run, writes exception sources, and compiles with the location of BaseException as classpath.
 * The first run must fail with only the rebuild error, and the assertions read the rewritten text.
 * The second run must pass and leave every file exactly as the first run left it, which shows the
 * rewrite settles after one pass.
 */
package com.ellavel.assets.codetools.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavel.common.exceptions.BaseException;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExceptionHandlerProcessorTest {
  /**
   * Parameter lists of each constructor a bare subclass is expected to gain, spelled as the
   * generated code writes them. The loop below checks each as the name, the list and "{" joined
   * with no space before the brace.
   */
  private static final String[] CONSTRUCTORS = {"()", "(String message)", "(String message, String messageKey)",
    "(String message, String bundleKey, String messageKey)", "(Throwable e)", "(Throwable e, String messageKey)",
    "(Throwable e, String bundleKey, String messageKey)", "(String message, Throwable e)",
    "(String message, Throwable e, String messageKey)", "(String message, Throwable e, String bundleKey, String messageKey)"};

  /**
   * Gives each test a fresh root that is deleted afterwards, so the two tests never see each
   * other's sources or configs.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void subclassOfBaseExceptionGetsFieldsConstructorsAndSuperCalls() throws Exception {
    Path src = temp.newFolder("src").toPath();
    // One processor class name per line; both are listed here, which is why FooException also
    // gains serialVersionUID.
    Javac.write(src, "processors-config.properties",
      "com.ellavel.assets.codetools.processors.serprocessor.SerializableProcessor\n"
      + "com.ellavel.assets.codetools.processors.excprocessor.ExceptionHandlerProcessor\n");
    // The body is empty, so every field and constructor checked below must come from the
    // processors.
    Path foo = Javac.write(src, "demo/FooException.java", "package demo;\n\n"
      + "import com.ellavel.common.exceptions.BaseException;\n\n"
      + "public class FooException extends BaseException {\n}\n");
    // Bar holds an empty no-arg constructor and a one-String constructor whose super call passes
    // literal keys; both are expected to be replaced.
    Path bar = Javac.write(src, "demo/BarException.java", "package demo;\n\n"
      + "import com.ellavel.common.exceptions.BaseException;\n\n"
      + "public class BarException extends BaseException {\n\n"
      + "\tpublic BarException() {\n\t}\n\n"
      + "\tpublic BarException(String msg) {\n\t\tsuper(msg, null, \"b\", \"m\");\n\t}\n}\n");
    // Passed as -cp so the sources that extend BaseException can compile.
    String stubs = Javac.location(BaseException.class);

    Javac first = Javac.run(src, stubs);
    // Fails on purpose: after changing sources the run reports one error asking for a rebuild, and
    // nothing else may be reported.
    assertFalse(first.passed);
    assertEquals(Collections.singletonList("ProcessorsManager::One or more code processor requires rebuild"), first.errors);
    String fooSource = Javac.read(foo);
    // The three String constants all take the simple class name as value and follow the
    // serialVersionUID line, tab-indented.
    assertTrue(fooSource.contains("private static final long serialVersionUID = 1L;\n"
      + "\tpublic static final String DEF_MSG = \"FooException\";\n"
      + "\tpublic static final String MSG_KEY = \"FooException\";\n"
      + "\tpublic static final String BDL_KEY = \"FooException\";\n"));
    for (String constructor : CONSTRUCTORS) {
      assertTrue(constructor, fooSource.contains("public FooException" + constructor + "{"));
    }
    assertTrue(fooSource.contains("@updatedBy TechnicalTeam"));
    String barSource = Javac.read(bar);
    // The empty no-arg constructor gains a super call built from the generated constants.
    assertTrue(barSource.contains("public BarException() {\n\tsuper(DEF_MSG, BDL_KEY, MSG_KEY);\n\t}"));
    assertTrue(barSource.contains("public BarException(String message){\n"));
    assertTrue(barSource.contains("super(message, BDL_KEY, MSG_KEY);"));
    // The old parameter name and the literal key must both be gone from the rewritten constructor.
    assertFalse(barSource.contains("String msg"));
    assertFalse(barSource.contains("\"b\""));

    // Same inputs again; with nothing left to rewrite, no rebuild error is raised and the compile
    // passes.
    Javac second = Javac.run(src, stubs);
    assertTrue(second.errors.toString(), second.passed);
    assertEquals(fooSource, Javac.read(foo));
    assertEquals(barSource, Javac.read(bar));
  }

  @Test
  public void existingConstructorsAreMatchedByTheirParameterTypesAndKeepTheirStatements() throws Exception {
    Path src = temp.newFolder("src").toPath();
    Javac.write(src, "processors-config.properties",
      "com.ellavel.assets.codetools.processors.excprocessor.ExceptionHandlerProcessor\n");
    // Baz mixes cases: a class javadoc, a no-arg constructor with its own statement, a constructor
    // already in the expected form, one with its brace on the next line, one with other parameter
    // names, and one with four String parameters.
    Path baz = Javac.write(src, "demo/BazException.java", "package demo;\n\n"
      + "import com.ellavel.common.exceptions.BaseException;\n\n"
      + "/**\n * This class wraps a {@link Throwable}.\n */\n"
      + "public class BazException extends BaseException {\n\n"
      + "\tpublic BazException() {\n\t\tfillInStackTrace();\n\t}\n\n"
      + "\tpublic BazException(String message, String messageKey) {\n\t\tsuper(message, BDL_KEY, messageKey);\n\t}\n\n"
      + "\tpublic BazException(String msg)\n\t{\n\t\tsuper(msg, null, \"b\", \"m\");\n\t}\n\n"
      + "\tpublic BazException(String text, Throwable cause) {\n\t\tsuper(text, cause, \"b\", \"m\");\n\t}\n\n"
      + "\tpublic BazException(String a, String b, String c, String d) {\n\t\tsuper(a + b, c, d);\n\t}\n}\n");
    String stubs = Javac.location(BaseException.class);

    Javac first = Javac.run(src, stubs);
    assertEquals(Collections.singletonList("ProcessorsManager::One or more code processor requires rebuild"), first.errors);
    String source = Javac.read(baz);
    // Generated members start with a javadoc right after the class's opening brace, and the class
    // javadoc above stays.
    assertTrue(source, source.contains(" * This class wraps a {@link Throwable}.\n */\n"
      + "public class BazException extends BaseException {\n\n/**"));
    assertTrue(source, source.contains("\tpublic static final String BDL_KEY = \"BazException\";\n"));
    // The super call is inserted ahead of the existing fillInStackTrace() statement, which is kept
    // after it.
    assertTrue(source, source.contains("\tsuper(DEF_MSG, BDL_KEY, MSG_KEY);\n\n\t\tfillInStackTrace();\n\t}"));
    // A constructor already matching an expected one in name, parameters and super call is left as
    // written.
    assertTrue(source, source.contains("\tpublic BazException(String message, String messageKey) {\n"
      + "\t\tsuper(message, BDL_KEY, messageKey);\n\t}"));
    // (String msg) is matched by its parameter types, then renamed and given the standard super
    // call; its old body is dropped.
    assertTrue(source, source.contains("\tpublic BazException(String message){\n\n\tsuper(message, BDL_KEY, MSG_KEY);\n\n\t}"));
    // (String text, Throwable cause) matches (String message, Throwable e) and gets the
    // four-argument super call.
    assertTrue(source, source.contains("\tpublic BazException(String message, Throwable e){\n\n"
      + "\tsuper(message, e, BDL_KEY, MSG_KEY);\n\n\t}"));
    // Four String parameters match no expected list, so this constructor and its body are kept
    // unchanged.
    assertTrue(source, source.contains("\tpublic BazException(String a, String b, String c, String d) {\n\t\tsuper(a + b, c, d);"));
    assertFalse(source, source.contains("\"b\""));

    Javac second = Javac.run(src, stubs);
    assertTrue(second.errors.toString(), second.passed);
    assertEquals(source, Javac.read(baz));
  }
}
