/*
 * Shows the successful door-open records from the local database, grouped by calendar day in an
 * expandable list, and lets the user delete whole days. loadRecords queries the rows, builds one
 * OpenDoorRecordsDate per day and installs a fresh adapter. The title bar's right text switches
 * between browse and delete mode. A tap in delete mode removes the rows of each checked day and
 * calls loadRecords again, while back in delete mode only leaves that mode. The activity's
 * editMode and the adapter's editMode flag are changed together.
 */
package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ExpandableListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.OpenDoorRecordExpandableAdapter;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.OpenDoorRecordsDate;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_opendoor_records)
public class OpenDoorRecordActivity extends BaseActivity{


    @ViewInject(R.id.lv_opendate)
    private ExpandableListView openDateList;
    /**
     * One entry per calendar day, built by loadRecords from records; each holds that day's rows
     * and the check flag read when deleting.
     */
    private List<OpenDoorRecordsDate> dates;
    private List<OpenDoorRecord> records;
    private OpenDoorRecordExpandableAdapter expandableAdapter;
    /**
     * Tracks whether the list is in delete mode; onClick and onBackPressed keep it equal to the
     * adapter's editMode.
     */
    boolean editMode;

    @Event({R.id.title_righttv,R.id.title_lefttv,R.id.title_leftiv})
    private void onClick(View view){
        switch (view.getId()){
            case R.id.title_lefttv:
                finish();
                break;
            case R.id.title_righttv:
                // Second tap (confirm): every row of every checked day is deleted by record_id,
                // one delete per row; a failed delete is printed and the loop moves on.
                if(editMode){
                    for(OpenDoorRecordsDate date:dates){
                            if(date.check) {
                                LogUtils.logForSource(this,"onclick record check ==" + date.check);
                                if(date.records != null && date.records.size() >0){
                                    for(OpenDoorRecord record :date.records) {
                                        WhereBuilder whereBuilder = WhereBuilder.b("record_id", "=", record.record_id);
                                        try {
                                            MyDBManager.db.delete(OpenDoorRecord.class, whereBuilder);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                    }

                    rightTitleText.setText("删除");
                    expandableAdapter.editMode = false;
                    expandableAdapter.notifyDataSetChanged();

                    // Reloading rebuilds dates and the adapter from the database, so deleted rows
                    // disappear and no day stays checked.
                    loadRecords();//加载记录
                }else {
                    rightTitleText.setText("确定");
                    if(expandableAdapter == null) {
                        // With no adapter nothing was loaded, so the switch exits here before
                        // editMode is flipped.
                        break;
                    }
                    expandableAdapter.editMode = true;
                    expandableAdapter.notifyDataSetChanged();
                }
                // Reached from both branches, so each completed tap flips the mode.
                editMode = !editMode;
                break;
        }
    }


    private void loadRecords() {
        try {
            records = MyDBManager.db.selector(OpenDoorRecord.class).findAll();
            // This result replaces the one above: successful opens of this user or with an empty
            // bak1 (the OR is grouped). Rows come newest first (start_time descending).
            records = MyDBManager.db.selector(OpenDoorRecord.class).where("open_result","=","1").and(WhereBuilder.b("bak1", "=", MyApplication.currentUser.bizobj.userid).
                    or("bak1", "=", "")).orderBy("start_time",true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }


        if(records != null && records.size() > 0){
        dates = new ArrayList<>();
            for(OpenDoorRecord record :records){
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
                // startTime holds epoch milliseconds as text; a non-numeric value throws
                // NumberFormatException, which nothing here catches.
                String date = dateFormat.format(new Date(Long.parseLong(record.startTime)));
                boolean found = false;
                for(int i = 0;i< dates.size(); i++){
                    OpenDoorRecordsDate recordsDate = dates.get(i);
                    // The pattern's first 11 characters are the four-digit year, 年, two-digit
                    // month, 月, two-digit day and 日, so records of one calendar day share a group
                    // whatever their time; the group's label keeps the time of its first record,
                    // the newest one because of the descending order.
                    if(recordsDate.date.substring(0,11).equals(date.substring(0,11))) {
                        recordsDate.records.add(record);
                        found = true;
                        break;
                    }
                }
                if(!found){//没数据
                    OpenDoorRecordsDate recordsDateNew = new OpenDoorRecordsDate();
                    recordsDateNew.date = date;
                    recordsDateNew.records = new ArrayList<>();
                    recordsDateNew.records.add(record);
                    dates.add(recordsDateNew);
                }
            }


            // A new adapter is made on every successful load, replacing the previous one.
            expandableAdapter = new OpenDoorRecordExpandableAdapter(this,dates);
            openDateList.setAdapter(expandableAdapter);
        }else {
            ToastUtils.getInstance(this).showToast(getString(R.string.no_records));
            // The list is only cleared when an earlier load had set an adapter; the field keeps
            // pointing at that earlier adapter.
            if(expandableAdapter != null)
            openDateList.setAdapter(new OpenDoorRecordExpandableAdapter(this,new ArrayList<OpenDoorRecordsDate>()));
        }

    }


    /**
     * 点击返回键的时候
     */
    @Override
    public void onBackPressed() {
        // In edit mode back only leaves it; otherwise it closes the screen.
        if(expandableAdapter != null && expandableAdapter.editMode){
            expandableAdapter.editMode = false;
            expandableAdapter.notifyDataSetChanged();
            editMode = false;
            rightTitleText.setText("删除");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        centerTitleText.setText("开门记录");
        leftTitleText.setText("返回");
        rightTitleText.setText("删除");
        leftUserIcon.setVisibility(View.GONE);
        editMode = false;
        rightCommunityIcon.setVisibility(View.GONE);
        // Runs the first query once the title bar is set up, with edit mode off.
        loadRecords();

    }

}
