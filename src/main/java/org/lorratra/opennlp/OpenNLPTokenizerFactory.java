package org.lorratra.opennlp;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.TokenizerFactory;
import org.apache.lucene.analysis.opennlp.tools.NLPSentenceDetectorOp;
import org.apache.lucene.analysis.opennlp.tools.NLPTokenizerOp;
import org.apache.lucene.analysis.opennlp.tools.OpenNLPOpsFactory;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.AttributeFactory;
import org.apache.lucene.util.ResourceLoader;
import org.apache.lucene.util.ResourceLoaderAware;

/**
 * Builds OpenNLPTokenizer instances from named parameters. Unknown parameters are rejected.
 */
public class OpenNLPTokenizerFactory extends TokenizerFactory implements
	ResourceLoaderAware {

    /**
     * The name in the factory when it is specified in XML
     */
    public static final String NAME = "lorratraOpenNlp";

    /**
     * The name of the parameter in the factory to identify the OpenNLP sentence
     * detection model
     */
    public static final String SENTENCE_MODEL = "sentenceModel";

    /**
     * The name of the parameter in the factory to identify the OpenNLP
     * tokenizer model
     */
    public static final String TOKENIZER_MODEL = "tokenizerModel";

    /**
     * The name in the factory configuration that identifies whether a Lucene
     * StandardTokenizer is applied to each term
     */
    public static final String USING_LUCENE_TOKENIZER = "usingLuceneTokenizer";

    /**
     * The name in the factory configuration that identifies whether the
     * input starts with a document header
     */
    public static final String CONTAINING_HEADER = "hasHeader";

    /**
     * The name parameter in the factory to specify a minimum number of new line
     * symbol between two tokens
     * 
     */
    public static final String NUMBER_OF_NEWLINE_SYMBOL_AS_SENTENCE_BREAK = "numOfNewLineSymbols";

    public static final String NUMBER_OF_SPACE_AS_SENTENCE_BREAK = "numOfSpaces";

    public static final String ALPHA_NUMERIC_ONLY = "alphaNumericOnly";

    private final String sentenceModelFile;
    private final String tokenizerModelFile;
    private final boolean usingLuceneTokenizer;
    private final boolean hasHeader;

    private final int numOfNewLineSymbols;

    private final int numOfSpaces;

    private final boolean alphaNumericOnly;

    /**
     * Creates a new {@link OpenNLPTokenizerFactory} instance
     * 
     * @param args
     *            the arguments used by this factory
     */
    public OpenNLPTokenizerFactory(Map<String, String> args) {
	super(args);
	sentenceModelFile = get(args, SENTENCE_MODEL);
	tokenizerModelFile = get(args, TOKENIZER_MODEL);
	// The Lucene tokenizer is off by default.
	usingLuceneTokenizer = getBoolean(args, USING_LUCENE_TOKENIZER, false);
	// The document header is disable by default
	hasHeader = getBoolean(args, CONTAINING_HEADER, false);

	// The defaults are 1 newline and 5 spaces as the minimum run recorded as a break.
	numOfNewLineSymbols = getInt(args,
		NUMBER_OF_NEWLINE_SYMBOL_AS_SENTENCE_BREAK, 1);
	numOfSpaces = getInt(args, NUMBER_OF_SPACE_AS_SENTENCE_BREAK, 5);

	// Whiteout of non-token chars is on by default.
	alphaNumericOnly = getBoolean(args, ALPHA_NUMERIC_ONLY, true);

	// get, getBoolean and getInt remove the keys they read, so whatever remains is unknown.
	if (!args.isEmpty()) {
	    throw new IllegalArgumentException("Unknown parameters: " + args);
	}
    }

    @Override
    public void inform(ResourceLoader loader) throws IOException {
	// Models are loaded here through the loader, so that create can obtain the ops by file name
	// alone.
	if (sentenceModelFile != null) {
	    // load the sentence model up front
	    OpenNLPOpsFactory.getSentenceModel(
		    sentenceModelFile, loader);
	}

	if (tokenizerModelFile != null) {
	    OpenNLPOpsFactory.getTokenizerModel(
		    tokenizerModelFile, loader);
	}

    }

    @Override
    public Tokenizer create(AttributeFactory factory) {
	try {
	    NLPSentenceDetectorOp sentenceOp = null;
	    if (sentenceModelFile != null) {
		sentenceOp = OpenNLPOpsFactory
			.getSentenceDetector(sentenceModelFile);
	    }

	    NLPTokenizerOp tokenizerOp = null;
	    if (tokenizerModelFile != null) {
		tokenizerOp = OpenNLPOpsFactory
			.getTokenizer(tokenizerModelFile);
	    }

	    Tokenizer tokenizer = null;
	    if (usingLuceneTokenizer) {
		// A new StandardTokenizer is created for each tokenizer, since a Lucene tokenizer holds
		// per-stream state.
		tokenizer = new StandardTokenizer(factory);
	    }

	    return new OpenNLPTokenizer(factory, sentenceOp, tokenizerOp,
		    tokenizer, hasHeader, numOfNewLineSymbols, numOfSpaces,
		    alphaNumericOnly);

	} catch (IOException e) {
	    // Wrapped because create cannot throw IOException.
	    throw new RuntimeException(e);
	}
    }

}
