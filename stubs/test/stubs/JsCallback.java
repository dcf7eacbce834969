/*
 * Keeps every value it is given, copying maps, so that a test can read the latest one with last().
 */
package stubs;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the uni-app runtime's side of a JavaScript callback: prints and keeps what it gets. */
public class JsCallback implements UniJSCallback {

    public final List<Object> received = new ArrayList<>();
    private final String name;

    public JsCallback(String name) {
        this.name = name;
    }

    @Override
    public synchronized void invoke(Object data) {
        received.add(data instanceof Map ? new HashMap<>((Map<?, ?>) data) : data);
        System.out.println(name + ": " + data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    public synchronized Object last() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }
}
