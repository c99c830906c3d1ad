// Stand-in for the QQ Connect SDK's com.tencent.open.utils.HttpUtils (its exception types only).
package com.tencent.open.utils;

public class HttpUtils {

    public static class HttpStatusException extends Exception {
    }

    public static class NetworkUnavailableException extends Exception {
    }
}
