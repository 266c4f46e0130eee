/*
 * Builds the player screen around one process-wide MusicPlayer held by MusicPlayerHelper. On first
 * launch onCreate creates that player, fills it with one Sound per asset and loads the requested
 * track. On any later launch it reuses the player as it stands. Either way the activity registers
 * itself as the listener, so onTrackChanged and onStateChanged redraw the title, the artist and
 * the Play/Pause label whenever the player moves or pauses. onClick hands each button to the
 * player and redraws the repeat and shuffle labels itself after changing them. The policy button
 * shows an HTML page in a dialog.
 */
package ru.cynolor.commandblockforminecraft.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cynolor.commandblockforminecraft.R;
import ru.cynolor.commandblockforminecraft.db.tables.items.Sound;
import ru.cynolor.commandblockforminecraft.mediaplayer.MusicPlayer;
import ru.cynolor.commandblockforminecraft.mediaplayer.MusicPlayerHelper;
import ru.cynolor.commandblockforminecraft.utils.htmls.PrivatePolicy;

/**
 * Plays the sounds under assets/sounds/ through the shared MusicPlayer and shows its track and
 * state. A second screen, such as one opened from the notification, re-attaches to that player.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener, View.OnClickListener{

    /**
     * The id of the sound to start with. Without it the first sound plays.
     */
    public final static String EXTRA_SOUND_ID = "ru.cynolor.commandblockforminecraft.EXTRA_SOUND_ID";

    /**
     * The asset folder listed by getSounds and the prefix of each Sound's path, so first.wav
     * becomes sounds/first.wav.
     */
    private final static String SOUNDS_FOLDER = "sounds";
    /**
     * Indexed directly by getRepeateMode(), so the order must match the player's mode values
     * (NO_REPEATE shows "off", SINGLE_TRACK_REPEATE "one"); the length also sets how far onClick
     * cycles.
     */
    private final static String[] REPEATE_LABELS = {"Repeat: off", "Repeat: one", "Repeat: all"};

    /**
     * Only caches the helper's static instance, so a screen opened later gets this same object
     * with its track and modes.
     */
    private MusicPlayer musicPlayer;

    private TextView title;
    private TextView artist;
    private Button play;
    private Button repeate;
    private Button shuffle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);

        title = findViewById(R.id.playerTitle);
        artist = findViewById(R.id.playerArtist);
        play = findViewById(R.id.playerPlay);
        repeate = findViewById(R.id.playerRepeate);
        shuffle = findViewById(R.id.playerShuffle);

        play.setOnClickListener(this);
        repeate.setOnClickListener(this);
        shuffle.setOnClickListener(this);
        findViewById(R.id.playerBack).setOnClickListener(this);
        findViewById(R.id.playerNext).setOnClickListener(this);
        findViewById(R.id.playerPrivatePolicy).setOnClickListener(this);

        // A null player means the first launch in this process. Otherwise the existing player
        // keeps its track, position and modes, and EXTRA_SOUND_ID is ignored.
        if(MusicPlayerHelper.getMusicPlayer() == null){
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            musicPlayer = MusicPlayerHelper.getMusicPlayer();
            musicPlayer.setSounds(getSounds());
            // Set before init, so any callback from loading the first track already finds this
            // activity.
            musicPlayer.setMusicPlayerListener(this);

            // With no assets nothing loads, and onTrackChanged below finds no retriever and leaves
            // the text empty.
            if(!musicPlayer.isEmpty()){
                try {
                    // A null or unknown id starts the first sound, e.g. "missing.wav" in the
                    // tests; a load failure is only logged.
                    musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else {
            musicPlayer = MusicPlayerHelper.getMusicPlayer();
            // Takes over the listener slot from the previous screen, so callbacks now reach this
            // one.
            musicPlayer.setMusicPlayerListener(this);
        }

        // Called directly so that a reattached screen shows the current track and paused state at
        // once, not only after the next change.
        onTrackChanged();
    }

    /**
     * One Sound per file under assets/sounds/, with the file name as its id.
     */
    private List<Sound> getSounds(){
        // An IOException is only logged and returns the sounds gathered so far, possibly none,
        // instead of failing onCreate.
        List<Sound> sounds = new ArrayList<>();
        try {
            for(String name : getAssets().list(SOUNDS_FOLDER)){
                // The id keeps its extension (second.wav), and that is the form EXTRA_SOUND_ID
                // must use.
                sounds.add(new Sound(name, SOUNDS_FOLDER + "/" + name));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sounds;
    }

    @Override
    public void onTrackChanged() {
        // Stays null until a track is loaded.
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        // extractMetadata returns null for a missing key, which setText shows as an empty field,
        // as with the artist on the test device.
        if(mmr != null){
            title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        }

        // The callback takes a paused flag, hence the negation of isPlaying().
        onStateChanged(!musicPlayer.isPlaying());
        showModes();
    }

    @Override
    public void onStateChanged(boolean paused) {
        play.setText(paused ? "Play" : "Pause");
    }

    private void showModes(){
        // A mode outside 0..2 would throw ArrayIndexOutOfBoundsException here.
        repeate.setText(REPEATE_LABELS[musicPlayer.getRepeateMode()]);
        shuffle.setText(musicPlayer.isShuffleEnabled() ? "Shuffle: on" : "Shuffle: off");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.playerBack:
                musicPlayer.back();
                break;
            case R.id.playerNext:
                musicPlayer.next();
                break;
            case R.id.playerPlay:
                // The Play/Pause label is not set here; it changes only when the player calls back
                // through the listener.
                if(musicPlayer.isPlaying())
                    musicPlayer.stopPlay();
                else
                    musicPlayer.startPlay();
                break;
            case R.id.playerRepeate:
                // Cycles 0→1→2→0; from 2 ("all"), (2 + 1) % 3 = 0 ("off").
                musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % REPEATE_LABELS.length);
                showModes();
                break;
            case R.id.playerShuffle:
                musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
                showModes();
                break;
            case R.id.playerPrivatePolicy:
                showPrivatePolicy();
                break;
            default: break;
        }
    }

    private void showPrivatePolicy(){
        // A new WebView each click; with a null base URL the page is shown only from the string
        // that PrivatePolicy.getText returns.
        WebView webView = new WebView(this);
        webView.loadDataWithBaseURL(null, PrivatePolicy.getText(this), "text/html", "UTF-8", null);

        new AlertDialog.Builder(this)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
