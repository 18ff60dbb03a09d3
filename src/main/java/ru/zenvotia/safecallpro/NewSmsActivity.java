package ru.zenvotia.safecallpro;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A new message: the recipients are typed (several separated by commas), the text comes from the
 * "texti" extra or is typed. Once sent, the screen shows that conversation. An unsent text is kept
 * as the draft "draftmess_" in MainPref, which the SMS tab lists.
 */
public class NewSmsActivity extends SendSmsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recipientView.setText(TextUtils.join(", ", numbers));
        recipientView.setEnabled(true);
        if (getIntent().getStringExtra("texti") != null) messageView.setText(getIntent().getStringExtra("texti"));
    }

    @Override
    void send() {
        if (recipientView.isEnabled()) {
            numbers = new ArrayList<String>(Arrays.asList(recipientView.getText().toString().replaceAll(" ", "").split(",")));
            numbers.remove("");
            names = numbers;
        }
        String text = messageView.getText().toString();
        super.send();
        if (text.trim().length() > 0 && !numbers.isEmpty()) {
            mainPrefs.edit().remove(draftKey()).apply();
            recipientView.setEnabled(false);
        }
    }

    @Override
    String draftKey() {
        return recipientView.isEnabled() ? "draftmess_" : super.draftKey();
    }
}
