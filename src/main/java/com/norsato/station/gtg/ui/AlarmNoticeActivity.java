/*
 * Shows alarm messages on a screen that vibrates and plays a built-in ringtone. Each intent that
 * reaches the activity, at creation or through onNewIntent, goes to showAlarm, which appends its
 * message to the text shown and starts vibration and sound only when the player is idle. The
 * single MediaPlayer is set up once in onCreate, replayed from onCompletion for up to three plays,
 * stopped by the OK button and released in onDestroy.
 */
package com.norsato.station.gtg.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.tern.cache.StringUtil;

/**
 * 提醒界面：显示提醒消息，并振动和播放铃声
 */
public class AlarmNoticeActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Alternating off and on durations in milliseconds, as Vibrator reads a pattern; showAlarm
     * plays it once with repeat index -1.
     */
    private static final long[] vibratePattern = {300, 100, 300, 100, 100, 100, 100, 300, 100, 100, 100, 300, 100, 100, 100, 100, 300, 100, 100};
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    /**
     * Counts completed plays of the current ringtone and is reset to 0 on each new start.
     */
    private int playCount;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_notice);

        messageView = (TextView) findViewById(R.id.tvMessage);
        ((Button) findViewById(R.id.btnOk)).setOnClickListener(this);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        // The partial wake lock keeps the CPU awake while the ringtone plays.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);

        // The message view must be found before this call, since showAlarm reads its text.
        showAlarm(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showAlarm(intent);
        super.onNewIntent(intent);
    }

    private void showAlarm(Intent intent) {
        String msg = intent.getStringExtra("message");
        CharSequence txt = messageView.getText();
        // Later messages are joined with a semicolon and a newline, so "A" then "B" shows "A；" on
        // one line and "B" on the next.
        if (TextUtils.isEmpty(txt)) {
            messageView.setText(msg);
        } else {
            messageView.setText(txt + "；\n" + msg);
        }
        // An alarm that arrives while the ringtone still plays only adds its text and does not
        // restart vibration or sound.
        if (!mediaPlayer.isPlaying()) {
            vibrator.vibrate(vibratePattern, -1);
            String uri = findAlarmRingtone();
            if (uri != null) {
                try {
                    // reset returns the player to its idle state so that a new data source can be
                    // set after an earlier play.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(this, Uri.parse(uri));
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                    playCount = 0;
                } catch (Exception e) {
                    // Any failure to set up the ringtone is logged, and the screen stays up with
                    // vibration only.
                    StringUtil.LOG.warn("无法初始化铃声：" + uri, e);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The count starts at 0, so playback restarts after the first and second completions and
        // stops after the third, giving three plays.
        playCount++;
        if (isFinishing() || playCount >= 3) {
            return;
        }
        try {
            mp.start();
        } catch (IllegalStateException e) {
            // Forcing the count to its limit stops any further restarts.
            playCount = 3;
        }
    }

    /**
     * 查找内置铃声，优先取标题含 "alarm" 的，否则取第一个
     */
    private String findAlarmRingtone() {
        // Returns null when the query gives no cursor or no rows, and then no sound plays.
        String uri = null;
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            if (uri == null) {
                // The first row is kept as the fallback for when no title matches.
                uri = cursor.getString(1);
            }
            // Matching uses the lowercased title, so "Alarm Clock" matches.
            String title = cursor.getString(0).toLowerCase();
            if (-1 != title.indexOf("alarm")) {
                uri = cursor.getString(1);
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    @Override
    public void onClick(View v) {
        // This overrides the base handler, so its back-button handling does not apply here; OK
        // silences the screen and closes it.
        vibrator.cancel();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        vibrator.cancel();
        vibrator = null;
        // Releasing frees the player's native resources, and clearing the fields keeps anything
        // from using them afterwards.
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }
}
