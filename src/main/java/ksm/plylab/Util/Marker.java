/*
 * Declares an empty final class with no fields or methods.
 */
package ksm.plylab.Util;

public final class Marker {
}
