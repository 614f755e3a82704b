/*
 * Robolectric shadow standing in for the JavaScript side of React Native: each call that the app
 * makes on a JavaScript module is recorded with its arguments.
 */
package com.rennotra.shadows;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JavaScriptModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(value = CatalystInstanceImpl.class, isInAndroidSdk = false)
public class ShadowCatalystInstanceImpl {

    /** One call to a JavaScript module: "Module.method[args]". */
    public static final class JsCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JsCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    public static final List<JsCall> calls = Collections.synchronizedList(new ArrayList<>());

    public static void reset() {
        calls.clear();
    }

    /**
     * Unlike React Native, whose module proxy passes each call to the JavaScript engine, this
     * proxy only records the call and returns null.
     */
    @Implementation
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    calls.add(new JsCall(moduleInterface.getSimpleName(), method.getName(), args));
                    return null;
                }));
    }
}
