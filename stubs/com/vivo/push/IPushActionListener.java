// Stand-in for the vivo push SDK's IPushActionListener (com.vivo.push): a vendor push service of other
// machines, not rebuilt here.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
