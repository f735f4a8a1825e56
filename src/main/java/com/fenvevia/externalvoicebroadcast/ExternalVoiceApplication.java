/*
 * Runs process-wide setup in attachBaseContext, before any activity starts: it initializes
 * DiLinkServiceManager and AdbCoreStarter with this application, then registers
 * RecyclerViewOverScrollDecorAdapter as an adapter generator for BydScrollerSupportedFrameLayout.
 */
package com.fenvevia.externalvoicebroadcast;

import android.app.Application;
import android.content.Context;

import com.fenvevia.dilink.DiLinkServiceManager;
import com.fenvevia.externalvoicebroadcast.adapter.RecyclerViewOverScrollDecorAdapter;
import com.fenvevia.externalvoicebroadcast.core.AdbCoreStarter;
import com.fenvevia.viewsup.BydScrollerSupportedFrameLayout;

public class ExternalVoiceApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        DiLinkServiceManager.init(this);
        AdbCoreStarter.install(this);
        BydScrollerSupportedFrameLayout.addAdapterGenerator(RecyclerViewOverScrollDecorAdapter::new);
    }
}
