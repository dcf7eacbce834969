package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime's callback into JavaScript (DCloud's SDK, served by no registry). */
public interface UniJSCallback {

    /** Calls the JavaScript function once. */
    void invoke(Object data);

    /** Calls the JavaScript function, which stays callable. */
    void invokeAndKeepAlive(Object data);
}
