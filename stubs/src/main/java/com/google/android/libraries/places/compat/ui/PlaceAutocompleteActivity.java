// Stand-in for the Places compat library (com.google.android.libraries.places.compat.ui): search screen using Geocoder.
package com.google.android.libraries.places.compat.ui;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.List;

public class PlaceAutocompleteActivity extends AppCompatActivity {
    private EditText input;
    private TextView message;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout row = new LinearLayout(this);
        input = new EditText(this);
        input.setId(android.R.id.input);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        Button search = new Button(this);
        search.setId(android.R.id.button1);
        search.setText(android.R.string.search_go);
        row.addView(input, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(search);
        message = new TextView(this);
        message.setId(android.R.id.message);
        message.setVisibility(View.GONE);
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        root.addView(message);
        setContentView(root);
        search.setOnClickListener(v -> search());
        input.setOnEditorActionListener((v, a, e) -> a == EditorInfo.IME_ACTION_SEARCH && search.performClick());
    }

    private void search() {
        final String text = input.getText().toString().trim();
        message.setVisibility(View.GONE);
        if (text.isEmpty()) return;
        if (!Geocoder.isPresent()) { show(text, null); return; }
        if (Build.VERSION.SDK_INT >= 33) {
            // Only the first Geocoder match is looked up, and only its coordinates are returned.
            // The library's widget instead lists Places predictions while the user types and
            // returns a fuller place.
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                public void onGeocode(List<Address> r) { runOnUiThread(() -> show(text, r)); }
                public void onError(String error) { runOnUiThread(() -> show(text, null)); }
            });
        } else {
            new Thread(() -> {
                List<Address> r = null;
                try { r = geocoder.getFromLocationName(text, 1); } catch (Exception ignored) { }
                final List<Address> found = r;
                runOnUiThread(() -> show(text, found));
            }).start();
        }
    }

    private void show(String text, List<Address> result) {
        if (isFinishing()) return;
        Address a = result == null || result.isEmpty() ? null : result.get(0);
        if (a == null || !a.hasLatitude() || !a.hasLongitude()) {
            message.setText("No place found for \"" + text + "\"");
            message.setVisibility(View.VISIBLE);
            return;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.LAT, a.getLatitude())
                .putExtra(PlaceAutocomplete.LNG, a.getLongitude()));
        finish();
    }
}
