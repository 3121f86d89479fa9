/*
 * Contract for extensions that ComponentRegistry creates, attaches to its shared EditorHub and
 * later detaches.
 */
package app;

public interface AttachableComponent {
    boolean isAttached();

    void attach(EditorHub hub);

    void detach();
}
