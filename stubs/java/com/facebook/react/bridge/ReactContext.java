// Stand-in for React Native's ReactContext: the context that knows the current activity and hands
// out JavaScript modules. Calls on those modules are recorded instead of reaching JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {

    private Activity currentActivity;
    private final List<JSCall> jsCalls = Collections.synchronizedList(new ArrayList<JSCall>());

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Null until the host calls onHostResume.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Called by the host when an activity comes to the front; it becomes the current activity.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Returns a JavaScript module whose every call is appended to getJSCalls() and returns null.
     */
    public <T> T getJSModule(final Class<T> jsInterface) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "JS module " + jsInterface.getSimpleName();
                    }
                }
                List<Object> arguments = args == null
                        ? Collections.emptyList()
                        : Collections.unmodifiableList(Arrays.asList(args));
                jsCalls.add(new JSCall(jsInterface, method.getName(), arguments));
                return null;
            }
        };
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, handler));
    }

    /**
     * A copy of the calls sent to JavaScript modules so far, oldest first.
     */
    public List<JSCall> getJSCalls() {
        synchronized (jsCalls) {
            return new ArrayList<>(jsCalls);
        }
    }

    /**
     * One call sent to a JavaScript module (not part of React Native; kept for the host to read).
     */
    public static final class JSCall {
        private final Class<?> module;
        private final String method;
        private final List<Object> arguments;

        public JSCall(Class<?> module, String method, List<Object> arguments) {
            this.module = module;
            this.method = method;
            this.arguments = arguments;
        }

        /** The module interface, e.g. RCTEventEmitter.class. */
        public Class<?> getModule() {
            return module;
        }

        /** The arguments as passed, e.g. (view id, "mapLoaded", map) for receiveEvent. */
        public List<Object> getArguments() {
            return arguments;
        }

        @Override
        public String toString() {
            return module.getSimpleName() + "." + method + arguments;
        }
    }
}
