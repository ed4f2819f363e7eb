/*
 * Builds PellezoDialog on a bare Robolectric activity and reads the shown window through
 * ShadowDialog's latest dialog. Every button and list listener shares one recorder that appends
 * the which value it receives, so a test checks both which callback fired and that the dialog then
 * closed. The view tree is searched by text or type through ViewTexts, so buttons and lists are
 * found as the user would see them.
 */
package com.pellezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PellezoDialogTest {

    private Activity activity;
    private final List<Integer> calls = new ArrayList<>();
    /**
     * Records only the which value; the list's order shows the order of clicks.
     */
    private final DialogInterface.OnClickListener record = (d, which) -> calls.add(which);

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Always reads the newest dialog, so each helper refers to the one just shown.
     */
    private static View root() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private static boolean showing() { return ShadowDialog.getLatestDialog().isShowing(); }

    private static ListView list() { return (ListView) ViewTexts.find(root(), v -> v instanceof ListView); }

    @Test public void messageButtonsCallTheirListenersAndClose() {
        PellezoDialog d = PellezoDialog.builder(activity).title("标题").message("内容")
            .positiveButton("好", record).negativeButton("算了", record).show();
        assertTrue(ViewTexts.of(root()).containsAll(List.of("标题", "内容", "算了", "好")));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), calls);
        assertFalse(showing());

        PellezoDialog.builder(activity).message("再来").positiveButton("好", record).show();
        ViewTexts.find(root(), "好").performClick();
        // The earlier negative click sits at index 0, so this one is at index 1.
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) calls.get(1));
        assertFalse(showing());
    }

    @Test public void listCallsBackWithTheRowAndCloses() {
        PellezoDialog.builder(activity).items(new CharSequence[] { "甲", "乙", "丙" }, record).noButtons().show();
        ListView lv = list();
        assertEquals("乙", ((TextView) lv.getAdapter().getView(1, null, lv)).getText().toString());
        // Rows get their height only after layout runs, so queued main-thread work is done first.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is as tall as its three rows, so each row is a third of it.
        assertEquals(lv.getHeight() / 3, lv.getChildAt(2).getHeight());   // each row fills its 48dp
        // For the list, which is the row position: tapping row 2 records 2.
        lv.performItemClick(null, 2, 2);
        assertEquals(List.of(2), calls);
        assertFalse(showing());
        // Even the default confirm button is absent when noButtons is set.
        assertEquals(null, ViewTexts.find(root(), "确定"));   // noButtons
    }

    @Test public void singleChoiceMarksTheCheckedRow() {
        PellezoDialog.builder(activity).singleChoiceItems(new CharSequence[] { "小", "中", "大" }, 1, record).show();
        ListView lv = list();
        // The checked row is prefixed by a tick and two spaces; other rows get four spaces so the
        // text lines up.
        assertEquals("✓  中", ((TextView) lv.getAdapter().getView(1, null, lv)).getText().toString());
        assertEquals("    大", ((TextView) lv.getAdapter().getView(2, null, lv)).getText().toString());
        lv.performItemClick(null, 0, 0);
        assertEquals(List.of(0), calls);
    }

    @Test public void customViewInputsAreSkinnedAndFooterCallsBack() {
        LinearLayout form = new LinearLayout(activity);
        EditText input = new EditText(activity);
        form.addView(input);
        PellezoDialog d = PellezoDialog.builder(activity).view(form).footerButton("忘记密码", record).show();
        // The EditText sits inside a plain layout, so the dialog reaches inputs nested inside the
        // custom view and sets the shared input background on them.
        assertEquals(R.drawable.input_field_bg, shadowOf(input.getBackground()).getCreatedFromResId());
        d.getFooterButton().performClick();
        // The footer button reports which as 0 and then closes the dialog.
        assertEquals(List.of(0), calls);
        assertFalse(showing());
    }
}
