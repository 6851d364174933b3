/*
 * Plays the stored Wi-Fi name and password as tones and waits for a decoded sound reply, which
 * opens GatewayCheckFragment. onCreate reads ssid and g_Password from WifiCredentialStore, raises
 * media volume and builds the player and recognizer on one frequency table. onResume and onPause
 * then start and stop recognition. The view is a two-page tip pager whose OK button, shown on the
 * last page, plays the sound. Recognizer callbacks switch to the UI thread before showing a toast
 * or navigating.
 */
package com.pelvavik.wizard;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.ui.base.FragmentNavigator;
import app.ui.base.NavigationException;

import com.luda.farmcam.R;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import voice.SSIDWiFiInfo;
import voice.WiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

/**
 * Turns the Wi-Fi SSID and password into sound and sends them to the camera. It also listens for a
 * sound reply and moves to the next step when one is decoded. The player and the recognizer are
 * built in onCreate and used by onPause, onResume and the OK button.
 */
public class SoundWifiConfigFragment extends WifiSetupFragment {
    private VoiceRecognizer voiceRecognizer; // 识别wifi
    private VoicePlayer voicePlayer; // 播放wifi

    public static SoundWifiConfigFragment newInstance() {
        return new SoundWifiConfigFragment();
    }

    private void playWifiSound() {
        // TextUtils.isEmpty also treats null as empty, so nothing plays if WifiCredentialStore was
        // never filled.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(g_Password)) {
            Log.w(tag, "Wrong SSID or password on router!");
		    return;
        }
        byte[] data = DataEncoder.encodeSSIDWiFi(ssid, g_Password);
        voicePlayer.play(data, 1, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recognition runs only between onResume and onPause. Both rely on onCreate having created voiceRecognizer
        // first.
        voiceRecognizer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        voiceRecognizer.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ViewPager viewPager = v.findViewById(R.id.viewPager);
        Button btnOK = v.findViewById(R.id.btnOK);
        SpringDotsIndicator springDotsIndicator = v.findViewById(R.id.springDotsIndicator);
        int[] layouts = new int[]{
                R.layout.setting_wizard_page_add_battery_camera_tip_0,
                R.layout.setting_wizard_page_add_battery_camera_tip_1
        };
        List<View> pages = new ArrayList<>();
        for (int layout : layouts) {
            pages.add(getLayoutInflater().inflate(layout, null));
        }

        viewPager.setAdapter(new TipPagerAdapter(pages));
        viewPager.setCurrentItem(0);
        // Clearing first leaves this as the pager's only page listener.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging, onPageScrolled reports the left-hand page. With two pages, OK
                // stays hidden during the move from page 0 to 1 and appears once position is 1,
                // the last index.
                int vis = position == pages.size() - 1 ? View.VISIBLE : View.INVISIBLE;
                btnOK.setVisibility(vis);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With more than one page, the dots follow the pager and OK waits for the last page. A
        // single page needs neither, so the dots are removed and OK shows at once.
        if (pages.size() > 1) {
            springDotsIndicator.setViewPager(viewPager);
            btnOK.setVisibility(View.INVISIBLE);
        } else {
            springDotsIndicator.setVisibility(View.GONE);
            btnOK.setVisibility(View.VISIBLE);
        }
        // Each tap plays the sound again. Moving on depends only on the recognizer callback.
        btnOK.setOnClickListener(v1 -> playWifiSound());
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiCredentialStore store = WifiCredentialStore.getInstance();
        store.getGatewayId();
        // These are the values WifiSettingsFragment stores just before navigating here.
        ssid = store.getSsid();
        g_Password = store.getPassword();

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Media volume is set to 80% of its maximum, truncated: a maximum of 15 gives 12.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * 0.8), 0);
        int[] freqs = new int[19];
        // Builds 19 tones spaced 150 Hz apart, from 16000 Hz up to 16000 + 18 × 150 = 18700 Hz.
        for (int i = 0; i < freqs.length; i++) {
            freqs[i] = 16000 + i * 150;
        }

        voicePlayer = new VoicePlayer();
        voicePlayer.setFreqs(freqs);

        voiceRecognizer = new VoiceRecognizer(44100);
        // The recognizer gets the same table as the player, so both use the same frequency set.
        voiceRecognizer.setFreqs(freqs);

        voiceRecognizer.setListener(new VoiceRecognizerListener() {
            @Override
            public void onRecognizeStart(final float mainFreq) {
                // Skipped when getActivity() returns null, because the toast and runOnUiThread both need it.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getText(R.string.set_wifi_info_to_camera), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onRecognizeEnd(float main_freq, int data_len, String data) {
                int data_type = -1;
                String msg = "";
                // Only a reply reported with data_len 0 is decoded. Any other length leaves msg
                // empty, so the callback returns below without navigating.
                if (data_len == 0) {
                    String msgencode = data;
                    byte[] msgraw = msgencode.getBytes();
                    data_type = DataDecoder.decodeInfoType(msgraw);
                    if (data_type == 3) {
                        msg = DataDecoder.decodeString(data_len, msgraw);
                    } else if (data_type == 1) {
                        SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(data_len, msgraw);
                        msg = "ssid:" + info.ssid + ",pwd:" + info.pwd;
                    } else if (data_type == 0) {
                        WiFiInfo info = DataDecoder.decodeWiFi(data_len, msgraw);
                        msg = "mac:" + Arrays.toString(info.mac) + ",pwd:" + info.pwd;
                    } else {
                        // An unknown type still yields a non-empty message, so it also shows a
                        // toast and moves on.
                        msg = "Unknow data";
                    }
                }
                final String message = msg;
                // 如果识别到wifi信号
                if (message.isEmpty()) {
                    return;
                }
                // If the fragment no longer has an activity, the toast and the step change are
                // both skipped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    // 识别到声波信号后的，页面切换逻辑：
                    goToNextStep();
                });
            }
        });
    }

    /**
     * 识别到声波信号后的，页面切换逻辑：
     */
    protected void goToNextStep() {
        // Records this screen under its tag and replaces it with GatewayCheckFragment. A
        // NavigationException is only printed, leaving the user on this screen.
        try {
            FragmentNavigator navigator = getNavigator();
            navigator.setBackStackName(tag);
            navigator.setFragment(GatewayCheckFragment.newInstance());
            navigator.commit();
        } catch (NavigationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_add_gateway_supersonic;
    }

    @Override
    public int getTitleId() {
        return R.string.add_gateway;
    }

    // 加载 voiceRecog 原生库
    static {
        // Loads the native library once, when the class is initialized, before any instance
        // exists.
        try {
            System.loadLibrary("voiceRecog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
