/*
 * Base class for pluggable code processors driven by ProcessorsManager. init runs once per
 * processor with the manager, the compiler's processing environment and the raw argument text from
 * its config line, and caches the environment's Types, Elements, Messager and Filer for
 * subclasses. The manager then calls process for every root element of each round. Subclasses read
 * settings through getParam, inspect elements with the kind and modifier helpers, and call
 * setRequiresRebuild to have the manager report a compile error.
 */
package com.ellavel.assets.codetools.processors;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

public abstract class CodeProcessor {
  private ProcessorsManager manager;
  private Types typeUtils;
  private Elements elementUtils;
  private Messager messager;
  private Filer filer;
  private Map<String, String> argsMap;

  /**
   * Must run before process or any getter, since every field starts null; a malformed args string
   * makes loadArgs throw after the environment fields are already set.
   */
  public void init(ProcessorsManager manager,
                   ProcessingEnvironment processingEnv,
                   String args) throws Exception {
    this.manager = manager;
    typeUtils = processingEnv.getTypeUtils();
    elementUtils = processingEnv.getElementUtils();
    messager = processingEnv.getMessager();
    filer = processingEnv.getFiler();
    argsMap = loadArgs(args);
  }

  public abstract void process(Element element, RoundEnvironment roundEnv);

  public ProcessorsManager getManager() {
    return manager;
  }

  public Types getTypeUtils() {
    return typeUtils;
  }

  public Elements getElementUtils() {
    return elementUtils;
  }

  public Messager getMessager() {
    return messager;
  }

  public Filer getFiler() {
    return filer;
  }

  /**
   * Returns null when no args were given, when the name is absent, or when its value was blank,
   * because loadArgs skips blank values and turns an empty map into null.
   */
  public String getParam(String paramName) {
    return argsMap == null ? null : argsMap.get(paramName);
  }

  public boolean isInterface(Element element) {
    return element.getKind().isInterface();
  }

  public boolean isClass(Element element) {
    ElementKind ekind = element.getKind();
    // ElementKind.isClass is also true for enums, so they are excluded here; interfaces and
    // annotation types already fail isClass.
    return (ekind.isClass() && ekind != ElementKind.ENUM);
  }

  public boolean isPublic(Set<Modifier> modifiers) {
    return modifiers.contains(Modifier.PUBLIC);
  }

  public boolean isPrivate(Set<Modifier> modifiers) {
    return modifiers.contains(Modifier.PRIVATE);
  }

  public boolean isStatic(Set<Modifier> modifiers) {
    return modifiers.contains(Modifier.STATIC);
  }

  public boolean isAbstract(Set<Modifier> modifiers) {
    return modifiers.contains(Modifier.ABSTRACT);
  }

  public boolean isFinal(Set<Modifier> modifiers) {
    return modifiers.contains(Modifier.FINAL);
  }

  public void setRequiresRebuild() {
    getManager().setRequiresRebuild();
  }

  /**
   * Parses "name=value,name=value", trimming names and values. Null input gives null. An empty
   * entry between commas or a blank name throws. For example, "a = 1,b= ,c" yields {a=1}.
   */
  protected Map<String, String> loadArgs(String args) throws Exception {
    if (args == null) return null;

    Map<String, String> argsMap = new HashMap<String, String>();
    // String.split drops trailing empty strings, so a trailing comma is tolerated, while a leading
    // or doubled comma yields an empty entry that throws below.
    String[] argsParts = args.split(",");
    for (int i = 0; i < argsParts.length; i++) {
      String param = Utils.trimToNull(argsParts[i]);
      
      if (param == null) throw new Exception("Missing Parameter in Args");

      // The limit -1 keeps an empty part after '=', so "a=" reaches the blank-value check; only
      // the text between the first and second '=' becomes the value, so "a=b=c" yields b.
      String[] paramParts = param.split("=", -1);
      String paramName = Utils.trimToNull(paramParts[0]);

      if(paramName == null) throw new Exception("Missing Parameter's Name in Args");

      String paramValue = Utils.trimToNull(paramParts.length > 1 ? paramParts[1] : null);

      // parameters with a blank or no value are skipped
      if (paramValue != null) {
        argsMap.put(paramName, paramValue);
      }

    }

    return argsMap.size() == 0 ? null : argsMap;
  }

}
