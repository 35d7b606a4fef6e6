// Stand-in for the MaterialSearchView library (com.claudiodegio.msv): search view callbacks.
package com.claudiodegio.msv;

public interface OnSearchViewListener {
    boolean onQueryTextSubmit(String query);
    void onQueryTextChange(String newText);
    void onSearchViewShown();
    void onSearchViewClosed();
}
