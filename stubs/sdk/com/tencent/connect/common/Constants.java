// Stand-in for the QQ Connect SDK's com.tencent.connect.common.Constants.
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
}
