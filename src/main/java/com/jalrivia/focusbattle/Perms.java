/*
 * The four permissions the app asks for (notifications, do-not-disturb access, usage access and
 * exact alarms), a signature that changes whenever any of them changes, and the intents that open
 * the settings page of each.
 */
package com.jalrivia.focusbattle;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

// 권한 확인과 설정 화면 인텐트
public class Perms {
    public static boolean notificationsGranted(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    public static boolean dndPolicyGranted(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    public static boolean usageStatsGranted(Context ctx) {
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        return ops != null && ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean exactAlarmGranted(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    public static boolean allGranted(Context ctx) {
        return notificationsGranted(ctx) && dndPolicyGranted(ctx) && usageStatsGranted(ctx) && exactAlarmGranted(ctx);
    }

    /** One letter per permission, e.g. "YNYY". */
    public static String signature(Context ctx) {
        return (notificationsGranted(ctx) ? "Y" : "N") + (dndPolicyGranted(ctx) ? "Y" : "N")
                + (usageStatsGranted(ctx) ? "Y" : "N") + (exactAlarmGranted(ctx) ? "Y" : "N");
    }

    public static Intent appNotificationSettingsIntent(Context ctx) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
    }

    public static Intent usageSettingsIntentForApp(Context ctx) {
        return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
    }

    public static Intent usageSettingsIntent() { return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS); }

    public static Intent dndSettingsIntent() { return new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS); }

    public static Intent exactAlarmSettingsIntent(Context ctx) {
        return new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + ctx.getPackageName()));
    }
}
