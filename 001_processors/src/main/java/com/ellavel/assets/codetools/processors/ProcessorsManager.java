/*
 * Annotation processor that accepts every annotation type and hands each compilation round to
 * CodeProcessor instances built from a config file. init loads processors-config.properties from
 * the root of the source path, else a bundled default resource, and turns each line into an
 * instantiated, initialised processor. process then gives every root element to every processor in
 * config order. Any load failure is reported as a compile error and leaves the list null, so no
 * processor runs.
 */
package com.ellavel.assets.codetools.processors;

import java.io.BufferedReader;
import java.util.ArrayList;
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
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class ProcessorsManager extends AbstractProcessor {
  private Filer filer;
  private Messager messager;
  /**
   * Keeps the rebuild error to one message per manager instance, however many processors ask.
   */
  private boolean requiresRebuild;
  private CodeProcessor[] processors;

  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);
    messager = processingEnv.getMessager();
    filer = processingEnv.getFiler();
    processors = loadProcessors();
  }

  protected CodeProcessor[] loadProcessors() {
    BufferedReader reader = null;
    List<CodeProcessor> processors = null;
    try {
      try {
        reader = Utils.getReader(filer, "", "processors-config.properties");
      } catch (Exception e1) {
        // try to open the default config
        try {
          // The class loader returns null for a missing resource, which makes InputStreamReader
          // throw and lands in the catch below.
          reader = Utils.getReader("com/ellavel/assets/codetools/processors/default-config.properties");
        } catch (Exception e2) {
          messager.printMessage(Diagnostic.Kind.ERROR,
            Utils.getStackTrace("no *-config.properties found", e2));
          return null;
        }
      }


      processors = new ArrayList<CodeProcessor>();
      int l = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        // Counted before skipping, so line numbers in error messages match the file even with
        // blank and comment lines.
        l++;
        line = Utils.trimToNull(line);
        if (line == null || line.startsWith("#")) continue; 
                           // skip blank lines and comments

        CodeProcessor processor = parseProcessor(l, line);
        processors.add(processor);
      }

    } catch (Exception e) {
      // A single bad line aborts the whole load and discards processors already initialised, so
      // none run.
      messager.printMessage(Diagnostic.Kind.ERROR, Utils.getStackTrace("", e));
      return null;
    } finally {
      Utils.close(reader);
    }


    // A file with only blank or comment lines also yields null.
    return processors.size() == 0 ? null : processors.toArray(new CodeProcessor[0]);
  }

  private CodeProcessor parseProcessor(int l, String line) throws Exception {
    // A line has the form "fully.qualified.Class -> args"; a second "->" splits again and anything
    // after it is dropped.
    String[] lineParts = line.split("->");
    String processorClassName = Utils.trimToNull(lineParts[0]);
    if (processorClassName == null) throw new Exception("Processor's class name is required at line #" + l);

    String processorArgs = null;

    if (lineParts.length > 1) {
      processorArgs = Utils.trimToNull(lineParts[1]);
    } 

    
    try {
      // Needs the class on the processor's classpath and a public no-argument constructor; any
      // failure, including one from the processor's own init, is rethrown with the class name and
      // line number.
      Class processorClass = Class.forName(processorClassName);

      CodeProcessor processor = (CodeProcessor) processorClass.newInstance();
      processor.init(this, processingEnv, processorArgs);

      return processor;

    } catch (Exception e) {
      throw new Exception(String
        .format("Couldn't init Processor '%s' at line #%s",
          processorClassName, l), e);
    }

  }

  @Override
  public boolean process(Set<? extends TypeElement> annotations,
                         RoundEnvironment roundEnv) {
    if (processors != null) {
      for (Element element : roundEnv.getRootElements()) {
        for (CodeProcessor processor : processors) {
          processor.process(element, roundEnv);
        }
      }
    }
    // Returning false claims no annotations, so other processors are still offered them.
    return false;
  }

  public void setRequiresRebuild() {
    if (!requiresRebuild) {
      // An ERROR diagnostic fails the compilation, so the build has to be run again.
      messager.printMessage(Diagnostic.Kind.ERROR,
        "ProcessorsManager::One or more code processor requires rebuild");
      requiresRebuild = true;
    }
  }

}
