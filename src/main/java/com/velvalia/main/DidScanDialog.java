/*
 * Searches the local network for devices and lets the user pick one from a list dialog. search()
 * shows a loading dialog and starts a LanSearchManager, whose result callback hops to the UI
 * thread. There showResults replaces the loading dialog with a list of the filtered results. Only
 * one MessageDialog is held at a time, since each new one first dismisses the previous one.
 * Picking a row reports it to the listener and closes the dialog, while the again button runs a
 * fresh search that refills the same list in place.
 */
package com.velvalia.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.sdk.p2p.device.LanSearchManager;
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result;
import com.luda.farmcam.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DidScanDialog {

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(SearchLAN_Result result);
    }

    private Activity activity;
    private Context appContext;                 // 上下文对象
    private MessageDialog dialog;               // 信息对话框
    private OnDeviceSelectedListener listener;
    /**
     * Shared backing list: filterResults clears and refills this object, and the adapter holds the
     * same reference.
     */
    private List<SearchLAN_Result> results = new ArrayList<>();
    /**
     * When false, every search result is listed. When true, a result is kept only if
     * AppConfig.acceptAllDevices is set or DeviceIdChecker.isSupported accepts its ID.
     */
    private boolean filterEnabled = false;

    public DidScanDialog(Activity activity) {
        this.activity = activity;
        // The application context supplies strings, inflation and the search managers, while the
        // dialogs themselves are built on the activity.
        this.appContext = activity.getApplicationContext();
    }

    private void showLoadingDialog() {

        dismissDialog();
        dialog = new MessageDialog(activity);
        dialog.setMessage(appContext.getString(R.string.loading));
        dialog.create();
    }

    /**
     * Example: with filtering on and acceptAllDevices false, results A (supported) and B
     * (unsupported) leave only A. With filtering off, both are kept in their original order.
     */
    private void filterResults(LinkedList<SearchLAN_Result> result) {
        results.clear();

        DeviceIdChecker didChecker = new DeviceIdChecker();
        for (int i = 0; i < result.size(); i++) {
            String did = result.get(i).getDevId();
            if(filterEnabled && !(AppConfig.acceptAllDevices || didChecker.isSupported(did))) {
                continue;
            }
            results.add(result.get(i));
        }
    }


    public DidScanDialog setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Handles a null or already hidden dialog and always clears the reference, so the next dialog
     * starts from none.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public DidScanDialog setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
        return this;
    }

    /**
     * 扫描局域网内的摄像机
     *
     * @return 加载对话框
     */
    public MessageDialog search() {
        // The loading dialog is returned before any result arrives; showResults dismisses it when
        // the callback runs.
        showLoadingDialog();
        final LanSearchManager lanSearchManager = new LanSearchManager(appContext);
        // Results are moved to the UI thread before any view work.
        lanSearchManager.setOnSearchListener(result -> activity.runOnUiThread(() -> showResults(result)));
        lanSearchManager.startSearch();
        return dialog;
    }

    /**
     * Replaces whatever dialog is showing with a non-cancelable list dialog, closed by back or by
     * picking a row.
     */
    private void showResults(LinkedList<SearchLAN_Result> result) {
        dismissDialog();
        // 加载局域网搜索结果对话框
        View view = View.inflate(appContext, R.layout.search_dev, null);
        final ListView lstSearchResult = (ListView) view.findViewById(R.id.lstSearchResult);

        dialog = new MessageDialog(activity);
        dialog.setTitle(appContext.getString(R.string.title_dlg_search));
        dialog.setView(view);
        dialog.setCancelable(false);

        filterResults(result);

        // The adapter holds the same results list, so later refills through filterResults appear
        // once notifyDataSetChanged is called.
        final SearchResultAdapter resultAdapter = new SearchResultAdapter(dialog.getLayoutInflater(), results);
        lstSearchResult.setAdapter(resultAdapter);
        // Position i indexes the current results list, so the listener receives the device shown
        // on that row.
        lstSearchResult.setOnItemClickListener((adapterView, view1, i, l) -> {
            SearchLAN_Result dev = resultAdapter.getItem(i);
            if (listener != null) {
                listener.onDeviceSelected(dev);
            }
            dismissDialog();
        });

        // The old rows stay visible until the new search's callback replaces them.
        dialog.setNegativeButton(appContext.getString(R.string.btn_again), view12 -> {
            // 重新搜索局域网设备
            LanSearchManager lanSearchManager = new LanSearchManager(appContext);
            // Each "again" search replaces the list contents. The list is refilled and the adapter
            // refreshed on the UI thread, as the list shows them.
            lanSearchManager.setOnSearchListener(newResult -> {
                activity.runOnUiThread(() -> {
                    filterResults(newResult);
                    resultAdapter.setItems(results);
                    resultAdapter.notifyDataSetChanged();
                });
            });
            lanSearchManager.startSearch();
        }, false);
        dialog.setPositiveButton(appContext.getString(R.string.btn_back), view13 -> dismissDialog());
        dialog.create();
    }

    /**
     * Keeps the list it is given rather than a copy; setItems only swaps the reference, so
     * notifyDataSetChanged must follow for the ListView to redraw.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<SearchLAN_Result> items;

        SearchResultAdapter(LayoutInflater inflater, List<SearchLAN_Result> items) {
            this.inflater = inflater;
            this.setItems(items);
        }

        public void setItems(List<SearchLAN_Result> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchLAN_Result item = getItem(position);
            ResultViewHolder holder;

            // A row is inflated only when no recycled view is offered. The holder stored in the
            // tag saves a findViewById on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                holder = new ResultViewHolder();

                holder.deviceIdText = (TextView) convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {

                holder = (ResultViewHolder) convertView.getTag();
            }

            holder.deviceIdText.setText(item.getDevId());
            return convertView;
        }

        @Override
        public SearchLAN_Result getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as IDs, so IDs are not stable across refills.
            return position;
        }

        public final class ResultViewHolder {
            public TextView deviceIdText;
        }
    }

}
