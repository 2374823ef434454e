/*
 * Configures and builds the concept-tagging filter for a Lucene analysis chain. The constructor
 * takes the exclude-types file, dictionary and prefix as required arguments, an optional POS model
 * and a longest-match switch. inform loads the excluded POS types, the POS model and the
 * dictionary, and create wraps the input in an optional OpenNLP POS filter and then the
 * recognizer. create passes the set that inform loaded, so an instance created earlier gets a null
 * set, which the recognizer treats as empty.
 */
package org.lorratra.ctakes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.opennlp.OpenNLPPOSFilter;
import org.apache.lucene.analysis.opennlp.tools.OpenNLPOpsFactory;
import org.apache.lucene.util.ResourceLoader;
import org.apache.lucene.util.ResourceLoaderAware;

public class CTAKESFilterFactory extends TokenFilterFactory implements ResourceLoaderAware {

    public static final String NAME = "ctakes";

    public static final String EXCLUDE_TYPES = "excludeTypes";

    public static final String DICTIONARY = "dictionary";

    public static final String PREFIX_NAME = "prefix";

    public static final String POS_MODEL = "posModel";

    public static final String LONGEST_MATCH = "longestMatch";

    private final String excludeTypeFile;

    private final String dictionaryFile;

    private final String prefix;

    private final String posModel;

    private final boolean longestMatch;

    private Set<String> excludeTypes;

    /**
     * Reads one type per line with the platform default charset; duplicate lines collapse into one
     * entry.
     */
    public static Set<String> getExcludeTypes(String filePath, ResourceLoader loader) throws IOException {
        try(BufferedReader reader = new BufferedReader(
                new InputStreamReader(loader.openResource(filePath))))
        {
            return reader.lines().collect(Collectors.toSet());
        }
    }

    public CTAKESFilterFactory(Map<String,String> args) {
        super(args);
        excludeTypeFile = require(args, EXCLUDE_TYPES);
        dictionaryFile = require(args, DICTIONARY);
        prefix = require(args,PREFIX_NAME);
        posModel = get(args,POS_MODEL);
        // longestMatch defaults to true when absent.
        longestMatch = getBoolean(args, LONGEST_MATCH, true);
        // Every known key was removed by require, get or getBoolean, so anything left is an
        // unknown argument.
        if(!args.isEmpty()) {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public TokenStream create(TokenStream input) {
        TokenStream filtered = input;
        // The POS filter sets the token types that the recognizer checks against the excluded
        // types.
        if(posModel != null) {
            try {
                filtered = new OpenNLPPOSFilter(filtered, OpenNLPOpsFactory.getPOSTagger(posModel));
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        // A 255-word span limit makes the recognizer write one-byte payloads.
        return new CTAKESConceptRecognizer(filtered, excludeTypes, prefix, 255,
            longestMatch);
    }

    @Override
    public void inform(ResourceLoader loader) throws IOException {
        excludeTypes = getExcludeTypes(excludeTypeFile, loader);
        if(posModel != null) {
            // Loads the model now so create can fetch the tagger by name.
            OpenNLPOpsFactory.getPOSTaggerModel(posModel, loader);
        }
        try {
            DictionaryLoader.load(dictionaryFile, loader);
        } catch(Exception e) {
            // Any load failure is rethrown as an IOException, the only checked type inform
            // declares.
            throw new IOException(e);
        }
    }
}
