// Stand-in for React Native's ViewManager: creates the native view for a JavaScript component and
// receives the commands JavaScript dispatches to it.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewManager<T extends View> {

    private static int nextTag = 1;

    /**
     * The component name JavaScript uses.
     */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /**
     * Mounts a view as React Native does: creates it, then gives it a new tag as its id, so events
     * the view sends name it by getId().
     */
    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        synchronized (ViewManager.class) {
            // Tags count up from 1 here; React Native's renderer supplies each tag instead.
            view.setId(nextTag++);
        }
        return view;
    }

    /**
     * Runs the command with the id from getCommandsMap; nothing unless a manager overrides this.
     */
    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    /**
     * Command names mapped to the ids receiveCommand takes; null when there are none.
     */
    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    /**
     * Bubbling event names mapped to their registration names; null when there are none.
     */
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }
}
