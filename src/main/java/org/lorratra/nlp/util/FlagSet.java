/*
 * Bit flags for tokens, plus masks that combine them into groups.
 */
package org.lorratra.nlp.util;

public class FlagSet {
	public static int EOS_FLAG_BIT = 1;
	public static int EOB_FLAG_BIT = 2;
	public static int CUI_FLAG_BIT = 4;
	public static int TAG_FLAG_BIT = 8;
	public static int CUSTOM_TAG_FLAG_BIT = 16;
	public static 	int CUSTOM_CONCEPT_FLAG_BIT = 32;
	public static int LUCENE_TOKEN_BIT = 64;
	public static int CUSTOM_FLAGS_BITS =  CUSTOM_TAG_FLAG_BIT | CUSTOM_CONCEPT_FLAG_BIT;
	public static int SPAN_SENSITIVE_BITS = CUI_FLAG_BIT | CUSTOM_CONCEPT_FLAG_BIT;
	public static int TAG_BITS =  TAG_FLAG_BIT | CUSTOM_TAG_FLAG_BIT;
	/**
	 * Every bit defined above except EOS and EOB, which totals 124.
	 */
	public static int NOT_EOB_OR_EOS = CUI_FLAG_BIT | CUSTOM_CONCEPT_FLAG_BIT | TAG_BITS | LUCENE_TOKEN_BIT;

}
