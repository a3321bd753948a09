/*
 * Builds the app's look and shared widgets in code: a mutable static palette, a dp-to-pixel
 * helper, rounded backgrounds, styled text views, ripple feedback, a five-item bottom navigation
 * bar and a stroked icon view. Colors are read from the static fields at the moment a view is
 * built, so palette must run before views are created; views built earlier keep the values they
 * copied. navigation combines text, feedback and Icon, and reports taps through an IntConsumer
 * that receives a route number.
 */
package cn.welronia.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class Ui {
    static final int WHITE = 0xffffffff;

    /**
     * These fields are not final and are rewritten together by palette, so every reader sees
     * whichever mode was set last.
     */
    static int BG;
    static int INK;
    static int TEAL;
    static int MUTED;
    static int LINE;
    static int PALE;
    static int CORAL;
    static int MARK;
    static int ON_ACCENT;
    static int RIPPLE;

    static {
        // Runs when the class is first used, so the fields already hold light values before any
        // explicit palette call.
        palette(false);
    }

    /**
     * Sets every color for dark or light in one pass. Colors already given to views and drawables
     * are plain int copies, so callers must rebuild their views to show a switch.
     */
    static void palette(boolean dark) {
        BG = dark ? 0xff141815 : 0xfffdfcf9;
        INK = dark ? 0xffe5e9e0 : 0xff292d28;
        TEAL = dark ? 0xffb4c8a5 : 0xff465c43;
        MUTED = dark ? 0xffa8b1a2 : 0xff696e64;
        LINE = dark ? 0xff343c32 : 0xffe4e6dd;
        PALE = dark ? 0xff242c23 : 0xffeff1e8;
        CORAL = dark ? 0xffffb4a1 : 0xffa4432e;
        MARK = dark ? 0xff454027 : 0xfff2e9b9;
        ON_ACCENT = dark ? 0xff172115 : 0xffffffff;
        RIPPLE = dark ? 0x35b4c8a5 : 0x18465c43;
    }

    /**
     * Multiplies by display density and adds 0.5 before the int cast to round to the nearest
     * pixel, e.g. 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels.
     */
    static int dp(Context c, float d) {
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The radius is in pixels; callers convert with dp first.
     */
    static GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * The size is in scaled pixels; every line gets a fixed 3dp of extra spacing and font padding
     * is turned off so the text sits tightly in its row.
     */
    static TextView text(Context c, String value, int sp, int color) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(c, 3), 1f);
        view.setIncludeFontPadding(false);
        return view;
    }

    static void bold(TextView view) {
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    /**
     * Replaces the fixed extra spacing set by text with a 1.2 multiplier, so it must be called
     * after text.
     */
    static void editorial(TextView view) {
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        view.setLineSpacing(0f, 1.2f);
    }

    /**
     * The rounded shape is passed only as the ripple mask, which bounds the ripple without being
     * drawn, so the view has no fill at rest. Making it focusable lets keyboard navigation reach
     * it.
     */
    static void feedback(View view, int background, int radiusDp) {
        Drawable mask = shape(background, dp(view.getContext(), radiusDp));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE), mask, null));
        view.setFocusable(true);
    }

    static View navigation(Context context, int selected, IntConsumer select) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBaselineAligned(false);
        bar.setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 8));
        // Three parallel arrays share one index: names give the label and content description,
        // kinds choose the Icon glyph, and destinations give the route sent to select. Screen
        // order differs from route order, e.g. index 1 shows the draft item but sends route 3.
        String[] names = {"日程", "草稿", "密码", "资讯", "设置"};
        String[] kinds = {"calendar", "draft", "vault", "news", "settings"};
        int[] destinations = {0, 3, 1, 4, 2};
        for (int index = 0; index < destinations.length; index++) {
            int route = destinations[index];
            // The selected item is tinted TEAL and the rest MUTED.
            int color = route == selected ? TEAL : MUTED;
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            // A radius of 0 makes the ripple cover the whole rectangular cell.
            feedback(item, BG, 0);
            item.addView(new Icon(context, kinds[index], color), new LinearLayout.LayoutParams(dp(context, 23), dp(context, 23)));
            TextView label = text(context, names[index], 12, color);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(context, 5), 0, 0);
            item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View dot = new View(context);
            // Unselected items still get a dot painted in BG, so all items keep the same height
            // and the dot just blends into the background.
            dot.setBackgroundColor(route == selected ? TEAL : BG);
            LinearLayout.LayoutParams dotLine = new LinearLayout.LayoutParams(dp(context, 16), dp(context, 2));
            dotLine.topMargin = dp(context, 7);
            item.addView(dot, dotLine);
            item.setContentDescription(names[index]);
            item.setSelected(route == selected);
            // route is a fresh local each iteration, so every listener sends its own number; the
            // bar does not change its own selection, so the caller must rebuild it with the new
            // selected value.
            item.setOnClickListener(view -> select.accept(route));
            // Width 0 with weight 1 splits the bar evenly among the five items, each at a fixed
            // 76dp height.
            bar.addView(item, new LinearLayout.LayoutParams(0, dp(context, 76), 1));
        }
        return bar;
    }

    /**
     * Draws line glyphs on a 24×24 grid that is scaled to the view's size, so the stroke width
     * scales with it.
     */
    static class Icon extends View {
        final String kind;
        final int color;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public Icon(Context context) {
            // Defaults to the calendar glyph in INK, read when the view is constructed.
            this(context, "calendar", INK);
        }

        Icon(Context context, String kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
            // The glyph is decorative; in the navigation bar the enclosing item carries the
            // content description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.7f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            c.save();
            // E.g. a 23dp view at density 2 is 46 pixels, so the scale is 46/24 ≈ 1.92 and the 1.7
            // stroke draws about 3.3 pixels wide.
            c.scale(getWidth() / 24f, getHeight() / 24f);
            switch (kind) {
                case "draft":
                    c.drawRoundRect(5, 3, 19, 21, 2, 2, p);
                    c.drawLine(8, 8, 16, 8, p);
                    c.drawLine(8, 12, 16, 12, p);
                    c.drawLine(8, 16, 13, 16, p);
                    break;
                case "vault":
                    c.drawRoundRect(5, 10, 19, 21, 3, 3, p);
                    c.drawArc(8, 2, 16, 16, 180, 180, false, p);
                    c.drawLine(12, 14, 12, 17, p);
                    break;
                case "settings":
                    c.drawCircle(12, 12, 4, p);
                    // Each of eight ticks is rotated 45° more than the previous one about the
                    // center; save and restore keep the rotations from adding up.
                    for (int i = 0; i < 8; i++) {
                        c.save();
                        c.rotate(i * 45, 12, 12);
                        c.drawLine(12, 2, 12, 4, p);
                        c.restore();
                    }
                    break;
                case "back":
                    c.drawLine(19, 12, 5, 12, p);
                    c.drawLine(5, 12, 11, 6, p);
                    c.drawLine(5, 12, 11, 18, p);
                    break;
                case "arrow":
                    c.drawLine(5, 12, 19, 12, p);
                    c.drawLine(19, 12, 13, 6, p);
                    c.drawLine(19, 12, 13, 18, p);
                    break;
                case "plus":
                    c.drawLine(12, 5, 12, 19, p);
                    c.drawLine(5, 12, 19, 12, p);
                    break;
                case "check":
                    c.drawLine(5, 12, 10, 17, p);
                    c.drawLine(10, 17, 20, 6, p);
                    break;
                case "birthday":
                    c.drawRoundRect(4, 11, 20, 21, 2, 2, p);
                    c.drawLine(3, 15, 21, 15, p);
                    c.drawLine(8, 7, 8, 11, p);
                    c.drawLine(16, 7, 16, 11, p);
                    c.drawLine(8, 3, 8, 4, p);
                    c.drawLine(16, 3, 16, 4, p);
                    break;
                case "news":
                    c.drawRoundRect(3, 4, 21, 20, 2, 2, p);
                    c.drawLine(6, 8, 18, 8, p);
                    c.drawRect(6, 11, 10, 16, p);
                    c.drawLine(13, 11, 18, 11, p);
                    c.drawLine(13, 15, 18, 15, p);
                    break;
                // Any unmatched kind, including "calendar", draws the calendar glyph.
                default:
                    c.drawRoundRect(4, 5, 20, 21, 2, 2, p);
                    c.drawLine(4, 10, 20, 10, p);
                    c.drawLine(8, 3, 8, 7, p);
                    c.drawLine(16, 3, 16, 7, p);
                    c.drawLine(8, 14, 11, 14, p);
                    c.drawLine(14, 14, 16, 14, p);
                    c.drawLine(8, 17, 11, 17, p);
            }
            // Matches the save above, undoing the scale before the canvas is returned.
            c.restore();
        }
    }
}
