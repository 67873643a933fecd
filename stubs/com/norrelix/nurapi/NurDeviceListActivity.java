/*
 * Stand-in for the maker's reader library (com.norrelix.nurapi) and its RFID reader, which no
 * registry serves: a simulated reader, written from this app's calls. Not the real library.
 */
package com.norrelix.nurapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached readers. Choosing one returns RESULT_DEVICE_SELECTED with its spec in the
 * extra SPECSTR; backing out returns no spec.
 */
public class NurDeviceListActivity extends Activity {

    public static final int REQUEST_SELECT_DEVICE = 32778;
    public static final int RESULT_DEVICE_SELECTED = 1;
    public static final String SPECSTR = "SPECSTR";

    public static void startDeviceRequest(Activity activity, NurApi api) {
        activity.startActivityForResult(new Intent(activity, NurDeviceListActivity.class), REQUEST_SELECT_DEVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> specs = new ArrayList<>(SimulatedReader.sAttached.keySet());
        List<String> rows = new ArrayList<>();
        for (String spec : specs) {
            rows.add(SimulatedReader.sAttached.get(spec).name + "\n" + spec);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_DEVICE_SELECTED, new Intent().putExtra(SPECSTR, specs.get(position)));
            finish();
        });
        setContentView(list);
    }
}
