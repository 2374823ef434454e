/*
 * Runs each tagger's process in list order, stopping at the first IOException.
 */
package org.lorratra.nlp.taggers;

import java.io.IOException;
import java.util.List;

import org.lorratra.nlp.Tagger;

public class TaggerChain implements Tagger {

	public List<Tagger> taggers;

	@Override
	public void process() throws IOException {
		for (Tagger tagger : taggers) {
			tagger.process();
		}
	}

}
