/*
 * Declares an empty abstract base class with no members or behavior.
 */
package belvera.android.library;

public abstract class AbstractDeliveryMarker {
}
