package org.lorratra.nlp.integration;

import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.AttributeFactory;

/**
 * <p>Factory for NlpOverlayTokenizer tokenizers.</p>
 */
public class NlpOverlayTokenizerFactory extends TokenizerFactory {
    /**
     * Argument name for the line separating the summary and body sections.
     */
    public static final String LINE_BREAK = "lineBreak";

    /**
     * Argument for the maximum number of tokens to account for in a span.
     * This has direct influence on how many bytes are used to write payload
     * data.
     */
    public static final String MAX_TOKEN_COUNT = "maxTokenCount";

    /**
     * Argument for the length of a line feed in the summary section.
     */
    public static final String NEW_LINE_WIDTH = "lineFeedWidth";

    // data members
    private final String lineBreak;
    private final int tokenCount;
    private final int newLineFeedWidth;

    /**
     * <p>Creates an NlpOverlayTokenizerFactory according to the given
     * arguments.  The only required argument is the string on which
     * we will want to break the operation of the tokenizer.</p>
     *
     * @param args the arguments map
     */
    public NlpOverlayTokenizerFactory(final Map<String, String> args) {
        super(args);
        lineBreak = require(args, LINE_BREAK);
        // The default of 255 keeps concept payloads at one byte; any larger value makes them two
        // bytes.
        tokenCount = getInt(args, MAX_TOKEN_COUNT, 255);
        newLineFeedWidth = getInt(args, NEW_LINE_WIDTH, 1);
        // require and getInt remove the keys they read, so any key left over is unrecognised.
        if (!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public Tokenizer create(final AttributeFactory factory) {
        // Each tokenizer gets its own StandardTokenizer, because the overlay tokenizer resets it
        // and feeds it the body of each document.
        return new NlpOverlayTokenizer(new StandardTokenizer(), lineBreak, tokenCount, newLineFeedWidth);
    }
}
