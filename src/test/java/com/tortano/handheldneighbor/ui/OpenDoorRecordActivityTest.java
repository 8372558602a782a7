/*
 * Checks the open-records screen reached from the main screen's records entry. Records saved
 * straight into MyDBManager are grouped by day, with failed opens and other users' records left
 * out. In edit mode, a checked day is deleted from the database.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.dao.MyDBManager;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Rule;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenDoorRecordActivityTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /**
     * Stores one record for the logged-in user: bak1 holds the user id, and the one time serves as
     * both start and end.
     */
    private static void save(int result, long time) throws Exception {
        OpenDoorRecord record = new OpenDoorRecord();
        record.lockName = "East gate";
        record.openResult = result;
        record.startTime = record.endTime = String.valueOf(time);
        record.bak1 = MyApplication.currentUser.bizobj.userid;
        MyDBManager.db.save(record);
    }

    @Test
    public void theRecordsScreenGroupsOpensByDayAndDeletesACheckedDay() throws Exception {
        MainActivity main = OpenDoorFragmentTest.loggedIn();
        // Noon yesterday in local time, so adding a minute keeps both records on the same day.
        long yesterdayNoon = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        save(1, yesterdayNoon);
        save(1, yesterdayNoon + 60000);
        save(1, System.currentTimeMillis());
        save(0, System.currentTimeMillis());
        // A failed open with an empty bak1 is not listed either.
        MyDBManager.db.update(OpenDoorRecord.class, WhereBuilder.b("open_result", "=", 0), new KeyValue("bak1", ""));
        save(0, System.currentTimeMillis());

        click(main.findViewById(R.id.ll_open_record));
        OpenDoorRecordActivity records = (OpenDoorRecordActivity) Host.next();
        ExpandableListView days = records.findViewById(R.id.lv_opendate);
        // Two days are listed. Today, group 0, shows only its success; yesterday, group 1, shows
        // both opens.
        assertEquals(2, days.getExpandableListAdapter().getGroupCount());
        assertEquals(1, days.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(2, days.getExpandableListAdapter().getChildrenCount(1));

        // The right title toggles edit mode. The first click enters it, and the second deletes the
        // checked days.
        click(records.rightTitleText);
        Host.layout();
        // View child 1 is yesterday's group. Deleting it removes its two records, leaving 3 of 5.
        click(days.getChildAt(1).findViewById(R.id.ll_group));
        click(records.rightTitleText);
        assertEquals(1, days.getExpandableListAdapter().getGroupCount());
        assertEquals(3, MyDBManager.db.selector(OpenDoorRecord.class).count());
    }

    @Test
    public void aDayCheckedInEditModeStaysCheckedWhenTheListScrolls() throws Exception {
        MainActivity main = OpenDoorFragmentTest.loggedIn();
        for (int day = 0; day < 20; day++) {
            save(1, LocalDate.now().minusDays(day).atTime(0, 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        click(main.findViewById(R.id.ll_open_record));
        OpenDoorRecordActivity records = (OpenDoorRecordActivity) Host.next();
        ExpandableListView days = records.findViewById(R.id.lv_opendate);
        click(records.rightTitleText);
        Host.layout();
        click(days.getChildAt(0).findViewById(R.id.ll_group));
        // Drags the list so the checked first day scrolls off and is rebound. Only that day's
        // record must be deleted, taking the count from 20 to 19.
        LeShareTest.drag(days, 300, 20);
        Host.layout();
        click(records.rightTitleText);
        assertEquals(19, MyDBManager.db.selector(OpenDoorRecord.class).count());
    }
}
