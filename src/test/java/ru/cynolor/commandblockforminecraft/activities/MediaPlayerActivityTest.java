/*
 * Checks MediaPlayerActivity and the shared player together under Robolectric. The decoder is
 * faked by AppLauncher.playDevice: three assets titled first, second and third, each one second
 * long. Each test launches with an optional sound id, clicks screen buttons directly or
 * notification buttons through their PendingIntents, and idles the main looper where time or
 * intents must advance. It then asserts on the screen labels, the player state and notification 0.
 * setUp clears the static player and its started flag, since otherwise one test's player would
 * carry into the next and onCreate would reattach instead of loading.
 */
package ru.cynolor.commandblockforminecraft.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import ru.cynolor.commandblockforminecraft.AppLauncher;
import ru.cynolor.commandblockforminecraft.R;
import ru.cynolor.commandblockforminecraft.mediaplayer.MusicPlayer;
import ru.cynolor.commandblockforminecraft.mediaplayer.MusicPlayerHelper;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private Application app;
    private NotificationManager notificationManager;
    private MediaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The player and its started flag are static: each test starts without them.
        setStatic(MusicPlayerHelper.class, "musicPlayer", null);
        setStatic(MusicPlayer.class, "started", false);

        // Registers the faked titles and track length again for every test.
        AppLauncher.playDevice(app);
    }

    /**
     * Reflection on private statics: renaming either field makes setUp fail with
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private MediaPlayerActivity launch(String soundId){
        Intent intent = new Intent(app, MediaPlayerActivity.class);
        if(soundId != null)
            intent.putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId);
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        return activity;
    }

    private void click(int id){
        // No idle: screen clicks call the player directly, so their effects show at once.
        activity.findViewById(id).performClick();
    }

    /** Clicks a button in the notification's own expanded view, through its PendingIntent. */
    private void clickNotification(int id){
        Notification notification = shadowOf(notificationManager).getNotification(0);
        notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id){
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String notificationText(){
        Notification notification = shadowOf(notificationManager).getNotification(0);
        // null when notification 0 is gone, which the close and stop tests assert.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean playing(){
        return MusicPlayerHelper.getMusicPlayer().isPlaying();
    }

    private void playToEnd(){
        // 1100 ms passes one 1000 ms track, so one end-of-track event fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void startPlaysTheFirstSoundAndPostsTheNotification(){
        launch(null);

        // The title comes from playDevice's metadata, first.wav → first.
        assertEquals("first", text(R.id.playerTitle));
        assertEquals("Pause", text(R.id.playerPlay));
        assertTrue(playing());
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("Now playing:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // No artist is faked, so the player's placeholder appears before the title.
        assertEquals("Unknown artist - first", notificationText());
    }

    @Test
    public void screenAndNotificationButtonsGoNextAndBack(){
        List<FileDescriptor> descriptors = new ArrayList<>();
        // Records every descriptor the player turns into a DataSource, so the test can check
        // afterwards that each one was closed.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            descriptors.add(fd);
            return "asset@" + offset;
        });
        launch(null);

        click(R.id.playerNext);
        assertEquals("second", text(R.id.playerTitle));
        clickNotification(R.id.notificationNext);
        assertEquals("third", text(R.id.playerTitle));
        assertEquals("Unknown artist - third", notificationText());
        clickNotification(R.id.notificationBack);
        click(R.id.playerBack);
        assertEquals("first", text(R.id.playerTitle));
        assertTrue(playing());
        // Each loaded track's asset descriptor is closed again.
        assertEquals(10, descriptors.size());
        for(FileDescriptor fd : descriptors)
            assertFalse(fd.valid());
    }

    @Test
    public void nextAndBackWrapAtBothEnds(){
        launch(null);

        // Back from the first track wraps to the last; next from the last wraps to the first.
        click(R.id.playerBack);
        assertEquals("third", text(R.id.playerTitle));
        click(R.id.playerNext);
        assertEquals("first", text(R.id.playerTitle));
    }

    @Test
    public void playButtonsTogglePlayback(){
        launch(null);

        click(R.id.playerPlay);
        assertFalse(playing());
        assertEquals("Play", text(R.id.playerPlay));
        // Pausing keeps the notification posted.
        assertNotNull(notificationText());

        // The notification's play button toggles as well, and the screen follows through the
        // listener.
        clickNotification(R.id.notificationPlay);
        assertTrue(playing());
        assertEquals("Pause", text(R.id.playerPlay));

        clickNotification(R.id.notificationPlay);
        assertFalse(playing());
    }

    @Test
    public void closeButtonPausesAndRemovesTheNotification(){
        launch(null);

        clickNotification(R.id.notificationClose);

        // Close pauses as well as removing the notification.
        assertFalse(playing());
        assertEquals("Play", text(R.id.playerPlay));
        assertNull(notificationText());
    }

    @Test
    public void repeatAndShuffleButtonsCycleTheirModes(){
        launch(null);
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();

        // From NO_REPEATE, three clicks go one, all, then off again.
        click(R.id.playerRepeate);
        assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player.getRepeateMode());
        assertEquals("Repeat: one", text(R.id.playerRepeate));
        click(R.id.playerRepeate);
        assertEquals("Repeat: all", text(R.id.playerRepeate));
        click(R.id.playerRepeate);
        assertEquals(MusicPlayer.NO_REPEATE, player.getRepeateMode());
        assertEquals("Repeat: off", text(R.id.playerRepeate));

        click(R.id.playerShuffle);
        assertTrue(player.isShuffleEnabled());
        assertEquals("Shuffle: on", text(R.id.playerShuffle));
        click(R.id.playerShuffle);
        assertFalse(player.isShuffleEnabled());
        assertEquals("Shuffle: off", text(R.id.playerShuffle));
    }

    @Test
    public void trackEndPlaysTheNextOneAndTheLastOneFollowsTheRepeatMode(){
        launch(null);
        playToEnd();
        assertEquals("second", text(R.id.playerTitle));
        assertTrue(playing());

        // The last track without repeat: back to the first, stopped.
        click(R.id.playerNext);
        playToEnd();
        assertEquals("first", text(R.id.playerTitle));
        assertFalse(playing());
        assertEquals("Play", text(R.id.playerPlay));

        // The last track with repeat all: back to the first, still playing.
        click(R.id.playerRepeate);
        click(R.id.playerRepeate);
        click(R.id.playerBack);
        click(R.id.playerPlay);
        playToEnd();
        assertEquals("first", text(R.id.playerTitle));
        assertTrue(playing());
    }

    @Test
    public void singleTrackRepeatLoops(){
        // The id is the file name with its extension.
        launch("second.wav");
        click(R.id.playerRepeate);

        // Two track ends; with repeat one, each replays second.
        playToEnd();
        playToEnd();

        assertEquals("second", text(R.id.playerTitle));
        assertTrue(playing());
    }

    @Test
    public void notificationTapReattachesToTheSharedPlayer() throws Exception {
        launch("second.wav");
        MusicPlayer player = MusicPlayerHelper.getMusicPlayer();
        click(R.id.playerPlay);

        // The tap intent starts a new activity while the static player is still set, so its
        // onCreate takes the reattach branch.
        shadowOf(notificationManager).getNotification(0).contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();

        assertSame(player, MusicPlayerHelper.getMusicPlayer());
        // The new screen shows the paused state at once through onCreate's direct onTrackChanged
        // call.
        assertEquals("second", text(R.id.playerTitle));
        assertEquals("Play", text(R.id.playerPlay));
        click(R.id.playerPlay);
        assertTrue(playing());
    }

    @Test
    public void stopMusicPlayerStopsAndRemovesTheNotification(){
        launch(null);

        // Stops through the helper, with no click on any screen.
        MusicPlayerHelper.stopMusicPlayer();

        assertFalse(playing());
        assertNull(notificationText());
    }

    @Test
    public void privacyPolicyShowsThePageWithTheAppName(){
        launch(null);

        click(R.id.playerPrivatePolicy);

        WebView webView = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The page comes from PrivatePolicy.getText; the test checks one expected phrase and one
        // excluded name in the data given to loadDataWithBaseURL.
        assertTrue(page.contains("describes how Sound Player Holdings"));
        assertFalse(page.contains("Brightleaf"));
    }

    @Test
    public void unknownSoundIdStartsTheFirstSound(){
        // An id with no matching asset falls back to the first sound, which still plays.
        launch("missing.wav");

        assertEquals("first", text(R.id.playerTitle));
        assertTrue(playing());
    }

    @Test
    public void trackWithoutMetadataShowsPlaceholders(){
        // With all metadata cleared, both keys read as null, so the player uses its placeholders
        // in the notification text and the expanded view.
        ShadowMediaMetadataRetriever.reset();

        launch(null);

        assertEquals("Unknown artist - Unknown track", notificationText());
        TextView title = shadowOf(notificationManager).getNotification(0).bigContentView
                .apply(app, new FrameLayout(app)).findViewById(R.id.notificationTitle);
        assertEquals("Unknown track", title.getText().toString());
    }
}
