/*
 * An edit field capped at 15 characters whose text stays selectable and editable, while gaining
 * focus never opens the soft keyboard.
 */
package com.quanevel.mobrookfone.Utililties;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

public class NoKeyboardEditText extends AppCompatEditText {

    public NoKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        setRawInputType(InputType.TYPE_CLASS_TEXT);
        setTextIsSelectable(true);
        setShowSoftInputOnFocus(false);

    }
}
