/*
 * Lists the app folder's .mp4 files as a sorted list and plays the one tapped. The same names list
 * feeds the adapter and the click listener, so a row's position indexes straight into it. The
 * click builds the full path from the app folder and that name and hands it to the player activity
 * in the "videourl" extra.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;

/**
 * Lists the saved videos, the .mp4 files in the app folder, by name. Tapping one plays it.
 */
public class ALSHDVPR_MyAlbum extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_album);
        final List<String> names = new ArrayList<>();
        // list() gives null when the folder can't be listed, so the check below leaves the album
        // empty instead of failing.
        String[] files = ALSHDVPR_Utils.getAppFolder(this).list();
        if (files != null) {
            for (String name : files) {
                // The match is case-sensitive: a file ending in ".MP4" is not shown.
                if (name.endsWith(".mp4")) {
                    names.add(name);
                }
            }
        }
        // Plain String order, so "Motion_20261216_0900.mp4" comes before
        // "Motion_20261216_1000.mp4" whatever order the folder listing gave.
        Collections.sort(names);
        ListView list = findViewById(R.id.listVideos);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ALSHDVPR_MyAlbum.this, ALSHDVPR_PreviewPlayerActivity.class);
                // The path is rebuilt from the app folder when the row is tapped, not stored with
                // the name.
                intent.putExtra("videourl", new File(ALSHDVPR_Utils.getAppFolder(ALSHDVPR_MyAlbum.this), names.get(position)).getPath());
                startActivity(intent);
            }
        });
    }
}
