// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJActionRequest), which no registry here
// serves. The app calls nothing on it.
package com.tapjoy;

public interface TJActionRequest {
}
