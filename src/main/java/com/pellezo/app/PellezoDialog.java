/*
 * Builds and shows a custom-styled dialog through a chained builder: the setter calls record the
 * title, message, custom view or list items, up to three buttons and window options in fields, and
 * show() turns them into a Dialog. build() stacks an optional title, one content area, a button
 * row and an optional full-width footer button inside a rounded vertical LinearLayout. Buttons and
 * list rows are wired to inner listener classes that forward to the stored DialogInterface
 * listeners, passing the built dialog, and dismiss it. The button getters return null until show()
 * has built the matching button.
 */
package com.pellezo.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PellezoDialog {

    /** Height of one list row; the list reserves this much for each visible row. */
    private static final int ITEM_HEIGHT_DP = 48;

    // ---- Builder ----
    private final Context ctx;
    /**
     * These stay null when unset; build() treats null and empty text the same way and skips that
     * part of the layout.
     */
    private String title, message, positiveText, negativeText, footerText;
    private CharSequence[] items;
    /**
     * Index of the row marked as chosen in single-choice mode; -1 matches no row, so no row gets
     * the check mark.
     */
    private int checkedItem = -1;
    private boolean singleChoice = false;
    private View contentView;
    private DialogInterface.OnClickListener positiveListener, negativeListener, itemsListener, footerListener;
    /**
     * Both default to true, so back presses and taps outside close the dialog unless they are
     * turned off.
     */
    private boolean cancelable = true, touchOutside = true;
    /**
     * Fraction of the screen width used as the dialog width; e.g. a 1080 px screen × 0.86 gives
     * 928 px after the int cast truncates.
     */
    private float widthScale = 0.86f;

    PellezoDialog(Context ctx) {
        this.ctx = ctx;
        // The positive button exists by default; noButtons() or an empty label removes it.
        this.positiveText = "确定";
    }

    // ---- 静态入口 ----
    public static PellezoDialog builder(Context ctx) {
        return new PellezoDialog(ctx);
    }

    // ---- 链式 API ----
    public PellezoDialog title(String v) { title = v; return this; }
    public PellezoDialog message(String v) { message = v; return this; }
    public PellezoDialog view(View v) { contentView = v; return this; }
    /**
     * Plain list mode: a row tap dismisses the dialog and then reports the row index through li.
     */
    public PellezoDialog items(CharSequence[] v, DialogInterface.OnClickListener li) {
        items = v; itemsListener = li; singleChoice = false; return this;
    }
    /**
     * ck is the preselected index that the adapter marks; as with items(), a tap dismisses the
     * dialog and reports the index without updating ck.
     */
    public PellezoDialog singleChoiceItems(CharSequence[] v, int ck, DialogInterface.OnClickListener li) {
        items = v; checkedItem = ck; singleChoice = true; itemsListener = li; return this;
    }
    public PellezoDialog positiveButton(String t, DialogInterface.OnClickListener li) {
        positiveText = t; positiveListener = li; return this;
    }
    public PellezoDialog negativeButton(String t, DialogInterface.OnClickListener li) {
        negativeText = t; negativeListener = li; return this;
    }
    /**
     * The footer is laid out below the button row, and noButtons() does not affect it.
     */
    public PellezoDialog footerButton(String t, DialogInterface.OnClickListener li) {
        footerText = t; footerListener = li; return this;
    }
    public PellezoDialog cancelable(boolean v) { cancelable = v; return this; }
    public PellezoDialog canceledOnTouchOutside(boolean v) { touchOutside = v; return this; }
    public PellezoDialog widthScale(float v) { widthScale = v; return this; }

    /**
     * Clears only the positive and negative labels, so the button row and its divider are omitted;
     * a footer set with footerButton() still appears.
     */
    public PellezoDialog noButtons() { positiveText = null; negativeText = null; return this; }

    /** 展示弹窗 */
    public PellezoDialog show() {
        // Each call builds a fresh Dialog and fresh buttons, replacing the references held in
        // dialog and the button fields.
        build();
        if (dialog != null) {
            dialog.show();
            // Once the dialog is showing, the width is written again with the same widthScale
            // calculation as build().
            Window w = dialog.getWindow();
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                int sw = ctx.getResources().getDisplayMetrics().widthPixels;
                lp.width = (int) (sw * widthScale);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                w.setAttributes(lp);
            }
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Any value other than BUTTON_NEGATIVE returns the positive button; either field is null
     * before show(), or when its label was empty.
     */
    public Button getButton(int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) return negativeBtn;
        return positiveBtn;
    }

    public Button getFooterButton() { return footerBtn; }

    // ================================================================
    // 核心构建
    // ================================================================

    private Dialog dialog;
    /**
     * Assigned by build() only for buttons whose label is non-empty.
     */
    private Button positiveBtn, negativeBtn, footerBtn;

    /**
     * Converts dp to pixels, rounding half up; e.g. at density 2.75, dp(22) is 60.5 + 0.5, which
     * truncates to 61.
     */
    private int dp(int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    private void build() {
        // With no title feature and a transparent window background, only the rounded root built
        // below is visible.
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // WindowManager.LayoutParams.FLAG_DIM_BEHIND
            try {
                // Wrapped in a try so that failing to add the flag does not stop the build.
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } catch (Throwable ignored) {}
            WindowManager.LayoutParams lp = w.getAttributes();
            // This dim level takes effect only because FLAG_DIM_BEHIND was added above.
            lp.dimAmount = 0.50f;       // 遮罩透明度
            int sw = ctx.getResources().getDisplayMetrics().widthPixels;
            lp.width = (int) (sw * widthScale);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(touchOutside);

        // ---- 主容器 ----
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setColor(0xFFFCFBF8);
        // The corner radius, together with setClipToOutline below, keeps children from drawing
        // past the rounded corners.
        rootBg.setCornerRadius(dp(22));
        root.setBackground(rootBg);
        // elevation
        try {
            // Wrapped so that a failure here leaves the dialog usable, just without a shadow or
            // clipping.
            root.setElevation(dp(16));
            root.setClipToOutline(true);
        } catch (Throwable ignored) {}

        // ---- 标题 ----
        if (title != null && title.length() > 0) {
            TextView tv = new TextView(ctx);
            tv.setText(title);
            tv.setTextColor(0xFF1F242B);
            tv.setTextSize(17);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(24), dp(22), dp(24), dp(6));
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            root.addView(tv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // ---- 内容区域 ----
        int cap = ctx.getResources().getDisplayMetrics().heightPixels * 58 / 100;
        // Only one content area is shown: a custom view takes precedence over items, and items
        // over message.
        if (contentView != null) {
            // 自定义 View：为内部 EditText 套用项目样式
            skinEditTexts(contentView);
            // The custom view is placed in a height-capped scroll view, so content taller than cap
            // scrolls inside the dialog.
            MaxHeightScrollView sv = new MaxHeightScrollView(ctx, cap);
            sv.addView(contentView, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (items != null && items.length > 0) {
            ListView lv = new ListView(ctx);
            lv.setDivider(null);
            lv.setDividerHeight(0);
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.setSelector(android.R.color.transparent);
            lv.setAdapter(new ItemAdapter());
            int itemH = dp(ITEM_HEIGHT_DP);
            int maxVisible = 6;
            // The list height is fixed at up to six rows; e.g. 10 items at density 3 give min(10,
            // 6) × 144 = 864 px, and the remaining rows scroll.
            int count = Math.min(items.length, maxVisible);
            root.addView(lv, new LinearLayout.LayoutParams(MATCH_PARENT, count * itemH));
            lv.setOnItemClickListener(new ItemClickListener());
        } else if (message != null && message.length() > 0) {
            MaxHeightScrollView sv = new MaxHeightScrollView(ctx, cap);
            TextView tv = new TextView(ctx);
            tv.setText(message);
            tv.setTextColor(0xFF3E454C);
            tv.setTextSize(15);
            tv.setLineSpacing(dp(3), 1f);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(24), dp(18), dp(24), dp(20));
            sv.addView(tv, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // ---- 按钮区域 ----
        boolean hasPositive = positiveText != null && positiveText.length() > 0;
        boolean hasNegative = negativeText != null && negativeText.length() > 0;
        // The divider and the row appear when at least one of the two buttons has a label.
        if (hasPositive || hasNegative) {
            // 分割线
            View div = new View(ctx);
            div.setBackgroundColor(0xFFE3DED4);
            root.addView(div, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));

            LinearLayout btnRow = new LinearLayout(ctx);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            btnRow.setPadding(dp(16), dp(14), dp(16), dp(16));
            btnRow.setGravity(Gravity.CENTER);

            // The negative button is added first so it sits on the left; the 10 dp spacer goes in
            // only when both buttons exist.
            if (hasNegative) {
                negativeBtn = makeButton(negativeText, false);
                btnRow.addView(negativeBtn, btnLp());
                if (hasPositive) {
                    // spacer
                    btnRow.addView(new View(ctx), new LinearLayout.LayoutParams(dp(10), 1));
                }
            }
            if (hasPositive) {
                positiveBtn = makeButton(positiveText, true);
                btnRow.addView(positiveBtn, btnLp());
            }
            root.addView(btnRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // ---- Footer 按钮 ----
        if (footerText != null && footerText.length() > 0) {
            View div2 = new View(ctx);
            div2.setBackgroundColor(0xFFE3DED4);
            root.addView(div2, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));

            // The footer uses the secondary style, but the ButtonClickListener set by makeButton
            // is replaced here with FooterClickListener.
            footerBtn = makeButton(footerText, false);
            footerBtn.setOnClickListener(new FooterClickListener());
            // Full width and 46 dp tall, using margins in place of the button row's padding.
            LinearLayout.LayoutParams fbLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
            fbLp.setMargins(dp(16), dp(10), dp(16), dp(16));
            root.addView(footerBtn, fbLp);
        }

        dialog.setContentView(root);
    }

    private LinearLayout.LayoutParams btnLp() {
        // Zero width with weight 1 splits the row evenly between two buttons; a single button
        // fills the row minus its padding.
        return new LinearLayout.LayoutParams(0, dp(46), 1f);
    }

    private Button makeButton(String text, boolean isPositive) {
        Button btn = new Button(ctx);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setAllCaps(false);
        btn.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        if (isPositive) {
            // The positive button gets a left-to-right dark gradient with bold white text; the
            // other buttons get a flat light fill.
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            bg.setColors(new int[]{0xFF2E4253, 0xFF34495A});
            btn.setTextColor(0xFFFFFFFF);
            btn.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            bg.setColor(0xFFE8ECEF);
            btn.setTextColor(0xFF2E4253);
        }
        // A radius of half the 46 dp button height gives pill-shaped ends.
        bg.setCornerRadius(dp(23));
        btn.setBackground(bg);
        // Minimum heights and padding are zeroed so that Button defaults do not enlarge the 46 dp
        // height set by the layout params.
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setPadding(0, 0, 0, 0);

        // 按压缩放动画
        btn.setOnTouchListener(new PressScaleListener());
        // isPositive picks which stored listener the click forwards to and which `which` constant
        // it reports.
        btn.setOnClickListener(new ButtonClickListener(isPositive));
        return btn;
    }

    /** 递归将 View 树中 EditText 的背景替换为项目样式 */
    private void skinEditTexts(View v) {
        // Walks the tree depth-first: each EditText is styled and not descended into, each
        // ViewGroup recurses into every child, and any other view is left unchanged.
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            try {
                // 用项目现有 input_field_bg 替换 Material 默认样式
                et.setBackgroundResource(R.drawable.input_field_bg);
            } catch (Throwable ignore) {}
            et.setTextColor(0xFF1F242B);
            et.setHintTextColor(0xFFA6ABB0);
            int pad = dp(12);
            // Padding is set after the background because setting a background resource can
            // replace the padding with the drawable's own.
            et.setPadding(pad, pad, pad, pad);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                skinEditTexts(vg.getChildAt(i));
            }
        }
    }

    // ================================================================
    // 内部类
    // ================================================================

    /** 限制最大高度的 ScrollView */
    static class MaxHeightScrollView extends ScrollView {
        private final int maxH;
        MaxHeightScrollView(Context ctx, int maxH) {
            super(ctx);
            this.maxH = maxH;
        }
        @Override
        protected void onMeasure(int ws, int hs) {
            // Ignores the parent's height spec and measures at most maxH, so content shorter than
            // the cap wraps and taller content scrolls.
            super.onMeasure(ws,
                    MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST));
        }
    }

    /** 列表默认 Adapter */
    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() { return items.length; }
        @Override
        public Object getItem(int i) { return items[i]; }
        @Override
        public long getItemId(int i) { return i; }
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A new TextView is made for every row, with the same 48 dp height that build()
            // reserves per row.
            TextView tv = new TextView(ctx);
            tv.setTextSize(15);
            tv.setSingleLine(true);
            tv.setPadding(dp(20), 0, dp(20), 0);
            tv.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(ITEM_HEIGHT_DP)));
            if (singleChoice) {
                // The chosen row gets a check mark and bold text; other rows get leading spaces so
                // their text sits roughly in line with the checked label.
                if (i == checkedItem) {
                    tv.setText("✓  " + items[i]);
                    tv.setTextColor(0xFF2E4253);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    tv.setText("    " + items[i]);
                    tv.setTextColor(0xFF1F242B);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                }
            } else {
                // Plain lists center the label both ways.
                tv.setText(items[i]);
                tv.setTextColor(0xFF1F242B);
                tv.setGravity(Gravity.CENTER);
            }
            return tv;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Dismisses before calling the listener, which is the reverse of the order the button
            // listeners use.
            dismiss();
            if (itemsListener != null) {
                itemsListener.onClick(dialog, position);
            }
        }
    }

    class FooterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (footerListener != null) {
                // The footer reports which = 0, which is not one of the DialogInterface button
                // constants.
                footerListener.onClick(dialog, 0);
            }
            dismiss();
        }
    }

    class PressScaleListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Shrinks the view to 95% on press and restores it on release or cancel; cancel()
            // first stops any running animation so the two do not overlap.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.animate().cancel();
                v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().cancel();
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }
            // Returning false leaves the event unconsumed, so the button still handles it and
            // fires its click listener.
            return false;
        }
    }

    class ButtonClickListener implements View.OnClickListener {
        private final boolean isPositive;
        ButtonClickListener(boolean p) { this.isPositive = p; }
        @Override
        public void onClick(View v) {
            DialogInterface.OnClickListener li =
                    isPositive ? positiveListener : negativeListener;
            // The listener runs first, then the dialog is dismissed whether or not a listener was
            // set.
            if (li != null) {
                li.onClick(dialog,
                        isPositive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
        }
    }
}
