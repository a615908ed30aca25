/*
 * Distinguishes annotations shown as an image from those drawn as text.
 */
package com.dalrorix.sdk;

enum AnnotationType {
    IMAGE,
    TEXT
}
