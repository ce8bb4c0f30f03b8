/*
 * Robolectric tests of MainActivity's payment flow: typing a plate, picking a tariff, confirming
 * the dialog, getting through the permission prompts, sending the SMS and handling the radio's
 * report. The helpers chain in that order: launch builds the activity, choose drives the screen,
 * answerDexter completes Dexter's prompt, lastSms reads what the SMS shadow captured, and
 * radioReports fires the sent intent. Tests preset stored values through ParkingState before
 * launch, and the activity reads them when it starts.
 */
package com.jalnetec.yerevanparking;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Its shadow grants or denies permissions and records activities started from the application
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noSmsYet() {
        // Clearing this first means a null from lastSms proves the current test sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs the whole start sequence up to a visible activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private ActivityController<MainActivity> launchWithPermissions() {
        // With both permissions already held, confirming a payment sends the SMS at once, with no
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        return launch(new Intent(app, MainActivity.class));
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as showing a dialog or
        // delivering a broadcast has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the number, picks the tariff and answers the confirmation dialog. */
    private AlertDialog choose(MainActivity activity, int tariff, String carNumber, int button) {
        ((EditText) activity.findViewById(R.id.edit_car_number)).setText(carNumber);
        // tariff is a view id, R.id.pay_hour or R.id.pay_day; with a valid plate the click opens
        // the confirmation dialog.
        activity.findViewById(tariff).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** Builds the DexterActivity that Dexter started, as the system would, and answers what it asks. */
    private void answerDexter(boolean grant) {
        // Dexter starts its activity from the application context, so the intent is read from the
        // application's shadow, not the activity's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), started.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, started).setup().get();
        idle();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so the grant path needs no
        // fill.
        int[] results = new int[asked.length];
        if (grant) {
            shadowOf(app).grantPermissions(asked);
        } else {
            shadowOf(app).denyPermissions(asked);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Robolectric only records a permission request, so the answer must be delivered by
        // calling the callback directly.
        dexter.onRequestPermissionsResult(42, asked, results);
        idle();
    }

    private TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void radioReports(TextSmsParams sms, int resultCode) throws Exception {
        // Sending the PendingIntent with a result code stands for the radio's report;
        // Activity.RESULT_OK means the message went out.
        sms.getSentIntent().send(app, resultCode, null);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long expiresIn(MainActivity activity) throws Exception {
        // Uses the same pattern the screen shows and returns the milliseconds left; parse throws
        // on text such as "No payment".
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                .parse(text(activity, R.id.text_expiration_date)).getTime() - System.currentTimeMillis();
    }

    @Test
    public void mainScreenShowsFieldTariffAndState() {
        new ParkingState(app).setPaidForDay(true);
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();

        EditText carNumber = activity.findViewById(R.id.edit_car_number);
        assertEquals("fonts/glnummernschild.ttf",
                shadowOf(carNumber.getTypeface()).getFontDescription().getFamilyName());
        // The whole chunk "12 ab" is refused, while "12ab3456" is upper-cased and cut to seven
        // characters, giving "12AB345".
        carNumber.getText().append("12 ab");
        assertEquals("", carNumber.getText().toString());
        carNumber.getText().append("12ab3456");
        assertEquals("12AB345", carNumber.getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.pay_day)).isChecked());
        assertEquals("No payment", text(activity, R.id.text_expiration_date));
        assertEquals(View.GONE, activity.findViewById(R.id.text_active_until).getVisibility());
    }

    @Test
    public void carTariffAndExpirySurviveARestart() throws Exception {
        ActivityController<MainActivity> first = launchWithPermissions();
        choose(first.get(), R.id.pay_day, "123AB45", DialogInterface.BUTTON_POSITIVE);
        radioReports(lastSms(), Activity.RESULT_OK);
        String expiry = text(first.get(), R.id.text_expiration_date);
        // Destroying the first instance forces the second launch to restore everything from stored
        // state.
        first.pause().stop().destroy();

        MainActivity again = launch(new Intent(app, MainActivity.class)).get();
        assertEquals("123AB45", text(again, R.id.edit_car_number));
        assertTrue(((RadioButton) again.findViewById(R.id.pay_day)).isChecked());
        assertEquals(expiry, text(again, R.id.text_expiration_date));
        assertEquals(View.VISIBLE, again.findViewById(R.id.text_active_until).getVisibility());
    }

    @Test
    public void linkIsOpenedInTheBrowser() {
        // The activity is expected to open this extra in a browser at startup and still show its
        // own screen.
        Intent intent = new Intent(app, MainActivity.class).putExtra("fbn_link", "https://example.com/news");
        MainActivity activity = launch(intent).get();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertNotNull(activity.findViewById(R.id.edit_car_number));
    }

    @Test
    public void payForAnHourThroughBothPermissionRequests() throws Exception {
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
        AlertDialog dialog = choose(activity, R.id.pay_hour, "12AB345", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.attention_pay_100),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Without SEND_SMS, confirming only starts the permission request.
        assertNull(lastSms());

        // The system asks for SEND_SMS and the user allows it; Dexter then asks for READ_PHONE_STATE.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.SEND_SMS}, asked);
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1234, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The confirmation dialog stays open while the permission prompts run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerDexter(true);

        TextSmsParams sms = lastSms();
        // The hour tariff goes to 1045 and the day tariff to 5045; the message body is the plate
        // alone.
        assertEquals("1045", sms.getDestinationAddress());
        assertEquals("12AB345", sms.getText());
        radioReports(sms, Activity.RESULT_OK);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        long left = expiresIn(activity);
        // The shown time drops milliseconds, so left is at most exactly one hour (3,600,000 ms);
        // the 10,000 ms margin covers time spent in the test.
        assertTrue(left > 3590_000 && left <= 3600_000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_active_until).getVisibility());
        assertEquals("Payment made", text(activity, android.support.design.R.id.snackbar_text));
        // soundPool is private and read by reflection, so renaming that field breaks this test.
        java.lang.reflect.Field sound = MainActivity.class.getDeclaredField("soundPool");
        sound.setAccessible(true);
        assertTrue(shadowOf((android.media.SoundPool) sound.get(activity)).wasResourcePlayed(R.raw.cash_register));
    }

    @Test
    public void payForADay() throws Exception {
        ActivityController<MainActivity> controller = launchWithPermissions();
        MainActivity activity = controller.get();
        AlertDialog dialog = choose(activity, R.id.pay_day, "123AB45", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.attention_pay_1000),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        TextSmsParams sms = lastSms();
        assertEquals("5045", sms.getDestinationAddress());
        assertEquals("123AB45", sms.getText());
        // The report must still be handled after onStop, closing the dialog and updating the
        // expiry.
        controller.pause().stop(); // the user leaves while the SMS is on its way
        radioReports(sms, Activity.RESULT_OK);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        long left = expiresIn(activity);
        // 86,400,000 ms is 24 hours, with the same ten-second margin as the hour case.
        assertTrue(left > 86390_000 && left <= 86400_000);
    }

    @Test
    public void emptyOrWrongCarNumberIsRefused() {
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
        TextInputLayout layout = activity.findViewById(R.id.til_edit_number);

        activity.findViewById(R.id.pay_hour).performClick();
        // An empty plate gives this error; "1234AB5" fits neither plate form and gives
        // err_carnumber_wrong, with no dialog and no SMS.
        assertEquals("Enter the car number", layout.getError().toString());
        ((EditText) activity.findViewById(R.id.edit_car_number)).setText("1234AB5");
        activity.findViewById(R.id.pay_hour).performClick();
        idle();
        assertEquals(app.getString(R.string.err_carnumber_wrong), layout.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(lastSms());
    }

    @Test
    public void cancelSendsNothing() {
        MainActivity activity = launchWithPermissions().get();
        AlertDialog dialog = choose(activity, R.id.pay_hour, "12AB345", DialogInterface.BUTTON_NEGATIVE);

        // Cancelling closes the dialog, sends nothing and leaves the stored expiry as it was.
        assertFalse(dialog.isShowing());
        assertNull(lastSms());
        assertEquals("No payment", text(activity, R.id.text_expiration_date));
    }

    @Test
    public void refusedPermissionsSendNothing() {
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
        choose(activity, R.id.pay_hour, "12AB345", DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(1234, asked, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // After a denial, the test expects a permission request to be started again rather than an
        // SMS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(lastSms());

        // SEND_SMS allowed, READ_PHONE_STATE refused in Dexter's check.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        choose(activity, R.id.pay_hour, "12AB345", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answerDexter(false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.grant_permissions), ShadowToast.getTextOfLatestToast());
        assertNull(lastSms());
    }

    @Test
    public void failedSmsIsReportedAndChangesNothing() throws Exception {
        MainActivity activity = launchWithPermissions().get();
        choose(activity, R.id.pay_hour, "12AB345", DialogInterface.BUTTON_POSITIVE);
        TextSmsParams sms = lastSms();

        // Each failure code maps to one toast; GENERIC_FAILURE and NULL_PDU share the generic
        // message. The same sent intent is reported four times, and each report must close the
        // dialog and add exactly one toast, so the count reaches i + 1.
        int[] codes = {SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_RADIO_OFF,
                SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_NULL_PDU};
        int[] toasts = {R.string.err_generic_error, R.string.err_radio_off, R.string.err_no_service,
                R.string.err_generic_error};
        for (int i = 0; i < codes.length; i++) {
            radioReports(sms, codes[i]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(i + 1, ShadowToast.shownToastCount());
        }
        assertEquals("No payment", text(activity, R.id.text_expiration_date));
        assertEquals(View.GONE, activity.findViewById(R.id.text_active_until).getVisibility());
    }

    @Test
    public void paymentThatExpiredWhileAwayShowsExpired() throws Exception {
        // A stored expiry two seconds ahead makes the activity start with an active payment.
        long expiry = System.currentTimeMillis() + 2000;
        new ParkingState(app).setExpirationDate(
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(expiry));
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class));
        controller.pause().stop();

        // Sleeps until one second after expiry; Math.max keeps the delay from going negative if
        // setup was slow.
        Thread.sleep(Math.max(0, expiry + 1000 - System.currentTimeMillis()));
        // Coming back through restart and resume must recheck the expiry against the clock and not
        // keep what was shown before stopping.
        controller.restart().resume();
        idle();
        assertEquals("Expired", text(controller.get(), R.id.text_expiration_date));
        assertEquals(View.GONE, controller.get().findViewById(R.id.text_active_until).getVisibility());
    }
}
