/*
 * Builds an NlpOverlayTokenFilter around the given stream; nlpSource is not set here, so it must
 * be assigned before reset.
 */
package org.lorratra.nlp.integration;

import java.util.Map;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;

public class NlpOverlayFilterFactory extends TokenFilterFactory {
  public NlpOverlayFilterFactory(Map<String,String> args) {
    super(args);
  }
  
  @Override
  public TokenStream create(TokenStream input) {
    return new NlpOverlayTokenFilter(input);
  }
}
