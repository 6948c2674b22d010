/*
 * Shows favourite routes and favourite stops as two titled sections of one list. The constructor
 * gives the parent adapter the two titled lists and sets showWhenEmpty. getListItem yields pairs
 * whose null second value marks a header row, drawn black with white text, while other pairs
 * become favourite_item rows filled from the Favouritable's icon, names and information. Recycled
 * views are told apart by whether they contain R.id.info, which only item rows have.
 */
package us.evtalix.metro.controllers.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Favouritable;

public class FavouritesAdapter<E extends Favouritable> extends MultipleListAdapter<E> {

    public FavouritesAdapter(List<E> trips, List<E> stops, Context context) {
        // The parent gets null and the real lists are assigned to its field just below.
        super(null);

        List<Pair<String, List<E>>> itemsToAdd = new ArrayList<Pair<String, List<E>>>();

        itemsToAdd.add(new Pair<String, List<E>>(context.getString(R.string.favourite_routes), trips));
        itemsToAdd.add(new Pair<String, List<E>>(context.getString(R.string.favourite_stops), stops));

        this.lists = itemsToAdd;
        this.showWhenEmpty = true;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A readable database is requested on every call to getView.
        SQLiteDatabase db = new MetroDatabaseHelper().getReadableDatabase();

        Pair<String, E> item = this.getListItem(position);

        // When the whole list is one row, that row is drawn as a header with the no_favourites
        // text instead of its own content.
        if (this.getCount() == 1) {
            item = new Pair<String, E>(parent.getContext().getString(R.string.no_favourites), null);
        }

        if (item.second == null) {
            // Delete the node if it's not the UI element that we want.
            if (rowView != null && rowView.findViewById(R.id.info) != null) {
                rowView = null;
            }

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // Header row
                rowView = inflater.inflate(android.R.layout.simple_list_item_1, null, true);
                rowView.setBackgroundColor(Color.BLACK);
            }

            // Stretches the header to the list's current width.
            rowView.setMinimumWidth(parent.getWidth());

            ((TextView) rowView.findViewById(android.R.id.text1)).setText(item.first);
            ((TextView) rowView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);

        } else {
            // Delete the node if it's not the UI element that we want.
            if (rowView != null && rowView.findViewById(R.id.info) == null) {
                // A recycled header lacks R.id.info and cannot be reused as an item row.
                rowView = null;
            }

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                rowView = inflater.inflate(R.layout.favourite_item, null, true);
            }

            // 40 is passed as the icon size; when no drawable comes back the circle view is
            // hidden.
            Drawable circle = item.second.getIcon(40, parent.getContext(), db);
            TextView routeImage = (TextView) rowView.findViewById(R.id.routeImage);

            if (circle != null) {
                routeImage.setVisibility(View.VISIBLE);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    routeImage.setBackgroundDrawable(circle);
                } else {
                    routeImage.setBackground(circle);
                }
            } else {
                routeImage.setVisibility(View.GONE);
            }

            routeImage.setTextColor(item.second.getTextColour(parent.getContext(), db));
            routeImage.setText(item.second.getShortIdentifier(db));

            TextView routeText = (TextView) rowView.findViewById(R.id.name);
            routeText.setText(item.second.getLongName(db));

            TextView headsign = (TextView) rowView.findViewById(R.id.info);
            headsign.setText(item.second.getFurtherInformation(parent.getContext()));
        }

        return rowView;
    }
}
