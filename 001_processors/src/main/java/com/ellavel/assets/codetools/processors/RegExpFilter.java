/*
 * Holds one parsed filter line: a regular expression and whether a string it matches is included
 * or excluded, as Utils.isIncluded applies in list order.
 */
package com.ellavel.assets.codetools.processors;

public class RegExpFilter {
  private boolean included;
  private String regExp;

  public RegExpFilter() {}

  public RegExpFilter(boolean included, String regExp) {
    setIncluded(included);
    setRegExp(regExp);
  }

  public void setIncluded(boolean included) {
    this.included = included;
  }

  public boolean isIncluded() {
    return included;
  }

  public void setRegExp(String regExp) {
    this.regExp = regExp;
  }

  public String getRegExp() {
    return regExp;
  }
}
