package org.lorratra.nlp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenFilterFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.opennlp.tools.NLPTokenizerOp;
import org.apache.lucene.analysis.opennlp.tools.OpenNLPOpsFactory;
import org.apache.lucene.util.ResourceLoader;
import org.apache.lucene.util.ResourceLoaderAware;

/**
 * Factory for {@link org.lorratra.nlp.TaggerFilter}
 */
public class TaggerFilterFactory extends TokenFilterFactory implements ResourceLoaderAware {
    /**
     * {@value #TOKENIZER_MODEL}
     */
    public static final String TOKENIZER_MODEL = "tokenizerModel";
    private final String tokenizerModelFile;

    /**
     * One NlpParams instance is shared by every filter this factory creates; it is filled in
     * inform().
     */
    private final NlpParams params;

    private final String negationFile;
    private final String delimiterFile;
    private final String negationIgnoreFile;

    private final String certaintyFile;

    private final String familyFile;
    private final String familyTemplateFile;
    private final String familyMembersFile;

    private final String historyFile;
    private final String historyIgnoreFile;
    private final boolean addTokenPrefix;

    /**
     * Creates a TaggerFilterFactory.
     * <p>
     * Recognized arguments:
     * </p>
     * <ul>
     * <li><b>{@value #TOKENIZER_MODEL}:</b> filename of a compiled tokenizer
     * model (optional).</li>
     * <li><b>negations, negationIgnore:</b> files with one phrase per line;
     * required unless <b>skipNegation</b> is "true".</li>
     * <li><b>delimiters:</b> a file with one delimiter phrase per line;
     * required.</li>
     * <li><b>certainty:</b> a file with one certainty phrase per line;
     * required unless <b>skipCertainty</b> is "true".</li>
     * <li><b>family, familyTemplates, familyMembers:</b> files with one phrase
     * per line; required unless <b>skipFamily</b> is "true".</li>
     * <li><b>history, historyIgnore:</b> files with one phrase per line;
     * required unless <b>skipHistory</b> is "true".</li>
     * <li><b>addTokenPrefix:</b> whether word tokens are emitted together with
     * a prefixed form; defaults to <b>true</b>.</li>
     * </ul>
     *
     *
     * @param args the factory arguments
     */
    public TaggerFilterFactory(final Map<String, String> args) {
        super(args);

        tokenizerModelFile = get(args, TOKENIZER_MODEL);

        params = new NlpParams();

        negationFile = args.get("negations");
        negationIgnoreFile = args.get("negationIgnore");
        // Only the exact string "true" enables a skip; otherwise a group missing any of its files
        // is rejected.
        if (!(args.get("skipNegation") != null && args.get("skipNegation").equals("true"))
                && (null == negationFile || null == negationIgnoreFile))
            throw new IllegalArgumentException("negationFile and negationIgnoreFile may not be specified");

        // Delimiters cannot be skipped; every filter loads them into its sentence breaker.
        delimiterFile = args.get("delimiters");
        if (delimiterFile == null)
            throw new IllegalArgumentException("delimiterFile is not specified");

        certaintyFile = args.get("certainty");
        if (!(args.get("skipCertainty") != null && args.get("skipCertainty").equals("true")) && null == certaintyFile)
            throw new IllegalArgumentException("certaintyFile is not specified");

        familyFile = args.get("family");
        familyTemplateFile = args.get("familyTemplates");
        familyMembersFile = args.get("familyMembers");

        if (!(args.get("skipFamily") != null && args.get("skipFamily").equals("true"))
                && (null == familyFile || null == familyTemplateFile || null == familyMembersFile))
            throw new IllegalArgumentException(
                    "familyFile, familyTemplateFile and familyMembersFile may not be specified");

        historyFile = args.get("history");
        historyIgnoreFile = args.get("historyIgnore");
        if (!(args.get("skipHistory") != null && args.get("skipHistory").equals("true"))
                && (null == historyFile || null == historyIgnoreFile))
            throw new IllegalArgumentException("historyFile and historyIgnoreFile may not be specified");

        addTokenPrefix = getBoolean(args, "addTokenPrefix", true);
    }

    /**
     * Creates a {@link TaggerFilter} over the input, loading the tokenizer
     * model if one is configured.
     */
    @Override
    public TokenStream create(final TokenStream input) {
        NLPTokenizerOp tokenizerOp;
        try {
            // With no model configured, tokenizerOp stays null and is passed on as null. A
            // configured model is loaded on every create call.
            tokenizerOp = tokenizerModelFile != null
                    ? OpenNLPOpsFactory.getTokenizer(tokenizerModelFile)
                    : null;
        } catch (final IOException e) {
            // create() cannot throw checked exceptions, so the IOException is wrapped.
            throw new RuntimeException(e);
        }

        return new TaggerFilter(
                input,
                params,
                tokenizerOp,
                addTokenPrefix);
    }

    /**
     * Reads the configured phrase files into {@link #params}.
     * <p>
     * Files are parsed with <code>{@link #params}.{@link NlpParams#preprocess() preprocess}()</code>.
     *
     * @throws IOException
     */
    @Override
    public void inform(final ResourceLoader loader) throws IOException {
        if (tokenizerModelFile != null) {
            OpenNLPOpsFactory.getTokenizerModel(tokenizerModelFile, loader);
        }
        // Unset files give null lists, which TaggerFilter treats as a phrase group to leave out.
        params.negationPhrases = toList(loader, negationFile);
        params.negationIgnorePhrases = toList(loader, negationIgnoreFile);
        params.delimiters = toList(loader, delimiterFile);
        params.certaintyPhrases = toList(loader, certaintyFile);
        params.familyPhrases = toList(loader, familyFile);
        params.familyTemplatePhrases = toList(loader, familyTemplateFile);
        params.familyMemberPhrases = toList(loader, familyMembersFile);
        params.historyPhrases = toList(loader, historyFile);
        params.historyIgnorePhrases = toList(loader, historyIgnoreFile);

        // Runs once, after all lists are set.
        params.preprocess();
    }

    private List<String> toList(final ResourceLoader loader, final String file) throws IOException {
        if (file == null) {
            return null;
        }
        final ArrayList<String> lines = new ArrayList<>();
        // Read as UTF-8; every line, blank ones included, becomes an entry.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(loader.openResource(file), StandardCharsets.UTF_8))) {
            String line;
            while (null != (line = r.readLine())) {
                lines.add(line);
            }
        }

        return lines;
    }
}
