/*
 * Walks the app from its start screen to the home screen and back. Clicking start launches
 * MainActivity and finishes the start activity. The captured intent then builds the home activity,
 * whose ad containers, permission prompt, picker button, album button and back handling are each
 * checked in turn on the same shadow.
 */
package pelrodor.motioninpicture.photoinlive.motion.onphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pelrodor.motioninpicture.photoinlive.motion.onphoto.Appdata.Activity.Second_Main_Activity;

/** The start screen, the home screen's buttons and ads, and back from home. */
public class StartAndHomeTest extends AppTestSupport {

    @Test
    public void startOpensHomeWhoseButtonsAndBackWork() {
        // setup() runs the whole create, start and resume lifecycle, so the layout and its click
        // handlers exist before the click.
        Second_Main_Activity start = Robolectric.buildActivity(Second_Main_Activity.class).setup().get();
        click(start.findViewById(R.id.btStart));
        // This reads the intent the click fired instead of letting Robolectric launch it.
        Intent home = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(start.isFinishing());

        installPicker();
        // Building from the captured intent gives home exactly what the start screen sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The stand-in ads: the interstitial was shown and dismissed, the native ad inflated.
        assertFalse(Second_Main_Activity.firstfb);
        LinearLayout adContainer = main.findViewById(R.id.native_ad_container);
        assertEquals(1, adContainer.getChildCount());
        // Exactly one child in each container means the native ad was inflated once and its
        // choices view was added once.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.ad_choices_container)).getChildCount());
        ShadowActivity shadowMain = shadowOf(main);
        ShadowActivity.PermissionsRequest asked = shadowMain.getLastRequestedPermission();
        assertNotNull(asked);
        // A denial with "don't ask again" is not asked again.
        main.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object means the denial added no new permission request.
        assertSame(asked, shadowMain.getLastRequestedPermission());

        click(main.findViewById(R.id.startBtn));
        ShadowActivity.IntentForResult picker = shadowMain.getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // The chooser carries the real pick request inside its EXTRA_INTENT extra.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        click(main.findViewById(R.id.albumBtn));
        assertEquals(ALSHDVPR_MyAlbum.class.getName(),
                shadowMain.getNextStartedActivity().getComponent().getClassName());

        // Back from home reopens the start screen and finishes home instead of simply closing the
        // app.
        main.onBackPressed();
        assertEquals(Second_Main_Activity.class.getName(),
                shadowMain.getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
