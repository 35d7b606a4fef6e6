// Stand-in for the PermissionHelper library (permission.auron.com.permissionhelper): result callbacks.
package permission.auron.com.permissionhelper;

public interface PermissionResult {
    void permissionGranted();
    void permissionDenied();
    void permissionForeverDenied();
}
