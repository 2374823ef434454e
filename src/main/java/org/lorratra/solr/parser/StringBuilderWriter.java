package org.lorratra.solr.parser;

/**
 * A Writer into a StringBuilder, with getBuilder() and a toString() of the text.
 */
public class StringBuilderWriter extends org.apache.commons.io.output.StringBuilderWriter {
}
