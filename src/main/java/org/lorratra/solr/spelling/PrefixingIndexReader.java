/*
 * Forwards almost every call to a wrapped reader but rewrites terms in docFreq and totalTermFreq
 * to their prefixed form, so frequency lookups by plain words count the prefixed tokens in the
 * index. Field-level totals and document access pass through unchanged. It exposes no sub-readers
 * and its close hooks are empty, so closing it does not close the wrapped reader.
 */
package org.lorratra.solr.spelling;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.CompositeReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermVectors;

public class PrefixingIndexReader extends CompositeReader {
    private final IndexReader delegate;

    public PrefixingIndexReader(IndexReader reader) {
        super();
        this.delegate = reader;
    }


    /**
     * The field is kept and only the text changes, so "house" is looked up as "TX_house".
     */
    private Term prefix(Term term) {
        // Add the indexed token prefix to any terms
        return new Term(term.field(), "TX_" + term.text());
    }


    public void notifyReaderClosedListeners() throws IOException {
    }


    @Override
    @Deprecated
    public Fields getTermVectors(int docID) throws IOException {
        return delegate.getTermVectors(docID);
    }


    @Override
    public TermVectors termVectors() throws IOException {
        return delegate.termVectors();
    }


    @Override
    public int numDocs() {
        return delegate.numDocs();
    }


    @Override
    public int maxDoc() {
        return delegate.maxDoc();
    }


    @Override
    @Deprecated
    public void document(int docID, StoredFieldVisitor visitor) throws IOException {
        delegate.document(docID, visitor);
    }


    @Override
    public StoredFields storedFields() throws IOException {
        return delegate.storedFields();
    }


    @Override
    public boolean hasDeletions() {
        return delegate.hasDeletions();
    }


    /**
     * Empty, so closing this wrapper leaves the delegate open.
     */
    protected void doClose() throws IOException {
    }


    @Override
    public CacheHelper getReaderCacheHelper() {
        return delegate.getReaderCacheHelper();
    }


    @Override
    public int docFreq(Term term) throws IOException {
        // Returns the document frequency of the prefixed term in the wrapped reader.
        return delegate.docFreq(prefix(term));
    }


    @Override
    public long totalTermFreq(Term term) throws IOException {
        return delegate.totalTermFreq(prefix(term));
    }


    @Override
    public long getSumDocFreq(String field) throws IOException {
        // Field-level totals involve no term text, so they pass through without a prefix.
        return delegate.getSumDocFreq(field);
    }


    @Override
    public int getDocCount(String field) throws IOException {
        return delegate.getDocCount(field);
    }


    @Override
    public long getSumTotalTermFreq(String field) throws IOException {
        return delegate.getSumTotalTermFreq(field);
    }


    protected List<? extends IndexReader> getSequentialSubReaders() {
        // No leaves of its own; every statistic above comes from the delegate calls.
        return List.of();
    }
}
