/*
 * Holds a single label string, set through setLabel.
 */
package belvera.android.library;

public class TimingRecord {

    private String label;

    public void setLabel(final String label) {
        this.label = label;
    }
}
