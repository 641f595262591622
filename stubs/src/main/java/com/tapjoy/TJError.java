// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJError), which no registry here serves.
// Never produced, since requests in this stand-in always succeed.
package com.tapjoy;

public class TJError {
}
