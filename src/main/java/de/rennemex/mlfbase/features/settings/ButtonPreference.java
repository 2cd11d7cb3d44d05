/*
 * Keeps a label and a click listener, and applies both to the button each time the row is bound.
 * Both setters call notifyChanged so that a row already shown is bound again with the new value.
 */
package de.rennemex.mlfbase.features.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;

import de.rennemex.mlfbase.R;

/**
 * A settings row holding one button; its click is handed to the listener with the button view.
 */
public class ButtonPreference extends Preference {

    private String text;
    private View.OnClickListener onClickListener;

    public ButtonPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_button);
    }

    public void setText(String text) {
        this.text = text;
        notifyChanged();
    }

    /**
     * Can be called before the row exists, because onBindView always reads the latest listener.
     */
    public void SetOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button button = view.findViewById(R.id.preference_button);
        // A null text or listener is passed to the button unchanged.
        button.setText(text);
        button.setOnClickListener(onClickListener);
    }
}
