// Stand-in for Google Play services (com.google.android.gms), which need the Play services app;
// written for this project, not the library.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context) { this(context, null); }

    public SignInButton(Context context, AttributeSet attrs) { this(context, attrs, android.R.attr.buttonStyle); }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setText("Sign in with Google");
    }
}
