/*
 * Finds the smallest and largest value of a long point field across every segment of a searcher's
 * index and returns them as calendars, treating the values as epoch milliseconds. Segments with no
 * points for the field are logged and skipped. If no segment has any, the result holds
 * Long.MAX_VALUE as the minimum and Long.MIN_VALUE as the maximum. An IOException from the reader
 * is rethrown unchecked.
 */
package org.lorratra.lucene;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneIndexStats {

  private static final Logger log = LoggerFactory.getLogger(LuceneIndexStats.class);

  public static MinMax minMaxDate(IndexSearcher searcher, String field) {

    IndexReader reader = searcher.getIndexReader();
    try {
      long runningMin = Long.MAX_VALUE;
      long runningMax = Long.MIN_VALUE;
      for (LeafReaderContext leaf : reader.leaves()) {
        LeafReader leafReader = leaf.reader();
        PointValues pointValues = leafReader.getPointValues(field);
        if (pointValues == null) {
          log.warn("min/max({}): a segment had no point values!", field);
          continue;
        }
        // The bounds come from the segment's points index without visiting any document, and only
        // dimension 0 is decoded.
        long min = LongPoint.decodeDimension(pointValues.getMinPackedValue(), 0);
        long max = LongPoint.decodeDimension(pointValues.getMaxPackedValue(), 0);
        if (min < runningMin) runningMin = min;
        if (max > runningMax) runningMax = max;
      }
      return new MinMax(runningMin, runningMax);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Converts each millisecond value to a GregorianCalendar in the default time zone; the getters
   * hand out these mutable calendars themselves.
   */
  public static final class MinMax {
    private final Calendar minDate = new GregorianCalendar();
    private final Calendar maxDate = new GregorianCalendar();

    public MinMax(long minDate, long maxDate) {
      this.minDate.setTime(new Date(minDate));
      this.maxDate.setTime(new Date(maxDate));
    }

    public Calendar getMinDate() {
      return minDate;
    }

    public Calendar getMaxDate() {
      return maxDate;
    }
  }
}
