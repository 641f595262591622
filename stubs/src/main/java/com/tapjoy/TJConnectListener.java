// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJConnectListener), which no registry here
// serves.
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
