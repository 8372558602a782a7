package com.dalretec.miaodou.sdk.core.bluetooth;

import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.List;

/**
 * Callbacks of MiaodouKeyAgent to the host app. Action codes: 1008 open, 1009 scan, 1010 init.
 */
public interface MDActionListener {

    void scaningDevices();

    void findAvaliableKey(MDVirtualKey key);

    void onComplete(int action, MDVirtualKey key);

    void onDisconnect();

    void onError(int action, int errorCode);

    void onError(int action, int errorCode, MDVirtualKey key);

    void onOpendoorGetSurpirsed(List<BigSurprise> list);
}
