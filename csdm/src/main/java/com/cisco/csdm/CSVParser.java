package com.cisco.csdm;

import java.util.ArrayList;

/* Reads and writes one line of comma separated values. A field that holds a
 * comma or a double quote is written in double quotes, its quotes doubled.
 */
class CSVParser {

  /** Splits a CSV line into its fields; an empty last field is kept. */
  static String[] parseLine(String line) {
    // Splits on commas outside double quotes. An empty line gives one empty field, and "a," gives
    // two fields.
    ArrayList fields = new ArrayList();
    StringBuffer field = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c != '"') {
          field.append(c);
        } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
          // Inside quotes, a doubled quote stands for one literal quote, and the second quote of
          // the pair is skipped.
          field.append(c);
          i++;
        } else {
          quoted = false;
        }
      } else if (c == '"') {
        // A quote opens quoting even in the middle of a field, so a"b,c" reads as the single field
        // ab,c.
        quoted = true;
      } else if (c == ',') {
        fields.add(field.toString());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    // The last field is always added, so a trailing comma keeps an empty last field.
    fields.add(field.toString());
    return (String[]) fields.toArray(new String[fields.size()]);
  }

  /** Joins the fields into one CSV line. */
  static String writeLine(String[] fields) {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) line.append(',');
      String field = fields[i];
      // Only a comma or a double quote makes a field quoted. Every field must be non-null.
      if (field.indexOf(',') != -1  ||  field.indexOf('"') != -1) {
        line.append('"').append(field.replaceAll("\"", "\"\"")).append('"');
      } else {
        line.append(field);
      }
    }
    return line.toString();
  }
}
