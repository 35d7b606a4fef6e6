// Stand-in for the PermissionHelper library (permission.auron.com.permissionhelper): runtime-permission activity base.
package permission.auron.com.permissionhelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ActivityManagePermission extends AppCompatActivity {
    private static final int BASE_CODE = 0x4a00;
    private final SparseArray<PermissionResult> pending = new SparseArray<>();
    private int next;

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askCompactPermission(String permission, PermissionResult result) {
        if (isPermissionGranted(this, permission)) { result.permissionGranted(); return; }
        int code = BASE_CODE + (next++ & 0xff);
        pending.put(code, result);
        ActivityCompat.requestPermissions(this, new String[]{permission}, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResult result = pending.get(requestCode);
        if (result == null) return;
        pending.remove(requestCode);
        if (grantResults.length == 0) result.permissionDenied(); // request interrupted: may be asked again
        else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) result.permissionGranted();
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) result.permissionDenied();
        else result.permissionForeverDenied();
    }
}
