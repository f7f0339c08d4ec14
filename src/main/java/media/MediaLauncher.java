package media;

/**
 * Starts the camera, gallery or scanner for a request code once its permission is held.
 */
public interface MediaLauncher {
    void launchMedia(int requestCode);
}
