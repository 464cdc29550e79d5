/*
 * Puts two .mp4 files and one .txt file in the app folder and opens the album. It checks that only
 * the videos are listed, in sorted order. It then taps the second row and checks that the started
 * intent names the player and carries that file's full path.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.controllers.ALSHDVPR_Utils;

/** The album lists the saved videos and plays the one tapped. */
public class AlbumTest extends AppTestSupport {

    @Test
    public void albumListsSavedVideosAndPlaysTheTappedOne() throws Exception {
        File folder = ALSHDVPR_Utils.getAppFolder(app);
        // The .txt file must be filtered out. The 1000 file is created last, so only the sort puts
        // it at row 1.
        for (String name : new String[]{"Motion_20261216_0900.mp4", "notes.txt", "Motion_20261216_1000.mp4"}) {
            // createNewFile answers false if the file already exists, so this also checks that
            // each test starts with an empty folder.
            assertEquals(true, new File(folder, name).createNewFile());
        }
        ALSHDVPR_MyAlbum album = Robolectric.buildActivity(ALSHDVPR_MyAlbum.class).setup().get();
        ListView list = album.findViewById(R.id.listVideos);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Motion_20261216_1000.mp4", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(1);
        // Robolectric records the intent passed to startActivity without launching the player.
        Intent player = shadowOf(album).getNextStartedActivity();
        assertEquals(ALSHDVPR_PreviewPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(new File(folder, "Motion_20261216_1000.mp4").getPath(), player.getStringExtra("videourl"));
    }
}
