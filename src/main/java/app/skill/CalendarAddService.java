/*
 * Opens CalendarAddActivity for one CalendarInfo and waits for an activity-destroy broadcast
 * before finishing. onStart registers the receiver, launches the activity (directly from an
 * Activity context, otherwise through AssistantService) and sends the primary track event. When
 * the broadcast arrives, onActivityDestroy takes the result only from CalendarAddActivity and may
 * keep selected text for a minute. It then calls onStop, which unregisters the receiver and sends
 * the result event. Every tracking report also carries the entry, the position and the calendar's
 * raw text.
 */
package app.skill;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.velsatro.model.CalendarInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.entry.Entry;

import pcg.talkbackplus.AssistantService;

import scanner.calendar.CalendarAddActivity;

@ServiceType(type = 6)
public class CalendarAddService extends AtomicService implements ActivityDestroyListener {

    /**
     * The launch path depends on this context: an Activity context starts the intent itself, any
     * other context goes through AssistantService.
     */
    public Context context;
    /**
     * Reported as "pos" in every tracking event.
     */
    public int position;
    /**
     * Must be set before onStart or any tracking call, because reportTrack reads its raw text.
     */
    public CalendarInfo calendarInfo;
    /**
     * Non-empty only during the delay after a destroy broadcast that carries "selectedtext".
     */
    public String selectedText = "";
    public ActivityDestroyReceiver receiver;
    public Entry entry;

    public CalendarAddService(Context context) {
        this.context = context;
        // The receiver keeps the application context, so its registration does not depend on the
        // lifetime of the context passed here.
        receiver = new ActivityDestroyReceiver(context);
        receiver.setListener(this);
    }

    private void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    @Override
    public String getId() {
        return "02010601";
    }

    @Override
    public String getSecondaryId() {
        return "02010602";
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCalendarInfo(CalendarInfo calendarInfo) {
        this.calendarInfo = calendarInfo;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    @Override
    public void onActivityDestroy(Bundle data) {
        if(data==null){
            return;
        }
        try {
            String activityName = data.getString("activity_name");
            String resultStr = data.getString("result");
            // Only a broadcast from CalendarAddActivity sets the result; broadcasts from other
            // activities still go on to the stop logic below.
            if(CalendarAddActivity.class.getName().equals(activityName)){
                setResult(resultStr);
            }
        } catch (Exception ignored) {
        }

        // Stop delay in milliseconds: 0 by default, and 60 * 1000 = 60000 when the broadcast
        // carries selected text. In that case getSelectedText() stays readable for one minute
        // before it is cleared and onStop runs.
        int delay=0;
        if(!TextUtils.isEmpty(data.getString("selectedtext"))){
            setSelectedText(data.getString("selectedtext"));
            delay=60*1000;
        }
        // Handler() binds to the calling thread's looper. When this runs from onReceive of a
        // receiver registered without a handler, that is the main thread, so the stop also runs
        // there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSelectedText("");
                onStop();
            }
        }, delay);
    }

    @Override
    public String getEventId() {
        // With an entry, the id comes from that entry; otherwise a new random UUID is created on
        // every call.
        if(entry!=null){
            return entry.getEventId();
        }
        return UUID.randomUUID().toString();
    }

    @Override
    public void reportTrack(Map<String, Object> params) {
        // Adds the entry name and identity when an entry is set, plus position and source text,
        // before the base fields; calendarInfo must be non-null here.
        if(params==null){
            params = new HashMap<>();
        }
        if(entry!=null) {
            params.put("entry", entry.getName());
            params.put("entry_identify", entry.getInstanceIdentify());
        }
        params.put("pos", position);
        params.put("src", calendarInfo.getRawText());
        super.reportTrack(params);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before the activity starts, so a destroy broadcast sent after the launch is
        // received; register ignores repeat calls.
        receiver.register();

        Intent intent = new Intent(context, CalendarAddActivity.class);
        intent.putExtra("calendar_info", calendarInfo);
        intent.putExtra("event_id", getEventId());
        // From a non-Activity context, the intent goes through AssistantService; if that service
        // is disabled, nothing is launched, but the primary event is still reported below.
        if(context instanceof Activity){
            ((Activity) context).startActivity(intent);
        }else if(AssistantService.isServiceEnabled(context)){
            AssistantService.getInstance().handleIntent(intent);
        }
        trackPrimary();
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister acts only while the receiver is registered, so repeated onStop calls
        // unregister once; the result event is still sent on each call.
        receiver.unregister();
        trackResult();
    }

    /**
     * Listens for the activity-destroy action on the application context and forwards the
     * broadcast's extras to a single listener.
     */
    public static class ActivityDestroyReceiver extends BroadcastReceiver{

        public Context context;
        public ActivityDestroyListener listener;
        /**
         * Makes register and unregister idempotent; calling unregisterReceiver on a receiver that
         * is not registered would throw IllegalArgumentException.
         */
        public boolean registered = false;

        public ActivityDestroyReceiver(Context context) {
            this.context=context.getApplicationContext();
        }

        public void setListener(ActivityDestroyListener listener){
            this.listener=listener;
        }

        public void unregister(){
            if(registered) {
                context.unregisterReceiver(this);
                registered=false;
            }
        }

        public void register() {
            if(registered){
                return;
            }
            registered=true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velsatro.scanner.action.ACTIVITY_ON_DESTROY");
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras forwarded here may be null; onActivityDestroy returns early in that case.
            switch (intent.getAction()) {
                case "com.velsatro.scanner.action.ACTIVITY_ON_DESTROY":
                    if (listener != null) {
                        listener.onActivityDestroy(intent.getExtras());
                    }
                    break;
            }
        }
    }
}
