/*
 * Shows the first add-gateway tip screen, laid out by getLayoutId(), and moves to the QR scan step
 * when OK is tapped. The base class builds the view, this class only wires the button, and
 * goToNextStep() pushes GatewayQrScanFragment through the navigator.
 */
package com.pelvavik.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.ui.base.FragmentNavigator;
import app.ui.base.NavigationException;

import com.luda.farmcam.R;

public class GatewayTipFragment extends WifiSetupFragment{

    public static GatewayTipFragment newInstance(){
        return new GatewayTipFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A null view from the base class leaves no button to find, so null is passed straight
        // back.
        if (v == null) {
            return null;
        }
        Button btnOK = v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(v1 -> goToNextStep());
        return v;
    }

    protected void goToNextStep() {
        try {
            FragmentNavigator navigator = getNavigator();
            // The back-stack entry is named with this fragment's tag so later steps can return by
            // that name, as WifiSettingsFragment.goBack() does.
            navigator.setBackStackName(tag);
            navigator.setFragment(GatewayQrScanFragment.newInstance());
            navigator.commit();
        } catch (NavigationException ne) {
            ne.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_gateway_tip_1;
    }

    @Override
    public int getTitleId() {
        return R.string.add_gateway;
    }
}
