/*
 * A field whose stored value can differ from its indexed text, because a generator function
 * rewrites the string before it is stored.
 */
package org.lorratra.lucene;

import java.util.function.Function;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredValue;
import org.apache.lucene.index.IndexableFieldType;

public class NlpIntegrationField extends Field {

	private final Function<String, String> generator;
	
	public NlpIntegrationField(String name, CharSequence value,
			IndexableFieldType type, Function<String, String> generator) { 
		super(name, value, type);
		this.generator = generator;

	}

	@Override
	public StoredValue storedValue() {
		// Non-string values keep the default stored value, and a null generator stores the text
		// unchanged.
		if (fieldsData instanceof String) {
			return new StoredValue(generator != null ? generator.apply(fieldsData.toString()) : fieldsData.toString());
		} else {
			return super.storedValue();
		}
	}

}
