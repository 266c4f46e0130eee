/*
 * Plays a list of Sound entries whose values are asset paths, using this MediaPlayer itself as the
 * engine. init picks the starting track and plays it. Later switches go through loadTrack, which
 * reads title, artist and cover art with MediaMetadataRetriever, refreshes a shared RemoteViews
 * layout, prepares the asset and plays it only if the static started flag is set. start posts an
 * ongoing notification whose buttons send broadcasts that the nested receiver routes back to
 * startPlay, stopPlay, next, back and pause. Track and pause-state changes go to
 * MusicPlayerListener, which must be set first because it is called without a null check.
 */
package ru.cynolor.commandblockforminecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.cynolor.commandblockforminecraft.R;
import ru.cynolor.commandblockforminecraft.activities.MediaPlayerActivity;
import ru.cynolor.commandblockforminecraft.db.tables.items.Sound;
import ru.cynolor.commandblockforminecraft.interfaces.OnButtonsClickListener;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener{

    /**
     * Repeat modes held in repeateMode; single-track repeat works through MediaPlayer looping,
     * while the other two are handled in onCompletion.
     */
    public final static int NO_REPEATE = 0;
    public final static int SINGLE_TRACK_REPEATE = 1;
    public final static int REPEATE_ALL = 2;

    public final static String WIDGET_BUTTON = "ru.cynolor.commandblockforminecraft.WIDGET_BUTTON";
    public final static String WIDGET_BUTTON_NEXT = "ru.cynolor.commandblockforminecraft.WIDGET_BUTTON_NEXT";
    public final static String WIDGET_BUTTON_BACK = "ru.cynolor.commandblockforminecraft.WIDGET_BUTTON_BACK";
    public final static String WIDGET_BUTTON_CLOSE = "ru.cynolor.commandblockforminecraft.WIDGET_BUTTON_CLOSE";

    /**
     * Static so the static receiver can read it. It is true while playback should continue, and
     * decides whether the play button pauses or resumes and whether loadTrack plays the new track.
     */
    private static boolean started = false;

    /**
     * Index into sounds; every loader reads sounds.get(currentSound), so it must stay within
     * 0..size-1, also after setSounds swaps the list.
     */
    private int currentSound = 0;

    private int repeateMode = NO_REPEATE;

    public boolean shuffleEnabled = false;
    private Random random = new Random();
    private List<Sound> sounds;
    private MusicPlayerListener musicPlayerListener;

    private final Context context;
    /**
     * Kept after loading so getMediaMetadataRetriever can return it; loadTrack releases the
     * previous one before replacing it.
     */
    private MediaMetadataRetriever mmr;
    private String track;
    private String artist;

    private NotificationManager mNotificationManager;
    private Notification musicNotification;

    private PendingIntent resultPendingIntent;
    /**
     * One RemoteViews for the whole player: track loads and play/pause changes edit it in place,
     * and it becomes the expanded notification layout.
     */
    private RemoteViews view;

    private String name;

    public MusicPlayer(Context context){
        this.context = context;

        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        sounds = new ArrayList<>();

        setLooping(false);
        setOnCompletionListener(this);

        SwitchButtonListener switchButtonListener = new SwitchButtonListener();
        // The receiver's listener is a static field, so the most recently constructed MusicPlayer
        // gets all button broadcasts.
        SwitchButtonListener.setListener(this);

        context.registerReceiver(switchButtonListener, new IntentFilter());

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        Intent resultIntent = new Intent(context, MediaPlayerActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MediaPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        resultPendingIntent = stackBuilder.getPendingIntent(0,  PendingIntent.FLAG_UPDATE_CURRENT);

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);

    }

    /**
     * Does nothing in single-track mode, where looping replays the track. Shuffle picks any index,
     * possibly the same one. Otherwise the index advances. At the end of the list NO_REPEATE wraps
     * to 0 and clears started, so the first track is prepared but not played, while REPEATE_ALL
     * wraps and keeps playing. Example: three sounds, index 2, NO_REPEATE gives index 0, prepared
     * but silent. onTrackChanged is skipped when loading throws.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(repeateMode != SINGLE_TRACK_REPEATE){
            if(shuffleEnabled){
                currentSound = random.nextInt(sounds.size());
                try {
                    loadTrack();
                    musicPlayerListener.onTrackChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                switch (repeateMode){
                    case NO_REPEATE:
                        if(currentSound < sounds.size() -  1){
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else {
                            currentSound = 0;

                            // Clearing started before loadTrack is what keeps playback stopped
                            // after the last track in this mode.
                            started = false;

                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    case REPEATE_ALL:
                        if(currentSound < sounds.size() -  1){
                            currentSound++;
                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else {
                            currentSound = 0;

                            try {
                                loadTrack();
                                musicPlayerListener.onTrackChanged();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    // Unrecognised mode values land here, so the finished track just stays
                    // stopped.
                    default: break;
                }
            }

        }
    }

    /**
     * Replaces the list reference without resetting currentSound, so the old index is reused
     * against the new list.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.size() == 0;
    }

    /**
     * Linear search by sound id: the first match becomes the current index, and with no match the
     * index is left unchanged.
     */
    private void getSound(String id){
        for(int i = 0; i < sounds.size(); i ++){
            if(sounds.get(i).getSoundId().equals(id)){
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Switches the player to sounds[currentSound]: it reads metadata, reloads and synchronously
     * prepares the asset, then refreshes the layout. The layout edits reach the status bar only
     * when start or a later notify posts the notification again. Throws IOException if the asset
     * cannot be opened.
     */
    private void loadTrack() throws IOException {

        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());

        if(mmr != null)
            mmr.release();
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // reset returns the player to the idle state, the only state in which setDataSource is
        // allowed, whatever the previous track was doing.
        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
        afd.close();

        setName();

        // Embedded cover art is decoded into the cover image; tracks without art get the default
        // disk drawable.
        byte [] artBytes =  mmr.getEmbeddedPicture();

        if(artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        }else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        if(started)
            start();
    }

    /**
     * Loads the track matching id, or the current index when id is null or empty, then always
     * starts it. Unlike loadTrack it skips reset, so it needs a player with no data source yet,
     * such as a new one; setDataSource in any other state throws IllegalStateException. sounds
     * must be non-empty.
     */
    public void init(String id) throws IOException {

        if(!TextUtils.isEmpty(id))
            getSound(id);

        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());

        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        setName();

        byte [] artBytes =  mmr.getEmbeddedPicture();

        if(artBytes != null) {
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        }else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }

        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        prepare();
        afd.close();
        setVolume(1f, 1f);

        start();
    }

    public MediaMetadataRetriever getMediaMetadataRetriever(){
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Writes placeholders into the fields themselves, then joins them; for example, artist null
     * and track "Song" give "Unknown artist - Song".
     */
    public void setName() {
        if(TextUtils.isEmpty(artist)) artist = "Unknown artist";
        if(TextUtils.isEmpty(track)) track = "Unknown track";
        name = artist + " - " +track;
    }

    /**
     * Only SINGLE_TRACK_REPEATE turns looping on; every other value, unknown ones included, turns
     * it off and leaves track changes to onCompletion.
     */
    public void setRepeateMode(int repeateMode) {
        this.repeateMode = repeateMode;
        switch (repeateMode){
            case SINGLE_TRACK_REPEATE:
                setLooping(true);
                break;
            default:
                setLooping(false);
        }
    }

    /**
     * next and back read this flag in every mode, but onCompletion reads it only when the mode is
     * not single-track repeat.
     */
    public void enableShuffleRepeate(boolean shuffleEnabled) {
        this.shuffleEnabled = shuffleEnabled;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

    /**
     * Posts a plain notification before Jelly Bean and the custom expanded one from Jelly Bean on.
     * startPlay calls super.start directly to avoid rebuilding it.
     */
    @Override
    public void start() {
        super.start();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            addNotification();
        else
            addNotification16();

        started = true;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {

        // All four PendingIntents use request code 0 but differ in action, and the action is part
        // of PendingIntent matching, so each button keeps its own intent.
        Intent intent = new Intent(WIDGET_BUTTON);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_CLOSE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

        intent = new Intent(WIDGET_BUTTON_BACK);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

        musicNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.player)
                .setContentTitle("Now playing:")
                .setTicker(name)
                .setContentText(name)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true)
                .build();

        // The play button shows the pause graphic because this runs only as playback starts.
        view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);

        musicNotification.bigContentView = view;

        mNotificationManager.notify(0, musicNotification);

    }

    /**
     * Fallback with text and no buttons, so tapping the body to open MediaPlayerActivity is the
     * only action.
     */
    private void addNotification(){

        mNotificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle("Now playing:")
                        .setContentText(name)
                        .setOngoing(true);

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * cancelAll removes every notification this app has posted, not just id 0. The play graphic is
     * set on the shared layout so a later repost shows the stopped state.
     */
    @Override
    public void stop() {

        mNotificationManager.cancelAll();
        super.stop();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }

        started = false;
    }

    /**
     * Serves both MediaPlayer.pause and the close button. It removes the notification entirely,
     * unlike stopPlay, and reports paused=true.
     */
    @Override
    public void pause() {
        mNotificationManager.cancelAll();
        super.pause();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
        }

        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * Wraps around, for example index 2 goes to 0 with three sounds. onTrackChanged fires even
     * when loading throws, unlike in onCompletion. The new track plays only if started was true.
     */
    @Override
    public void next() {
        if(shuffleEnabled){
            // Calls random.nextInt, which throws on an empty list.
            currentSound = random.nextInt(sounds.size());
        }else {
            if(currentSound < sounds.size() -  1){
                currentSound++;
            }else {
                currentSound = 0;
            }
        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Mirror of next: index 0 wraps to the last, so 0 becomes 2 with three sounds. On an empty
     * list the index becomes -1 and the load throws.
     */
    @Override
    public void back() {

        if(shuffleEnabled){
            currentSound = random.nextInt(sounds.size());
        }else {
            if(currentSound > 0){
                currentSound--;
            }else {
                currentSound = sounds.size() - 1;
            }
        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Resumes through super.start, so no notification is built. From Jelly Bean on it reposts the
     * one built by the last start, whose expanded layout is the shared view now showing the pause
     * graphic.
     */
    @Override
    public void startPlay() {
        super.start();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(false);
        started = true;
    }

    /**
     * Pauses without cancelling, so the notification stays up with a play graphic that can resume
     * playback.
     */
    @Override
    public void stopPlay() {
        super.pause();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
            mNotificationManager.notify(0, musicNotification);
        }
        musicPlayerListener.onStateChanged(true);
        started = false;
    }

    /**
     * The play button toggles on the static started flag, and close maps to pause, which also
     * removes the notification. Broadcasts that arrive before a listener is set are ignored, but
     * still logged.
     */
    public static class SwitchButtonListener extends BroadcastReceiver{
        private static OnButtonsClickListener clickListener;

        private static void setListener(OnButtonsClickListener clickListener) {
            SwitchButtonListener.clickListener = clickListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(WIDGET_BUTTON)){
                if(started){
                    if(clickListener != null)
                        clickListener.stopPlay();
                }else {
                    if(clickListener != null)
                        clickListener.startPlay();
                }
            }else if(intent.getAction().equals(WIDGET_BUTTON_NEXT)){
                if(clickListener != null)
                    clickListener.next();
            }else if(intent.getAction().equals(WIDGET_BUTTON_BACK)){
                if(clickListener != null)
                    clickListener.back();
            }else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE)){
                if(clickListener != null)
                    clickListener.pause();
            }

             Log.d("BUTTON_INTENT", intent.getAction());
        }
    }

    public interface MusicPlayerListener{
        void onTrackChanged();
        void onStateChanged(boolean paused);
    }
}
