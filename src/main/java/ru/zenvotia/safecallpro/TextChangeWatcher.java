/*
 * Forwards each text change of one EditText to a callback with that field and its whole current
 * text, so one callback can tell several fields apart.
 */
package ru.zenvotia.safecallpro;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextChangeWatcher implements TextWatcher {

  private final EditText editText;
  private final TextChangeCallback callback;

  public TextChangeWatcher(EditText editText, TextChangeCallback callback) {
    this.editText = editText;
    this.callback = callback;
  }

  @Override
  public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    // No-op
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int before, int count) {
    // Also fires on programmatic setText, not only on typing.
    callback.onTextEntered(editText, text.toString());
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // No-op
  }

  public interface TextChangeCallback {
	  void onTextEntered(EditText editText, String text);
  }
}
