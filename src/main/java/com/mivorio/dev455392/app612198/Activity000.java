/*
 * Lists page titles from one string array and, on a tap, starts the activity whose full class name
 * sits at the same index of a second array.
 */
package com.mivorio.dev455392.app612198;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: the app's pages by their titles; a tap opens that page. */
public class Activity000 extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // The pages array must line up index for index with the titles array, or a tap opens the
        // wrong page or reads past the array's end.
        String page = getResources().getStringArray(R.array.activity_000_pages)[position];
        startActivity(new Intent().setClassName(this, page));
    }
}
