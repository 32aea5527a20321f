/*
 * Static helpers shared by the processors: resolving files through the compiler's Filer, reading
 * and copying streams, chaining exception messages and parsing include/exclude filter lists.
 * loadFilters turns lines such as "inc 'com\..*'" into RegExpFilter objects, and isIncluded checks
 * a name against that list, the first match deciding. Readers and streams returned here belong to
 * the caller, who should release them with close.
 */
package com.ellavel.assets.codetools.processors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.processing.Filer;
import javax.lang.model.element.Name;
import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.StandardLocation;

public class Utils {

  public static final String ALIGN = "    ";
  /**
   * Keywords that must begin each filter line read by loadFilters.
   */
  public static final String INC = "inc";
  public static final String EXC = "exc";
  // A source line that declares a class: words such as modifiers or annotations, then "class". A
  // comment line, which starts with '*' or '/', never matches.
  public static final String CLASS_DECLARATION = "\\s*([\\w@]\\S*\\s+)*class(\\s.*)?";

  private Utils() {
    
  }

  public static File getFile(Filer filer, String pkg, String fileName, JavaFileManager.Location location) throws IOException {
    // new File accepts only a file: URI, so a resource the Filer exposes under any other URI
    // scheme throws IllegalArgumentException.
    FileObject fileObject = filer.getResource(location, pkg, fileName);
    return new File(fileObject.toUri());
    
  }

  public static File getFile(Filer filer, String pkg, String fileName) throws IOException {
    return getFile(filer, pkg, fileName, StandardLocation.SOURCE_PATH);
  }

  public static InputStream getInputStream(Filer filer, String pkg, String fileName, JavaFileManager.Location location) throws IOException {
    File file = getFile(filer, pkg, fileName, location);
    return new FileInputStream(file);
  }

  public static InputStream getInputStream(Filer filer, String pkg, String fileName) throws IOException {
    File file = getFile(filer, pkg, fileName);
    return new FileInputStream(file);
  }

  public static BufferedReader getReader(Filer filer, String pkg, String fileName, JavaFileManager.Location location) throws IOException {
    File file = getFile(filer, pkg, fileName, location);
    return new BufferedReader(new FileReader(file));
  }

  public static BufferedReader getReader(Filer filer, String pkg, String fileName) throws IOException {
    File file = getFile(filer, pkg, fileName);
    return new BufferedReader(new FileReader(file));
  }

  // used to open the default config
  public static BufferedReader getReader(String fileName) throws IOException {
    // Resolves the name against the class loader that loaded Utils; a missing resource gives a
    // null stream and the InputStreamReader constructor then throws NullPointerException.
    return new BufferedReader(new InputStreamReader(Utils.class.getClassLoader().getResourceAsStream(fileName)));
  }

  public static String trimToNull(String string){
    if(string != null) {
      string = string.trim();
      if(string.length() == 0) string = null;
    }
    
    return string;
  }

  public static String getStackTrace(String msg, Throwable t) { 
    // Appends the message of t and each cause after msg, e.g. msg "" with an exception "Couldn't
    // init" caused by one with message "x" gives "->Couldn't init->x"; a null message appears as
    // "null".
    StringBuilder sb = new StringBuilder(msg);
    while(t != null) {
      sb.append("->");
      sb.append(t.getMessage());
      t = t.getCause();
    }
    
    return sb.toString();
  }

  public static void close(Closeable closeable) {
    if(closeable != null) {
      // Close failures are swallowed so this can run in finally blocks without masking the
      // exception already in flight.
      try { closeable.close(); } catch(Exception e) {}
    }
  }

  
  public static void write(BufferedReader reader, BufferedWriter writer) throws Exception {
    char[] buffer = new char[8*1024];
    int count;
    // Copies until end of input but neither flushes nor closes the writer; the caller must.
    while((count = reader.read(buffer)) != -1) {
      writer.write(buffer, 0, count);
    }
  }


  public static void copy(File srcFile, File dstFile) throws Exception  {
    InputStream is = null;
    OutputStream os = null;
    try {
      is = new FileInputStream(srcFile);
      os = new FileOutputStream(dstFile);
      copy(is, os);
    } finally {
      close(is);
      close(os);
    }
  }

  public static void copy(InputStream is, OutputStream os) throws Exception {
    byte[] buffer = new byte[16*1024];
    int count;
    while((count = is.read(buffer)) != -1) {
      os.write(buffer, 0, count);
    }
  }

  public static String toString(Name name) {
    return name == null ? null : name.toString();
  }

  public static List<RegExpFilter> loadFilters(BufferedReader reader) throws Exception {
    int l = 0;
    List<RegExpFilter> filters = new ArrayList<RegExpFilter>();
    String line;
    while((line = reader.readLine()) != null) {
      l++;
      line = Utils.trimToNull(line);
      if(line == null || line.startsWith("#")) continue;
      // Splits on single spaces: runs of spaces inside the quoted regex come back as empty parts
      // and the rejoin below restores them exactly, but two spaces after the keyword leave a
      // leading space, so the quote check fails. Tabs are not separators.
      String[] parts = line.split(" ");
      int partsLength = parts.length;
      if(partsLength < 2) {
        throw new Exception(String.format("Invalid filter at line #%s '%s' ", l, line));
      }

      String  opr = Utils.trimToNull(parts[0]);
      if(opr == null) {
        throw new Exception(String.format("Filter operation required at line #%s '%s'", l, line));
      }
      boolean inc; 
      if(opr.equals(INC)) {
        inc = true;
      } else if(opr.equals(EXC)) {
        inc = false;
      } else {
        throw new Exception(String.format("Invalid filter operation '%s' at line #%s '%s'", opr, l, line));
      }

      String regExp;
      if(partsLength == 2) {
        regExp = parts[1];
      } else {
        StringBuilder sb = new StringBuilder(parts[1]);
        for(int i = 2; i < partsLength; i++) {
          sb.append(" ");
          sb.append(parts[i]);
        }
        regExp = sb.toString();
      }
      // Needs at least one character between the quotes, so '' is rejected and a filter regex is
      // never empty.
      if(regExp.length() < 3 || !regExp.startsWith("\'") || !regExp.endsWith("\'")) {
        throw new Exception(String.format("Invalid filter regExp '%s' at line #%s '%s'", regExp, l, line));
      }

      regExp = regExp.substring(1, regExp.length() - 1);
      RegExpFilter filter = new RegExpFilter(inc, regExp);
      filters.add(filter);
    }
    
    // No filters gives null, which isIncluded treats as include everything.
    return filters.size() == 0 ? null : filters;
  }


  public static boolean isIncluded(String s, List<RegExpFilter> filters) {
    if(filters == null || filters.size() == 0) return true;
    for(RegExpFilter filter : filters) {
      // String.matches must match the whole string. Example: with [exc '.*Test', inc 'com\..*'],
      // "com.a.FooTest" is excluded by the first, "com.a.Foo" included by the second, and
      // "org.Bar" matches none, so it is excluded.
      if(s.matches(filter.getRegExp())) return filter.isIncluded();
    }
    return false;
  }

  public static String formatDate(Date date) {
    // Builds a new day/month/year formatter on each call, using the default time zone.
    return new SimpleDateFormat("dd/MM/yyyy").format(date);
  }
}
