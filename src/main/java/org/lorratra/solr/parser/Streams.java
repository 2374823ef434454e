/*
 * Wraps a stream-to-result function as a Collector: elements are gathered into a list and then
 * re-streamed into it.
 */
package org.lorratra.solr.parser;

import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Streams {
    public static <S, T> Collector<S, ?, T> collectByStream(Function<Stream<S>, T> transform) {
        return Collectors.collectingAndThen(Collectors.toList(), list -> transform.apply(list.stream()));
    }
}
