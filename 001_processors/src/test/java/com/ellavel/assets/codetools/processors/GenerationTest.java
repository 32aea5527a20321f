/*
 * Checks that a processor written outside this module can use SimpleType and SimpleMethod to write
 * a type over the source file of the element it was handed. ApiProcessor is named in the config
 * with "type=Api"; javac can load it because Javac puts the test classes on the processor path.
 * The test then checks the imports and signatures written, that an unrelated file is untouched,
 * and that a second run changes nothing.
 */
package com.ellavel.assets.codetools.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavel.assets.codetools.processors.generation.SimpleMethod;
import com.ellavel.assets.codetools.processors.generation.SimpleMethodParam;
import com.ellavel.assets.codetools.processors.generation.SimpleType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerationTest {

  /**
   * A user's own processor: fills the empty public interface named by its "type" arg.
   */
  public static class ApiProcessor extends CodeProcessor {
    @Override
    public void process(Element element, RoundEnvironment roundEnv) {
      // Reads the value given after "->" in the config line, here "Api".
      String name = getParam("type");
      // Acts only on a public interface with the configured name and an empty body. Other fails
      // the name check, and on the second run Api already has methods, so it is not written again.
      if (!isInterface(element) || !isPublic(element.getModifiers()) || !element.getSimpleName().contentEquals(name)
        || !element.getEnclosedElements().isEmpty()) return;
      SimpleType type = new SimpleType(this, "p", true, name);
      type.addModifier(Modifier.PUBLIC);
      SimpleMethod method = new SimpleMethod(type);
      // Types are given fully qualified; the assertions show them written as imports and simple
      // names.
      method.setReturnType("java.util.List<java.lang.String>");
      method.setName("names");
      addParam(method, "java.util.Date", "day");
      // java.sql.Date shares its simple name with java.util.Date, so it stays qualified in the
      // output while java.util.Date is imported.
      addParam(method, "java.sql.Date", "sqlDay");
      method.addThrownType("java.io.IOException");
      type.addMethod(method);
      SimpleMethod byDay = new SimpleMethod(type);
      // Nested generics with a wildcard; each named type inside is imported, so the signature
      // becomes Map<String, List<? extends Date>>.
      byDay.setReturnType("java.util.Map<java.lang.String, java.util.List<? extends java.util.Date>>");
      byDay.setName("byDay");
      addParam(byDay, "java.io.File[]", "files");
      type.addMethod(byDay);
      try {
        // process cannot declare IOException, so a write failure is rethrown unchecked and
        // surfaces from the compile.
        type.generate();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    private void addParam(SimpleMethod method, String type, String name) {
      SimpleMethodParam param = new SimpleMethodParam(method);
      param.setType(type);
      param.setName(name);
      method.addParam(param);
    }
  }

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void usersProcessorWritesTypeOverItsSourceFile() throws Exception {
    Path src = temp.newFolder("src").toPath();
    // Config line form is the processor class name, then " -> ", then key=value arguments.
    Javac.write(src, "processors-config.properties", ApiProcessor.class.getName() + " -> type=Api\n");
    Path api = Javac.write(src, "p/Api.java", "package p;\n\npublic interface Api {\n}\n");
    String other = "package p;\n\npublic interface Other {\n}\n";
    Path otherFile = Javac.write(src, "p/Other.java", other);

    Javac first = Javac.run(src);
    assertFalse(first.passed);
    assertEquals(Collections.singletonList("ProcessorsManager::One or more code processor requires rebuild"), first.errors);
    String written = Javac.read(api);
    // Imports come sorted by name in one block, with a blank line after the package line and
    // before the type.
    assertTrue(written, written.startsWith("package p;\n\nimport java.io.File;\nimport java.io.IOException;\n"
      + "import java.util.Date;\nimport java.util.List;\nimport java.util.Map;\n\npublic interface Api { \n"));
    assertTrue(written, written.contains("    List<String> names(Date day, java.sql.Date sqlDay) throws IOException;\n"));
    assertTrue(written, written.contains("    Map<String, List<? extends Date>> byDay(File[] files);\n"));
    // Other is not an empty interface named Api, so its text must be byte-identical.
    assertEquals(other, Javac.read(otherFile));

    // The second run passes because the processor now skips the non-empty Api.
    assertTrue(Javac.run(src).passed);
    assertEquals(written, Javac.read(api));
  }
}
