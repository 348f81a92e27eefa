package belvera.android.library;

import java.util.HashMap;

/**
 * A delivery record's schedule: named values that an {@link AbstractReportTask} reads.
 */
public class ObjectBundle extends HashMap<String, Object> {
}
