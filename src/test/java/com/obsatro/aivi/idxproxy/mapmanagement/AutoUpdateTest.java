/*
 * Robolectric tests of automatic map updates: starting IdxService schedules a repeating alarm, and
 * firing it or a connectivity broadcast makes JobIntentService enqueue work.
 * WorkKeepingJobScheduler keeps that work so runEnqueuedWork can replay it on
 * ScheduledCheckForUpdatesIntentService, whose checks bind IdxService through the MapUpdateBinder
 * that start() registers. Outcomes are read back as the installed packages now in state kUpToDate,
 * and from alarms, preferences and notifications. Tests write map_packages.json with install()
 * before start(), and the map_auto_update and LastUpdateTimePref preferences shape each check.
 * Every test calls start() because tearDown destroys idxService unconditionally.
 */
package com.obsatro.aivi.idxproxy.mapmanagement;

import static com.obsatro.aivi.idxproxy.idxservice.IdxServiceTest.openFromNotification;
import static com.obsatro.aivi.idxproxy.idxservice.IdxServiceTest.startIdxService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obsatro.aivi.idxproxy.idxservice.IdxService;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mydrive.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Every test runs with WorkKeepingJobScheduler in place of the stock JobScheduler shadow, so
 * enqueued work intents can be replayed by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoUpdateTest.WorkKeepingJobScheduler.class)
public class AutoUpdateTest {
    /** Keeps the work that JobIntentService enqueues (Robolectric's JobScheduler drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so test code reaches it without the shadow instance; setUp and runEnqueuedWork
         * clear it so work never carries into the next test.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before delegating, so the shadow's own bookkeeping and return
            // value are unchanged.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<IdxService> idxService;
    /**
     * Shared by updated() and by every check the job service runs, since start() routes
     * bindService for IdxService to this same binder.
     */
    private MapUpdateBinder binder;

    @Before
    public void setUp() throws Exception {
        WorkKeepingJobScheduler.work.clear();
        // The checks' AsyncTasks run on the main looper's thread, their results as it idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mobile is the default; tests needing Wi-Fi or no network call network() again before the
        // alarm fires.
        network(ConnectivityManager.TYPE_MOBILE);
        // Regions 1 and 4 update on any network, 2 on Wi-Fi only, 3 never.
        app.getSharedPreferences("map_auto_update", 0).edit().putString("1", "ON").putString("2", "WIFI_ONLY")
                .putString("3", "OFF").putString("4", "ON").apply();
    }

    @After
    public void tearDown() {
        idxService.destroy();
    }

    /** Installs packages {name, region, type, update size}, each with an update on offer. */
    private static void install(Object[]... packages) throws Exception {
        // Each Object[] is spread as String.format's arguments in order name, regionId, type,
        // size; NETHERLANDS gives regionId 1, kNavigation, size 10, and the objects are joined
        // with commas inside brackets into one JSON array.
        String json = Arrays.stream(packages).map(p -> String.format(
                "{'name':'%s','regionId':%s,'type':'%s','state':'kUpdateAvailable','updatePackage':{'updateId':'2019.12','size':%s}}",
                p)).collect(Collectors.joining(",", "[", "]"));
        // Overwrites any earlier file, so only the last install() call's packages exist.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "map_packages.json").toPath(), json.getBytes());
    }

    private void start() {
        idxService = startIdxService();
        binder = (MapUpdateBinder) idxService.get().onBind(null);
        // From here any bindService to the IdxService component gets this binder, which is how
        // checks in ScheduledCheckForUpdatesIntentService reach the started service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, IdxService.class), binder);
    }

    /** Connected by the given type, or offline (-1). */
    private void network(int type) {
        // A null active network means offline; otherwise a connected, available NetworkInfo of the
        // given type with subtype 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Does the system's part: the job service takes each enqueued work, binds IdxService and checks. */
    private void runEnqueuedWork() {
        // This first idle delivers what the alarm or broadcast posted, so the work is in the list
        // before the loop reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates a copy, so work enqueued while handling is not run in this pass and is dropped
        // by the clear below.
        for (Intent work : new ArrayList<>(WorkKeepingJobScheduler.work)) {
            // A fresh service per intent, calling onHandleWork directly as JobIntentService's
            // worker would.
            Robolectric.buildService(ScheduledCheckForUpdatesIntentService.class).create().get().onHandleWork(work);
            // Idling after each item lets the binding callback and the inline AsyncTask results
            // land before the next item or any assertion.
            shadowOf(Looper.getMainLooper()).idle();
        }
        WorkKeepingJobScheduler.work.clear();
    }

    private void fireAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        runEnqueuedWork();
    }

    private List<String> updated() {
        // Keeps the binder's order, so the assertions on this list depend on the order the
        // packages were installed in.
        return binder.getInstalledPackages().stream().filter(p -> p.getState() == InstalledPackage.PackageState.kUpToDate)
                .map(InstalledPackage::getName).collect(Collectors.toList());
    }

    private void sendPeriod(long period) {
        app.sendBroadcast(new Intent("com.obsatro.aivi.idxproxy.mapmanagement.AUTO_UPDATE_PERIOD").putExtra("update_period", period));
        // The idle is what delivers the broadcast to its receiver before the test inspects alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Region 1 is set ON in setUp, so this navigation map qualifies on any network.
     */
    private static final Object[] NETHERLANDS = {"Netherlands", 1, "kNavigation", 10};

    @Test
    public void theDailyAlarmUpdatesOnMobileOnlyTheNavigationMapsOfRegionsSetOn() throws Exception {
        install(NETHERLANDS, new Object[]{"Belgium", 2, "kNavigation", 10}, new Object[]{"Germany", 3, "kNavigation", 10},
                new Object[]{"Netherlands POI", 1, "kPointsOfInterest", 10});
        start();
        // The alarm uses elapsed-realtime wakeup, repeats daily and is already due, so fireAlarm
        // can trigger it at once.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() <= android.os.SystemClock.elapsedRealtime());

        // On mobile only Netherlands updates: Belgium's region 2 wants Wi-Fi, Germany's region 3
        // is OFF, and the points-of-interest map of region 1 is not a navigation map.
        fireAlarm();
        assertEquals(Arrays.asList("Netherlands"), updated());
        // A mobile check still stores both the Wi-Fi and the mobile last-check times.
        assertTrue(app.getSharedPreferences("LastUpdateTimePref", 0).getLong("LastUpdateTimeWiFiKey", 0) > 0);
        assertTrue(app.getSharedPreferences("LastUpdateTimePref", 0).getLong("LastUpdateTimeMobileKey", 0) > 0);
    }

    @Test
    public void onWifiTheMapsOfRegionsSetWifiOnlyAndOtherMapsUpdateToo_butNoneSetOff() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        install(new Object[]{"Belgium", 2, "kNavigation", 10}, new Object[]{"Germany", 3, "kNavigation", 10},
                new Object[]{"Netherlands POI", 1, "kPointsOfInterest", 10});
        start();
        fireAlarm();
        // On Wi-Fi the region-2 map and the region-1 points-of-interest map both update, while
        // region 3 stays untouched.
        assertEquals(Arrays.asList("Belgium", "Netherlands POI"), updated());
    }

    @Test
    public void anAlarmWhileOfflineChecksWhenTheNetworkIsBack() throws Exception {
        network(-1);
        install(NETHERLANDS);
        start();
        // Offline the alarm's check updates nothing, leaving the package on offer.
        fireAlarm();
        assertEquals(Collections.emptyList(), updated());

        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast enqueues work marked with connectivity_changed, which is then run on
        // mobile.
        assertTrue(WorkKeepingJobScheduler.work.get(0).getBooleanExtra("connectivity_changed", false));
        runEnqueuedWork();
        assertEquals(Arrays.asList("Netherlands"), updated());
    }

    /** The network comes back, the last check on a mobile network the given time ago, on Wi-Fi just now. */
    private void networkBackAfter(long sinceLastMobileCheck) {
        // Wi-Fi's last check is set to now, so on the mobile network from setUp only the mobile
        // timestamp decides.
        app.getSharedPreferences("LastUpdateTimePref", 0).edit().putLong("LastUpdateTimeMobileKey", System.currentTimeMillis() - sinceLastMobileCheck)
                .putLong("LastUpdateTimeWiFiKey", System.currentTimeMillis()).apply();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runEnqueuedWork();
    }

    @Test
    public void aNetworkBackChecksOnlyOnceThePeriodSinceTheLastCheckHasPassed() throws Exception {
        install(NETHERLANDS);
        start();
        // One hour since the last mobile check is well short of the daily period, so nothing
        // updates.
        networkBackAfter(DateUtils.HOUR_IN_MILLIS);
        assertEquals(Collections.emptyList(), updated());
        // Within a quarter of an hour of the period counts as passed.
        networkBackAfter(DateUtils.DAY_IN_MILLIS - 14 * DateUtils.MINUTE_IN_MILLIS);
        assertEquals(Arrays.asList("Netherlands"), updated());
    }

    @Test
    public void aJobThatEndsBeforeIdxServiceAnswersStillChecks_andTheCheckReleasesItsBinding() throws Exception {
        install(NETHERLANDS);
        start();
        // Fires the alarm and idles only to get the work enqueued, then handles it on a job
        // service that is destroyed before the looper runs again.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<ScheduledCheckForUpdatesIntentService> job = Robolectric.buildService(ScheduledCheckForUpdatesIntentService.class).create();
        job.get().onHandleWork(WorkKeepingJobScheduler.work.get(0));
        job.destroy();
        // The binding answer and the check complete only here, after the job service is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Netherlands"), updated());
        // No connections remain bound once the check finishes.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void aNewPeriodReschedulesTheAlarm() throws Exception {
        start();
        // A one-hour period replaces the daily alarm rather than adding a second one.
        sendPeriod(DateUtils.HOUR_IN_MILLIS);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(DateUtils.HOUR_IN_MILLIS, alarms().peekNextScheduledAlarm().getIntervalMs());
        // The period also travels in the alarm PendingIntent's saved intent under
        // auto_update_period.
        assertEquals(DateUtils.HOUR_IN_MILLIS, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("auto_update_period", 0));
    }

    @Test
    public void aZeroOrTheSamePeriodChangesNothing() throws Exception {
        start();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Moving the clock a minute means any rescheduling would show up as a later trigger time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        sendPeriod(0);
        // Zero and the current daily period both leave the single alarm with its original trigger
        // time.
        sendPeriod(DateUtils.DAY_IN_MILLIS);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(alarm.getTriggerAtMs(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void stoppingIdxServiceCancelsTheAlarm_startingItAgainSchedulesIt() throws Exception {
        start();
        idxService.destroy();
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Built directly so tearDown destroys this new instance rather than the old one.
        idxService = Robolectric.buildService(IdxService.class).create();
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aSecondFailureNotYetTappedOpensTheAppWithItsOwnPackageAndError() throws Exception {
        install(NETHERLANDS, new Object[]{"Luxembourg", 4, "kNavigation", 10});
        start();
        List<InstalledPackage> packages = binder.getInstalledPackages();
        // Error codes are passed as ErrorTypes ordinals; both failures post under notification id
        // 70, so the second replaces the first.
        new AutoUpdateFailedNotification(app).display(packages.get(0), MapUpdate.ErrorTypes.EErrorNoStorageSpace.ordinal());
        new AutoUpdateFailedNotification(app).display(packages.get(1), MapUpdate.ErrorTypes.EErrorNoNetworkConnection.ordinal());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(70).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapUpdate.ErrorTypes.EErrorNoNetworkConnection.ordinal(), tap.getIntExtra("error_code", -1));
        // The installed_package extra is a wrapper, so its mInstalledPackage field is read by
        // reflection to get the failed package.
        InstalledPackage failed = ReflectionHelpers.getField(tap.getParcelableExtra("installed_package"), "mInstalledPackage");
        assertEquals("Luxembourg", failed.getName());
    }

    @Test
    public void anAutomaticUpdateAndAFailedOneAreNotified_eachOpensTheApp() throws Exception {
        Preferences.storeBooleanPreference(app, "pref_privacy_agreement_state", true);
        // Luxembourg's update size is Long.MAX_VALUE, and its failure is reported as lack of
        // storage space, while Netherlands updates normally.
        install(NETHERLANDS, new Object[]{"Luxembourg", 4, "kNavigation", Long.MAX_VALUE});
        start();
        fireAlarm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Successful updates post under id 69 and failures under id 70.
        Notification updated = shadowOf(notifications).getNotification(69);
        assertEquals("Your maps were updated", updated.extras.getString(Notification.EXTRA_TITLE));
        Notification failed = shadowOf(notifications).getNotification(70);
        assertEquals("The map Luxembourg could not be updated.", failed.extras.getString(Notification.EXTRA_TEXT));
        // The second text line of the failure notification carries the error message.
        assertEquals("There is not enough storage space on your phone.", failed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[1].toString());
        assertEquals(Arrays.asList("Netherlands"), updated());

        // Each notification opens the app's home screen with its own StartFromNotification value.
        assertEquals("MapUpdate", openFromNotification(updated).getHomeArguments().getString("StartFromNotification"));
        assertEquals("AutoUpdateFailed", openFromNotification(failed).getHomeArguments().getString("StartFromNotification"));
    }
}
