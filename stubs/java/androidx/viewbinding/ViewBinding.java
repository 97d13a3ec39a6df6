// Stand-in for androidx.viewbinding (the artifact is not available to this build): the interface
// that the generated ViewBinding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
