/*
 * Builds a HybridTokenizer around an inner tokenizer made by either the OpenNLP tokenizer factory
 * (the default) or Lucene's StandardTokenizerFactory when standardTokenizer is true.
 * maxTokenCount, default 255, sets the tokenizer's span size limit and, when given, the standard
 * tokenizer's maxTokenLength; lineFeedWidth, default 1, sets the line-ending width used for header
 * offsets.
 */
package org.lorratra.nlp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import org.apache.lucene.util.AttributeFactory;
import org.apache.lucene.util.ResourceLoader;
import org.apache.lucene.util.ResourceLoaderAware;
import org.lorratra.opennlp.OpenNLPTokenizerFactory;

public class HybridTokenizerFactory extends TokenizerFactory implements ResourceLoaderAware
{
    public static final String NAME = "hybrid";
    public static final String MAX_TOKEN_COUNT = "maxTokenCount";
    public static final String NEW_LINE_WIDTH = "lineFeedWidth";
    public static final String USE_STANDARD_TOKENIZER = "standardTokenizer";

    private TokenizerFactory tokenizerFactory;
    private final int tokenCount;
    private final int newLineFeedWidth;
    private final boolean useOpenNLPTokenizer;

    public HybridTokenizerFactory(Map<String, String> args) throws IOException {
        super(args);
        // The raw value is read before getInt, which removes the key from args.
        String maxTokenCount = args.get(MAX_TOKEN_COUNT);
        tokenCount = getInt(args, MAX_TOKEN_COUNT, 255);
        newLineFeedWidth = getInt(args, NEW_LINE_WIDTH, 1);
        useOpenNLPTokenizer = !getBoolean(args, USE_STANDARD_TOKENIZER,false);
        // Any arguments left in args go to the OpenNLP factory.
        tokenizerFactory = useOpenNLPTokenizer ? new OpenNLPTokenizerFactory(args) :
            new StandardTokenizerFactory(maxTokenCount != null ?
                new HashMap<>(Map.of("maxTokenLength", maxTokenCount)) : new HashMap<>());
    }

    @Override
    public Tokenizer create(AttributeFactory factory) {
        return new HybridTokenizer(tokenizerFactory.create(factory), tokenCount, newLineFeedWidth);
    }

    @Override
    public void inform(ResourceLoader resourceLoader) throws IOException {
        // Forwards the resource loader only when the inner factory needs one.
        if(tokenizerFactory instanceof ResourceLoaderAware rla)rla.inform(resourceLoader);
    }
}
