/*
 * Logs in, waits for the balance, then checks the header, the balance label and how the dial pad
 * keys edit the static number field.
 */
package com.quanevel.mobrookfone;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.contacts.DialFragment;

import org.junit.Test;

/** The dial pad's keys, its header, status and balance. */
public class DialPadTest extends AppTest {

    @Test
    public void keysBuildTheNumberAndTheHeaderShowsTheOperatorsSettings() {
        MainActivity main = loggedIn();
        // The balance is fetched after registration, so it is waited for separately.
        host.runUntil("the balance", () -> text(main, R.id.balance_textview).equals("Bal:12.50"));
        assertEquals("Test Operator", text(main, R.id.header_textview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.balance_textview).getVisibility());

        dial(main, "12*#");
        // A long press on 0 appends "+", giving "12*#+".
        main.findViewById(R.id.btn_0).performLongClick();
        assertEquals("12*#+", DialFragment.numberField.getText().toString());
        // A short press on backspace removes only the last character; a long press below clears
        // the whole field.
        main.findViewById(R.id.btn_backspace).performClick();
        assertEquals("12*#", DialFragment.numberField.getText().toString());
        main.findViewById(R.id.btn_backspace).performLongClick();
        assertEquals("", DialFragment.numberField.getText().toString());
    }
}
