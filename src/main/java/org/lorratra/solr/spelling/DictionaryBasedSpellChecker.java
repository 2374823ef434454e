/*
 * Checks each query token against a dictionary index built from a plain-text word list and
 * suggests at most one correction per misspelled token. init reads the settings, reload opens or
 * reopens the Lucene SpellChecker on the index directory, build refills that index from the word
 * file, and getSuggestions queries it. reload must run before the other two, since they use the
 * checker it creates. Candidate popularity is read through a PrefixingIndexReader over the
 * request's reader.
 */
package org.lorratra.solr.spelling;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.spell.LevenshteinDistance;
import org.apache.lucene.search.spell.PlainTextDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.search.spell.StringDistance;
import org.apache.lucene.search.spell.SuggestMode;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.spelling.SolrSpellChecker;
import org.apache.solr.spelling.SpellingOptions;
import org.apache.solr.spelling.SpellingResult;
import org.apache.solr.spelling.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictionaryBasedSpellChecker extends SolrSpellChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(DictionaryBasedSpellChecker.class);
    /**
     * Shared result returned whenever no token got a suggestion, in place of the per-request
     * result.
     */
    private static final SpellingResult EMPTY_RESULT = new SpellingResult();

    private String wordsFile;
    private String indexDirectory;
    private float accuracy;
    private SpellChecker spellchecker;

    public float getAccuracy() {
        return accuracy;
    }


    protected StringDistance getStringDistance() {
        // Candidates are ranked by edit distance; a subclass can supply another measure.
        return new LevenshteinDistance();
    }


    @Override
    public String init(NamedList config, SolrCore core) {
        String name = super.init(config, core);

        // Defaults: word list "words", index directory "dictionary", accuracy 0.
        wordsFile = (String) config.get("wordsFile", "words");
        indexDirectory = (String) config.get("indexDir", "dictionary");

        Object acc = config.get("accuracy", "0");

        // Accuracy may be given as a string or a number; any other type fails with
        // ClassCastException.
        accuracy = acc instanceof String s ? Float.parseFloat(s) : ((Number)acc).floatValue();

        return name;
    }


    public void reload(SolrCore core, SolrIndexSearcher searcher) throws IOException {
        LOGGER.info("Reloading index from: {}", indexDirectory);
        // The directory name is resolved through the core's resource loader.
        Path index = Path.of(core.getResourceLoader().resourceLocation(indexDirectory));
        // Must run before build or getSuggestions, because both use spellchecker. The previous
        // checker's searcher is released first.
        if (spellchecker != null)
            spellchecker.close();
        spellchecker = new SpellChecker(NIOFSDirectory.open(index), getStringDistance());
        spellchecker.setAccuracy(getAccuracy());
    }


    public void build(SolrCore core, SolrIndexSearcher searcher) throws IOException {
        LOGGER.info("Building index from: {}", wordsFile);

        InputStream is = core.getResourceLoader().openResource(wordsFile);
        PlainTextDictionary dictionary = new PlainTextDictionary(is);

        // Emptying first leaves the index holding only the current file's words; the true argument
        // asks indexDictionary to fully merge the index.
        spellchecker.clearIndex();

        spellchecker.indexDictionary(dictionary, new IndexWriterConfig(getQueryAnalyzer()), true );
    }


    public SpellingResult getSuggestions(SpellingOptions options) throws IOException {
        // A negative request accuracy, or Float.MIN_VALUE (spellcheck.accuracy not given), falls
        // back to the configured value.
        float accuracy = options.accuracy >= 0 && options.accuracy != Float.MIN_VALUE ? options.accuracy : spellchecker.getAccuracy();
        // The wrapper makes the popularity lookups behind SUGGEST_MORE_POPULAR count the prefixed
        // form of each word.
        PrefixingIndexReader reader = new PrefixingIndexReader(options.reader);
        SpellingResult result = new SpellingResult(options.tokens);

        boolean hasSuggestion = false;
        for (Token t : options.tokens) {
            String word = new String(t.buffer(), 0, t.length());
            // Words already in the dictionary get no suggestion.
            if (spellchecker.exist(word)) {
                LOGGER.info("Spellchecking token {}: correct", word);
                continue;
            }

            // Only the best candidate is asked for, and only candidates more frequent in field
            // than the word itself qualify.
            String [] suggestions = spellchecker.suggestSimilar(word, 1, reader, field, SuggestMode.SUGGEST_MORE_POPULAR, accuracy);
            if (suggestions.length > 0) {
                LOGGER.info("Spellchecking token {}: incorrect -> {}", word, suggestions[0]);
                // -1 is passed as the frequency, so no count is reported.
                result.add(t, suggestions[0], -1);
                hasSuggestion = true;
            } else {
                LOGGER.info("Spellchecking token {}: incorrect, no suggestion", word);
            }
        }

        return hasSuggestion ? result : EMPTY_RESULT;
    }
}
