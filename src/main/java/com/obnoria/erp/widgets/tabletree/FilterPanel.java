/*
 * Inflates the filter bar layout and forwards its clicks to a Listener: the clear button calls
 * onClearFilterButtonClicked, and both the label and the text view call onFilterTextClicked.
 * Clicks that arrive before setListener is called are ignored, because every handler checks for
 * null. setText only changes the shown text and fires no callback.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnoria.erp.liteerp.R;

/**
 * Panel showing the current filter text with a button to clear the filter
 */
public class FilterPanel extends RelativeLayout {
  private Listener listener;

  public interface Listener {
    void onClearFilterButtonClicked();

    void onFilterTextClicked();
  }

  public FilterPanel(Context context) {
    super(context);
    init();
  }

  public FilterPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.
        LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.tabletree_filter_panel, this);

    findViewById(R.id.btn_clear_filter).setOnClickListener(view -> {
      if (listener != null) {
        listener.onClearFilterButtonClicked();
      }
    });

    findViewById(R.id.filter_label).setOnClickListener(view -> {
      if (listener != null) {
        listener.onFilterTextClicked();
      }
    });
    // Label and text share one action, so tapping anywhere on the caption area reports the same
    // event.
    findViewById(R.id.filter_text).setOnClickListener(view -> {
      if (listener != null) {
        listener.onFilterTextClicked();
      }
    });
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void setText(String text) {
    TextView editText = findViewById(R.id.filter_text);
    editText.setText(text);
  }
}
