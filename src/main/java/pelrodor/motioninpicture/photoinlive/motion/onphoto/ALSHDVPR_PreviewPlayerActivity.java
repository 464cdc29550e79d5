/*
 * Plays the file whose path is in the "videourl" extra, which the album sets, in the layout's
 * VideoView as soon as the screen is created.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video whose path is in the "videourl" extra.
 */
public class ALSHDVPR_PreviewPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_player);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        videoView.start();
    }
}
