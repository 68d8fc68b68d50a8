// Stand-in for the Meiqia SDK's client-id callback (com.meiqia.core.g.l, its shipped short name):
// a(code, message) is the failure, onSuccess(clientId) the success.
package com.meiqia.core.g;

public interface l {

    void a(int code, String message);

    void onSuccess(String clientId);
}
