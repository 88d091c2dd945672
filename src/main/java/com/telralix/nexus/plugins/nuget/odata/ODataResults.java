/*
 * Exposes a JDBC ResultSet as an iterator of column-name-to-value maps. Column names are either
 * given or read from the result metadata. hasNext advances the cursor at most once per row, and
 * next reads that row. One map instance is refilled and returned on every call. close releases the
 * result set quietly.
 */
package com.telralix.nexus.plugins.nuget.odata;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.h2.util.JdbcUtils;
import org.slf4j.Logger;

/**
 * OData Results.
 */
final class ODataResults
    implements Iterator<Map<String, Object>>,Closeable
{
  /**
   * This same map comes back from every next() call, so callers must copy it to keep a row.
   */
  private final Map<String, Object> data = new HashMap<String, Object>();

  private final Logger log;

  private final ResultSet results;

  private final String[] columns;

  /**
   * True when the cursor sits on a row that next has not yet returned.
   */
  private boolean hasNext;

  ODataResults(final Logger log, final ResultSet results) throws SQLException {
    this(log, null, results);
  }

  ODataResults(final Logger log, final String[] columns, final ResultSet results) throws SQLException {
    this.log = log;
    this.results = results;
    // Given names label values by position, so their order must match the query's columns.
    if (null != columns) {
      this.columns = columns;
    }
    else {
      final ResultSetMetaData md = results.getMetaData();
      this.columns = new String[md.getColumnCount()];
      for (int i = 0; i < this.columns.length; i++) {
        // JDBC column indexes start at 1, hence i + 1.
        this.columns[i] = md.getColumnName(i + 1);
      }
    }
  }

  public String[] getColumnNames() {
    // The copy stops callers from changing the array used as map keys.
    return columns.clone();
  }

  public boolean hasNext() {
    try {
      // Short-circuiting avoids skipping a row when hasNext is called twice. A cursor error is
      // swallowed and treated as the end of the rows.
      hasNext = hasNext || results.next();
    }
    catch (final Exception ignore) { }
    return hasNext;
  }

  public Map<String, Object> next() {
    // If reading a row fails, the warning is logged and the loop moves on to the next row.
    // NoSuchElementException is thrown only once the rows run out.
    while(hasNext()) {
      hasNext = false;
      try {
        for (int i = 0; i < columns.length; i++) {
          final String key = columns[i];
          final Object value = results.getObject(i + 1);
          // Removing null columns stops a value from the previous row showing through the reused
          // map.
          if (null != value) {
            data.put(key, value);
          }
          else {
            data.remove(key);
          }
        }
        return data;
      }
      catch (final Exception e) {
        log.warn("Problem converting OData results", e);
      }
    }

    throw new NoSuchElementException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public void close() {
    JdbcUtils.closeSilently(results);
  }
}
