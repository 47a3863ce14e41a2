/*
 * Row with a title, a description and a bottom divider, filled once from XML attributes in init,
 * which all three constructors run. Only the description can change later, through setDescription,
 * which is why it alone is kept in a field.
 */
package ch.landerel.carsharing.example_gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.landerel.carsharing.R;

/**
 * Simple custom view for a description cell
 */
public class DescriptionCell extends LinearLayout {

    TextView descriptionTextView;

    public DescriptionCell(Context context) {
        super(context);
        init(null, 0);
    }

    public DescriptionCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DescriptionCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.view_description_cell, this);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.DescriptionCell, defStyle, 0);

        // index 0: title, index 1: hide bottom line, index 2: description
        String title = a.getString(0);
        // The description is styleable index 2 although it is read before index 1; only the index
        // matters, not the order of the reads.
        String description = a.getString(2);
        boolean hideBottomLine = a.getBoolean(1, false);

        TextView titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        View bottomLineView = findViewById(R.id.bottom_line);

        titleTextView.setText(title);

        descriptionTextView.setText(description);

        if (hideBottomLine) {
            // INVISIBLE keeps the divider's height, so the row's size does not depend on the flag.
            bottomLineView.setVisibility(View.INVISIBLE);
        } else {
            bottomLineView.setVisibility(View.VISIBLE);
        }

        a.recycle();
    }

    /**
     * Relies on init having set descriptionTextView, which every constructor does.
     */
    public void setDescription(String description) {
        descriptionTextView.setText(description);
    }
}
