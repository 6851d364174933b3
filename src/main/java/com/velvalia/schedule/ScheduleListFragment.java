/*
 * Shows the schedules held by the host ActivitySchedule's ScheduleHelper as a list, and passes
 * user actions back to the host through ScheduleListListener. onAttach stores the host as the
 * listener, and it must run before onCreate, because onCreate reads the isDeleteMode, isDeleteAll
 * and showSwitchEnable arguments and then reports each item's starting delete state to that
 * listener. The adapter reads the count and every field straight from the helper each time a row
 * is drawn. Each row's widgets are tagged with their position, so a single set of shared click
 * listeners can tell which item was clicked. A switch click writes the item's enable state back to
 * the helper, while add, row and checkbox clicks are forwarded to the host.
 */
package com.velvalia.schedule;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorsatec.sdk.p2p.device.extend.schedule.ScheduleHelper;
import com.luda.farmcam.R;
import com.tw.switchbutton_1.SwitchButton;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ScheduleListFragment.ScheduleListListener} interface
 * to handle interaction events.
 */
public class ScheduleListFragment extends Fragment {
    /**
     * Default checkbox state for any position the user has not clicked, and the state onCreate
     * reports for every item.
     */
    private boolean deleteAll = false;
    /**
     * In delete mode the add button is hidden, checkboxes are shown and row taps are ignored.
     */
    private boolean deleteMode = false;
    /**
     * Controls whether each row shows its enable switch.
     */
    private boolean switchEnabled = false;

    private ListView scheduleList;

    private ScheduleListListener listener;

    private ImageButton addButton;

    public ScheduleListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Throws if the host does not implement the listener, so later calls to listener can
        // assume it is set.
        if (!(context instanceof ScheduleListListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        } else {
            listener = (ScheduleListListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取args;
        if (getArguments() != null) {
            // Missing keys read as false. When arguments exist, each position from 0 to size-1 is
            // reported once, checked if deleteAll is set and unchecked otherwise, so the host's
            // selection starts out matching the checkboxes fillView draws. For example, size 3
            // with deleteAll gives (0,true), (1,true), (2,true).
            deleteMode = getArguments().getBoolean("isDeleteMode");
            deleteAll = getArguments().getBoolean("isDeleteAll");
            switchEnabled = getArguments().getBoolean("showSwitchEnable");
            // 開始準備資料;
            if(deleteAll)
                for (int i = 0; i < ((ActivitySchedule) getActivity()).getScheduleHelper().getScheduleItemSize(); i++) {
                    listener.onDeleteItemChecked(i, true);
                }
            else
                for (int i = 0; i < ((ActivitySchedule) getActivity()).getScheduleHelper().getScheduleItemSize(); i++) {
                    listener.onDeleteItemChecked(i, false);
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View scheduleListView = inflater.inflate(R.layout.schedule_list, container, false);

        // init views;
        scheduleList = scheduleListView.findViewById(R.id.lst_schedule_list);
        addButton = scheduleListView.findViewById(R.id.imgb_add_schedule);
        // Adding is offered only outside delete mode.
        addButton.setVisibility(deleteMode ? View.GONE : View.VISIBLE);
        addButton.setOnClickListener(addClickListener);

        // set list;
        ScheduleItemAdapter scheduleItemAdapter = new ScheduleItemAdapter(getActivity());
        // A new adapter is built each time the view is created, so checkbox states recorded in an
        // earlier adapter are not carried over and rows fall back to deleteAll.
        scheduleList.setAdapter(scheduleItemAdapter);

        return scheduleListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Caps the list at 10 items: at exactly 10 a toast shows the message followed by "
            // 10", and the host is not asked to open a new schedule.
            if(((ActivitySchedule) getActivity()).getScheduleHelper().getScheduleItemSize() == 10) {
                Toast.makeText(getActivity(), getText(R.string.reach_sensor_max_quantities_1)
                        + " " + 10, Toast.LENGTH_LONG).show();
                return;
            }
            listener.openNewSchedule();
        }
    } ;

    /**
     * List Adapter
     * */
    private class ScheduleItemAdapter extends BaseAdapter {
        private  String tag = ScheduleItemAdapter.class.getSimpleName() + " in ScheduleList";

        private LayoutInflater inflater;

        // Checkbox states the user has set, by position; unset positions follow deleteAll.
        private final SparseBooleanArray checkedItems = new SparseBooleanArray();

        public ScheduleItemAdapter(Context c) {
            inflater = LayoutInflater.from(c);

        }

        /**
         * Caches a row's widgets; findViews stores it as the row view's tag, and getView reads it
         * back when a row is recycled.
         */
        class ViewHolder {
            CheckBox deleteCheckBox ;
            ConstraintLayout itemLayout;
            SwitchButton enableSwitch;
            TextView contentText, timeText ,weekText;
        }

        /**
         * The shared listeners read these tags to find which item was clicked, so the tags must be
         * reset every time a view is bound to a position.
         */
        private void setComponentTags(ViewHolder holder, int i) {
            Log.d(tag, "setComponentTag: " );
            holder.deleteCheckBox.setTag(i);
            holder.enableSwitch.setTag(i);

            holder.contentText.setTag(i);
            holder.timeText.setTag(i);
            holder.weekText.setTag(i);

            holder.itemLayout.setTag(i);
        }

        @Override
        public int getCount() {
            // The count is read live from the helper, so the list follows its current size
            // whenever it is redrawn.
            return ((ActivitySchedule) getActivity()).getScheduleHelper().getScheduleItemSize();
        }

        @Override
        public Object getItem(int arg0) {
            // Items carry no object of their own; the position itself is both item and id.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            Log.d(tag, "getView: position = " + arg0);
            ViewHolder viewHolder;
            // A new row is inflated and wired once; a recycled row reuses its holder and
            // listeners.
            if (convertView == null) {
                convertView  = inflater.inflate(R.layout.schedule_item, arg2 , false);
                viewHolder = new ViewHolder();
                findViews(convertView, viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // recycled rows must carry the current position in their tags
            setComponentTags(viewHolder, arg0);
            // 設定View
            fillView(viewHolder, arg0);
            return convertView;
        }

        private void fillView(ViewHolder holder, int position) {
            Log.d(tag, "fillView: " );
            ScheduleHelper helper = ((ActivitySchedule) getActivity()).getScheduleHelper();

            holder.deleteCheckBox.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            holder.enableSwitch.setVisibility(switchEnabled ? View.VISIBLE : View.GONE);

            holder.enableSwitch.setChecked(helper.getEnable(position));
            holder.contentText.setText(helper.getContent(position));
            // Pads single digits with a leading zero, e.g. hour 7 and minute 5 give "07 : 05".
            String hour = (helper.getHour(position)<10 ? "0":"") + helper.getHour(position);
            String min = (helper.getMin(position)<10 ? "0":"") + helper.getMin(position);
            holder.timeText.setText(hour + " : "+min);

            // 如果是全選~
            holder.deleteCheckBox.setChecked(checkedItems.get(position, deleteAll));

            // weekday bit mask: bit 0 is Sunday
            int wday = helper.getWday(position);
            // Each set bit from 0 to 6 appends its label after a leading space. For example, wday
            // 35 has bits 0, 1 and 5 set and gives " Sun/Mon/Fri/", trailing slash included. A
            // value of 0 gives just " ", and bits above 6 are ignored.
            StringBuilder builder = new StringBuilder(" ");
            for (int i = 0; i < 7; i++) {
                int weekmask = 1 << i;
                if (((wday & weekmask) == weekmask ))
                    appendWeekday(builder, i);
            }
            holder.weekText.setText(builder);
        }

        private void findViews(View view, ViewHolder holder) {
            Log.d(tag, "findview: " );

            // Runs once per inflated row, so each listener is attached once per view and reused
            // across positions.
            holder.deleteCheckBox = view.findViewById(R.id.ckb_delete); // 刪除
            holder.enableSwitch = view.findViewById(R.id.switch_schedule_enable); // 開啟switch button
            holder.contentText = view.findViewById(R.id.txv_content); // 內容
            holder.timeText = view.findViewById(R.id.txv_time); // 時間
            holder.weekText = view.findViewById(R.id.txv_week); // 星期
            holder.itemLayout = view.findViewById(R.id.csout_schedule_item);

            holder.itemLayout.setOnClickListener(itemClickListener);
            holder.enableSwitch.setOnClickListener(enableSwitchListener);
            holder.deleteCheckBox.setOnClickListener(deleteCheckListener);
            view.setTag(holder);
        }

        private View.OnClickListener enableSwitchListener = new View.OnClickListener() { // 針對switch的事件
            @Override
            public void onClick(View v) {
                // The switch's state after the click is written to the helper at the tagged
                // position; the list is not redrawn here.
                Boolean isChecked = ((SwitchButton)v).isChecked();

                Log.d(tag, "switchScheduleOnClickListener onClick: Tag = "+ (int) v.getTag() +" isChecked = " + isChecked);

                ((ActivitySchedule) getActivity()).getScheduleHelper().setEnable((int) v.getTag(), isChecked);
            }
        };
        private View.OnClickListener deleteCheckListener = new View.OnClickListener() { // 針對check box的事件
            @Override
            public void onClick(View v) {
                Log.d(tag, "ckbDeleteOnClickListener onClick: Position = "+ (int) v.getTag());

                // Recording the choice lets later redraws of this row show it instead of the
                // deleteAll default; the host is then told.
                checkedItems.put((int) v.getTag(), ((CheckBox) v).isChecked());
                listener.onDeleteItemChecked((int)v.getTag(), ((CheckBox)v).isChecked());
            }
        };
        private View.OnClickListener itemClickListener = new View.OnClickListener() { // 針對整個item的事件
            @Override
            public void onClick(View v) {
                Log.d(tag, "csoutScheduleItemOnClickListen onClick: Position = "+ (int) v.getTag());

                if(deleteMode) // 當刪除模式的時候, 不觸發
                    return;

                // Outside delete mode, the row's tagged position goes to the host.
                listener.onScheduleItemSelected((int)v.getTag());
            }
        };

    }

    /**
     * Maps a day index from 0 (Sun) to 6 (Sat) to a label with a trailing slash and returns the
     * same builder. Any other index appends nothing.
     */
    public StringBuilder appendWeekday(StringBuilder builder, int i) {
        switch (i) {
            case 0:
                builder.append("Sun/");
                break;
            case 1:
                builder.append("Mon/");
                break;
            case 2:
                builder.append("Tue/");
                break;
            case 3:
                builder.append("Wed/");
                break;
            case 4:
                builder.append("Thu/");
                break;
            case 5:
                builder.append("Fri/");
                break;
            case 6:
                builder.append("Sat/");
                break;
        }
        return builder;
    }

    /**
     * Same check and assignment as the Activity overload, for the Context-based attach callback.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ScheduleListListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        } else {
            listener = (ScheduleListListener) context;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ScheduleListListener {
        /**
         * Called by the add button only while the list has fewer than 10 items.
         */
        void openNewSchedule();
        /**
         * Called on a row tap outside delete mode, with that row's position.
         */
        void onScheduleItemSelected(int position);
        /**
         * Called from onCreate for every item, and from each checkbox click with its new state.
         */
        void onDeleteItemChecked(int position, boolean isChecked);
    }

}
