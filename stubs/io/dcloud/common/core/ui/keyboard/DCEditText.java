// Stand-in for the uni-app runtime's DCEditText (not served): a plain EditText.
package io.dcloud.common.core.ui.keyboard;

public class DCEditText extends android.widget.EditText {
    public DCEditText(android.content.Context context) {
        super(context);
    }
}
