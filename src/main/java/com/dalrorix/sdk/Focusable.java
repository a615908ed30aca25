/*
 * Gives access to the FocusPoints that describe where an object lies.
 */
package com.dalrorix.sdk;

public interface Focusable {
    FocusPoints getPoints();
}
