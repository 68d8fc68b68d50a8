// Stand-in for the Meiqia SDK's init callback: onFailure(code, message) is the failure,
// onSuccess(clientId) the success.
package com.meiqia.core.callback;

public interface OnInitCallback {

    void onFailure(int code, String message);

    void onSuccess(String clientId);
}
