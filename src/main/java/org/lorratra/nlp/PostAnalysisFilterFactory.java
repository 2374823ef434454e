/*
 * Builds PostAnalysisFilter instances from a string parameter map, reading both options once at
 * construction and passing the same values to every filter it creates.
 */
package org.lorratra.nlp;

import java.util.Map;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;

/**
 * Parameters: addTokenPrefix (default true), allowMisalignment (default false).
 */
public class PostAnalysisFilterFactory extends TokenFilterFactory {
    public static final String ADD_PREFIX = "addTokenPrefix";
    public static final String ALLOW_MISALIGNMENT = "allowMisalignment";
    
    private final boolean addTokenPrefix;
    private final boolean allowMisalignment;

    public PostAnalysisFilterFactory(Map<String,String> args) {
        super(args);
        addTokenPrefix = getBoolean(args, ADD_PREFIX, true);
        allowMisalignment = getBoolean(args, ALLOW_MISALIGNMENT, false);
        // getBoolean removes each key it reads from args, so any entry still left is unrecognised
        // and construction fails.
        if (!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public TokenStream create(TokenStream tokenStream) {
        // allowMisalignment becomes the filter's tolerateMisalignment argument.
        return new PostAnalysisFilter(tokenStream, addTokenPrefix, allowMisalignment);
    }
}
