/*
 * Builds the calculator screen. It binds the display's gestures to backspace, then walks the
 * layout tree to gather every UIButton sorted by key code. Each key is registered in _buttonMap
 * with the shared click, long-click and touch listeners. A LabelButton is added for each key that
 * has a second-function label read from an XML asset. Labels are matched to keys by position
 * alone, so the asset's entries must follow key-code order. Preferences are reset last, after the
 * keypad is wired.
 */
package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.view.LabelButton;
import com.zenvavo.laurene.ui.view.LaureneLayout;
import com.zenvavo.laurene.ui.view.ScreenView;
import com.zenvavo.laurene.ui.view.UIButton;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import timber.log.Timber;

/**
 * The calculator screen: the display, the keypad with its second-function labels and the drawer.
 */
public class MainActivity extends BaseMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _drawer = findViewById(R.id.drawer_layout);
        _screenView = findViewById(R.id.screen_view);
        _screenView.setShowInfoIcon();
        // Double tap and right swipe both call pressedBackspace, so each removes one entry.
        _screenView.setTouchEvent(new ScreenView.TouchEvent() {
            @Override
            public void doubleTap() {
                pressedBackspace();
            }

            @Override
            public void rightSwipe() {
                pressedBackspace();
            }

            @Override
            public void leftSwipe() {
                // A leftward swipe has no action, as on the older calculator.
            }
        });

        LaureneLayout layout = findViewById(R.id.laurene_layout);
        // The TreeMap keeps keys sorted by key code, so the loop visits them in the order the
        // label list is written; two keys with the same code keep only the one found later.
        TreeMap<Integer, UIButton> keys = new TreeMap<>();
        collectKeys(layout, keys);
        List<String> labels = readSecondFunctionLabels();
        // index advances only while labels remain, so keys past the end of the list get an empty
        // label and no LabelButton.
        int index = 0;
        for (UIButton key : keys.values()) {
            _buttonMap.put(key.getId(), key);
            key.setOnClickListener(_clickListener);
            key.setOnLongClickListener(_longClickListener);
            key.setOnTouchListener(_touchListener);
            // Example: with 3 labels and 5 keys, the fourth and fifth keys get ""; a label of only
            // spaces trims to empty and is skipped too.
            String label = index < labels.size() ? labels.get(index++).trim() : "";
            if (!label.isEmpty()) {
                LabelButton labelButton = new LabelButton(this);
                labelButton.setText(label);
                labelButton.setReference(key);
                // The label is added to the root layout, not beside its key, and is placed there
                // through its reference key.
                layout.addView(labelButton);
            }
        }

        resetPreferencesIfNeeded();
    }

    /** Every key of the keypad, by key code. */
    private static void collectKeys(ViewGroup group, TreeMap<Integer, UIButton> keys) {
        // Recurses depth first into nested groups; a UIButton is taken as a key and is not
        // searched for children.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof UIButton) {
                keys.put(((UIButton) child).getKeyCode(), (UIButton) child);
            } else if (child instanceof ViewGroup) {
                collectKeys((ViewGroup) child, keys);
            }
        }
    }

    /**
     * The keys' second-function labels, one entry per key in key-code order: a string, or an
     * "invert" pair whose first string is the label.
     */
    private List<String> readSecondFunctionLabels() {
        List<String> labels = new ArrayList<>();
        // Any failure, such as a missing asset or a parse error, is logged and returns the labels
        // read so far, so later keys lose their labels but the screen is still built.
        try (InputStream in = getAssets().open("M4020/labels.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags named string or string1 add an entry, each one in document
                // order; nextText gives the tag's text content.
                if (event == XmlPullParser.START_TAG && (parser.getName().equals("string") || parser.getName().equals("string1"))) {
                    labels.add(parser.nextText());
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Key labels not read");
        }
        return labels;
    }
}
