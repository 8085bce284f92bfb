// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plain button reading "Google Pay". initialize checks the options' payment methods and applies
 * the theme (1 dark, 2 light) and corner radius; clicks are the app's, through setOnClickListener.
 */
public class PayButton extends Button {
    private static final String LABEL = "Google Pay";
    private static final int THEME_LIGHT = 2;

    public PayButton(Context context) {
        super(context);
        setText(LABEL);
    }

    public PayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(LABEL);
    }

    public PayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText(LABEL);
    }

    public void initialize(ButtonOptions options) {
        if (options == null || options.allowedPaymentMethods == null) {
            throw new IllegalArgumentException("ButtonOptions need allowedPaymentMethods");
        }
        try {
            if (new JSONArray(options.allowedPaymentMethods).length() == 0) {
                throw new IllegalArgumentException("allowedPaymentMethods is empty");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("allowedPaymentMethods is not a JSON array", e);
        }
        boolean light = options.buttonTheme == THEME_LIGHT;
        GradientDrawable background = new GradientDrawable();
        background.setColor(light ? Color.WHITE : Color.BLACK);
        if (light) {
            background.setStroke(Math.round(getResources().getDisplayMetrics().density), Color.LTGRAY);
        }
        if (options.cornerRadius >= 0) {
            background.setCornerRadius(options.cornerRadius * getResources().getDisplayMetrics().density);
        }
        setBackground(background);
        setTextColor(light ? Color.BLACK : Color.WHITE);
        setAllCaps(false);
        setText(LABEL);
    }
}
