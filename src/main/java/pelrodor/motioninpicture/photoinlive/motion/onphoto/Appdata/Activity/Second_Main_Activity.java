package pelrodor.motioninpicture.photoinlive.motion.onphoto.Appdata.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.MainActivity;
import pelrodor.motioninpicture.photoinlive.motion.onphoto.R;

/**
 * Start screen. Start opens the home screen and finishes this one.
 */
public class Second_Main_Activity extends Activity {

    /** True until the home screen's Facebook interstitial has been dismissed once. */
    public static boolean firstfb = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_main);
        findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Second_Main_Activity.this, MainActivity.class));
                finish();
            }
        });
    }
}
