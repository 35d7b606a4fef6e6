// Stand-in for the MaterialSearchView library (com.claudiodegio.msv): toolbar search box with filtered suggestions.
package com.claudiodegio.msv;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialSearchView extends LinearLayout {
    private final EditText input;
    private final ArrayAdapter<String> adapter;
    private final List<String> suggestions = new ArrayList<>();
    private OnSearchViewListener listener;

    public MaterialSearchView(Context context) { this(context, null); }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        input = new EditText(context);
        input.setId(android.R.id.input);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(android.R.string.search_go);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> submit((String) parent.getItemAtPosition(position)));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                filter(s.toString());
                if (listener != null) listener.onQueryTextChange(s.toString());
            }
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
            submit(input.getText().toString());
            return true;
        });
        setVisibility(GONE);
    }

    public void setOnSearchViewListener(OnSearchViewListener l) { listener = l; }

    public void setSuggestion(List<String> list) {
        suggestions.clear();
        if (list != null) suggestions.addAll(list);
        filter(input.getText().toString());
    }

    public void setMenuItem(MenuItem item) {
        if (item != null) item.setOnMenuItemClickListener(i -> { showSearch(); return true; });
    }

    public void closeSearch() {
        if (getVisibility() != VISIBLE) return;
        imm().hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
        setVisibility(GONE);
        if (listener != null) listener.onSearchViewClosed();
    }

    private void showSearch() {
        setVisibility(VISIBLE);
        input.requestFocus();
        imm().showSoftInput(input, 0);
        if (listener != null) listener.onSearchViewShown();
    }

    private void submit(String query) {
        if (query == null || query.trim().isEmpty()) return;
        if (listener == null || !listener.onQueryTextSubmit(query)) closeSearch();
    }

    private void filter(String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        List<String> shown = new ArrayList<>();
        if (!q.isEmpty()) for (String s : suggestions) if (s != null && s.toLowerCase(Locale.ROOT).contains(q)) shown.add(s);
        adapter.clear();
        adapter.addAll(shown);
    }

    private InputMethodManager imm() { return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); }
}
