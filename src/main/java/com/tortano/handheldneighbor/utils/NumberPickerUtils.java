/*
 * Configures Android NumberPicker widgets. It replaces the internal selection divider drawable
 * through reflection, and sets up three pickers to show given string arrays, starting at the first
 * entry.
 */
package com.tortano.handheldneighbor.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * NumberPicker辅助类
 */
public class NumberPickerUtils {

    /**
     * 修改numberPicker的分割线
     * @param numberPicker
     * @param drawable
     */
    public static void setDividerDrawable(Context context, NumberPicker numberPicker, Drawable drawable) {

        // Searches the declared fields for the internal name mSelectionDivider; if no field has
        // that name, the loop ends and the picker keeps its divider.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : pickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                // Lets the reflective write bypass Java access checks on this field.
                field.setAccessible(true);
                try {
                    field.set(numberPicker, drawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 设置一个通用的numberPicker相关操作
     *
     * @param pickers
     * @param values
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setupPickers(Context context, NumberPicker[] pickers, String[][] values) {
        // Expects at least three pickers and three value arrays, and each array must hold at least
        // one entry. The ColorDrawable has zero alpha, so the divider draws nothing.
        setDividerDrawable(context, pickers[0], new ColorDrawable(0x00ffffff));
        pickers[0].getChildAt(0).setFocusable(false); //设置无焦点，避免点击后出现输入框
        setDividerDrawable(context, pickers[1], new ColorDrawable(0x00ffffff));
        pickers[1].getChildAt(0).setFocusable(false); //设置无焦点，避免点击后出现输入框
        setDividerDrawable(context, pickers[2], new ColorDrawable(0x00ffffff));
        pickers[2].getChildAt(0).setFocusable(false); //设置无焦点，避免点击后出现输入框
        // A range of 0 to length minus 1 maps each index to one displayed string; a 12-entry array
        // gives values 0 to 11, selected at 0.
        pickers[0].setMaxValue(values[0].length - 1);
        pickers[0].setMinValue(0);
        pickers[0].setValue(0);
        pickers[0].setDisplayedValues(values[0]);
        pickers[1].setMinValue(0);
        pickers[1].setMaxValue(values[1].length - 1);
        pickers[1].setValue(0);
        pickers[1].setDisplayedValues(values[1]);
        pickers[2].setMinValue(0);
        pickers[2].setMaxValue(values[2].length - 1);
        pickers[2].setValue(0);
        pickers[2].setDisplayedValues(values[2]);
    }
}
