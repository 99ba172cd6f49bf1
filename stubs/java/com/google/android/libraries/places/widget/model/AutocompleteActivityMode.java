// Stand-in de com.google.android.libraries.places.widget.model.AutocompleteActivityMode (Places SDK).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    /**
     * There is no OVERLAY value, which the Places SDK also has.
     */
    FULLSCREEN
}
