// Stand-in for React Native's Promise: the answer a module method gives back to JavaScript.
package com.facebook.react.bridge;

/**
 * The host implements this (a lambda will do) to receive the value a module method resolves.
 */
public interface Promise {

    void resolve(Object value);
}
