// Stand-in for PermissionsDispatcher's PermissionRequest (permissions.dispatcher), replacing the served
// 4.9.2 aar: the callback a rationale dialog uses to go on with or drop a permission request.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
