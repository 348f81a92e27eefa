package belvera.android.library;

public interface ActionCallback {
    void execute();
}
