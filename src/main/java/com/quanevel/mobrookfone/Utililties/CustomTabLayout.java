package com.quanevel.mobrookfone.Utililties;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.lang.reflect.Field;

public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context) {
        super(context);
        applyTabMinWidth();
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTabMinWidth();
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTabMinWidth();
    }

    /**
     * Sets the superclass's declared field requestedTabMinWidth to a quarter of the screen width in pixels, e.g. 1080
     * / 4 = 270. Reflection failures are only logged, so construction still succeeds.
     */
    private void applyTabMinWidth() {
        int width = ScreenUtils.getScreenSize(getContext())[0] / 4;
        Field field;
        try {
            field = TabLayout.class.getDeclaredField("requestedTabMinWidth");
            field.setAccessible(true);
            field.set(this, width);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
