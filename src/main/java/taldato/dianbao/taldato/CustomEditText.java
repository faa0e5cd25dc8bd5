/*
 * Declares only the two-argument constructor that layout inflation calls, so it behaves exactly as
 * a plain EditText.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// The search box
public class CustomEditText extends EditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
