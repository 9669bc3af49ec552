/*
 * Collects one location reading for each capture write, then lets the user fetch and copy a ticket
 * for captures that carry a location request. beforeWrite cancels any earlier sample and records a
 * Fix with its start time and request instant. It then either asks for a fix or requests runtime
 * permissions, and in that case permissionResult must be called to continue. Every outcome goes
 * through finish, which acts only for the Fix still held in pending, removes the listener, timeout
 * and page-detach hook, and passes the callback either a validated location object or one carrying
 * unavailable_reason, with write_requested_at added. The card and list screens read journal
 * records filtered to the current account and team, and sign requests a ticket at most once at a
 * time per id.
 */
package cn.ixnofen.android;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Binds one foreground current-location sample to the current capture write. */
final class CaptureLocationUi {
    /**
     * Request code sent with the location permission request in beforeWrite.
     */
    static final int PERMISSION=23;

    /**
     * Formats capture start times for list labels as month-day and time in one fixed zone,
     * whatever the device zone is.
     */
    private static final DateTimeFormatter CAPTURE_TIME=DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
            .withZone(ZoneId.of("Asia/Shanghai"));
    /**
     * Total budget for one sample, measured from Fix.startedNanos; permissionResult restarts the
     * clock by creating a new Fix.
     */
    private static final long FIX_TIMEOUT_MS=15_000;
    /**
     * A reading stamped up to 3 s before the request still counts: with a start of 10_000_000_000
     * ns, a stamp of 7_000_000_000 is accepted and 6_999_999_999 is rejected.
     */
    private static final long ACCEPT_RECENT_NANOS=3_000_000_000L;

    private final MainActivity app;
    private final Ui ui;
    private final LocationManager manager;
    /**
     * Ids whose ticket request is in flight; used to block duplicate requests and to disable the
     * card button.
     */
    private final Set<String> signing=new HashSet<>();
    /**
     * The only sample allowed to finish; listener and timeout callbacks that carry any other Fix
     * are ignored, so stale callbacks cannot complete a newer write.
     */
    private Fix pending;
    private LocationListener listener;
    private Runnable timeout;
    /**
     * Reason reported if the timeout fires; null readings raise it to LOCATION_UNAVAILABLE and
     * rejected readings to INVALID_SAMPLE, so a timeout reports the last problem seen.
     */
    private String sampleFailure="TIMEOUT";
    /**
     * Redraws the most recently added card; a no-op before addCard runs and after reset.
     */
    private Runnable refresh=()->{};
    private final View.OnAttachStateChangeListener pageListener=new View.OnAttachStateChangeListener() {
        @Override public void onViewDetachedFromWindow(View page) {
            // Leaving the window interrupts only the sample that belongs to this page.
            if(pending!=null&&pending.page()==page) interrupt();
        }
        @Override public void onViewAttachedToWindow(View page) {}
    };

    CaptureLocationUi(MainActivity app) {
        this.app=app;
        ui=app.ui;
        manager=app.getSystemService(LocationManager.class);
    }

    /**
     * If the page is detached, nothing starts and completed is never called; otherwise completed
     * receives one object, unless reset discards the sample first.
     */
    void beforeWrite(View page,Consumer<JSONObject> completed) {
        // Any earlier sample completes with INTERRUPTED before the new one replaces it.
        interrupt();
        if(!page.isAttachedToWindow()) return;
        Fix fix=new Fix(page,SystemClock.elapsedRealtimeNanos(),Instant.now().toString(),completed);
        pending=fix;
        sampleFailure="TIMEOUT";
        // Registered before any request, so leaving the page during a permission prompt also
        // interrupts the sample.
        page.addOnAttachStateChangeListener(pageListener);
        try {
            if(fine()||coarse()) requestFix(fix);
            else app.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION);
        } catch(IllegalStateException|SecurityException error) {
            // The fix is already pending here, so finish does deliver this reason.
            finish(fix,null,"LOCATION_UNAVAILABLE");
        }
    }

    /**
     * Restarts the pending sample with a fresh start time and request instant, keeping its page
     * and callback, so time spent in the prompt does not count against the timeout.
     */
    void permissionResult() {
        Fix fix=pending;
        if(fix==null) return;
        if(!fine()&&!coarse()) {
            finish(fix,null,"PERMISSION_DENIED");
            return;
        }
        requestFix(pending=new Fix(fix.page(),SystemClock.elapsedRealtimeNanos(),
                Instant.now().toString(),fix.completed()));
    }

    private void requestFix(Fix fix) {
        if(manager==null) {
            finish(fix,null,"LOCATION_UNAVAILABLE");
            return;
        }
        // Milliseconds left of the budget; a Fix started 4_000 ms ago leaves 11_000 ms for the
        // delayed timeout.
        long remaining=FIX_TIMEOUT_MS-(SystemClock.elapsedRealtimeNanos()-fix.startedNanos())/1_000_000;
        if(remaining<=0) {
            finish(fix,null,"TIMEOUT");
            return;
        }
        try {
            boolean gps=manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // GPS is used only when fine permission is held and GPS is enabled; in every other
            // case the network provider is used.
            String provider=fine()&&gps?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER;
            if(!manager.isProviderEnabled(provider)) {
                // If GPS is on but the chosen network provider is off, location as a whole is not
                // disabled, so the reason is LOCATION_UNAVAILABLE rather than LOCATION_DISABLED.
                finish(fix,null,gps?"LOCATION_UNAVAILABLE":"LOCATION_DISABLED");
                return;
            }
            // Permission is checked again when the timeout fires, so revoking it during the wait
            // reports PERMISSION_DENIED.
            timeout=()->finish(fix,null,fine()||coarse()?sampleFailure:"PERMISSION_DENIED");
            app.handler.postDelayed(timeout,remaining);
            listener=new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    sampled(fix,location);
                }
                @Override public void onProviderDisabled(String value) {
                    finish(fix,null,"LOCATION_DISABLED");
                }
                @Override public void onProviderEnabled(String value) {}
                @Override public void onStatusChanged(String value,int status,Bundle extras) {}
            };
            // Readings every 500 ms with no distance threshold, delivered on the main looper.
            manager.requestLocationUpdates(provider,500,0,listener,app.getMainLooper());
        } catch(SecurityException error) {
            finish(fix,null,"PERMISSION_DENIED");
        } catch(IllegalArgumentException error) {
            finish(fix,null,"LOCATION_UNAVAILABLE");
        }
    }

    /**
     * A rejected reading only updates sampleFailure and keeps the listener waiting; the first
     * accepted reading, or the timeout, ends the sample.
     */
    private void sampled(Fix fix,Location location) {
        if(pending!=fix) return;
        if(!fine()&&!coarse()) {
            finish(fix,null,"PERMISSION_DENIED");
            return;
        }
        long now=SystemClock.elapsedRealtimeNanos();
        // A reading that arrives at or after the 15 s budget ends the sample with the last
        // failure, even if the reading itself is valid.
        if(now-fix.startedNanos()>=FIX_TIMEOUT_MS*1_000_000)
            finish(fix,null,sampleFailure);
        else if(location==null) {
            // Wait for a later provider reading; a null callback may be an intermediate condition.
            if("TIMEOUT".equals(sampleFailure)) sampleFailure="LOCATION_UNAVAILABLE";
        }
        else if(location.getTime()<=0||location.getElapsedRealtimeNanos()<=0
                ||location.getElapsedRealtimeNanos()>now||!location.hasAccuracy()
                ||!Float.isFinite(location.getAccuracy())||location.getAccuracy()<=0
                ||!Double.isFinite(location.getLatitude())
                ||Math.abs(location.getLatitude())>90
                ||!Double.isFinite(location.getLongitude())
                ||Math.abs(location.getLongitude())>180) sampleFailure="INVALID_SAMPLE";
        else if(location.getElapsedRealtimeNanos()<fix.startedNanos()-ACCEPT_RECENT_NANOS)
            sampleFailure="INVALID_SAMPLE";
        else try {
            // Reached only when the reading has positive wall and elapsed times, an elapsed stamp
            // neither in the future nor more than 3 s before the start, a finite positive
            // accuracy, and coordinates within range; approximate is false only for GPS readings
            // taken with fine permission.
            JSONObject value=new JSONObject()
                    .put("latitude",location.getLatitude())
                    .put("longitude",location.getLongitude())
                    .put("accuracy_m",location.getAccuracy())
                    .put("sampled_at",Instant.ofEpochMilli(location.getTime()).toString())
                    .put("coordinate_system","WGS84")
                    .put("provider",location.getProvider())
                    .put("approximate",!fine()||!LocationManager.GPS_PROVIDER.equals(location.getProvider()))
                    .put("mock",location.isFromMockProvider());
            // The empty reason is unused because a location object is supplied.
            finish(fix,value,"");
        } catch(JSONException error) {
            sampleFailure="INVALID_SAMPLE";
        }
    }

    /**
     * clearFix runs before the callback, so a callback that starts another beforeWrite finds
     * nothing pending and its nested interrupt does nothing.
     */
    private void finish(Fix fix,JSONObject location,String reason) {
        if(pending!=fix) return;
        clearFix();
        try {
            JSONObject value=location==null
                    ?new JSONObject().put("unavailable_reason",reason):location;
            // Added in place to the location object itself.
            value.put("write_requested_at",fix.requestedAt());
            fix.completed().accept(value);
        } catch(JSONException error) {
            // Every string and the previously validated numeric location are finite JSON values.
            throw new IllegalStateException("无法整理任务写入位置",error);
        }
    }

    void interrupt() {
        Fix fix=pending;
        if(fix!=null) finish(fix,null,"INTERRUPTED");
    }

    /**
     * Unlike interrupt, drops the pending sample without calling its callback, and also forgets
     * in-flight ticket ids and the card refresh.
     */
    void reset() {
        clearFix();
        signing.clear();
        refresh=()->{};
    }

    private void clearFix() {
        Fix fix=pending;
        pending=null;
        if(fix!=null) fix.page().removeOnAttachStateChangeListener(pageListener);
        if(timeout!=null) app.handler.removeCallbacks(timeout);
        LocationListener current=listener;
        if(current!=null&&manager!=null) {
            try {
                // A SecurityException here is ignored because the listener is dropped either way.
                manager.removeUpdates(current);
            } catch(SecurityException error) {
            }
        }
        timeout=null;
        listener=null;
    }

    private boolean fine() {
        return app.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }

    private boolean coarse() {
        return app.checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the journal record only while the account is still the signed-in one and the record
     * belongs to the current team, so stale cards and late responses act on nothing.
     */
    private JSONObject current(String account,String id) {
        if(!account.equals(app.account())) return null;
        JSONObject candidate=app.journal.capture(account,id);
        return belongsToTeam(candidate)?candidate:null;
    }

    private boolean belongsToTeam(JSONObject record) {
        String team=app.identity().optString("team_id");
        // An empty team id never matches, so no record passes when the identity has no team.
        return record!=null&&!team.isEmpty()&&team.equals(record.optString("team_id"));
    }

    private void sign(String id) {
        String account=app.account();
        JSONObject current=current(account,id);
        // Skips when the record is gone, a ticket is already stored, or a request for this id is
        // in flight, which is when signing.add returns false.
        if(current==null||!current.optString(FieldJournal.LOCATION_TICKET).isEmpty()
                ||!signing.add(id)) return;
        JSONObject request=current.optJSONObject(FieldJournal.LOCATION_REQUEST);
        // Redrawn before the network call so the button shows as busy, and again in finally so it
        // re-enables.
        refresh.run();
        app.captureLocationTicket(request,(response,error)->{
            signing.remove(id);
            try {
                JSONObject data=response==null?null:response.optJSONObject("data");
                String ticket=data==null?"":data.optString("ticket").trim();
                // Saved only if the ticket is non-empty and the record still belongs to the same
                // account and team when the response arrives.
                if(!ticket.isEmpty()&&current(account,id)!=null)
                    app.journal.saveCaptureLocation(account,id,request,ticket);
            } catch(IllegalStateException saveError) {
                toast("未能保存采集位置关联码");
            } finally {
                refresh.run();
            }
        });
    }

    /**
     * Only team records with a location request get a card; the button reads the record at tap
     * time, so it fetches or copies according to the current state.
     */
    void addCard(LinearLayout body,JSONObject capture) {
        if(!belongsToTeam(capture)||capture.optJSONObject(FieldJournal.LOCATION_REQUEST)==null) return;
        String id=capture.optString("id");
        String account=capture.optString("account_id");
        LinearLayout card=ui.card();
        ui.add(card,ui.heading("本次采集位置",16));
        ui.gap(card,6);
        TextView status=ui.text("",14,Ui.MUTED);
        ui.add(card,status);
        ui.gap(card,8);
        Button action=ui.button("",false,()->{
            JSONObject current=current(account,id);
            if(current==null) return;
            String ticket=current.optString(FieldJournal.LOCATION_TICKET);
            if(ticket.isEmpty()) sign(id);
            else copy(ticket);
        });
        ui.add(card,action);
        Runnable render=()->{
            JSONObject current=current(account,id);
            if(current==null) return;
            boolean signing=this.signing.contains(id);
            boolean needsTicket=current.optString(FieldJournal.LOCATION_TICKET).isEmpty();
            String text=positionLabel(current.optJSONObject(FieldJournal.LOCATION_REQUEST));
            if(signing) text+="\n正在获取关联码。";
            else if(needsTicket) text+="\n采集位置已保存在本机，可重试获取关联码。";
            else text+="\n在桌面端打开本次原件的上传详情，粘贴关联码。";
            status.setText(text);
            action.setText(needsTicket?"获取关联码":"复制采集位置关联码");
            action.setEnabled(!signing);
        };
        render.run();
        // Replaces the earlier refresh, so only the latest card is redrawn, and only while it is
        // still attached.
        refresh=()->{
            if(card.isAttachedToWindow()) render.run();
        };
        ui.gap(body,12);
        ui.add(body,card);
    }

    /** User-facing position status. */
    static String positionLabel(JSONObject request) {
        // Mock is checked before approximate; a precise reading shows its accuracy rounded, e.g.
        // 12.6 m is shown as 13.
        JSONObject location=request.optJSONObject("location");
        if(location!=null) {
            if(location.optBoolean("mock")) return "已记录系统模拟定位，后台将显示为待核对。";
            if(location.optBoolean("approximate")) return "已记录本次大致位置。";
            return "已记录本次手机位置，精度约 ±"+Math.round(location.optDouble("accuracy_m"))+" 米。";
        }
        String reason=request.optString("unavailable_reason");
        // A missing or unknown reason falls through to the generic default.
        return switch(reason) {
            case "PERMISSION_DENIED" -> "本次未取得位置，手机未授权定位。";
            case "LOCATION_DISABLED" -> "本次未取得位置，手机定位未开启。";
            case "TIMEOUT" -> "本次未取得位置，定位超时。";
            case "INTERRUPTED" -> "本次未取得位置，手机定位中断。";
            case "INVALID_SAMPLE" -> "本次未取得有效的现场位置。";
            default -> "本次未取得手机位置。";
        };
    }

    private void copy(String ticket) {
        ClipboardManager clipboard=app.getSystemService(ClipboardManager.class);
        if(clipboard==null) return;
        ClipData data=ClipData.newPlainText("采集位置关联码",ticket);
        PersistableBundle extras=new PersistableBundle();
        // Flags the clip as sensitive so the system can hide its content in clipboard previews.
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true);
        data.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(data);
        toast("已复制采集位置关联码");
    }

    /**
     * Uses the same filter as openCompleted, so it is true exactly when that list would have at
     * least one row.
     */
    boolean hasCompleted() {
        JSONArray records=app.journal.records(app.account());
        for(int i=0;i<records.length();i++) {
            JSONObject record=records.optJSONObject(i);
            if(belongsToTeam(record)&&record.optJSONObject(FieldJournal.LOCATION_REQUEST)!=null)
                return true;
        }
        return false;
    }

    void openCompleted() {
        // Each row stores only the id; completed re-reads the record when opened, so a record that
        // left the account or team shows no screen.
        app.push(()->{
            LinearLayout body=ui.column();
            JSONArray records=app.journal.records(app.account());
            for(int i=0;i<records.length();i++) {
                JSONObject record=records.optJSONObject(i);
                if(!belongsToTeam(record)||record.optJSONObject(FieldJournal.LOCATION_REQUEST)==null)
                    continue;
                String id=record.optString("id");
                ui.add(body,ui.listAction(ExecutionItem.localName(record),captureLabel(record),
                        ()->app.push(()->completed(id))));
                ui.gap(body,8);
            }
            app.showChild("采集位置交接",body);
        });
    }

    private void completed(String id) {
        JSONObject capture=current(app.account(),id);
        if(capture==null) return;
        LinearLayout body=ui.column();
        ui.add(body,ui.heading(ExecutionItem.localName(capture),20));
        ui.add(body,ui.text(captureLabel(capture),14,Ui.MUTED));
        addCard(body,capture);
        app.showChild("采集位置交接",body);
    }

    /**
     * A missing or unparseable start_at gets a fallback label, and a missing device_code gets a
     * default device name.
     */
    private static String captureLabel(JSONObject capture) {
        String start=capture.optString("start_at");
        String label;
        try {
            label=CAPTURE_TIME.format(Instant.parse(start));
        } catch(DateTimeParseException error) {
            label="时间未确认";
        }
        return label+" · "+capture.optString("device_code","所选设备");
    }

    private void toast(String message) {
        Toast.makeText(app,message,Toast.LENGTH_SHORT).show();
    }

    private record Fix(View page,long startedNanos,String requestedAt,
            Consumer<JSONObject> completed) {}
}
