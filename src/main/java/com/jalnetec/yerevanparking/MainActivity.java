/*
 * Lets a driver pay for street parking by SMS: the screen takes a plate number, and choosing an
 * hour or a day sends an SMS whose text is that plate to a code held by ParkingState. Input runs
 * from changeParkingDuration through confirmPayment's validation and confirmation dialog, then
 * through the runtime permission steps, to sendSms. The outcome comes back as an "SMS_SENT"
 * broadcast to the receiver set up in onStart, which on success calls showPaymentSuccess to store
 * and show the new expiration. ParkingState is the shared, persisted record of plate, duration
 * choice and expiration that every step reads.
 */
package com.jalnetec.yerevanparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private Activity activity;
    private ProgressDialog progressDialog;
    private EditText carNumberEdit;
    private TextView activeUntilText;
    private TextView expirationText;
    private TextInputLayout carNumberLayout;
    private FirebaseAnalytics fireAnalyticsInstance;
    /**
     * Handles the result broadcast of each sent SMS; it is created in onStart and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver smsResultReceiver;
    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.load in onCreate, used by showPaymentSuccess to play the payment
     * sound.
     */
    private int cashSoundId;
    /**
     * Loaded from preferences in onCreate; every setter writes through to storage, so the plate
     * and duration choice survive restarts.
     */
    private ParkingState parkingState;
    /**
     * A final int with a constant initializer, so it can serve as the case label in
     * onRequestPermissionsResult, which matches it against the code passed to requestPermissions
     * in confirmPayment.
     */
    private final int smsPermissionRequestCode = 1234;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fireAnalyticsInstance = FirebaseAnalytics.getInstance(this);
        activity = this; // we need that for referencing some permission requests
        parkingState = new ParkingState(this);

        setContentView(R.layout.activity_main);

        //open the link passed in the extras, if any
        Intent intent = getIntent();
        // getExtras is checked first so that a launch intent without any extras skips the link
        // lookup; the fbn_link value is handed to whatever app handles ACTION_VIEW for that URI.
        if(intent.getExtras() != null) {
            if(intent.hasExtra("fbn_link")) {
                Intent browser = new Intent(Intent.ACTION_VIEW);
                browser.setData(Uri.parse(intent.getStringExtra("fbn_link")));
                startActivity(browser);
            }
        }

        carNumberEdit = findViewById(R.id.edit_car_number);
        RadioGroup radioSelect = findViewById(R.id.radio_select);
        activeUntilText = findViewById(R.id.text_active_until);
        expirationText = findViewById(R.id.text_expiration_date);
        carNumberLayout = findViewById(R.id.til_edit_number);

        // Checks only the characters being inserted (source from start to end); if any one is
        // neither letter nor digit, the whole insertion is replaced by nothing, so pasting "12 AB"
        // inserts none of it, while returning null keeps the input as typed.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int itr = start; itr < end; itr++) {
                    if (!Character.isLetterOrDigit(source.charAt(itr))) { // if symbol is not a letter or digit, reject.
                        return "";
                    }
                }
                return null;
            }
        };

        //the first value is a custom input filter (only numbers and letters allowed), the second is allowed length, the third makes input upper case
        carNumberEdit.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(7), new InputFilter.AllCaps()});
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/glnummernschild.ttf");
        carNumberEdit.setTypeface(myTypeface);

        // Indeterminate and not cancelable, so once shown it stays up until the SMS result
        // receiver or a permission refusal in requestSmsPermissionAndSend dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.text_sending_sms));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Allows up to five streams at once on the music stream; load runs asynchronously, so the
        // sound plays only once loading has finished.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        cashSoundId = soundPool.load(activity, R.raw.cash_register, 1);


        // Restores the last saved plate; the filters set above also run on text set this way.
        carNumberEdit.setText(parkingState.getCarNumber());
        // Chooses among three display states: no payment stored yet, a stored expiration still in
        // the future, or a stored one already past.
        if(parkingState.getExpirationDate().isEmpty())
        {
            activeUntilText.setVisibility(View.GONE);
            expirationText.setText(R.string.text_no_payment);
        }
        else {
            if(parkingState.isPaymentActive()) {
                activeUntilText.setVisibility(View.VISIBLE);
                expirationText.setText(parkingState.getExpirationDate());
            }
            else {
                activeUntilText.setVisibility(View.GONE);
                expirationText.setText(getString(R.string.text_payment_expired));
            }
        }


        // Restores the radio choice; on a fresh install the hour option is checked, because
        // ParkingState reads paidForHour with a default of true.
        if(parkingState.isPaidForHour())
        {
            radioSelect.check(R.id.pay_hour);
        }
        else if(parkingState.isPaidForDay())
        {
            radioSelect.check(R.id.pay_day);
        }

    }


    // This method requests a permission
    // Then (if granted) it sends the SMS
    private void requestSmsPermissionAndSend(final String number, final String text)
    {
        // Dexter is a library for simplifying the permission request process.
        Dexter.withActivity(this)
                // Here we specify what permissions we want.
                //You can ask for multiple ones.
                .withPermissions(
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_PHONE_STATE
                )
                .withListener(new MultiplePermissionsListener() {
                    // This is a listener so that we can catch the permission request result
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // We can use that to show explanation.
                        // The explanation is skipped for now.
                        token.continuePermissionRequest();
                    }

                    // Sending needs both SEND_SMS and READ_PHONE_STATE; if either is refused, the
                    // progress dialog shown by the caller is dismissed here, since no SMS result
                    // broadcast will arrive to do it.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            // here we know that we got all permissions and can send the SMS
                            sendSms(number, text); //send the SMS
                        }
                        else
                        {
                            progressDialog.dismiss();
                            Toast.makeText(activity, getString(R.string.grant_permissions), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).check(); //this performs the permissions check
    }


    // This method is used to send an SMS
    private void sendSms(String phoneNum, final String text)
    {
        // Get the SmsManager object
        SmsManager smsManager = SmsManager.getDefault();

        // Prepare PendingIntents with our receiver
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,new Intent("SMS_SENT"), 0);
        // Each PendingIntent is identified by its action string, so the "SMS_SENT" one reaches the
        // receiver registered in onStart once the send has been attempted.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_DELIVERED"), 0);
        // The payment code is the destination and the plate number is the whole message body; a
        // null service-center address uses the default one.
        smsManager.sendTextMessage(phoneNum, null, text, sentPI, deliveredPI);
    }


    // This method handles the payment apart from the actual message sending
    public void changeParkingDuration(View view) {
        // The plate is saved before the duration so that confirmPayment validates the text
        // currently in the field, not an older stored value.
        parkingState.setCarNumber(carNumberEdit.getText().toString());
        // Expects the clicked view to be one of the two payment options; setting one flag also
        // clears the other in ParkingState, so exactly one stays true.
        if (view.getId() == R.id.pay_hour) {
            parkingState.setPaidForHour(true);
            confirmPayment();
        } else if (view.getId() == R.id.pay_day) {
            parkingState.setPaidForDay(true);
            confirmPayment();
        } else {
            Log.e(getPackageName(), "ABNORMAL APP LOGIC. Needs check.");
        }
    }


    // This method creates prompt window. When this window is OK'd we can start with SMS sending.
    public void confirmPayment()
    {
        // An empty plate gets its own message and analytics error before the pattern check, which
        // would also reject it.
        if(parkingState.getCarNumber().isEmpty())
        {
            carNumberLayout.setErrorEnabled(true);
            carNumberLayout.setError(getText(R.string.err_carnumber_empty));
            Bundle analyticPayload = new Bundle();
            analyticPayload.putString("error_type", "carnumber_empty");
            fireAnalyticsInstance.logEvent("ycp_error", analyticPayload);
        }
        else if(!parkingState.isCarNumberValid())
        {
            carNumberLayout.setErrorEnabled(true);
            carNumberLayout.setError(getText(R.string.err_carnumber_wrong));
            Bundle analyticPayload = new Bundle();
            analyticPayload.putString("error_type", "carnumber_invalid");
            fireAnalyticsInstance.logEvent("ycp_error", analyticPayload);
        }
        else
        {
            carNumberLayout.setErrorEnabled(false); // clean errors if any

            // Create a payment confirmation pop-up window.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            // The message matches the stored duration flag set just before in
            // changeParkingDuration.
            if(parkingState.isPaidForHour())
                builder.setMessage(R.string.attention_pay_100).setTitle(R.string.attention);
            else if(parkingState.isPaidForDay())
                builder.setMessage(R.string.attention_pay_1000).setTitle(R.string.attention);

            // If SEND_SMS is not yet granted, sending is deferred to onRequestPermissionsResult,
            // which repeats the branch below; otherwise the progress dialog appears and Dexter
            // still verifies READ_PHONE_STATE before sending.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // First, check the permissions
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
                    {
                        //send request to OS if permission not granted
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, smsPermissionRequestCode);
                    }
                    else
                    {
                        // double check - it should show on screen "sending..."
                        if(parkingState.isPaidForHour())
                        {
                            progressDialog.show();
                            requestSmsPermissionAndSend(parkingState.getHourPaymentCode(), parkingState.getCarNumber());
                        }
                        else if(parkingState.isPaidForDay())
                        {
                            progressDialog.show();
                            requestSmsPermissionAndSend(parkingState.getDayPaymentCode(), parkingState.getCarNumber());
                        }
                    }

                }
            });
            // Cancelling only logs an analytics event; nothing is sent, and the saved plate and
            // duration stay as they are.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick (DialogInterface dialog, int id) {
                   Bundle analyticPayload = new Bundle();
                   analyticPayload.putString("error_type", "pay_dialogue_canceled");
                   fireAnalyticsInstance.logEvent("ycp_error", analyticPayload);
               }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Called by the receiver after a successful send; the expiration is counted from the moment
     * the result arrives, not from when the dialog was confirmed.
     */
    public void showPaymentSuccess() {

        soundPool.play(cashSoundId,1,1,0,0,1);

        // store expiration time in text
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        if(parkingState.isPaidForHour()) {
            // Calendar.add carries over into the date: an hour paid at 23:40:00 expires at
            // 00:40:00 on the next day.
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
        else if (parkingState.isPaidForDay()) {
            // A day payment made at 14:30:05 expires at 14:30:05 on the following date.
            cal.add(Calendar.DATE, 1);
        }
        Date expirationDate =  cal.getTime();
        // Must use the same pattern and default locale as ParkingState.isPaymentActive, which
        // parses this string back to decide whether the payment is still active.
        String expirationDateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(expirationDate);
        parkingState.setExpirationDate(expirationDateString);

        expirationText.setText(parkingState.getExpirationDate());

        // Show that it is active
        activeUntilText.setVisibility(View.VISIBLE);

        //show snackbar
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.payment_made),
                Snackbar.LENGTH_LONG).show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked because confirmPayment asks for SEND_SMS alone; on
            // grant, sending goes through Dexter, which also asks for READ_PHONE_STATE.
            case smsPermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    //TODO: check that all permissions are granted
                    // now we can call sendSms

                    if(parkingState.isPaidForHour())
                    {
                        progressDialog.show();
                        requestSmsPermissionAndSend(parkingState.getHourPaymentCode(), parkingState.getCarNumber());
                    }
                    else if(parkingState.isPaidForDay())
                    {
                        progressDialog.show();
                        requestSmsPermissionAndSend(parkingState.getDayPaymentCode(), parkingState.getCarNumber());
                    }

                } else {
                    // The progress dialog is never shown on this path, so a refusal leaves nothing
                    // to dismiss and only logs the error.
                    Bundle analyticPayload = new Bundle();
                    analyticPayload.putString("error_type", "permission_denied");
                    fireAnalyticsInstance.logEvent("ycp_error", analyticPayload);
                    // TODO show some message or nag or quit maybe?
                    Log.e(getPackageName(), "PERMISSION DENIED -> we need to follow up the user and kill him/her");
                }
            }
        }
    }

    @Override
    protected void onStart() {

        // Check if expiration time passed or not and communicate it
        if (parkingState.isPaymentActive()) {
            expirationText.setText(parkingState.getExpirationDate());
            activeUntilText.setVisibility(View.VISIBLE);
        }
        else if(parkingState.getExpirationDate().isEmpty()) {
            expirationText.setText(R.string.text_no_payment);
        }
        else {
            expirationText.setText(getString(R.string.text_payment_expired));
            activeUntilText.setVisibility(View.GONE);
        }

        // A new receiver is created and registered on every start in place of the previous one,
        // which stays registered while the activity is stopped; onDestroy unregisters the last.
        if(smsResultReceiver != null) unregisterReceiver(smsResultReceiver);
        smsResultReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                // Dismissed first for every result code, including codes not listed below.
                progressDialog.dismiss(); //progress is stopped anyway
                // getResultCode gives the outcome the SMS layer reported through the sentPI
                // PendingIntent.
                switch(getResultCode())
                {
                    case Activity.RESULT_OK:
                        // SMS sent successfully, no need to inform that it is sent
                        if(parkingState.isPaidForHour())
                        {
                            Bundle analyticPayload = new Bundle();
                            analyticPayload.putString("payment_type", "hour");
                            analyticPayload.putString("car_number", parkingState.getCarNumber());
                            fireAnalyticsInstance.logEvent("payment_made", analyticPayload);
                        }
                        else if(parkingState.isPaidForDay())
                        {
                            Bundle analyticPayload = new Bundle();
                            analyticPayload.putString("payment_type", "day");
                            analyticPayload.putString("car_number", parkingState.getCarNumber());
                            fireAnalyticsInstance.logEvent("payment_made", analyticPayload);
                        }
                        // Reads the same duration flags as the analytics branch above to compute
                        // the new expiration.
                        showPaymentSuccess();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getApplicationContext(), getString(R.string.err_generic_error),
                                Toast.LENGTH_SHORT).show();
                        Bundle analyticPayload = new Bundle();
                        analyticPayload.putString("error_type", "sms_generic_failure");
                        fireAnalyticsInstance.logEvent("ycp_error", analyticPayload);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getApplicationContext(), getString(R.string.err_radio_off),
                                Toast.LENGTH_SHORT).show();
                        Bundle analyticPayload2 = new Bundle();
                        analyticPayload2.putString("error_type", "sms_radio_off");
                        fireAnalyticsInstance.logEvent("ycp_error", analyticPayload2);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getApplicationContext(), getString(R.string.err_no_service),
                                Toast.LENGTH_SHORT).show();
                        Bundle analyticPayload3 = new Bundle();
                        analyticPayload3.putString("error_type", "sms_no_service");
                        fireAnalyticsInstance.logEvent("ycp_error", analyticPayload3);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getApplicationContext(), getString(R.string.err_generic_error),
                                Toast.LENGTH_SHORT).show();
                        Bundle analyticPayload4 = new Bundle();
                        analyticPayload4.putString("error_type", "sms_null_pdu");
                        fireAnalyticsInstance.logEvent("ycp_error", analyticPayload4);
                        break;
                }
            }
        };

        // Results broadcast while the activity is stopped are received too.
        registerReceiver(smsResultReceiver, new IntentFilter("SMS_SENT"));

        super.onStart();
    }


    @Override
    protected void onDestroy() {

        // Unregisters the receiver from the latest onStart and frees the loaded sound, so results
        // for messages still in flight are no longer handled here.
        unregisterReceiver(smsResultReceiver);
        soundPool.release();

        super.onDestroy();
    }
}
