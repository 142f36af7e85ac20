// Stand-in for XXPermissions's PermissionFragment (the library is not served): a plain Fragment.
package com.hjq.permissions;

import android.app.Fragment;

public class PermissionFragment extends Fragment {
}
