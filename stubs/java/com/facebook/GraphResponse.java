/* Stand-in for the Facebook login SDK (a sign-in service): only what the app calls. */
package com.facebook;

public final class GraphResponse {

    GraphResponse() {}
}
