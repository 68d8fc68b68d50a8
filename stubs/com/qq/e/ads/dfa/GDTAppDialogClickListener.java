// Stand-in for the GDT ad SDK's install-dialog listener (com.qq.e.ads.dfa).
package com.qq.e.ads.dfa;

public interface GDTAppDialogClickListener {

    void onButtonClick(int buttonType);
}
