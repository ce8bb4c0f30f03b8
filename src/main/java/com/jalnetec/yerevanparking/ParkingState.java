/*
 * Holds the parking session state in memory (plate number, hour-or-day choice and expiration time)
 * and mirrors it to a private SharedPreferences file named after the package. The constructor
 * loads the saved values, and each setter writes the full set back through save. isPaymentActive
 * parses the stored expiration string and compares it with the current time.
 */
package com.jalnetec.yerevanparking;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ParkingState {

    // We store all our state in one shared preference file
    private SharedPreferences preferences;

    private boolean isPaidForHour;
    private boolean isPaidForDay;
    private String carNumber;
    private String expirationDate; //stored as dd/MM/yyyy HH:mm:ss
    /**
     * Used by MainActivity as the SMS destination for an hour payment; dayPaymentCode plays the
     * same role for a day payment.
     */
    private String hourPaymentCode = "1045";
    private String dayPaymentCode = "5045";

    ParkingState(Context context) {
        preferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        carNumber = preferences.getString("carNumber", "");
        expirationDate = preferences.getString("expirationDate", "");
        // Defaults of true and false keep exactly one duration flag set before anything has been
        // saved.
        isPaidForHour = preferences.getBoolean("paidForHour", true);
        isPaidForDay = preferences.getBoolean("paidForDay", false);
    }

    public void save() {
        SharedPreferences.Editor editor = preferences.edit(); // transaction editor
        editor.putBoolean("paidForHour", isPaidForHour);
        editor.putBoolean("paidForDay", isPaidForDay);
        editor.putString("carNumber", carNumber);
        editor.putString("expirationDate", expirationDate);
        // apply writes to disk asynchronously, so the in-memory fields change at once while the
        // file catches up.
        editor.apply();
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
        this.save();
    }

    public void setPaidForDay(boolean paidForDay) {
        this.isPaidForDay = paidForDay;
        // The two flags are kept opposite, so passing false here selects the hour option instead.
        this.isPaidForHour = !this.isPaidForDay;
        this.save();
    }

    public String getHourPaymentCode() {
        return hourPaymentCode;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        this.save();
    }

    public void setPaidForHour(boolean paidForHour) {
        this.isPaidForHour = paidForHour;
        this.isPaidForDay = !this.isPaidForHour;
        this.save();
    }

    public String getDayPaymentCode() {
        return dayPaymentCode;
    }

    public boolean isPaidForDay() {
        return isPaidForDay;
    }

    public boolean isPaidForHour() {
        return isPaidForHour;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public boolean isCarNumberValid() {
        // Accepts two 7-character layouts, for example 12AB345 and 123AB45; any other length or
        // order fails.
        return carNumber.matches("(\\d\\d[A-Za-z][A-Za-z]\\d\\d\\d)|(\\d\\d\\d[A-Za-z][A-Za-z]\\d\\d)");
    }

    public boolean isPaymentActive() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        Calendar expireCal = new GregorianCalendar();
        // An empty or unparseable string leaves expireCal at the current time.
        if(!this.getExpirationDate().isEmpty()) {
            try {
                Date d = format.parse(this.getExpirationDate());
                expireCal.setTime(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Rebuilding from fields drops milliseconds, which the stored format never has; when
        // expireCal was left at the current time, ex falls at or before the later new
        // GregorianCalendar, so the method returns false.
        GregorianCalendar ex =
                new GregorianCalendar(expireCal.get(Calendar.YEAR),
                        expireCal.get(Calendar.MONTH),
                        expireCal.get(Calendar.DATE),
                        expireCal.get(Calendar.HOUR_OF_DAY),
                        expireCal.get(Calendar.MINUTE),
                        expireCal.get(Calendar.SECOND));

        return new GregorianCalendar().before(ex);
    }
}
