/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package com.android.ops.stub.util;

class EmptyMarker {
}
