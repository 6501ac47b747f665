// Stand-in for TextFieldBoxes' TextFieldBoxes: a FrameLayout around its EditText that reports the text's changes.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class TextFieldBoxes extends FrameLayout {
    private SimpleTextChangedWatcher textChangeWatcher;

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSimpleTextChangeWatcher(SimpleTextChangedWatcher watcher) {
        textChangeWatcher = watcher;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Every EditText child gets its own watcher; unlike the library, the stub draws no box,
        // label or counter around it.
        if (child instanceof EditText) {
            ((EditText) child).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // No length limits are set, so the text is never in error.
                    if (textChangeWatcher != null) {
                        textChangeWatcher.onTextChanged(s.toString(), false);
                    }
                }
            });
        }
    }
}
