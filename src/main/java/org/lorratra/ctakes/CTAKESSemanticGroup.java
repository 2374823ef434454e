package org.lorratra.ctakes;

/**
 * Semantic groups of UMLS semantic types. The declaration order is the priority when a CUI has
 * TUIs of several groups: a later group wins, UNKNOWN never does.
 */
public enum CTAKESSemanticGroup {
  /**
   * Keep UNKNOWN first, since declaration order decides which group wins for a CUI and UNKNOWN
   * must lose to all.
   */
  UNKNOWN("UNKNOWN", "Unknown"),
  ANATOMICAL_SITE("ANAT", "Anatomical Site"),
  PROCEDURE("PROC", "Procedure"),
  MEDICATION("DRUG", "Medication"),
  SIGN_SYMPTOM("SOSY", "Sign/Symptom"),
  DISEASE_DISORDER("DISO", "Disease/Disorder");

  /** Written after SMG_ in the emitted term. */
  public final char[] charName;

  /** The readable label. */
  public final String longName;

  /**
   * The code is kept as a char array so it can be written after SMG_ as it is.
   */
  CTAKESSemanticGroup(String charName, String longName) {
    this.charName = charName.toCharArray();
    this.longName = longName;
  }
}
