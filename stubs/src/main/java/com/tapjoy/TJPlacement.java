// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJPlacement), which no registry here
// serves. A request for content always succeeds at once.
package com.tapjoy;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /**
     * Reports onRequestSuccess(this) and then onContentReady(this) to the listener.
     */
    public void requestContent() {
        if (listener != null) {
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        }
    }
}
