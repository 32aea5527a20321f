/*
 * Tests the parsing helpers directly, without javac: argument strings read by
 * CodeProcessor.loadArgs, include and exclude filter lists read by Utils.loadFilters and checked
 * by Utils.isIncluded, and the stream helpers Utils.copy and Utils.write. Each rule is pinned by
 * exact results or exact exception messages.
 */
package com.ellavel.assets.codetools.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;

import org.junit.Test;

public class RulesTest {
  /**
   * An empty process is enough, since the tests only call loadArgs on an instance.
   */
  private final CodeProcessor processor = new CodeProcessor() {
    @Override
    public void process(Element element, RoundEnvironment roundEnv) {
    }
  };

  @Test
  public void argsSkipBlankOrMissingValuesAndTrimTheOthers() throws Exception {
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("a", "1");
    expected.put("c", "x");
    // "b= " has a blank value and "d" has no '=', so both are dropped; names and values are
    // trimmed, so "c = x " gives c to x.
    assertEquals(expected, processor.loadArgs("a=1, b= ,c = x ,d"));
    // When no pair survives the result is null, not an empty map; null input also gives null.
    assertNull(processor.loadArgs(" b= "));
    assertNull(processor.loadArgs(null));
    // An empty entry between commas and a blank name each throw, with different messages.
    assertArgsError("a=1,,b=2", "Missing Parameter in Args");
    assertArgsError(" =1", "Missing Parameter's Name in Args");
  }

  @Test
  public void firstMatchingFilterDecides() throws Exception {
    // A filter line is an operation word and a regexp in single quotes; comment and blank lines
    // are skipped, and the quotes allow spaces.
    List<RegExpFilter> filters = Utils.loadFilters(reader("# filters\n\ninc 'a.*'\nexc '.*x'\ninc 'with space'\n"));
    // "ax" matches both inc 'a.*' and exc '.*x', and the earlier inc wins; "bx" matches only the
    // exc; "b" matches nothing and is left out.
    assertTrue(Utils.isIncluded("ax", filters));
    assertFalse(Utils.isIncluded("bx", filters));
    assertTrue(Utils.isIncluded("with space", filters));
    assertFalse(Utils.isIncluded("b", filters));
    // Text without filter lines gives null, and a null list includes every name.
    assertNull(Utils.loadFilters(reader("# none\n")));
    assertTrue(Utils.isIncluded("b", null));
  }

  @Test
  public void badFilterLinesNameTheLine() throws Exception {
    // Messages quote the whole line; a line with no regexp gets a trailing space after the quote.
    assertFilterError("# c\ninc\n", "Invalid filter at line #2 'inc' ");
    assertFilterError("add 'a'\n", "Invalid filter operation 'add' at line #1 'add 'a''");
    // An unquoted regexp is rejected, and so is an empty quoted one.
    assertFilterError("inc a.*\n", "Invalid filter regExp 'a.*' at line #1 'inc a.*'");
    assertFilterError("exc ''\n", "Invalid filter regExp '''' at line #1 'exc '''");
  }

  @Test
  public void copyAndWriteGoOnAfterAShortRead() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // A SequenceInputStream read stops at the end of its current part, so the first read is short;
    // copy must keep reading to get all five bytes.
    Utils.copy(twoParts(), bytes);
    assertEquals("ab\ncd", bytes.toString("UTF-8"));
    StringWriter chars = new StringWriter();
    BufferedWriter writer = new BufferedWriter(chars);
    // The same check for the character path; the BufferedWriter is flushed before its text is
    // read.
    Utils.write(new BufferedReader(new InputStreamReader(twoParts(), StandardCharsets.UTF_8)), writer);
    writer.flush();
    assertEquals("ab\ncd", chars.toString());
  }

  /** Its first read stops after the first part. */
  private static InputStream twoParts() {
    return new SequenceInputStream(new ByteArrayInputStream("ab\n".getBytes(StandardCharsets.UTF_8)),
      new ByteArrayInputStream("cd".getBytes(StandardCharsets.UTF_8)));
  }

  private void assertArgsError(String args, String message) {
    try {
      processor.loadArgs(args);
      // fail throws AssertionError, an Error rather than an Exception, so the catch below does not
      // swallow it.
      fail(args);
    } catch (Exception e) {
      assertEquals(message, e.getMessage());
    }
  }

  private void assertFilterError(String text, String message) {
    try {
      Utils.loadFilters(reader(text));
      fail(text);
    } catch (Exception e) {
      assertEquals(message, e.getMessage());
    }
  }

  private static BufferedReader reader(String text) {
    return new BufferedReader(new StringReader(text));
  }
}
