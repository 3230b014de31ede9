/*
 * Stand-in for the wbpalmstar engine's activity that shows the page (the engine itself is not part
 * of this project): it hands the result of a plug-in's startActivityForResult back to that plug-in.
 */
package org.sytavik.wbpalmstar.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EBrowserActivity extends Activity {

    private EUExBase resultPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EUExUtil.init(this);
    }

    public void startActivityForResult(EUExBase plugin, Intent intent, int requestCode) {
        resultPlugin = plugin;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultPlugin != null) {
            resultPlugin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
