/*
 * Compound row that inflates a layout holding a button, a progress bar and a bottom divider, then
 * fills them from XML attributes in init, which every constructor runs. After that the public
 * setters act directly on the inflated children: setListener forwards clicks, setProgressActive
 * toggles the spinner and setColor tints the button text.
 */
package ch.landerel.carsharing.example_gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ch.landerel.carsharing.R;

public class ButtonCellView extends LinearLayout {

    private Button button;
    private View bottomLine;
    private String buttonTitle;
    private boolean hideBottomLine;
    private View.OnClickListener listener;
    private ProgressBar progressBar;

    public ButtonCellView(Context context) {
        super(context);
        init(null, 0);
    }

    public ButtonCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ButtonCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    private void init(AttributeSet attrs, int defStyle) {
        // Inflating into this view must come first, because the findViewById calls below only find
        // children once they are attached.
        inflate(getContext(), R.layout.view_button_cell, this);
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ButtonCellView, defStyle, 0);

        // index 0: button title, index 1: hide bottom line
        buttonTitle = a.getString(0);
        hideBottomLine = a.getBoolean(1, false);

        button = findViewById(R.id.button);
        bottomLine = findViewById(R.id.bottom_line);
        progressBar = findViewById(R.id.progress_bar);

        // The spinner always starts hidden, so a caller must call setProgressActive(true) to show
        // it.
        progressBar.setVisibility(View.GONE);
        button.setText(buttonTitle);
        if (hideBottomLine) {
            // INVISIBLE rather than GONE keeps the divider's space, so rows with and without a
            // line stay the same height.
            bottomLine.setVisibility(View.INVISIBLE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        a.recycle();

    }

    /**
     * Also kept in a field; the button itself holds the listener that receives the clicks.
     */
    public void setListener(View.OnClickListener listener){
        this.listener = listener;
        button.setOnClickListener(this.listener);
    }

    public void setProgressActive(boolean active) {
        if (active) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setColor(int color) {
        button.setTextColor(color);
    }
}
