/*
 * Supplies extra quick-action menu entries and the web addresses they open, but only when the app
 * runs under one specific package name. getExtraItems() builds six ActionMenuItem entries with ids
 * 1 to 6, and getItemUri() turns such an id back into a Uri through a name table and an index
 * chain. Both read the application context taken at construction, so it must be available when the
 * provider is created.
 */
package com.velvalia.main;

import android.content.Context;
import android.net.Uri;

import lib.quickaction.menu.ActionMenuItem;

import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.luda.farmcam.R;

import java.util.ArrayList;
import java.util.List;

public class QuickActionProvider  {
    private Context context = null;

    public QuickActionProvider() {
        context = MainApplication.getAppContext();
    }

    /**
     * Returns a List of ActionMenuItem typed as Object, so callers must cast it, or null for any
     * other package; all entries share one icon and differ only in title.
     */
    public Object getExtraItems() {
        DebugName.Debug(DebugName.QUICK_ACTION, "getExtraItems", "QuickActionExtraItem", "package name = " + context.getPackageName());
        if(context.getPackageName().equals("com.abus.app2camplus.gcm")) {
            // 根据实际的菜单名称确定menu显示项目
            ActionMenuItem item1 = new ActionMenuItem(1, context.getString(R.string.manual_tvac19000), context.getDrawable(R.drawable.menu_about));
            ActionMenuItem item2 = new ActionMenuItem(2, context.getString(R.string.manual_tvac19100), context.getDrawable(R.drawable.menu_about));
            ActionMenuItem item3 = new ActionMenuItem(3, context.getString(R.string.manual_PPIC32020), context.getDrawable(R.drawable.menu_about));
            ActionMenuItem item4 = new ActionMenuItem(4, context.getString(R.string.manual_PPIC32520), context.getDrawable(R.drawable.menu_about));
            ActionMenuItem item5 = new ActionMenuItem(5, context.getString(R.string.manual_PPIC34520), context.getDrawable(R.drawable.menu_about));
            ActionMenuItem item6 = new ActionMenuItem(6, context.getString(R.string.manual_PPIC90000), context.getDrawable(R.drawable.menu_about));

            // List order follows the ids, so position p holds id p + 1.
            List<ActionMenuItem> items = new ArrayList<ActionMenuItem>();

            items.add(item1);
            items.add(item2);
            items.add(item3);
            items.add(item4);
            items.add(item5);
            items.add(item6);

            return items;
        }
        else  {// otherwise return null
            return null;
        }
    }

    /**
     * actionId must be 1 to 6 in every package, because both the lookup and the final log line
     * index menuItems with actionId - 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public Uri getItemUri(int actionId) {
        String url="";
        String[] menuItems = {
                "MENU_ID_MANUAL_19000",     // TVAC19000
                "MENU_ID_MANUAL_19100",     // TVAC19100
                "MENU_ID_MANUAL_PPIC32020", // PPIC32020
                "MENU_ID_MANUAL_PPIC32520", // PPIC32520
                "MENU_ID_MANUAL_PPIC34520", // PPIC34520
                "MENU_ID_MANUAL_PPIC90000"  // PPIC90000
        };

        if(context.getPackageName().equals("com.abus.app2camplus.gcm")) {
            // actionId 3 gives MENU_ID_MANUAL_PPIC32020, index 2 and the PPIC32020 address; adding
            // an entry means extending getExtraItems(), this table, the switch and the address
            // chain together.
            String item = menuItems[actionId - 1];
            int index = -1;
            switch (item) {
                case "MENU_ID_MANUAL_19000":
                    index = 0;
                    break;
                case "MENU_ID_MANUAL_19100":
                    index = 1;
                    break;
                case "MENU_ID_MANUAL_PPIC32020":
                    index = 2;
                    break;
                case "MENU_ID_MANUAL_PPIC32520":
                    index = 3;
                    break;
                case "MENU_ID_MANUAL_PPIC34520":
                    index = 4;
                    break;
                case "MENU_ID_MANUAL_PPIC90000":
                    index = 5;
                    break;
            }
            if (index == 0) {
                url = "http://www.vendor.example/product/TVAC19000A";
            } else if (index == 1) {
                url = "http://www.vendor.example/product/TVAC19100A";
            } else if (index == 2) {
                url = "http://www.vendor.example/product/PPIC32020";
            } else if (index == 3) {
                url = "http://www.vendor.example/product/PPIC32520";
            } else if (index == 4) {
                url = "http://www.vendor.example/product/PPIC34520";
            } else if (index == 5) {
                url = "https://www.vendor.example/ger/Sicherheit-Zuhause/Videoueberwachung/Ueberwachungskameras/WLAN-Netzwerkkameras/WLAN-Aussenkameras/WLAN-Akku-Cam-mit-Basisstation";
            }
        }
        // For any other package url is still the empty string it started as when parsed.
        Uri uri = Uri.parse(url);
        // The logged id is zero-based, one less than the actionId received.
        DebugName.Debug(DebugName.QUICK_ACTION, "getItemUri", "QuickActionExtraItem", "actionId = " + (actionId - 1) + " Item: "+ menuItems[actionId - 1]);
        return uri;
    }
}
