/*
 * Turns each parsed CSV row into a new mutable list of its fields in column order.
 */
package us.evtalix.metro.model;

import com.googlecode.jcsv.reader.CSVEntryParser;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayListEntryParser implements CSVEntryParser<ArrayList<String>> {
    
	@Override
	public ArrayList<String> parseEntry(String... elements) {
		return new ArrayList<String>(Arrays.asList(elements));
	}

}
