/*
 * Loads the stops once into a sorted master list and hands a copy of it to an ArrayAdapter that
 * backs the list view. Each edit of the search field rebuilds the adapter's contents from the
 * master list. A row click reads the stop from the adapter, not from the master list. The database
 * handle is kept in a field because both drawing a row and filtering read each stop's secondary
 * text through it.
 */
package us.evtalix.metro.controllers;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Searchable;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.StopBuilder;

/**
 * Lists every stop with its stop groups, narrowed by the typed text. Choosing one finishes with
 * the stop's id as the "stopId" extra.
 */
public class SearchActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private SQLiteDatabase database;
    /**
     * The unfiltered stops in sorted order; filtering reads it but never changes it.
     */
    private final List<Stop> stops = new ArrayList<>();
    private ArrayAdapter<Stop> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        database = new MetroDatabaseHelper().getReadableDatabase();
        StopBuilder.getInstance(database).loadAll(stops);
        // Searchable order: by name, then by stop groups.
        Collections.sort(stops);

        // The adapter gets its own copy because ArrayAdapter keeps the list it is given. Sharing
        // stops would let adapter.clear() in afterTextChanged empty the master list, and later
        // queries would then match nothing.
        adapter = new ArrayAdapter<Stop>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<>(stops)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one, otherwise inflates the
                // two-line layout, so both branches have text1 and text2.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                Searchable item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText());
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(database));
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.stops);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        ((EditText) findViewById(R.id.searchText)).addTextChangedListener(this);
    }

    /**
     * Keeps the stops whose primary or secondary text holds the typed text, ignoring case.
     */
    @Override
    public void afterTextChanged(Editable text) {
        // An empty or all-space query trims to "", which every string contains, so clearing the
        // field brings back every stop in sorted order.
        String query = text.toString().trim().toLowerCase(Locale.getDefault());
        adapter.clear();
        for (Stop stop : stops) {
            if (stop.getPrimaryText().toLowerCase(Locale.getDefault()).contains(query)
                    || stop.getSecondaryText(database).toLowerCase(Locale.getDefault()).contains(query)) {
                adapter.add(stop);
            }
        }
    }

    /**
     * TextWatcher requires these two methods; filtering waits for afterTextChanged, once the edit
     * is in the field.
     */
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The position counts rows of the filtered adapter, so after typing "park" row 0 is the
        // first match, not stops.get(0).
        result.putExtra("stopId", adapter.getItem(position).getId().intValue());
        setResult(RESULT_OK, result);
        finish();
    }
}
