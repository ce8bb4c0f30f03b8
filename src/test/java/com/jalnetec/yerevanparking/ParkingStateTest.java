/*
 * Tests ParkingState against the application's storage: plate validation, reading the expiration
 * time, the two tariff flags and persistence. Each new ParkingState(app) reads the same stored
 * values, so a second instance in one test sees the first one's writes.
 */
package com.jalnetec.yerevanparking;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParkingStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ParkingState withCarNumber(String carNumber) {
        ParkingState state = new ParkingState(app);
        state.setCarNumber(carNumber);
        return state;
    }

    @Test
    public void carNumberMustHaveOneOfTheTwoPlateForms() {
        // The accepted forms are two digits, two letters and three digits, or three digits, two
        // letters and two digits, and lower case passes.
        assertTrue(withCarNumber("12AB345").isCarNumberValid());
        assertTrue(withCarNumber("123ab45").isCarNumberValid());
        // The refused cases are empty, all digits, all letters, too short, too long, digits split
        // wrongly, letters split, and a trailing space; the message names the failing value.
        for (String wrong : new String[] {"", "1234567", "ABCDEFG", "12AB34", "12AB3456", "1AB2345", "12A3B45", "12AB345 "}) {
            assertFalse(wrong, withCarNumber(wrong).isCarNumberValid());
        }
    }

    @Test
    public void paymentIsActiveOnlyBeforeAReadableExpiration() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        ParkingState state = new ParkingState(app);
        // With nothing stored, there is no expiration, so the payment is inactive.
        assertFalse(state.isPaymentActive());
        state.setExpirationDate(format.format(new Date(System.currentTimeMillis() - 60_000)));
        assertFalse(state.isPaymentActive());
        state.setExpirationDate(format.format(new Date(System.currentTimeMillis() + 60_000)));
        assertTrue(state.isPaymentActive());
        // Text that is not in the dd/MM/yyyy HH:mm:ss pattern counts as inactive even though its
        // year is far ahead.
        state.setExpirationDate("2099-01-01 10:00");
        assertFalse(state.isPaymentActive());
    }

    @Test
    public void tariffFlagsStayExclusive() {
        ParkingState state = new ParkingState(app);
        // With nothing stored, the hour tariff is the default.
        assertTrue(state.isPaidForHour() && !state.isPaidForDay());
        state.setPaidForDay(true);
        assertTrue(state.isPaidForDay() && !state.isPaidForHour());
        state.setPaidForHour(true);
        assertTrue(state.isPaidForHour() && !state.isPaidForDay());
        // Clearing the hour flag turns the day flag on, so the two act as one stored choice.
        state.setPaidForHour(false);
        assertTrue(state.isPaidForDay() && !state.isPaidForHour());
    }

    @Test
    public void valuesSurviveANewParkingState() {
        ParkingState state = withCarNumber("12AB345");
        state.setPaidForDay(true);
        state.setExpirationDate("01/02/2030 10:20:30");

        // A fresh instance must read back all three values written through the first one.
        ParkingState again = new ParkingState(app);
        assertEquals("12AB345", again.getCarNumber());
        assertTrue(again.isPaidForDay());
        assertEquals("01/02/2030 10:20:30", again.getExpirationDate());
    }
}
