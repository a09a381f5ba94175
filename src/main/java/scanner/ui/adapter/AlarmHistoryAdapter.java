/*
 * Turns each alarm history record into one row through a view binding, writing epoch-millisecond
 * times as local "yyyy-MM-dd HH:mm" text and hiding the execution and failure lines when their
 * data is absent. Every position uses the same row layout, and both format helpers build new
 * formatters on each call.
 */
package scanner.ui.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

import app.resources.LayoutRes2;

import com.google.android.accessibility.talkback.databinding.ItemAlarmHistoryBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.AlarmHistory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmHistoryAdapter extends QuickAdapter<AlarmHistory> {

    @Override
    @SuppressLint("SetTextI18n")
    public void convert(QuickAdapter.VH holder, AlarmHistory item, int position) {
        ItemAlarmHistoryBinding b = ItemAlarmHistoryBinding.bind(holder.itemView);
        b.btnTitle.setText(TextUtils.isEmpty(item.alarm_name) ? "" : item.alarm_name);
        b.btnContentSiteHeader.setText(TextUtils.isEmpty(item.shortcut_name)
                ? "流程名称：\n" : "流程名称：\n" + item.shortcut_name);
        // The expected time gives only the hour and minute; the date comes from the trigger time,
        // as formatScheduleTime does.
        b.btnContentTimeHeader.setText("设定时间：\n" + formatScheduleTime(item.expect_time, item.trigger_time));
        b.btnContentTimeBody.setText("触发时间：" + formatDateTime(item.trigger_time));
        b.btnContentSiteBody.setText("执行时间：" + formatDateTime(item.execute_time));
        // An empty or null execute_state shows the fixed failure label instead of a blank.
        b.btnContentText1.setText("执行状态：" + (TextUtils.isEmpty(item.execute_state) ? "执行失败" : item.execute_state));
        b.btnContentText2.setText("失败原因：" + (TextUtils.isEmpty(item.fail_reason) ? "" : item.fail_reason));
        // An execute_time of 0 hides this line, because formatting 0 would show the epoch start
        // instead of a real execution time.
        b.btnContentSiteBody.setVisibility(item.execute_time == 0 ? View.GONE : View.VISIBLE);
        b.btnContentText2.setVisibility(TextUtils.isEmpty(item.fail_reason) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getLayoutId(int viewType) {
        return LayoutRes2.item_alarm_history;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a recycled view is only reused for the same
        // position.
        return position;
    }

    // Date taken from the trigger time, hour and minute from the expected time.
    public final String formatScheduleTime(long date, long date1) {
        // Both formatters use the default locale and time zone, so the same millisecond value can
        // show differently on other devices.
        DateFormat timeformat = new SimpleDateFormat("HH:mm");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(date1);
        return dateFormat.format(calendar1.getTime()) + " " + timeformat.format(calendar.getTime());
    }

    public final String formatDateTime(long date) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return format.format(calendar.getTime());
    }
}
