/*
 * Row that shows one title, read from XML attributes and upper-cased; it is set once in init,
 * which all three constructors call, and has no setter.
 */
package ch.landerel.carsharing.example_gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.landerel.carsharing.R;

/**
 * Simple custom cell for displaying cell titles in UI.
 */
public class TitleCellView extends LinearLayout {

    private String cellTitle;
    private TextView titleView;

    public TitleCellView(Context context) {
        super(context);
        init(null, 0);
    }

    public TitleCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TitleCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Inflates the cell layout into this view and then reads the title attribute from the
     * TitleCellView styleable.
     */
    public void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.view_title_cell, this);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.TitleCellView, defStyle, 0);

        // index 0: cell title
        cellTitle = a.getString(0);

        titleView = findViewById(R.id.title_text_view);

        // A missing attribute gives null, which is passed on without calling toUpperCase;
        // upper-casing follows the device's default locale.
        titleView.setText(cellTitle != null ? cellTitle.toUpperCase() : null);

        a.recycle();

    }
}
