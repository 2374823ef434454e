package org.lorratra.ctakes;

/**
 * Maps a UMLS semantic type, as the number of its TUI (47 for T047), to its semantic group.
 */
public class CTAKESSemanticTUI {

  /**
   * The TUI text as a TUI row of the dictionary script holds it; UNKNOWN for any type outside the
   * groups, or text that is no TUI.
   */
  public static CTAKESSemanticGroup getGroup(char[] data, int start, int len) {
    // Digits build the TUI number, so "T047" and "47" both give 47; a 'T' or 't' counts only as
    // the first character, and whitespace anywhere is skipped.
    int tui = 0;
    for (int i = start; i < start + len; i++) {
      char c = data[i];
      if (Character.isDigit(c)) {
        tui = tui * 10 + (c - '0');
      } else if (!(i == start && (c == 'T' || c == 't')) && !Character.isWhitespace(c)) {
        return CTAKESSemanticGroup.UNKNOWN;
      }
    }
    // Empty or all-whitespace text leaves tui at 0, which no case names, so it gives UNKNOWN.
    return switch (tui) {
      case 21, 22, 23, 24, 25, 26, 29, 30 -> CTAKESSemanticGroup.ANATOMICAL_SITE;
      case 58, 59, 60, 61 -> CTAKESSemanticGroup.PROCEDURE;
      case 109, 110, 114, 115, 116, 118, 119, 121, 122, 123, 124, 125, 126, 127, 129, 130, 131, 195, 196, 197,
          200, 203 -> CTAKESSemanticGroup.MEDICATION;
      case 33, 34, 40, 41, 42, 43, 44, 45, 46, 56, 57, 184 -> CTAKESSemanticGroup.SIGN_SYMPTOM;
      case 19, 20, 37, 47, 48, 49, 50, 190, 191 -> CTAKESSemanticGroup.DISEASE_DISORDER;
      default -> CTAKESSemanticGroup.UNKNOWN;
    };
  }
}
