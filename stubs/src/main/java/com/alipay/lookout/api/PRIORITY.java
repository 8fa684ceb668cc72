/* Stand-in for the metrics library's report priority. */
package com.alipay.lookout.api;

public enum PRIORITY {
    NORMAL
}
