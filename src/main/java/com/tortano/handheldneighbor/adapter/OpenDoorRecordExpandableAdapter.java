/*
 * Shows door-opening records in an expandable list, with one group per OpenDoorRecordsDate and
 * that date's records as its children. A group row shows a trimmed date and an expand indicator.
 * While editMode is set, the group row shows a checkbox instead, and its state is stored on the
 * date object so callers can read which dates are selected. A child row shows the lock name and
 * the start time as hours and minutes, and the last child of each group gets a distinct
 * background.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.OpenDoorRecordsDate;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ViewHolder;

import java.util.List;

public class OpenDoorRecordExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Each entry becomes one group, and its records list supplies that group's children; the list
     * is held as passed and read on every call.
     */
    public List<OpenDoorRecordsDate> dates;
    private LayoutInflater inflater;
    /**
     * Read only while group rows are bound, so a change shows on group rows bound afterwards.
     */
    public boolean editMode = false;

    public OpenDoorRecordExpandableAdapter(Context context, List<OpenDoorRecordsDate> recordDates) {
        super();

        this.dates = recordDates;
        LogUtils.logForSource(this, "recordDates.size():"+recordDates.size());

        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        LogUtils.logForSource(this, "getChild is invoke");
        return dates.get(groupPosition).records.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        LogUtils.logForSource(this, "getChildId is invoke");
        // Child ids are positions inside the group, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        LogUtils.logForSource(this, "getChildView is invoke");

        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_records_child, null);
        }

        TextView textView = ViewHolder.findViewCached(convertView, R.id.open_records_child_item_name);
        TextView timeTextView = ViewHolder.findViewCached(convertView, R.id.open_records_child_item_time);
        RelativeLayout relativeLayout = ViewHolder.findViewCached(convertView, R.id.rl_group);

        OpenDoorRecord record = dates.get(groupPosition).records.get(childPosition);

        if (record != null) {

            textView.setText(record.lockName);
            // startTime must be a decimal string of epoch milliseconds and is shown as 24-hour
            // time, such as 14:05; a non-numeric value throws NumberFormatException.
            timeTextView.setText(DateFormat.format("HH:mm", Long.parseLong(record.startTime)));
        }

        // Both branches set a background because rows are recycled; in a group of 3 records only
        // child 2 gets the last-child drawable.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            relativeLayout.setBackgroundResource(R.drawable.shape_white_record_child_bg_last);
        } else {
            relativeLayout.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        LogUtils.logForSource(this, "getChildrenCount is invoke");

        return dates.get(groupPosition).records.size();
    }

    @Override
    public Object getGroup(int groupPosition) {

        LogUtils.logForSource(this, "getGroup is invoke"+dates.size());

        return dates.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        LogUtils.logForSource(this, "getGroupCount is invoke");

        return dates.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        LogUtils.logForSource(this, "getGroupId is invoke");

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        LogUtils.logForSource(this, "getGroupView is invoke");

        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_records_parent, null);
        }
        ImageView groupIndicator = ViewHolder.findViewCached(convertView, R.id.open_records_parent_item_icon);
        TextView textView = ViewHolder.findViewCached(convertView,R.id.open_records_parent_item_title);
        final CheckBox checkBox = ViewHolder.findViewCached(convertView, R.id.cb_ischecked);
        final LinearLayout linearLayout = ViewHolder.findViewCached(convertView, R.id.ll_group);


        // The indicator image and the row background follow the expanded state on each bind.
        if (isExpanded) {
            groupIndicator.setImageResource(R.drawable.record_ic_less);
            linearLayout.setBackgroundResource(R.drawable.shape_hui_record_bg_open);
        } else {
            groupIndicator.setImageResource(R.drawable.record_ic_plus);
            linearLayout.setBackgroundResource(R.drawable.shape_hui_record_bg);
        }

        final OpenDoorRecordsDate date = dates.get(groupPosition);
        if (date != null) {
            String day = date.date;
            // Only the first 11 characters of the date string are shown; a shorter string leaves
            // the title text unchanged.
            if (day.length() >= 11) {
                day = day.substring(0, 11);
                textView.setText(day);
            }
        }

        // In edit mode the indicator is hidden, and a tap anywhere on the row toggles the
        // checkbox, which the listener below copies into date.check.
        if (editMode) {
            groupIndicator.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        } else {

            groupIndicator.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            // A tap on the row expands the group again.
            linearLayout.setOnClickListener(null);
            // Setting a click listener made the row clickable, and removing the listener does not
            // undo that, so clickable is cleared to let the list receive the tap.
            linearLayout.setClickable(false);
        }
        // The checked state is kept on the date object so it survives view recycling; the listener
        // below writes user changes back to it. A recycled view still holds the listener of its
        // earlier date, which is dropped first.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(date.check);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires both for taps on the checkbox itself and for toggles from the row click in
                // edit mode.
                date.check = isChecked;
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        LogUtils.logForSource(this, "hasStableIds is invoke");
        // Ids are positions and are not tied to records, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        LogUtils.logForSource(this, "isChildSelectable is invoke");
        // Returning true lets child rows be selected and their clicks be reported.
        return true;
    }
}
