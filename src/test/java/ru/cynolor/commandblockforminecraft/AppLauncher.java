/*
 * Drives the real MediaPlayerActivity under Robolectric as a scripted session. run fakes the
 * decoder through playDevice, starts the app's launch intent with an optional start sound, then
 * reads the steps property word by word. A word clicks a screen button, clicks a button in the
 * notification's expanded view, runs the main looper past a track's end, or follows the
 * notification's tap intent into a new activity. After each step print writes one trace line with
 * the screen labels and the notification's title and text. playDevice is static and shared with
 * MediaPlayerActivityTest.
 */
package ru.cynolor.commandblockforminecraft;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.cynolor.commandblockforminecraft.activities.MediaPlayerActivity;

/**
 * Starts the app under Robolectric, which plays the device, and carries out the steps of
 * -Dsteps="...", printing the screen and the notification after each one. Left out of the
 * default test run: mvn -B test -Dtest=AppLauncher -Dsteps="next n-next end policy" -Dsound=second.wav
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private Application app;
    private NotificationManager notificationManager;
    /**
     * Replaced by start, so after a tap every later click goes to the newest screen.
     */
    private MediaPlayerActivity activity;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        playDevice(app);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // -Dsound takes an asset file name such as second.wav; a name with no matching asset
        // starts the first sound.
        if(System.getProperty("sound") != null)
            intent.putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, System.getProperty("sound"));
        start(intent);
        print("start", "");

        // Splitting an empty string yields one empty word, which case "" skips; trimming first
        // keeps other empty words from appearing at either end.
        for(String step : System.getProperty("steps", "").trim().split("\\s+")){
            String extra = "";
            switch (step){
                case "": continue;
                case "back": click(R.id.playerBack); break;
                case "play": click(R.id.playerPlay); break;
                case "next": click(R.id.playerNext); break;
                case "repeat": click(R.id.playerRepeate); break;
                case "shuffle": click(R.id.playerShuffle); break;
                case "policy":
                    click(R.id.playerPrivatePolicy);
                    extra = ", page: " + policyLine();
                    break;
                case "n-back": clickNotification(R.id.notificationBack); break;
                case "n-play": clickNotification(R.id.notificationPlay); break;
                case "n-next": clickNotification(R.id.notificationNext); break;
                case "n-close": clickNotification(R.id.notificationClose); break;
                // 1100 ms runs past the 1000 ms length that playDevice gives every track, so the
                // current track ends once.
                case "end": shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100)); break;
                case "tap":
                    // With no notification the step does nothing, but its line is still printed.
                    Notification notification = notification();
                    if(notification != null){
                        notification.contentIntent.send();
                        // Runs the main-thread work queued by send before the started intent is
                        // taken.
                        shadowOf(getMainLooper()).idle();
                        start(shadowOf(app).getNextStartedActivity());
                    }
                    break;
                // An unknown word ends the run before any line is printed for it.
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            print(step, extra);
        }
    }

    /**
     * The device's part: each asset decodes as a one-second track with no artist, titled with its
     * file name without the extension.
     */
    public static void playDevice(Application app) throws IOException {
        // Every data source reports 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The assets share one file, so the descriptors are told apart by offset. This transform
        // must still be active when the player opens a track, so that its DataSource matches the
        // key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String name : app.getAssets().list("sounds")){
            AssetFileDescriptor afd = app.getAssets().openFd("sounds/" + name);
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, name.replaceFirst("\\.[^.]*$", ""));
            // Only this probing descriptor is closed; the key holds the offset string, not the
            // descriptor.
            afd.close();
        }
    }

    private void start(Intent intent){
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    private void click(int id){
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks in the notification's own expanded view, so the click goes through its PendingIntent. */
    private void clickNotification(int id){
        Notification notification = notification();
        if(notification != null){
            // Inflating the RemoteViews gives real views whose clicks fire their PendingIntents,
            // and idle then runs what those queued on the main thread.
            notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    private Notification notification(){
        // Id 0 is the player's notification; null once it is removed, e.g. after n-close.
        return shadowOf(notificationManager).getNotification(0);
    }

    private String policyLine(){
        WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Returns the first line of the loaded page that contains the app name, trimmed, or "" if
        // none does.
        for(String line : shadowOf(webView).getLastLoadDataWithBaseURL().data.split("\n")){
            if(line.contains(app.getString(R.string.app_name)))
                return line.trim();
        }
        return "";
    }

    private String text(int id){
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void print(String step, String extra){
        Notification notification = notification();
        // Reads the notification's extras rather than its views, so the text shown is what the
        // builder set.
        System.out.println(step + ": title \"" + text(R.id.playerTitle) + "\", artist \"" + text(R.id.playerArtist)
                + "\", " + text(R.id.playerPlay) + ", " + text(R.id.playerRepeate) + ", " + text(R.id.playerShuffle)
                + ", " + (notification == null ? "no notification" : "notification: "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT)) + extra);
    }
}
